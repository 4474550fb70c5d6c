/*
 * Shows a warning screen with a delete and a cancel button for the logged-in account and, on
 * delete, posts the username to the account's authentication server. Layout and title are set in
 * onCreate, while the buttons are wired in initView, which runs when the base class delivers
 * service data. Only an HTTP 200 logs the account out and moves to a confirmation screen; any
 * other answer or a network failure leaves the user here with a dialog.
 */
package com.zenrivo.easysquare.usecases.onboarding.deleteaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.user.ConfirmationActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Deletes the current account on the server (POST /deleteprofile) after the user confirms, then
 * logs it out.
 */
public class DeleteAccountActivity extends AuthenticatedBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_message);
        setTitle(R.string.delete_label);
        drawerViewModel.setShowDrawer(false);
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
        // All setup is guarded by drawer being null, so calls to initView after drawer is assigned
        // leave the views as they are.
        if (drawer == null) {
            super.initView(view);
            IconTextView icon = findViewById(R.id.icon_message);
            icon.setTextColor(ContextCompat.getColor(this, R.color.color_error));
            icon.setIcon(ConfirmationActivity.WARNING);
            ((TextView) findViewById(R.id.textview_message_text)).setText(R.string.delete_text);
            Button delete = findViewById(R.id.btn_message_primary);
            delete.setText(R.string.delete_label);
            delete.setOnClickListener(v -> deleteClicked());
            Button cancel = findViewById(R.id.btn_message_secondary);
            cancel.setVisibility(View.VISIBLE);
            // Cancel only closes the screen; no request is sent.
            cancel.setOnClickListener(v -> finish());
        }
    }

    private void deleteClicked() {
        // Without a logged-in account there is no username or server to address, so the click does
        // nothing.
        if (account == null) {
            return;
        }
        // A LinkedHashMap keeps the parameters in insertion order when they are turned into the
        // request body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());
        // The delete call carries the CSRF token header; the username is the only body parameter.
        EasySquareCall easySquareCall = new EasySquareCallBuilder().addCsrfTokenHeader(true).build();
        String url = account.getAuthenticationServerUrl() + APIConstants.DELETE_PROFILE_PATH_SEGMENT;
        RestClient.getInstance().getApi().authenticate(url, easySquareCall.getParameters(),
                Utils.createRequestBody(Utils.getBodyStringFromMap(params)), easySquareCall.headerFields()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                // Only exactly 200 counts as success; another 2xx code such as 204 takes the error
                // branch.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // The account is logged out before the confirmation screen starts, and finish
                    // removes this screen so back cannot return to it.
                    ESQAccountManager.getInstance().logoutCurrentAccount();
                    startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.delete_done), ConfirmationActivity.CHECKMARK_B));
                    finish();
                } else {
                    // The server's message is shown when the error body parses and carries one;
                    // otherwise the error title is formatted with the status code, for example
                    // 403.
                    AuthenticationResponse error = ESQAccountManager.getInstance().convertErrorBodyToAuthenticateResponse(response.errorBody());
                    showBasicDialog(null, error != null && error.getMessageText() != null ? error.getMessageText()
                            : String.format(getString(R.string.confirmation_errortitle), response.code()));
                }
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                // Any transport failure gets the same connection message; the account is left
                // untouched.
                showBasicDialog(null, getString(R.string.confirmation_errorconnection));
            }
        });
    }
}
