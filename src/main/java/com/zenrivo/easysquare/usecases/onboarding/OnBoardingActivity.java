/*
 * Decides where the app goes at launch once service data is available: it handles an incoming
 * link, silently re-authenticates a stored account, or shows the intro pager. updateServiceData is
 * the entry point. It reads the entry Uri, the account manager and connectivity from the inherited
 * mainViewModel. Every network callback ends either by starting another activity or by calling
 * initView(null), which falls back to the onboarding pages. The pager's adapter, page count and
 * last scrolled page live in onBoardingViewModel, so initView can tell whether the pages already
 * exist and restore the position. The sign-in paths either post the stored username and password
 * to the account's server, or get an MSAL token and pass it to the backend.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.zenrivo.easysquare.BuildConfig;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.APIConstants.Parameter;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.intune.authentication.IntuneAuthenticationData;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.BrandSettings;
import com.zenrivo.easysquare.data.onboarding.VerifyInformation;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.microsoft.intune.authentication.MSALUtil;
import com.zenrivo.easysquare.microsoft.intune.authentication.MSAuthCallback;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.developermode.DeveloperModeActivity;
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.OnBoardingViewModel;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.ServerBrandConfig;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Relies on members inherited from DrawerActivity: mainViewModel, progressBar, drawer, and the
 * helpers that start activities with or without an animation.
 */
public class OnBoardingActivity extends DrawerActivity {
    /**
     * Used only by makeAuthenticateApiCallToESQBackend; every other path reaches accounts through
     * mainViewModel.getAccountManager().
     */
    private ESQAccountManager accountManager = ESQAccountManager.getInstance();
    public ArrayList<Fragment> arrayList;
    public OnBoardingViewModel onBoardingViewModel;
    private ViewPager introViewPager;
    CircleIndicator indicator;
    /**
     * Single-element array read from a string resource when the activity is constructed; passed to
     * both the silent and the interactive token requests.
     */
    private String[] scopes = {EasysquareApplication.getInstance().getString(R.string.msal_scopes)};

    /**
     * Registered in a field initializer because AndroidX requires registration before the activity
     * is started. The grant result is ignored, so whether the user allows or denies makes no
     * difference to this class.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    /**
     * Does anything only on API 33 and above, and only while the permission is not granted. It
     * launches the system prompt at most once per preferences store.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Permission is granted, you can post notifications
            } else {
                // Check if the permission was requested before
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());

                // Here the preference is read as a marker that the prompt was already launched,
                // defaulting to false when absent.
                boolean permissionRequested = prefs.getBoolean("pref_pushnotifications", false);

                if (!permissionRequested) {
                    // Request permission only if it hasn't been requested before
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

                    // Mark the permission as requested in shared preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    // Written right after launch, before the user answers, so a denial also counts
                    // as asked and this method never prompts again.
                    editor.putBoolean("pref_pushnotifications", true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        progressBar = findViewById(R.id.progress_bar);
        // The bar is hidden at once only when there is no entry link and a stored account exists.
        // In all other cases it stays visible until initView hides it.
        if (mainViewModel.getEntryUri() == null && mainViewModel.getAccountManager().getCurrentAccount() != null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // Scoped to the activity, so the adapter, page count and current page survive recreation;
        // initView depends on that to skip rebuilding the pager.
        onBoardingViewModel = ViewModelProviders.of(this).get(OnBoardingViewModel.class);
    }

    /**
     * Priority order: an entry link wins over a stored account, and the intro pager is shown only
     * when neither exists. The pager is first built from here, or later from a network callback.
     */
    @Override
    protected void updateServiceData(final ServiceListData sld) {
        super.updateServiceData(sld);
        if (mainViewModel.getEntryUri() != null) {
            startFromLinkEntry();
        } else if (mainViewModel.getAccountManager().getCurrentAccount() != null) {
            reAuthenticateAndProceed(mainViewModel.getAccountManager().getCurrentAccount());
        } else {
            initView(null);
        }
    }

