/*
 * Manages the signed-in account as a process-wide singleton and talks to the account server for
 * login, re-login, activation, profile and search requests. The current account is held in memory,
 * and its id is mirrored to default SharedPreferences under "currentAccount". Only
 * setCurrentAccount, removeCurrentAccount and logoutCurrentAccount change it. Each network method
 * builds a URL from the account's authentication server, adds parameters and headers through
 * EasySquareCallBuilder, enqueues a Retrofit call and reports later through an ESQCallback rather
 * than by return value. Successful login paths install the account as current, and 401 bodies are
 * parsed so that privacy, terms or password-change prompts can be passed on as responses.
 */
package com.zenrivo.easysquare.user;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.work.WorkManager;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.SearchListResponse;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.data.onboarding.VerifyInformation;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.editsession.exceptions.InvalidModelStateException;
import com.zenrivo.easysquare.service.ESQFirebaseMessagingService;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.service.EsqServiceListManager;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;

import okhttp3.Cache;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

import timber.log.Timber;

public class ESQAccountManager {
    /**
     * Two API instances from RestClient: search goes through apiWithJson, and every other request
     * goes through api.
     */
    private final EasysquareApi api;
    private final EasysquareApi apiWithJson;
    /**
     * Default preferences of the application; this class keeps only the current account id there,
     * under "currentAccount".
     */
    private final SharedPreferences sharedPreferences;
    private final EsqServiceListManager esqServiceListManager = EsqServiceListManager.getInstance();
    /**
     * Shared HTTP client wrapper whose cookies and response cache are cleared on logout, and whose
     * cookies are also cleared before re-authentication.
     */
    private final OkSingleton okHttpClient = OkSingleton.getInstance();
    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static ESQAccountManager instance;
    /**
     * Null while nobody is signed in; it changes only through setNewAccount and
     * removeCurrentAccount.
     */
    private ESQAccount currentAccount;

    /**
     * Reads the API objects and preferences once, so EasysquareApplication must already exist on
     * first use.
     */
    private ESQAccountManager() {
        api = RestClient.getInstance().getApi();
        apiWithJson = RestClient.getInstance().getApiWithJson();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance());
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a separate manager.
     */
    public static synchronized ESQAccountManager getInstance() {
        if (instance == null) {
            instance = new ESQAccountManager();
        }
        return instance;
    }

    public ESQAccount getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Delegates to the current account and returns null when no account is set, so callers must
     * handle null.
     */
    public EsqService getService(String serviceTypeId) {
        if (getCurrentAccount() != null) {
            return getCurrentAccount().getService(serviceTypeId);
        } else {
            return null;
        }
    }

