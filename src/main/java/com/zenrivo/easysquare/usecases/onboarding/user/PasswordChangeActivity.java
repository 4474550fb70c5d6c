/*
 * Collects an optional old password and a new one twice, checks them locally and posts them with
 * the username to the server's password endpoint. onCreate resolves username and server URL from
 * the extras, falling back to the current account; initView, run when service data arrives, binds
 * the fields and button. On HTTP 200, passwordChanged stores the new password on the matching
 * account, makes it current and either continues to the root tiles or shows a confirmation. Server
 * errors appear under the first new-password field, and a network failure opens a warning screen.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Sets a new password (POST /setpassword). Three callers: the drawer (old password asked), a login
 * that the server answered with a required password change (the current account is marked forced),
 * and a password link (extras "v_showold" false, "v_username", "v_regid", "v_serverurl": the regid
 * stands for the old password). "goToRootView" or a forced password continue to the root tiles.
 */
public class PasswordChangeActivity extends DrawerActivity {

    /**
     * Layouts show validation and server errors; the edit texts hold the typed values.
     */
    private TextInputLayout oldLayout;
    private TextInputLayout newLayout1;
    private TextInputLayout newLayout2;
    private TextInputEditText oldInput;
    private TextInputEditText newInput1;
    private TextInputEditText newInput2;

    /**
     * Request inputs resolved once in onCreate and used by every submit.
     */
    private boolean showOld;
    private String username;
    private String regId;
    private String serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_password_change);
        setTitle(R.string.password_label);
        drawerViewModel.setShowDrawer(false);

        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        // A missing extra means the old password is required.
        showOld = getIntent().getBooleanExtra("v_showold", true);
        username = getIntent().getStringExtra("v_username");
        regId = getIntent().getStringExtra("v_regid");
        serverUrl = getIntent().getStringExtra("v_serverurl");
        // Extras win over the current account; with neither, username stays null.
        if (username == null && account != null) {
            username = account.getUsername();
        }
        // Server order: extra, then the current account's authentication server, then the app-wide
        // current server URL.
        if (serverUrl == null) {
            serverUrl = account != null ? account.getAuthenticationServerUrl() : APIConstants.currentEasysquareServerUrl();
        }
    }

    @Override
    protected void updateServiceData(ServiceListData sld) {
        super.updateServiceData(sld);
        initView(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(View view) {
        if (drawer == null) {
            super.initView(view);
            oldLayout = findViewById(R.id.textinputlayout_password_old);
            newLayout1 = findViewById(R.id.textinputlayout_password_new1);
            newLayout2 = findViewById(R.id.textinputlayout_password_new2);
            oldInput = findViewById(R.id.textinputedittext_password_old);
            newInput1 = findViewById(R.id.textinputedittext_password_new1);
            newInput2 = findViewById(R.id.textinputedittext_password_new2);
            // Hiding the old-password field goes together with skipping its validation and
            // parameter in changePasswordClicked.
            oldLayout.setVisibility(showOld ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_password_primary).setOnClickListener(v -> changePasswordClicked());
        }
    }

    private void changePasswordClicked() {
        String oldPassword = String.valueOf(oldInput.getText());
        String password1 = String.valueOf(newInput1.getText());
        String password2 = String.valueOf(newInput2.getText());
        oldLayout.setError(showOld && oldPassword.isEmpty() ? getString(R.string.registration_mandatory_field) : null);
        // Cleared on each attempt because server errors from the last request are shown on this
        // field.
        newLayout1.setError(null);
        // Both new fields must be non-empty and equal: "abc" and "abd" fail, and so do two empty
        // fields.
        newLayout2.setError(password1.isEmpty() || !password1.equals(password2) ? getString(R.string.activate_helpermiss) : null);
        // Both checks run before this test so every error is shown at once, not just the first.
        if (oldLayout.getError() != null || newLayout2.getError() != null) {
            return;
        }
        hideSoftKeyboard();

        Map<String, String> params = new LinkedHashMap<>();
        params.put(APIConstants.Parameter.USERNAME.toString(), username);
        // The old password is sent only when the field was shown; a regid from the extras is added
        // when present.
        if (showOld) {
            params.put(APIConstants.Parameter.OLD_PASSWORD.toString(), oldPassword);
        }
        params.put(APIConstants.Parameter.NEW_PASSWORD.toString(), password1);
        if (regId != null) {
            params.put(APIConstants.Parameter.REG_ID.toString(), regId);
        }
        // This call carries the FCM token rather than a CSRF header.
        EasySquareCall easySquareCall = new EasySquareCallBuilder().addFcmToken().build();
        String url = serverUrl + APIConstants.SET_PASSWORD_PATH_SEGMENT;
        RestClient.getInstance().getApi().authenticate(url, easySquareCall.getParameters(),
                Utils.createRequestBody(Utils.getBodyStringFromMap(params)), easySquareCall.headerFields()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    passwordChanged(password1);
                } else {
                    Timber.e("Could not change password because of code = %d", response.code());
                    AuthenticationResponse error = ESQAccountManager.getInstance().convertErrorBodyToAuthenticateResponse(response.errorBody());
                    // The server message, or the error title with the status code, appears under
                    // the first new field, leaving the screen open for another try.
                    newLayout1.setError(error != null && error.getMessageText() != null ? error.getMessageText()
                            : String.format(getString(R.string.confirmation_errortitle), response.code()));
                }
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                // A network failure opens a warning confirmation on top; this screen is not
                // finished.
                startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorconnection), ConfirmationActivity.WARNING));
            }
        });
    }

    private void passwordChanged(String password) {
        ESQAccountManager accountManager = ESQAccountManager.getInstance();
        ESQAccount account = accountManager.getCurrentAccount();
        // The current account is reused when its username matches ignoring case; otherwise the
        // account for this username and server is looked up.
        if (account == null || !username.equalsIgnoreCase(account.getUsername())) {
            account = accountManager.accountWithUsername(username, serverUrl);
        }
        // The forced flag is read before it is cleared so it can still choose the next screen.
        boolean forced = account.isForcedPassword();
        account.setPassword(password);
        account.setForcedPassword(false);
        accountManager.setCurrentAccount(account);
        // A forced change or goToRootView leads to the root tiles with the entry URI; otherwise a
        // success confirmation is shown.
        if (forced || getIntent().getBooleanExtra("goToRootView", false)) {
            startActivityForwardAnimation(IntentUtils.getRootTileActivityIntent(mainViewModel.getEntryUri()));
        } else {
            startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.password_changed), ConfirmationActivity.CHECKMARK_B));
        }
        finish();
    }
}