    /**
     * Called from updateServiceData and from many failure paths, so it must be safe to repeat. The
     * permission check is itself guarded by a preference, and the pager is built only once.
     */
    @Override
    protected void initView(View view) {
        askNotificationPermission();
        introViewPager = findViewById(R.id.pager);

        if (introViewPager != null) {
            //only set adapter if none has been created before
            if (introViewPager.getAdapter() == null) {
                // When an adapter already exists, only the last page is refreshed. The cast
                // depends on initPager always placing an OnBoardingMainFragment at index pageCount
                // - 1.
                initPager();
            } else ((OnBoardingMainFragment) onBoardingViewModel.getAdapter().getItem(onBoardingViewModel.getPageCount() - 1)).updateButtonStates();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds nrOfIntroPages intro fragments plus one main fragment at the end. For example, a
     * resource value of 3 gives a page count of 4: intro pages 0, 1 and 2, then the main page at
     * index 3.
     */
    private void initPager() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        onBoardingViewModel.setPageCount(getResources().getInteger(R.integer.nrOfIntroPages) + 1);
        arrayList = new ArrayList<>();
        for (int i = 0; i < onBoardingViewModel.getPageCount() - 1; i++) {
            arrayList.add(new OnBoardingIntroFragment(i));
        }
        arrayList.add(new OnBoardingMainFragment());
        onBoardingViewModel.setAdapter(new OnBoardingAdapter(getSupportFragmentManager(), arrayList));
        introViewPager.setAdapter(onBoardingViewModel.getAdapter());

        // With zero intro pages there is only the main page, so no indicator is attached.
        if(onBoardingViewModel.getPageCount()>1) {
            indicator = findViewById(R.id.indicator);
            indicator.setViewPager(introViewPager);
        }

        // This method only reads is_first_start and never writes it. On a first start the pager
        // stays on page 0.
        final boolean isFirstStart = pref.getBoolean("is_first_start", true);
        if (!isFirstStart) {
            // A stored page of 0 is treated as no saved position, so a returning user lands on the
            // last page, the main fragment, instead of the first intro page.
            if(onBoardingViewModel.getCurrentPage() != 0) introViewPager.setCurrentItem(onBoardingViewModel.getCurrentPage());
            else introViewPager.setCurrentItem(onBoardingViewModel.getAdapter().getCount() - 1);
        }
    }

    /**
     * Calls DrawerActivity's initView, not this class's override, so the drawer is set up without
     * rebuilding the pager or asking for permission again. Listeners are attached only when both
     * the drawer and the pager exist.
     */
    protected void initDrawerForFragment(View view) {
        super.initView(view);
        disableScrollingForLanding();
        if (drawer != null && introViewPager != null) {
            introViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The position is recorded on every scroll callback rather than on selection,
                    // so the view model holds the page currently at the left edge. initPager
                    // restores this value.
                    onBoardingViewModel.setCurrentPage(position);
                }

                @Override
                public void onPageSelected(int position) { }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (drawer == null) return;
                    // Any start or stop of a page scroll closes the end-side drawer if it is open.
                    if (drawer.isDrawerOpen(Gravity.END)) drawer.closeDrawer(Gravity.END);
                }
            });

            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                // Local flag owned by this listener; it flips each time onDrawerStateChanged
                // reports state 2 and starts as false.
                boolean isOpen = false;
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Slide callbacks hide the indicator only while the flag is true. It is shown
                    // again on every close, whatever the flag holds.
                    if (indicator != null && isOpen) indicator.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onDrawerOpened(View drawerView) { }

                @Override
                public void onDrawerClosed(View drawerView) {
                    if (indicator != null) indicator.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    if (newState == 2) {
                        isOpen = !isOpen;
                    }
                }
            });
        }
    }

    /**
     * Precondition: the entry Uri is not null, which updateServiceData checks before calling. Link
     * types are dispatched first; any type without its own case falls to the default branch.
     */
    private void startFromLinkEntry() {
        ESQLinkUtil.LinkEntryType type = ESQLinkUtil.getAppEntryType(mainViewModel.getEntryUri());
        // Read before the switch but used only by the default branch, and only when there is no
        // current account.
        final boolean isActivating = mainViewModel.getEntryUri().getBooleanQueryParameter("demologin", false);

        switch (type) {
            case verifi:
                startVerify();
                break;
            case changebaseurl:
                startBaseUrl();
                break;
            case debugmode:
                startActivityWithoutAnimation(new Intent(this, DeveloperModeActivity.class));
                break;
            case useractivate:
                startActivationOldBehaviour();
                break;
            case login:
                // Login and registration links first clear the current account, so the target
                // screen starts signed out.
                mainViewModel.getAccountManager().logoutCurrentAccount();
                startActivityWithoutAnimation(IntentUtils.getLoginActivityIntent(mainViewModel.getEntryUri()));
                break;
            case registration:
                mainViewModel.getAccountManager().logoutCurrentAccount();
                startActivityWithoutAnimation(IntentUtils.getRegistrationActivityIntent());
                break;
            default:
                // Default order: a stored account is re-authenticated, then a demo-login link
                // signs in with the demo credentials, then an unknown link shows onboarding. Any
                // other type opens login with the link.
                ESQAccount account = mainViewModel.getAccountManager().getCurrentAccount();
                if (account != null) {
                    reAuthenticateAndProceed(account);
                } else if (isActivating) {
                    startDemoLogin();
                }
                else if (type == ESQLinkUtil.LinkEntryType.unknown) {
                    initView(null);
                }
                else {
                    startActivityWithoutAnimation(IntentUtils.getLoginActivityIntent(mainViewModel.getEntryUri()));
                }
                break;
        }
    }

    /**
     * Three outcomes. Offline, the stored password decides. With Microsoft login on, an MSAL token
     * is fetched on a background thread and sent to the backend. Otherwise username and password
     * are posted to the account's authentication server.
     */
    private void reAuthenticateAndProceed(final ESQAccount accountUser) {
        // If not internet connection, we leave the user as he was and just show the main screen.
        if (mainViewModel.hasConnectivity()) {
            // A boolean resource, so the login method is fixed by the build's resources and not by
            // the account.
            if (getResources().getBoolean(R.bool.useMicrosoftLogin)) {
                new Thread(() -> {
                    Timber.i("Starting silent auth");
                    try {
                        // Callers pass the current account, so its id here belongs to the same
                        // account as accountUser.
                        String accountID = mainViewModel.getAccountManager().getCurrentAccount().getAccountId();
                        MSALUtil.acquireTokenSilent(
                                EasysquareApplication.getInstance().getApplicationContext(),
                                accountID,
                                scopes,
                                new AuthenticationCallback() {
                                    @Override
                                    public void onSuccess(IAuthenticationResult authenticationResult) {
                                        // A null parse logs the current account out, and nothing
                                        // else happens on this path. Otherwise the account is
                                        // looked up by the UPN, its ID token is stored as the
                                        // password and it becomes current before the backend call.
                                        IntuneAuthenticationData authData = MSALUtil.parseAuthenticationResult(authenticationResult);
                                        if (authData != null) {
                                            String msalToken = authData.getIdToken();
                                            ESQAccount account = ESQAccountManager.getInstance().accountWithUsername(authData.getUpn(), null);
                                            account.setPassword(msalToken);
                                            ESQAccountManager.getInstance().setCurrentAccount(account);
                                            makeAuthenticateApiCallToESQBackend(authenticationResult,accountUser,msalToken);
                                        } else {
                                            ESQAccountManager.getInstance().logoutCurrentAccount();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        // nothing
                                    }

                                    @Override
                                    public void onError(MsalException exception) {
                                        // When silent acquisition reports an error, the
                                        // interactive flow starts and its result goes to
                                        // MSAuthCallback.
                                        MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
                                        try {
                                            MSALUtil.acquireToken(OnBoardingActivity.this, scopes, null,
                                                    new MSAuthCallback(OnBoardingActivity.this, enrollmentManager));
                                        } catch (MsalException | InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } catch (MsalException | InterruptedException e) {
                        Timber.e(e, getString(R.string.err_auth), Level.SEVERE);
                        MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
                        try {
                            // Inside the lambda, this is the activity itself, because lambdas do
                            // not rebind this; the anonymous callbacks above need
                            // OnBoardingActivity.this.
                            MSALUtil.acquireToken(this, scopes, null,
                                    new MSAuthCallback(this, enrollmentManager));
                        } catch (MsalException | InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            } else {
                // Uses the account's own authentication server, not the app's current server URL
                // that the Microsoft path uses.
                String url = accountUser.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
                EasySquareCall esqCall = new EasySquareCallBuilder()
                        .addFcmToken()
                        .build();

                // LinkedHashMap keeps insertion order, so the body always lists the username
                // before the password.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put(Parameter.USERNAME.toString(), accountUser.getUsername());
                params.put(Parameter.PASSWORD.toString(), accountUser.getOnlinePassword());

                final String requestBody = Utils.getBodyStringFromMap(params);

                RestClient.getInstance().getApi().authenticate(
                        url,
                        esqCall.getParameters(), Utils.createRequestBody(requestBody), esqCall.headerFields()).enqueue(new Callback<AuthenticationResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                        AuthenticationResponse authResponse = null;
                        // Only 200 and 401 produce a response object: 200 from the body, 401 by
                        // converting the error body. Any other status leaves it null and falls
                        // through to initView.
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            authResponse = response.body();
                        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            authResponse = mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(response.errorBody());

                        }

                        if (authResponse != null) {
                            // Prefers the server's jump target, then the link that opened the app.
                            // Both may be null.
                            Uri jumpto = authResponse.getJumpto() != null ? authResponse.getJumpto() : mainViewModel.getEntryUri();
                            switch (response.code()) {
                                case HttpURLConnection.HTTP_OK:
                                    mainViewModel.getAccountManager().setCurrentAccount(accountUser);
                                    startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(jumpto));
                                    return;
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    mainViewModel.getAccountManager().logoutCurrentAccount();
                                    // A 401 has already logged the account out. If the server also
                                    // asks for acceptance, the terms screen gets login data in the
                                    // order username, password, registration id, and flags in the
                                    // order privacy then terms.
                                    if (authResponse.shouldShowAcceptTerms() || authResponse.shouldShowAcceptPrivacy()) {
                                        final String[] logindata = {accountUser.getUsername(), accountUser.getOnlinePassword(), authResponse.getRegid()};
                                        final boolean[] doShow = {authResponse.shouldShowAcceptPrivacy(), authResponse.shouldShowAcceptTerms()};
                                        startActivityWithoutAnimation(IntentUtils.getTermsAndPrivacyIntent(logindata, doShow, jumpto));
                                        // Finishing removes onboarding from the back stack. The
                                        // other 401 case drops to initView and shows onboarding
                                        // instead.
                                        finish();
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        initView(null);
                    }

                    @Override
                    public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                        // A transport failure, unlike a rejected login, keeps the user signed in
                        // as long as the stored password still passes isPasswordValid.
                        if (accountUser.getOnlinePassword() != null && accountUser.isPasswordValid(accountUser.getOnlinePassword())) {
                            // Fall back to the stored password if it is still valid
                            mainViewModel.getAccountManager().setCurrentAccount(accountUser);
                            startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(mainViewModel.getEntryUri()));
                        } else {
                            initView(null);
                        }
                    }
                });
            }

        } else {
            // Same rule as the network-failure branch: without connectivity the stored password
            // alone decides between the root tile screen and onboarding.
            if (accountUser.getOnlinePassword() != null && accountUser.isPasswordValid(accountUser.getOnlinePassword())) {
                // Fall back to the stored password if it is still valid
                mainViewModel.getAccountManager().setCurrentAccount(accountUser);
                startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(mainViewModel.getEntryUri()));
            } else {
                initView(null);
            }
        }
    }

    /**
     * Sends the MSAL token to the app's current server as SSO query parameters: the client id from
     * resources, a fixed scope string and the token. The request has no form body.
     */
    private void makeAuthenticateApiCallToESQBackend(IAuthenticationResult authenticationResult,ESQAccount accountUser,String msalToken){
        String url = APIConstants.currentEasysquareServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
        EasySquareCall esqCall = new EasySquareCallBuilder()
                .addFcmToken()
                .paramForMsSSO(EasysquareApplication.getInstance().getString(R.string.azure_client_id),
                        "%2FPROREX%2FOAUTH_SCOPE_LOGIN",
                        msalToken)
                .build();

        RestClient.getInstance().getApi().authenticate(url, esqCall.getParameters(),esqCall.headerFields()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                AuthenticationResponse authResponse = null;
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    authResponse = response.body();
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    authResponse = accountManager.convertErrorBodyToAuthenticateResponse(response.errorBody());
                }
                if (authResponse != null) {
                    Uri jumpto = authResponse.getJumpto() != null? authResponse.getJumpto() : mainViewModel.getEntryUri();
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            // The account is looked up by the username of the account captured
                            // before silent auth. Its password becomes the ID token from the
                            // authentication result, and it is stored with the current language
                            // code.
                            ESQAccount account = accountManager.accountWithUsername(accountUser.getUsername(), null);
                            account.setLanguageCode(EasySquareCallBuilder.getLanguageCode());
                            account.setPassword(authenticationResult.getAccount().getIdToken());
                            accountManager.setCurrentAccount(account);
                            EsqLog.logUserAuthenticated(account);
                            startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(jumpto));
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // A 401 shows the server's message on a warning confirmation screen.
                            // Other statuses, or an unparseable response, do nothing, leaving the
                            // activity as it is.
                            startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(getResources().getString(R.string.confirmation_txttitle_3), authResponse.getMessageText(), "warning"));
                            break;
                        default:
                            break;
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                // A network failure falls back to the interactive MSAL flow, as the silent-auth
                // error path does.
                Timber.e(t);
                MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
                try {
                    MSALUtil.acquireToken(OnBoardingActivity.this, scopes, null,
                            new MSAuthCallback(OnBoardingActivity.this, enrollmentManager));
                } catch (MsalException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Hands the link to the account manager. Success depends on a current account existing once
     * the callback runs.
     */
    private void startActivationOldBehaviour() {

        mainViewModel.getAccountManager().activateAccountWithOldActivationURL(mainViewModel.getEntryUri(), new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                // If no current account exists at this point, nothing is started and the activity
                // stays as it was.
                ESQAccount account = mainViewModel.getAccountManager().getCurrentAccount();
                if (account != null) {
                    // Order the activation screen expects: username, registration id,
                    // authentication server URL.
                    String[] logindata = {account.getUsername(), account.getRegId(), account.getAuthenticationServerUrl()};
                    final Intent intent = IntentUtils.getActivateUserActivity(response != null ? response.getJumpto() : null, logindata);
                    startActivityWithoutAnimation(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                initView(null);
            }
        });
    }

    /**
     * Switches the server base URL from a link, but only when no one is signed in and the link's
     * host passes matchesHost against the build whitelist.
     */
    private void startBaseUrl() {
        ESQAccount account = mainViewModel.getAccountManager().getCurrentAccount();
        String baseurl = mainViewModel.getEntryUri().getQueryParameter("baseurl");
        Uri baseuri = baseurl != null ? Uri.parse(baseurl) : null;
        String baseHost = baseuri != null? baseuri.getHost() : null;
        // Resulting messages: errorbaseurl1 covers a signed-in user or a host outside the
        // whitelist; errorbaseurl2 covers a missing or host-less baseurl with no account.
        int message = R.string.confirmation_errorbaseurl1;

        if (account == null && baseHost != null) {
            for (String host : BuildConfig.baseUrlWhitelist) {
                if (matchesHost(baseHost, host)) {
                    Context context = EasysquareApplication.getInstance().getBaseContext();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Logged before the edit, so the logger sees the preferences as they were
                    // before the change.
                    EsqLog.logChangeBaseUrl(preferences, baseurl);

                    SharedPreferences.Editor edit = preferences.edit();

                    // The full link value is stored, not only the host that was checked.
                    edit.putString("userserver", baseurl);
                    edit.apply();

                    RealmConfiguration realmConfiguration = null;
                    File appDataPath = FileUtils.getAppDataPath();
                    // Brand settings are saved below only when an app data path exists; otherwise
                    // this stays null and the response is not stored.
                    if(appDataPath!=null) {
                        RealmConfiguration.Builder builder = new RealmConfiguration.Builder().directory(appDataPath);
                        realmConfiguration = builder.deleteRealmIfMigrationNeeded().compactOnLaunch((totalBytes, usedBytes) -> true).allowWritesOnUiThread(true).build();
                    }
                    String url = APIConstants.currentEasysquareServerUrl() + APIConstants.BRAND_SETTINGS_URL;

                    EasySquareCall squareCall = new EasySquareCallBuilder()
                            .build();
                    RealmConfiguration finalRealmConfiguration = realmConfiguration;
                    RestClient.getInstance().getApi().getBrandSettings(url, squareCall.getParameters(), squareCall.headerFields()).enqueue(new Callback<BrandSettings>() {
                        @Override
                        public void onResponse(@NonNull Call<BrandSettings> call, @NonNull Response<BrandSettings> response) {
                            final BrandSettings brandSettings = response.body();
                            if (brandSettings != null) {
                                if(finalRealmConfiguration!=null) {
                                    // Done on a background executor because Room rejects queries
                                    // on the main thread by default. ServerBrandConfig is updated
                                    // on that same thread after the insert.
                                    Executors.newSingleThreadExecutor().execute(() -> {
                                        AppDatabase.getInstance(getApplicationContext()).brandSettingsDao().insertBrandSettings(brandSettings);
                                        ServerBrandConfig.getInstance().regMethod = brandSettings.getRegMethod();
                                        ServerBrandConfig.getInstance().phoneNumberEditable = brandSettings.isPhoneNumberEditable();
                                        ServerBrandConfig.getInstance().allowAccountDeletion = brandSettings.isAllowDeleteAccount();
                                        ServerBrandConfig.getInstance().msTenantId = brandSettings.getMsTenantId();
                                    });
                                }
                            }
                            // The success message is shown whether or not brand settings came
                            // back, because the base URL was already saved.
                            startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_successbaseurl), "checkmark-b"));
                        }

                        @Override
                        public void onFailure(@NonNull Call<BrandSettings> call, @NonNull Throwable t) {
                            Timber.e(t);
                            startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_successbaseurl), "checkmark-b"));
                        }
                    });

                    // Ends at the first whitelist match, skipping the warning screen below.
                    return;
                }
            }
        } else if (account == null) {
            // Reached only with no account and no usable host.
            message = R.string.confirmation_errorbaseurl2;
        }
        startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(message), "warning"));
    }

    /**
     * Case-insensitive host check. An allowed entry with a leading dot matches subdomains and the
     * bare domain. Without a dot, it matches the exact host or any subdomain of it.
     */
    private static boolean matchesHost(String baseHost, String allowedHost) {
        // Locale.ROOT keeps lowercasing independent of the device language, so hosts compare the
        // same under every locale.
        String hostName = baseHost.toLowerCase(Locale.ROOT);
        String allowed = allowedHost.toLowerCase(Locale.ROOT);
        if (allowed.startsWith(".")) {
            // With ".b.c": "a.b.c" matches by suffix, "b.c" matches the substring after the dot,
            // and "xb.c" fails both tests.
            return hostName.endsWith(allowed) || hostName.equals(allowed.substring(1));
        }
        // With "b.c": "b.c" and "a.b.c" match, while "xb.c" does not, because the suffix test
        // requires the preceding dot.
        return hostName.equals(allowed) || hostName.endsWith("." + allowed);
    }

    /**
     * Signs in with demo credentials from string resources; the password is stored on the account
     * only after a 200.
     */
    private void startDemoLogin(){
        String username = getString(R.string.demoUser);
        String onlinePassword = getString(R.string.demoPassword);
        ESQAccount account = mainViewModel.getAccountManager().accountWithUsername(username, null);
        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
        EasySquareCall esqCall = new EasySquareCallBuilder()
                .addFcmToken()
                .build();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put(Parameter.USERNAME.toString(), account.getUsername());
        params.put(Parameter.PASSWORD.toString(), onlinePassword);

        final String requestBody = Utils.getBodyStringFromMap(params);
        RestClient.getInstance().getApi().authenticate(
                url,
                esqCall.getParameters(), Utils.createRequestBody(requestBody), esqCall.headerFields()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                final AuthenticationResponse authenticationResponse = response.body();
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        account.setPassword(onlinePassword);
                        mainViewModel.getAccountManager().setCurrentAccount(account);
                        // When a body exists, its jump target is used even if it is null; the
                        // entry link is used only when the body is missing.
                        final Uri jumpto = authenticationResponse != null ? authenticationResponse.getJumpto() : mainViewModel.getEntryUri();
                        startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(jumpto));
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    // Every non-200 status, like a transport failure, simply shows onboarding.
                    default:
                        initView(null);
                        break;
                }
            }

            @Override
            public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                initView(null);
            }
        });
    }

    /**
     * Verifies an email link. With old_mail present it is an email change, which needs a current
     * account whose username matches case-insensitively. Without it, no one may be signed in. The
     * link is then fetched and the reply decides the screen.
     */
    private void startVerify() {
        final ESQAccount account = mainViewModel.getAccountManager().getCurrentAccount();
        final String oldUsername = mainViewModel.getEntryUri().getQueryParameter(Parameter.OLD_MAIL.toString());
        final boolean hasNewRegId;

        if (oldUsername != null) {//change email
            if (account == null) {
                startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorverifi1), "warning"));
                return;
            } else if (!oldUsername.equalsIgnoreCase(account.getUsername())) {
                startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorverifi2), "warning"));
                return;
            } else {
                // A reg_id parameter marks a change that updates the stored account instead of
                // going through the password screen.
                hasNewRegId =  mainViewModel.getEntryUri().getQueryParameter(Parameter.REG_ID.toString()) != null;
            }
        } else if (account != null) {
            // A plain verification link is refused while an account is signed in.
            startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorverifi3), "warning"));
            return;
        } else {
            hasNewRegId = false;
        }

        // The link itself is the verification endpoint; the request is a plain GET with a fixed
        // User-Agent.
        Request verificationRequest = new Request.Builder()
                .url(mainViewModel.getEntryUri().toString())
                .header("User-Agent", "easysquare/android")
                .build();


        // OkHttp runs these callbacks on its own threads, not the main thread.
        OkSingleton.getInstance().getOkHttpClient().newCall(verificationRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                try {
                    // The body can be read only once, so it is kept and reused by both the success
                    // and the error parsers.
                    String content = response.body() != null ? response.body().string() : null;
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        // Any parse error, a null body or a null result ends in the catch below,
                        // which logs the user out and shows the exception message.
                        VerifyInformation information = EasysquareApplication.getSerializer().read(VerifyInformation.class, content);
                        String errorMessage = validate(information);
                        // A true flag implies account is not null, because that branch returned
                        // early when no matching account existed.
                        if (hasNewRegId && errorMessage == null) {
                            String regId = mainViewModel.getEntryUri().getQueryParameter(Parameter.REG_ID.toString());
                            String profileEmail = mainViewModel.getEntryUri().getQueryParameter(Parameter.PROFILE_EMAIL.toString());
                            account.updateAccountValues(profileEmail, regId);
                            startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, information.getMessageText(), "checkmark-b"));
                        } else if (errorMessage == null) {
                            // Without a new registration id, the user goes to password change with
                            // the verified user, registration id and server URL, and without the
                            // old-password field.
                            Intent passwordChangeIntent = IntentUtils.getPasswordChangeActivity(true);
                            passwordChangeIntent.putExtra("v_showold", false);
                            passwordChangeIntent.putExtra("v_username", information.user);
                            passwordChangeIntent.putExtra("v_regid", information.regid);
                            passwordChangeIntent.putExtra("v_serverurl", information.serverurl);
                            startActivityForwardAnimation(passwordChangeIntent);
                            OnBoardingActivity.this.finish();
                        } else {
                            mainViewModel.getAccountManager().logoutCurrentAccount();
                            startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, errorMessage, "warning"));
                        }
                    } else {
                        // A non-200 reply is parsed as an authentication response, and its status
                        // code goes into the screen title.
                        mainViewModel.getAccountManager().logoutCurrentAccount();
                        AuthenticationResponse authenticationResponse = EasysquareApplication.getSerializer().read(AuthenticationResponse.class, content);
                        startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(String.format(getString(R.string.confirmation_errortitle), response.code()), authenticationResponse.getMessageText(), "warning"));
                    }
                } catch (Exception e) {
                    EsqLog.logException(e);
                    mainViewModel.getAccountManager().logoutCurrentAccount();
                    startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, e.getMessage(), "warning"));
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // A transport failure also logs out and shows the generic registration error.
                mainViewModel.getAccountManager().logoutCurrentAccount();
                startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorregistration), "warning"));
            }
        });
    }

    /**
     * Checks run in a fixed order, and the first failure decides the message: overall validity,
     * then type, then date. Null means all three passed.
     */
    private String validate(VerifyInformation information) {
        if (!information.isValid()) {
            return getString(R.string.confirmation_errorverifivalidate1);
        } else if (!information.isTypeValid()) {
            return getString(R.string.confirmation_errorverifivalidate2);
        } else if (!information.isDateValid()) {
            return getString(R.string.confirmation_errorverifivalidate3);
        }
        return null;
    }
}