    /**
     * Ignores null, so the stored id is only ever replaced by a real account. The account reaches
     * EsqServiceListManager before its id is persisted, and apply() writes the preference
     * asynchronously.
     */
    private void setNewAccount(ESQAccount account) {
        if (account == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        currentAccount = account;
        esqServiceListManager.setAccount(currentAccount);
        editor.putString("currentAccount", currentAccount.getAccountId());
        editor.apply();
    }

    public void setCurrentAccount(ESQAccount account) {
        // Compares by identity, so passing the same object again leaves all state untouched. An
        // equal but distinct object still triggers full removal and reinstall. Passing null
        // removes the current account without clearing cookies or cache, unlike
        // logoutCurrentAccount.
        if (currentAccount == account) {
            return;
        }

        removeCurrentAccount();
        setNewAccount(account);
    }

    public void logoutCurrentAccount() {
        // Cancellation runs before removal because the WorkManager jobs are tagged with the
        // account id, which is reachable only while currentAccount is set. Cookies and the HTTP
        // cache are cleared even when no account was signed in.
        if (currentAccount != null) {
            new ESQFirebaseMessagingService().cancelAll();
            WorkManager.getInstance().cancelAllWorkByTag(currentAccount.getAccountId());
        }
        removeCurrentAccount();
        okHttpClient.clearCookies();
        clearApiCache();
    }

    /**
     * If the client has no cache configured, nothing happens. An IOException during eviction is
     * logged and swallowed, so logout still completes.
     */
    public void clearApiCache() {
        Cache cache = okHttpClient.getOkHttpClient().cache();
        if (cache != null) {
            try {
                cache.evictAll();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Clears the language code on the outgoing account before dropping the reference, then removes
     * the stored id. The recent sort criteria are deleted on a new single-thread executor, so the
     * database work runs off the calling thread and may finish after this method returns.
     */
    private void removeCurrentAccount() {
        if (currentAccount != null) {
            Timber.d("LogOut User");
            currentAccount.setLanguageCode(null);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            currentAccount = null;
            editor.remove("currentAccount");
            editor.apply();

            Executors.newSingleThreadExecutor().execute(() ->
                    AppDatabase.getInstance(
                        EasysquareApplication.getInstance().getApplicationContext()).recentSortCriteriaDao().deleteAll());
        }
    }

    /**
     * Clears the HTTP cache, cookies and the image and resource caches, then deletes the current
     * account's directory. The account itself stays signed in. The directory step is skipped when
     * there is no account or no account id.
     */
    public void clearDiskAndMemoryCache() {
        clearApiCache();
        okHttpClient.clearCookies();
        ImageUtils.clearCache();
        ResourceManager.getInstance().clearCache(EasysquareApplication.getInstance().getApplicationContext());
        if (currentAccount != null && currentAccount.getAccountId() != null) {
            File file = new File(FileUtils.getAccountDirectoryUrlForAccount(EasysquareApplication.getInstance(), currentAccount.getAccountId(), false));
            FileUtils.deleteRecursive(file);
        }
    }

    /**
     * A null or empty username throws InvalidModelStateException synchronously. A null server URL
     * falls back to the current default server. The username is lowercased, so "AbC" and "abc"
     * give accounts with the same username.
     */
    public ESQAccount accountWithUsername(String username, String authServerUrl) {
        if (TextUtils.isEmpty(username)) {
            throw new InvalidModelStateException("A valid email address must be passed");
        }
        if (authServerUrl == null) {
            authServerUrl = APIConstants.currentEasysquareServerUrl();
        }
        return new ESQAccount(username.toLowerCase(), authServerUrl);
    }

    /**
     * Only delegates to ESQAccount.fromAccountID; it makes no network call and leaves the current
     * account unchanged.
     */
    public ESQAccount accountWithId(String accountId) {
        return ESQAccount.fromAccountID(accountId);
    }

    /**
     * The search text goes into the APIConstants.SEARCH format unchanged and is appended to the
     * account's server URL. Only status 200 counts as success. Any other code, including other 2xx
     * codes, reaches onFailure with the HTTP status message. A null callback drops the result.
     */
    public void requestSearch(final ESQAccount account, String searchText, final ESQCallback<SearchListResponse> callback) {
        String url = account.getAuthenticationServerUrl() + String.format(APIConstants.SEARCH, searchText);
        EasySquareCall easySquareCall = new EasySquareCallBuilder().build();
        apiWithJson.search(url, easySquareCall.getParameters(), easySquareCall.headerFields()).enqueue(
                new Callback<SearchListResponse>() {
                    @Override
                    public void onResponse(Call<SearchListResponse> call, Response<SearchListResponse> response) {
                        if (response.code() == 200) {
                            SearchListResponse searchRes = response.body();
                            if (callback != null) {
                                callback.onResponse(searchRes);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(response.message());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SearchListResponse> call, Throwable t) {
                        if (callback != null) {
                            callback.onFailure(t.getMessage());
                        }
                    }
                }
        );
    }

    /**
     * Fetches the profile for any given account, which need not be current. The profile is stored
     * on that account before the same account object is handed to the callback.
     */
    public void requestProfile(final ESQAccount account, final ESQCallback<ESQAccount> callback) {
        String url = account.getAuthenticationServerUrl() + APIConstants.GET_PROFILE;

        EasySquareCall easySquareCall = new EasySquareCallBuilder()
                .username(account)
                .build();

        api.getProfile(url, easySquareCall.getParameters(), easySquareCall.headerFields()).enqueue(
                new Callback<Profile>() {
                    @Override
                    public void onResponse(Call<Profile> call, Response<Profile> response) {
                        if (response.code() == 200) {
                            Profile profile = response.body();
                            account.setProfile(profile);
                            if (callback != null) {
                                callback.onResponse(account);
                            }
                        } else if (response.code() == 401) {
                            // Both branches forward the status message. The first forwards the
                            // APIConstants constant it matched, so callers can compare the failure
                            // text against CHANGE_RESPONSE_CODE_FROM_500_TO_401.
                            if (response.message().equals(APIConstants.CHANGE_RESPONSE_CODE_FROM_500_TO_401)) {
                                if (callback != null) {
                                    callback.onFailure(APIConstants.CHANGE_RESPONSE_CODE_FROM_500_TO_401);
                                }
                            } else if (callback != null) {
                                callback.onFailure(response.message());
                            }
                        } else {
                            // Codes other than 200 and 401 are logged with the full response
                            // before the failure is reported.
                            Timber.e("Response code %s: %s", response.code(), response.toString());
                            if (callback != null) {
                                callback.onFailure(response.message());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Profile> call, Throwable t) {
                        if (callback != null) {
                            callback.onFailure(t.getMessage());
                        }
                    }
                });
    }

    /**
     * Logs in again without touching currentAccount or the stored password, and returns the raw
     * AuthenticationResponse. Synchronized covers only building and enqueuing the request, because
     * the response is handled later in the callback outside the lock. Cookies are cleared first so
     * the request does not carry the previous session's cookies.
     */
    public synchronized void reAuthenticateUser(final ESQAccount account, final String password, boolean loginWithMicrosoft, boolean shouldFetchToken, final ESQCallback<AuthenticationResponse> callback) {
        okHttpClient.clearCookies();

        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;

        // The FCM token is always attached. shouldFetchToken adds the header that asks the server
        // for a CSRF token.
        EasySquareCall easySquareCall = new EasySquareCallBuilder()
                .addFcmToken()
                .addFetchCsrfTokenHeader(shouldFetchToken)
                .build();

        // LinkedHashMap keeps insertion order, so the body fields are serialised in exactly the
        // order they are put.
        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        // When loginWithMicrosoft is set, the password argument is sent as the client assertion
        // and no username is sent. Otherwise username and password are sent. Both forms carry the
        // same API version value.
        if (loginWithMicrosoft) {
            body.put(APIConstants.Parameter.MS_CLIENT_ID.toString(), EasysquareApplication.getInstance().getString(R.string.azure_client_id));
            body.put(APIConstants.Parameter.MS_SCOPE.toString(), "%2FPROREX%2FOAUTH_SCOPE_LOGIN");
            body.put(APIConstants.Parameter.MS_CLIENT_ASSERTION_TYPE.toString(), "urn%3Aietf%3Aparams%3Aoauth%3Aclient-assertion-type%3Ajwt-bearer");
            body.put(APIConstants.Parameter.MS_CLIENT_ASSERTION.toString(), password);
            body.put(APIConstants.Parameter.API_VERSION.toString(), "6.163");
        } else {
            body.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());
            body.put(APIConstants.Parameter.PASSWORD.toString(), password);
            body.put(APIConstants.Parameter.API_VERSION.toString(), "6.163");
        }
        String bodyString = Utils.getBodyStringFromMap(body);

        api.authenticate(url, easySquareCall.getParameters(), Utils.createRequestBody(bodyString), easySquareCall.headerFields()).enqueue(
                new Callback<AuthenticationResponse>() {
                    @Override
                    public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                        AuthenticationResponse authenticationResponse = response.body();
                        if (response.code() == 200 && callback != null) {
                            EsqLog.logUserAuthenticated(account);
                            callback.onResponse(authenticationResponse);
                        } else if (response.code() == 401) {
                            AuthenticationResponse authenticateResponse = convertErrorBodyToAuthenticateResponse(response.errorBody());
                            if (authenticateResponse != null && (authenticateResponse.shouldShowAcceptPrivacy() || authenticateResponse.shouldShowAcceptTerms() || authenticateResponse.isPasswordChangeRequired())) {
                                if (callback != null) {
                                    callback.onResponse(authenticateResponse);
                                } else {
                                    logoutCurrentAccount();
                                }
                            } else if (callback != null) {
                                callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                            }
                        } else {
                            Timber.e("Response code %s: %s", response.code(), response.toString());
                            if (callback != null) {
                                callback.onFailure(response.message());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                        Timber.e("Error on reAuthenticateUser: %s", t.getMessage());
                        if (callback != null) {
                            callback.onFailure(t.getMessage());
                        }
                    }
                });
    }

    /**
     * Builds an account on the default server from the username; an empty username throws before
     * any request is made.
     */
    public void authenticateUser(String username, final String password, final ESQCallback<AuthenticationResponse> callback) {
        authenticateUser(accountWithUsername(username, null), password, callback);
    }

    /**
     * Login with username and password. On status 200 with a body, the account records whether a
     * password change is required, keeps the password and becomes the current account before the
     * callback runs. Callbacks can therefore rely on getCurrentAccount.
     */
    public void authenticateUser(final ESQAccount account, final String password, final ESQCallback<AuthenticationResponse> callback) {
        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;

        EasySquareCall easySquareCall = new EasySquareCallBuilder()
                .addFcmToken()
                .build();

        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());
        body.put(APIConstants.Parameter.PASSWORD.toString(), password);

        String bodyString = Utils.getBodyStringFromMap(body);

        api.authenticate(url, easySquareCall.getParameters(), Utils.createRequestBody(bodyString), easySquareCall.headerFields()).enqueue(
                new Callback<AuthenticationResponse>() {
                    @Override
                    public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                        AuthenticationResponse authenticationResponse = response.body();
                        if (response.code() == 200 && authenticationResponse != null) {
                            EsqLog.logUserAuthenticated(account);
                            account.setMustChangePassword(authenticationResponse.isPasswordChangeRequired());
                            account.setPassword(password);
                            ESQAccountManager.this.setCurrentAccount(account);
                            if (callback != null) {
                                callback.onResponse(authenticationResponse);
                            }
                        } else if (response.code() == 401) {
                            // Here only the privacy or terms flags turn a 401 into a response. A
                            // required password change on 401 is reported with the generic error,
                            // unlike in reAuthenticateUser.
                            AuthenticationResponse authenticateResponse = convertErrorBodyToAuthenticateResponse(response.errorBody());
                            if (authenticateResponse != null && (authenticateResponse.shouldShowAcceptPrivacy() || authenticateResponse.shouldShowAcceptTerms())) {
                                if (callback != null) {
                                    callback.onResponse(authenticateResponse);
                                } else {
                                    logoutCurrentAccount();
                                }
                            } else if (callback != null) {
                                callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                            }
                        } else {
                            // Every other status, including a 200 with an empty body, maps to the
                            // generic login error.
                            if (callback != null) {
                                callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                            }
                        }
                    // Posted after every server response, success or not, and onFailure posts it
                    // too, so EventBus subscribers always learn that the attempt ended.
                    EventBus.getDefault().post(new AuthenticationFinishedMessage());
                    }

                    @Override
                    public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                        Timber.e("Error on authenticateUser: %s", t.getMessage());
                        if (callback != null) {
                            // A host lookup failure, such as having no network, gets the
                            // connection error text; other failures pass their own message.
                            if (t instanceof UnknownHostException) {
                                callback.onFailure(EasysquareApplication.getInstance().getString(R.string.confirmation_errorconnection));
                            } else {
                                callback.onFailure(t.getMessage());
                            }
                        }
                        EventBus.getDefault().post(new AuthenticationFinishedMessage());
                    }
                });
    }

    /**
     * Parses an error body with the converter Retrofit has registered for AuthenticationResponse.
     * It returns null for a missing body, and also returns null when conversion throws, after only
     * logging the exception.
     */
    public AuthenticationResponse convertErrorBodyToAuthenticateResponse(final ResponseBody errorBody) {
        if (errorBody == null) {
            return null;
        }

        final Converter<ResponseBody, AuthenticationResponse> converter = RestClient.getInstance().getRetrofit().responseBodyConverter(
                AuthenticationResponse.class,
                new Annotation[0]
        );

        AuthenticationResponse response = null;
        try {
            response = converter.convert(errorBody);
        } catch (Exception e) {
            Timber.e(e);
        }
        return response;
    }

    /**
     * Authenticates with a registration id in place of a password. Any 200 makes the account
     * current before the callback runs, even without a body. This path posts
     * AuthenticationFinishedMessage only on network failure, not after a server response.
     */
    private void authenticateUserWithRegID(final ESQAccount account, String regid, final ESQCallback<AuthenticationResponse> callback) {
        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;

        EasySquareCall easySquareCall = new EasySquareCallBuilder()
                .addFcmToken()
                .build();

        LinkedHashMap<String, String> body = new LinkedHashMap<>();
        body.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());
        body.put(APIConstants.Parameter.REG_ID.toString(), regid);

        String bodyString = Utils.getBodyStringFromMap(body);

        api.authenticate(url, easySquareCall.getParameters(), Utils.createRequestBody(bodyString), easySquareCall.headerFields()).enqueue(
                new Callback<AuthenticationResponse>() {
                    @Override
                    public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                        if (response.code() == 200) {
                            EsqLog.logUserAuthenticated(account);
                            AuthenticationResponse authenticationResponse = response.body();
                            ESQAccountManager.this.setCurrentAccount(account);
                            if (callback != null) {
                                callback.onResponse(response.body());
                            }
                        } else {
                            Timber.e("Response code %s: %s", response.code(), response.toString());
                            if (callback != null) {
                                callback.onFailure(response.message());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                        Timber.e("Error on authentication");
                        if (callback != null) {
                            callback.onFailure(t.getMessage());
                        }
                        EventBus.getDefault().post(new AuthenticationFinishedMessage());
                    }
                });
    }

    /**
     * Copies six query parameters from the link, and absent ones become null. Validation is always
     * requested, so these links are checked before any request.
     */
    public void activateAccountWithOldActivationURL(Uri uri, ESQCallback<AuthenticationResponse> callback) {
        VerifyInformation verifyInformation = new VerifyInformation();
        verifyInformation.user = uri.getQueryParameter("user");
        verifyInformation.validuntil = uri.getQueryParameter("validuntil");
        verifyInformation.type = uri.getQueryParameter("type");
        verifyInformation.regid = uri.getQueryParameter("regid");
        verifyInformation.serverurl = uri.getQueryParameter("serverurl");
        verifyInformation.email = uri.getQueryParameter("email");
        verifyAccount(verifyInformation, true, callback);
    }

    /**
     * Checks run in this order: overall validity, type, then expiry date, and the first failure
     * returns with its message. The callback is called without a null check, so it must be
     * non-null. A null serverurl falls back to the default server, and an empty user makes
     * accountWithUsername throw.
     */
    public void verifyAccount(VerifyInformation verifyInformation, boolean needsValidation, final ESQCallback<AuthenticationResponse> callback) {
        if (needsValidation) {
            if (!verifyInformation.isValid()) {
                callback.onFailure("Corrupt query string for account activation.");
                return;
            }
            if (!verifyInformation.isTypeValid()) {
                callback.onFailure("Bad type in activation URL");
                return;
            }
            if (!verifyInformation.isDateValid()) {
                callback.onFailure("Validation date ran out.");
                return;
            }
        }
        final ESQAccount account = accountWithUsername(verifyInformation.user, verifyInformation.serverurl);
        account.setRegId(verifyInformation.regid);
        // authenticateUserWithRegID already makes the account current on success, so the
        // setCurrentAccount call below finds the same object and returns immediately.
        authenticateUserWithRegID(account, account.getRegId(), new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                ESQAccountManager.this.setCurrentAccount(account);
                callback.onResponse(response);
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFailure(errorMessage);
            }
        });
    }
}
