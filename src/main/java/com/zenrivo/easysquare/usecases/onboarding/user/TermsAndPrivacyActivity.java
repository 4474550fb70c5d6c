/*
 * Shows the terms and privacy consent boxes for a stored account, then re-runs its login once
 * every shown box is ticked. updateServiceData triggers initView, which reads the intent extras
 * once and wires the button to acceptClicked. acceptClicked posts the registration id to the
 * account's terms endpoint. On HTTP 200, authenticate posts the username and the password from the
 * extras to the authenticate endpoint and opens either the root tiles or the login screen, passing
 * on the intent's data. Both requests go through post, which adds the FCM-token parameters and
 * headers.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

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

/**
 * Asks a stored account that the server no longer lets in to accept the terms and/or the privacy
 * policy. Extras as OnBoardingActivity writes them: "terms_strings" {username, password, regid}
 * and "terms_booleans" {privacy, terms}, the boxes to show; the data is the jump target. Once every
 * shown box is ticked: POST /terms, then the account logs in again and the root tiles open.
 */
public class TermsAndPrivacyActivity extends DrawerActivity {

    /**
     * Visibility, not a flag, records whether a box was requested; acceptClicked ignores boxes
     * that are gone.
     */
    private CheckBox termsBox;
    private CheckBox privacyBox;
    /**
     * Read from the "terms_strings" extra: index 0 is the username, 1 the password and 2 the
     * registration id; acceptClicked returns early unless all three exist.
     */
    private String[] loginData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_terms);
        setTitle(R.string.terms_label);
        // No navigation drawer is offered here, so the user can only accept or leave.
        drawerViewModel.setShowDrawer(false);
    }

    @Override
    protected void updateServiceData(ServiceListData sld) {
        super.updateServiceData(sld);
        // Page setup waits until service data has arrived; initView's null check keeps repeated
        // updates from rewiring the views.
        initView(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(View view) {
        // Setup runs only while drawer is null, and super.initView is only called from inside this
        // branch.
        if (drawer == null) {
            super.initView(view);
            loginData = getIntent().getStringArrayExtra("terms_strings");
            boolean[] shown = getIntent().getBooleanArrayExtra("terms_booleans");
            privacyBox = findViewById(R.id.checkbox_privacy);
            termsBox = findViewById(R.id.checkbox_terms);
            // Index 0 of "terms_booleans" controls privacy and index 1 controls terms; a missing
            // array hides both boxes, which lets acceptClicked pass at once.
            privacyBox.setVisibility(shown != null && shown[0] ? View.VISIBLE : View.GONE);
            termsBox.setVisibility(shown != null && shown[1] ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_terms_primary).setOnClickListener(v -> acceptClicked());
        }
    }

    private void acceptClicked() {
        // A hidden box counts as accepted. For example, with shown = {true, false} only the
        // privacy box is visible, so accepted equals privacyBox.isChecked().
        boolean accepted = (privacyBox.getVisibility() != View.VISIBLE || privacyBox.isChecked())
                && (termsBox.getVisibility() != View.VISIBLE || termsBox.isChecked());
        findViewById(R.id.textview_terms_error).setVisibility(accepted ? View.GONE : View.VISIBLE);
        // The error text is updated before this check, so a missing or short loginData does
        // nothing silently after a valid tick.
        if (!accepted || loginData == null || loginData.length < 3) {
            return;
        }
        // The account is looked up by the username from the extras; its server URL is the base for
        // both requests.
        ESQAccount account = ESQAccountManager.getInstance().accountWithUsername(loginData[0], null);
        Map<String, String> terms = new LinkedHashMap<>();
        terms.put(APIConstants.Parameter.REG_ID.toString(), loginData[2]);
        terms.put(APIConstants.Parameter.API_VERSION.toString(), "6.163");
        post(account.getAuthenticationServerUrl() + APIConstants.TERMS_PATH_SEGMENT, terms).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                // Only status 200 counts as accepted; any other status or a network failure shows
                // the same terms error dialog and stays on this screen.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    authenticate(account);
                } else {
                    showBasicDialog(null, getString(R.string.terms_error));
                }
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                showBasicDialog(null, getString(R.string.terms_error));
            }
        });
    }

    /**
     * Runs only after the terms were accepted, so the server should now admit the same
     * credentials.
     */
    private void authenticate(ESQAccount account) {
        Map<String, String> login = new LinkedHashMap<>();
        login.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());
        login.put(APIConstants.Parameter.PASSWORD.toString(), loginData[1]);
        post(account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT, login).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // The password from the extras is stored on the account, and the account
                    // becomes current, only after the server confirms it.
                    account.setPassword(loginData[1]);
                    ESQAccountManager.getInstance().setCurrentAccount(account);
                    startActivityForwardAnimation(IntentUtils.getRootTileActivityIntent(getIntent().getData()));
                    finish();
                } else {
                    // A rejected login sends the user to the login screen and keeps the same jump
                    // target.
                    startActivityForwardAnimation(IntentUtils.getLoginActivityIntent(getIntent().getData()));
                    finish();
                }
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                // On a network failure this activity stays open beneath the warning confirmation,
                // unlike the two response branches, which call finish.
                startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorconnection), ConfirmationActivity.WARNING));
            }
        });
    }

    /**
     * Each call builds a fresh EasySquareCall, so the FCM token parameters and header fields are
     * current. The map becomes the request body in insertion order, which is why callers use
     * LinkedHashMap.
     */
    private Call<AuthenticationResponse> post(String url, Map<String, String> body) {
        EasySquareCall easySquareCall = new EasySquareCallBuilder().addFcmToken().build();
        return RestClient.getInstance().getApi().authenticate(url, easySquareCall.getParameters(),
                Utils.createRequestBody(Utils.getBodyStringFromMap(body)), easySquareCall.headerFields());
    }
}
