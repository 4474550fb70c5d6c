/*
 * Builds the onboarding landing screen and starts each way of signing in from it. The drawer
 * layout and its scrolling content are inflated once and cached, and the login, registration and
 * demo buttons are wired to handlers at that point. Every handler first disables the buttons.
 * Login then runs an MSAL interactive token request on a background thread, or opens the login
 * screen. Demo login posts the configured credentials to the account's authentication server and
 * opens the root tile screen on HTTP 200. Button visibility depends on resource flags, the demo
 * strings and the drawer view model's service list head. Between onStart and onStop the fragment
 * listens on EventBus for switch events that show or hide the test version labels.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.microsoft.intune.authentication.AppAccount;
import com.zenrivo.easysquare.microsoft.intune.authentication.MSALUtil;
import com.zenrivo.easysquare.microsoft.intune.authentication.MSAuthCallback;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.developermode.DeveloperModeActivity;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.SwitchChangeEvent;
import com.zenrivo.easysquare.util.Utils;

import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Shows logos and buttons for login, registration, demo login
 */
public class OnBoardingMainFragment extends Fragment {

    /**
     * Fragment content placed inside the drawer's scroll container; every button lookup searches
     * this view.
     */
    private View view;

    /**
     * Host activity cast from the context in onCreateView; its mainViewModel and drawerViewModel
     * are read by the handlers and by updateButtonStates.
     */
    private OnBoardingActivity activity;
    private TextView testVersionLabelOnboardingMainFragment;
    private TextView testVersionLabelOnboardingMainFragmentLandscape;

    /**
     * Passed to MSAL as the UPN login hint; when null the interactive login starts without a hint.
     */
    private @Nullable
    AppAccount mUserAccount;

    /**
     * Fetched only when useMicrosoftLogin is set, and handed to MSAuthCallback with the token
     * request.
     */
    @Nullable
    private MAMEnrollmentManager mEnrollmentManager;

    private View loginButton;
    private View registrationButton;
    private View spacer;
    private FrameLayout poweredBy;
    private View demoButton;
    private View debug;

    private ESQAccountManager accountManager = ESQAccountManager.getInstance();
    /**
     * Cached root view; onCreateView inflates only while this is null, so a later onCreateView on
     * the same instance returns the same tree with its listeners intact.
     */
    private View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        activity = (OnBoardingActivity) getContext();

