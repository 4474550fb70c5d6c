/*
 * Starts the app: unless the launcher only reopened a task that is already running, it enlarges
 * the cursor window size, stores the messaging token, remembers a push link and restores the
 * signed-in account. It then asks the server for brand settings and goes on to onboarding on
 * success, failure or exception alike. The account is restored either from a stored online
 * password or by moving an old encrypted password out of the system account manager through
 * decrypt. Brand settings are written to and read from the local database on one single-thread
 * executor: onResponse queues the insert before toOnBoardingActivity queues the read in
 * initBrandConfig, which copies the stored values or defaults into ServerBrandConfig.
 */
package com.zenrivo.easysquare.usecases.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CursorWindow;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.BrandSettings;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ServerBrandConfig;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import io.realm.Realm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class SplashActivity extends DrawerActivity {

    private Realm mRealm;

    /**
     * Set by getDataFromPushNotification to the push extra "link"; when non-null it replaces the
     * intent data as the onboarding target.
     */
    private String intentUriStringFromPush;

    // One thread for the brand settings, so they are read back only after they were stored.
    private final Executor brandSettingsExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is not the task root and was started by a launcher MAIN intent,
        // finishing it shows the activity already beneath it instead of starting the app again.
        if (isAppContinuedFromAppIcon()) {
            finish();
        } else {
            try {
                // The private static field is set through reflection; if it is missing or not
                // writable, the exception is only printed and the default size stays.
                Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
                field.setAccessible(true);
                // 20 * 1024 * 1024 = 20971520 bytes.
                field.set(null, 20 * 1024 * 1024); // the 20MB is the new size
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The token arrives asynchronously, possibly after navigation; on failure only the
            // exception is logged and no token is stored.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Timber.e(task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        sp.edit().putString("FCM_TOKEN", token).apply();
                        Timber.i(token);
                    });

            View decorView = getWindow().getDecorView();
            // Content is laid out as if the status bar were hidden, with stable insets, so it can
            // draw behind the system bars.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            // Must run before the brand-settings request, because toOnBoardingActivity reads the
            // link it stores.
            getDataFromPushNotification();

            // Check if customer is already logged in
            String currentAccountID = PreferenceManager
                    .getDefaultSharedPreferences(EasysquareApplication.getInstance())
                    .getString("currentAccount", null);

            Timber.i("*** Account id in splashActivity: %s ***", currentAccountID);

            // Without a stored account id no account is restored and onboarding opens without a
            // current account.
            if (currentAccountID != null) {
                Timber.w("Authentication Process: AccountID = " + currentAccountID);
                ESQAccountManager accountManager = ESQAccountManager.getInstance();
                ESQAccount account = accountManager.accountWithId(currentAccountID);
                // A stored online password means the account is already in the newer storage and
                // can be made current directly.
                if (account.getOnlinePassword() != null) {
                    // there's stored new password
                    Timber.i("Authentication Process: Password uses new Style");
                    accountManager.setCurrentAccount(account);
                    EsqLog.logUserAuthenticated(account);
                } else{
                    // convert old password from system account manager to new style storage
                    try {
                        AccountManager am = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
                        if (am != null) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String accountName = preferences.getString("accountusername", null);
                            Timber.i("Authentication Process: ACCOUNT_SERVICE not null");
                            // Fixed name and type of the system account that holds the old
                            // password.
                            Account systemAccount = new Account("easysquare Account", "com.easysquare.live.tag");
                            String password = am.getPassword(systemAccount);

                            // decrypt returns null when no password was stored; a malformed value
                            // throws and ends up in the catch below.
                            password = decrypt(password);

                            // Both the stored user name and the decrypted password are needed; if
                            // either is missing, no account becomes current.
                            if (password != null && accountName != null) {
                                Timber.w("Authentication Process: AccountName = " + accountName);
                                // The user name is lower-cased and tied to the current server URL.
                                ESQAccount a = new ESQAccount(accountName.toLowerCase(), APIConstants.currentEasysquareServerUrl());
                                a.setPassword(password);
                                accountManager.setCurrentAccount(a);
                                EsqLog.logUserAuthenticated(a);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Timber.w("Authentication Process: No AccountID");
            }

            try {
                String url = APIConstants.currentEasysquareServerUrl() + APIConstants.BRAND_SETTINGS_URL;

                EasySquareCall call = new EasySquareCallBuilder()
                        .build();

                // The request has the default parameters and headers of an empty EasySquareCall.
                RestClient.getInstance().getApi().getBrandSettings(url, call.getParameters(), call.headerFields())
                        .enqueue(new Callback<BrandSettings>() {
                    @Override
                    public void onResponse(Call<BrandSettings> call, Response<BrandSettings> response) {
                        BrandSettings bs = response.body();
                        // The body is null for error responses, so nothing is stored then.
                        if (bs != null && response.isSuccessful()) {
                            // This insert must be queued before toOnBoardingActivity below, so the
                            // read queued in initBrandConfig runs after it.
                            brandSettingsExecutor.execute(() -> {
                                AppDatabase.getInstance(getApplicationContext())
                                        .brandSettingsDao()
                                        .insertBrandSettings(bs);
                            });
                        }
                        // Onboarding starts without waiting for the insert; stored settings or
                        // defaults are applied later on the executor.
                        toOnBoardingActivity();
                    }

                    @Override
                    public void onFailure(Call<BrandSettings> call, Throwable t) {
                        Timber.e(t);
                        toOnBoardingActivity();
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                // Navigation still happens if building or sending the request throws.
                toOnBoardingActivity();
            }
        }
    }

    private boolean isAppContinuedFromAppIcon() {
        Intent intent = getIntent();
        return !isTaskRoot()
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_MAIN);
    }

    /**
     * Resets the link first, then takes the first extra whose key is "link" and whose value is a
     * non-null string; getString yields null for values of other types.
     */
    private void getDataFromPushNotification() {
        intentUriStringFromPush = null;
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            for (String key: bundle.keySet()) {
                String value = bundle.getString(key);
                if (key.equals("link") && value != null) {
                    intentUriStringFromPush = value;
                    break;
                }
            }
        }
    }

    private void toOnBoardingActivity() {
        initBrandConfig();
        // A push link takes precedence over the launch intent's data URI; with neither present,
        // onboarding receives null.
        if (intentUriStringFromPush != null) {
            startActivity(IntentUtils.getOnBoardingActivityIntent(Uri.parse(intentUriStringFromPush)));
        } else {
            startActivity(IntentUtils.getOnBoardingActivityIntent(getIntent().getData()));
        }
        // Zero animation resources turn off the transition animation.
        overridePendingTransition(0, 0);
    }

    private void initBrandConfig() {
        brandSettingsExecutor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            // The settings row is looked up by a fixed key string; null means nothing has been
            // stored under it.
            BrandSettings settings = db.brandSettingsDao().getBrandSettings("v6.163-4-gaea9ac");
            if (settings != null) {
                ServerBrandConfig.getInstance().regMethod = settings.getRegMethod();
                ServerBrandConfig.getInstance().phoneNumberEditable = settings.isPhoneNumberEditable();
                ServerBrandConfig.getInstance().allowAccountDeletion = settings.isAllowDeleteAccount();
                ServerBrandConfig.getInstance().msTenantId = settings.getMsTenantId();
            } else {
                // Defaults when nothing is stored: immediate registration, editable phone number,
                // account deletion allowed and no tenant id.
                ServerBrandConfig.getInstance().regMethod = BrandSettings.RegistrationMethods.immediate;
                ServerBrandConfig.getInstance().phoneNumberEditable = true;
                ServerBrandConfig.getInstance().allowAccountDeletion = true;
                ServerBrandConfig.getInstance().msTenantId = null;
            }
        });
    }

    // Migration scripts

    private static final String TRANSFORMATION = "PBEWithMD5AndDES";
    /**
     * Used with SALT to derive the key; both must match the values the old password was encrypted
     * with, or decryption fails.
     */
    private static final char[] PASSWORD = "PLACEHOLDER_PASSWORD".toCharArray();
    private static final byte[] SALT = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,};

    /**
     * Decodes the Base64 text, then decrypts it with a password-based key and returns the UTF-8
     * text, or null when the input is null; a wrong key or bad padding throws
     * GeneralSecurityException.
     */
    private static String decrypt(String property) throws GeneralSecurityException, IOException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(TRANSFORMATION);
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
        Cipher pbeCipher = Cipher.getInstance(TRANSFORMATION);
        // The salt and the iteration count of 20 must be the same as at encryption.
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
        byte[] encrypted = base64Decode(property);

        if (encrypted != null) {
            return new String(pbeCipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }

        return null;
    }

    /**
     * Null input gives null rather than an exception, which decrypt turns into a null password.
     */
    private static byte[] base64Decode(String property) {
        if (property == null) {
            return null;
        }
        else {
            return Base64.decode(property, Base64.DEFAULT);
        }
    }
}
