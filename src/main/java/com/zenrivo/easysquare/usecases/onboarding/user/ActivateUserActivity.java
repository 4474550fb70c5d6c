/*
 * Lets a newly verified user choose a password and then moves on to the root tile screen. The two
 * password fields must be non-empty and identical before the button is enabled. A click posts the
 * username, the new password and the registration id from the EXTRAS_VERIFY_INFO array to the
 * set-password endpoint. On HTTP 200 the account is stored as current, passwordSet is raised and a
 * service call is started. The next updateServiceData call then invokes callback.onSuccess instead
 * of showing the form again. Failures either put the message on the first field or, when offline,
 * open a warning confirmation screen.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.Utils;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ActivateUserActivity extends DrawerActivity {

    /**
     * Intent extra key for a String array: index 0 is sent as USERNAME, index 1 as REG_ID, and
     * indexes 0 and 2 are passed to accountWithUsername after success.
     */
    public static final String EXTRAS_VERIFY_INFO = "verifi_info";

    private TextInputLayout passwordInputLayout1;
    private TextInputLayout passwordInputLayout2;
    private TextInputEditText passwordInput1;
    private TextInputEditText passwordInput2;
    private MaterialButton activateUserBtn;

    private ServiceListData sld;
    private String[] stringExtras;

    /**
     * Stays false until the set-password call returns HTTP 200, and decides whether
     * updateServiceData navigates onward or shows the form.
     */
    private boolean passwordSet = false;
    private ActivateCallBack callback = new ActivateCallBack() {
        @Override
        public void onSuccess() {
            // Keeps the entry URI of the view model, so the root screen opens with the same data
            // this activity was started with.
            Intent intent = IntentUtils.getRootTileActivityIntent(mainViewModel.getEntryUri());

            if (sld != null) {
                // Scans folders and items in order and stops at the first item whose status is
                // needed; for example, if only the first item of the second folder needs it, the
                // inner break and then the outer break leave true.
                boolean fscNeeded = false;
                if (sld.getFolderList() != null &&
                        sld.getFolderList().getServiceFolders() != null) {
                    for (ServiceFolder serviceFolder : sld.getFolderList().getServiceFolders()) {
                        for (ServiceItem serviceItem : serviceFolder.getServiceItems()) {
                            fscNeeded = serviceItem.getFSCStatus().equals(ServiceItem.FS_CODE_STATUS.needed);
                            if (fscNeeded) {
                                break;
                            }
                        }
                        if (fscNeeded) {
                            break;
                        }
                    }

                    // The extra is only added when a folder list with folders exists, so the
                    // receiving screen may find it absent rather than false.
                    intent.putExtra("fsc_fst", fscNeeded);
                }
            }

            startActivityForwardAnimation(intent);
        }

        @Override
        public void onFailure(String messageText) {
            // Connectivity decides how the error is shown: inline on the first field when online,
            // as a separate warning screen when offline.
            if (mainViewModel.hasConnectivity()) {
                if (passwordInputLayout1 != null) {
                    passwordInputLayout1.setError(messageText);
                    // Re-evaluates the fields, which re-enables the button that
                    // activateUserClicked disabled before sending.
                    updateClickableEnabledState();
                }
            } else {
                updateClickableEnabledState();
                startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorconnection), ConfirmationActivity.WARNING));
            }
        }
    };

    /**
     * Every edit of either password field recomputes the button state and the helper text.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateClickableEnabledState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_activation);
        setTitle(R.string.activate_label);
        // The drawer stays hidden, because the user has no activated account yet.
        drawerViewModel.setShowDrawer(false);
    }

    /**
     * Stores the service data. Once the password has been set, continues to the root tile screen,
     * otherwise shows the activation view.
     *
     * @param sld ServiceListData to be shown by the activity.
     */
    @Override
    protected void updateServiceData(ServiceListData sld) {
        super.updateServiceData(sld);
        this.sld = sld;

        // After a successful set-password call the service call started in onResponse ends here,
        // so the form is skipped and navigation happens.
        if (passwordSet) {
            callback.onSuccess();
        } else {
            // Before the password is set, this is where the form is bound and shown.
            initView(null);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initView(View view) {
        // Binding and listener registration run only while drawer is null, so repeated
        // updateServiceData calls do not attach the text watcher again.
        if (drawer == null) {
            super.initView(view);

            stringExtras = getIntent().getStringArrayExtra(EXTRAS_VERIFY_INFO);

            passwordInputLayout1 = findViewById(R.id.textinputlayout_activation_password1);
            passwordInputLayout2 = findViewById(R.id.textinputlayout_activation_password2);
            passwordInput1 = findViewById(R.id.textinputedittext_activation_password1);
            passwordInput2 = findViewById(R.id.textinputedittext_activation_password2);
            activateUserBtn = findViewById(R.id.btn_activation_primary);

            // With both fields still empty this disables the button and shows the mismatch helper
            // text.
            updateClickableEnabledState();

            passwordInput1.addTextChangedListener(textWatcher);
            passwordInput2.addTextChangedListener(textWatcher);
        }
    }


    public void activateUserClicked(View view) {
        // Checks the fields again before sending, and disables the button so a second tap cannot
        // send a duplicate request while the call is pending.
        if (arePasswordConditionCorrect()) {
            activateUserBtn.setEnabled(false);

            setPasswordRequest(String.valueOf(passwordInput1.getText()));
        }
    }

    public void setPasswordRequest(String password) {
        // The built call adds the FCM token; its parameters and headers go into the URL and
        // header, while the form body is built separately below.
        final EasySquareCall easySquareCall = new EasySquareCallBuilder().addFcmToken().build();

        // Insertion order is kept, so the body lists username, new password and registration id in
        // that order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put(APIConstants.Parameter.USERNAME.toString(), stringExtras[0]);
        params.put(APIConstants.Parameter.NEW_PASSWORD.toString(), password);
        params.put(APIConstants.Parameter.REG_ID.toString(), stringExtras[1]);
        String postBodyString = Utils.getBodyStringFromMap(params);

        String url = APIConstants.currentEasysquareServerUrl() + APIConstants.SET_PASSWORD_PATH_SEGMENT;
        Call<AuthenticationResponse> call = RestClient.getInstance().getApi().authenticate(url,
                easySquareCall.getParameters(), Utils.createRequestBody(postBodyString), easySquareCall.headerFields());

        call.enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                // Only the exact code 200 counts as success; any other code, including other 2xx
                // codes, takes the error branch.
                if (callback != null) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        ESQAccount account = mainViewModel.getAccountManager().accountWithUsername(stringExtras[0], stringExtras[2]);
                        account.setPassword(password);
                        mainViewModel.getAccountManager().setCurrentAccount(account);
                        passwordSet = true;
                        // Loads the service data with the new account; the resulting
                        // updateServiceData call finds passwordSet true and proceeds to onSuccess.
                        drawerViewModel.startServiceCall(mainViewModel.hasConnectivity());
                    } else {
                        Timber.e("Could not set password because of code = %d", response.code());

                        // Prefers the server's own message from the error body; if that cannot be
                        // parsed, a 403 for example yields "Could not set password because of code
                        // = 403".
                        AuthenticationResponse errorAuthenticationResponse = mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(response.errorBody());
                        if (errorAuthenticationResponse != null) {
                            callback.onFailure(errorAuthenticationResponse.getMessageText());
                        } else {
                            callback.onFailure("Could not set password because of code = " + response.code());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                if (callback != null) {
                    // Transport failures, such as no connection, pass the throwable's message to
                    // the same failure path.
                    callback.onFailure(t.getMessage());
                }
            }
        });
    }

    /**
     * Does nothing until initView has bound the views; afterwards the button and helper text
     * always reflect the current field contents.
     */
    private void updateClickableEnabledState() {
        if (activateUserBtn != null && passwordInputLayout2 != null) {
            boolean correctState = arePasswordConditionCorrect();
            activateUserBtn.setEnabled(correctState);
            passwordInputLayout2.setHelperText(getResources().getString(correctState ? R.string.activate_helpermatch : R.string.activate_helpermiss));
        }
    }

    /**
     * Compares exact, untrimmed and case-sensitive text: "abc" and "abc" give true, "abc" and
     * "Abc" give false, and two empty fields give false.
     */
    private boolean arePasswordConditionCorrect() {
        if (passwordInput1 != null && passwordInput2 != null) {
            String text1 = String.valueOf(passwordInput1.getText());
            String text2 = String.valueOf(passwordInput2.getText());

            return !text1.isEmpty() && !text2.isEmpty() && text1.equals(text2);
        } else {
            return false;
        }
    }

    /**
     * Callback interface for the set password call.
     */
    public interface ActivateCallBack {
        void onSuccess();

        void onFailure(String error);
    }
}