        if(getResources().getBoolean(R.bool.useMicrosoftLogin))
        {
            // Grab a reference to the enrollment manager
            mEnrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
        }

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_drawer_logo_scroll, null);
            FrameLayout drawerContent = rootView.findViewById(R.id.scroll_drawer_content);
            // Inflated with attachToRoot false and then added explicitly, so the container's
            // layout params apply without a second attachment.
            view = getLayoutInflater().inflate(R.layout.fragment_onboarding_main, drawerContent, false);
            poweredBy = view.findViewById(R.id.text_powered_by);
            drawerContent.addView(view);
            drawerContent.setVisibility(View.VISIBLE);
            testVersionLabelOnboardingMainFragment = view.findViewById(R.id.testVersionLabelOnboardingMainFragment);
            testVersionLabelOnboardingMainFragmentLandscape = view.findViewById(R.id.testVersionLabelOnboardingMainFragmentLandscape);

            setupButtonOnClickListener();

            // When no view carries this tag, changeStates returns before toggling anything, so the
            // buttons keep their current enabled state.
            debug = view.findViewWithTag("debug");

            // Lets the host activity set up the drawer around the newly inflated root.
            if (getActivity() instanceof OnBoardingActivity) {
                ((OnBoardingActivity)getActivity()).initDrawerForFragment(rootView);
            }

            if (!getResources().getBoolean(R.bool.showPoweredByText)){
                poweredBy.setVisibility(View.GONE);
            }

            // Scale the background image to the screen width
            ImageView background = rootView.findViewById(R.id.bgImage);
            // Scaling happens only for MATRIX scale type; for example, a 720 px wide drawable on a
            // 1080 px wide display gives scale 1.5 on both axes, keeping the aspect ratio and
            // scaling from the top-left origin.
            if(background != null && background.getScaleType().equals(ImageView.ScaleType.MATRIX)){
                Matrix matrix = background.getImageMatrix();
                float originalBgWidth = background.getDrawable().getIntrinsicWidth();
                float scale = ((float)this.getResources().getDisplayMetrics().widthPixels) / originalBgWidth;
                matrix.postScale(scale, scale);
                background.setImageMatrix(matrix);
            }
        }

        return rootView;
    }

    private void openDeveloperMode(View view) {
        Intent intent = new Intent(getContext(), DeveloperModeActivity.class);
        startActivity(intent);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so switch events are delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    private void setupButtonOnClickListener() {
        // Buttons are found by tag rather than id.
        loginButton = view.findViewWithTag("landing_button_login");
        loginButton.setVisibility(View.VISIBLE);

        if (loginButton != null) {
            // Disabling all buttons first stops a second tap from starting a parallel login;
            // onResume, onStop and the demo error paths enable them again.
            loginButton.setOnClickListener(v -> {
                changeStates(false);
                if(getResources().getBoolean((R.bool.useMicrosoftLogin))) {
                    // Records in the view model that a Microsoft login request is outstanding.
                    activity.mainViewModel.setWaitForResponseFromMicrosoftLoginRequest(true);
                    // Trigger an interactive login
                    Thread authThread = new Thread(() -> {
                        Timber.i("Starting interactive auth");
                        try {
                            String upn = mUserAccount != null ? mUserAccount.getUPN() : null;
                            String msalScopes = EasysquareApplication.getInstance().getString(R.string.msal_scopes);
                            // The whole configured scope string becomes a single array element.
                            String[] scopes = {msalScopes};
                            MSALUtil.acquireToken(activity, scopes,upn, new MSAuthCallback(activity, mEnrollmentManager));
                        } catch (MsalException | InterruptedException e) {
                            Crashes.trackError(e);

                            Timber.e(e, getString(R.string.err_auth), Level.SEVERE);
                            showMessage(getString(R.string.onboarding_start_msal_authentication_failed));
                        }
                    });
                    authThread.start();
                }
                else {
                    // Without Microsoft login the regular login screen is opened instead.
                    Intent intent = IntentUtils.getLoginActivityIntent(null);
                    startActivityWithAnimation(intent);
                }
            });
        }

        registrationButton = view.findViewWithTag("landing_button_register");
        if (registrationButton != null) {
            registrationButton.setOnClickListener(v -> {
                changeStates(false);
                Intent intent = IntentUtils.getRegistrationActivityIntent();
                startActivityWithAnimation(intent);
            });
        }

        demoButton = view.findViewWithTag("demo_container");
        if (demoButton != null) {
            demoButton.setOnClickListener(v -> {
                changeStates(false);
                String password = getString(R.string.demoPassword);
                // The demo account is looked up by the configured demo user name; its
                // authentication server URL plus the authenticate path segment forms the request
                // URL.
                ESQAccount account = accountManager.accountWithUsername(getString(R.string.demoUser), null);
                String authServer = account.getAuthenticationServerUrl();

                authServer = authServer + APIConstants.AUTHENTICATE_PATH_SEGMENT;
                // The builder adds the FCM token; the query parameters and headers of the request
                // come from the built call.
                EasySquareCall call = new EasySquareCallBuilder().addFcmToken().build();
                // LinkedHashMap keeps username before password in the encoded body.
                LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
                parameters.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());
                parameters.put(APIConstants.Parameter.PASSWORD.toString(), password);
                String postBody = Utils.getBodyStringFromMap(parameters);
                Call<AuthenticationResponse> demoUserLoginCall = RestClient.getInstance().getApi().authenticate(authServer, call.getParameters(), Utils.createRequestBody(postBody), call.headerFields());
                demoUserLoginCall.enqueue(new retrofit2.Callback<AuthenticationResponse>() {
                    @Override
                    public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                        AuthenticationResponse authResponse = response.body();
                        // On exactly 200 the password is stored on the account and the account
                        // becomes current before the root tile screen opens, with the response's
                        // jumpto target when a body is present.
                        if (response.code() == 200) {
                            account.setPassword(password);

                            accountManager.setCurrentAccount(account);
                            Intent intent = IntentUtils
                                    .getRootTileActivityIntent(authResponse != null ? authResponse.getJumpto() : null);
                            startActivityWithAnimation(intent);
                        }
                        // Any non-2xx code enables the buttons again and shows a connection error
                        // toast.
                        if (!response.isSuccessful()) {
                            changeStates(true);
                            Toast.makeText (getContext(),
                                    getString(R.string.onboarding_connection_error), Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                        changeStates(true);
                        Timber.e(t, "onFailure");
                    }
                });

            });
        }

        spacer = view.findViewById(R.id.btn_spacer);

        // Applies the visibility rules once the listeners are attached.
        updateButtonStates();
    }

    /**
     * Starts the screen, then slides it in from the right; the transition override is skipped when
     * the fragment is detached.
     */
    private void startActivityWithAnimation(Intent intent){
        startActivity(intent);
        if(getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The key defaults to true when absent, so the first resume ever writes false; apply saves
        // asynchronously.
        boolean isFirstStart = prefs.getBoolean("is_first_start", true); // if not present, first start default = true
        if (isFirstStart) { // if first start ever
            // saving the state change
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_first_start", false); // not first start anymore
            editor.apply(); // save
        }
        // Enables the buttons on every resume, for example when returning from the login or
        // registration screen.
        changeStates(true);

        if(activity.mainViewModel.isWaitForResponseFromMicrosoftLoginRequest()){
            changeStates(true);
        }
        showTestLabelForTestVersion();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Buttons are enabled here so they are usable again when the fragment comes back.
        EventBus.getDefault().unregister(this);

        if (demoButton != null) {
            demoButton.setEnabled(true);
        }

        if (registrationButton != null) {
            registrationButton.setEnabled(true);
        }

        if (loginButton != null) {
            loginButton.setEnabled(true);
        }
    }

    /**
     * Enables or disables the login, registration, demo and debug controls together, but only when
     * all four were found. Enabling also recomputes visibility through updateButtonStates.
     */
    private void changeStates(boolean active) {

        if (loginButton == null || registrationButton == null || demoButton == null || debug == null) {
            return;
        }

        loginButton.setEnabled(active);
        registrationButton.setEnabled(active);
        demoButton.setEnabled(active);
        debug.setEnabled(active);

        if (active) {
            updateButtonStates();
        }
    }

    /**
     * Registration is shown only when hasRegister is true and the service list head has non-empty
     * terms and privacy URLs; with no head it is hidden. Demo login is shown only when the demo
     * user and demo password strings are both non-empty; otherwise it becomes INVISIBLE in
     * landscape, keeping its space, and GONE elsewhere.
     */
    void updateButtonStates() {
        // Returns before the view, the activity or the drawer view model exist, leaving visibility
        // as inflated.
        if(view == null || activity == null || activity.drawerViewModel == null){
            return;
        }

        Resources resources = view.getResources();

        boolean useDemoLogin = !TextUtils.isEmpty(resources.getString(R.string.demoUser)) &&
                !TextUtils.isEmpty(resources.getString(R.string.demoPassword));

        boolean isPortraitOnly = resources.getBoolean(R.bool.portrait_only);

        boolean register = false;
        if (activity.drawerViewModel.getServiceListHead() != null) {
            register = !TextUtils.isEmpty(activity.drawerViewModel.getServiceListHead().getTermsUrl()) &&
                    !TextUtils.isEmpty(activity.drawerViewModel.getServiceListHead().getPrivacyUrl());
            register = resources.getBoolean(R.bool.hasRegister) && register;

            registrationButton.setVisibility(register ? View.VISIBLE : View.GONE);
        }
        else {
            registrationButton.setVisibility(View.GONE);
        }

        demoButton.setVisibility(useDemoLogin ? View.VISIBLE : (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? View.INVISIBLE : View.GONE));
    }

    /**
     * Posts the toast to the activity's UI thread, so it may be called from the authentication
     * thread.
     */
    private void showMessage(final String message){
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }


    /**
     * Delivered on the main thread, so the views can be changed directly. A checked switch shows
     * both test version labels and an unchecked one hides them; labels that were not found are
     * skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchChangeEvent(SwitchChangeEvent switchChangeEvent) {
        if (switchChangeEvent.switchIsChecked) {
            if (testVersionLabelOnboardingMainFragment != null) {
                testVersionLabelOnboardingMainFragment.setVisibility(View.VISIBLE);
            }
            if(testVersionLabelOnboardingMainFragmentLandscape != null) {
                testVersionLabelOnboardingMainFragmentLandscape.setVisibility(View.VISIBLE);
            }
        } else {
            if (testVersionLabelOnboardingMainFragment != null) {
                testVersionLabelOnboardingMainFragment.setVisibility(View.GONE);
            }
            if(testVersionLabelOnboardingMainFragmentLandscape != null) {
                testVersionLabelOnboardingMainFragmentLandscape.setVisibility(View.GONE);
            }
        }
    }

    private void showTestLabelForTestVersion() {
    }

}
