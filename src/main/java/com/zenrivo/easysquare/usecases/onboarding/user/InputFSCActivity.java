/*
 * Lets a signed-in user activate a code against the account's authentication server, either typed
 * or read by a QR reader activity, or verify a numeric code sent by mail or SMS. The activity
 * starts in FSC mode, where the Done key and the activate button run doActivation. After a
 * mail/phone request activity returns OK, onActivityResult switches the mode to MAIL or SMS,
 * relabels the screen, and the same controls then run doVerification. View references and
 * listeners are set only once service data arrives through updateServiceData, so every action
 * first checks nonNullViewElements. All child screens are started with request codes that
 * onActivityResult routes back into this flow.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.VerificationMethodsResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InputFSCActivity extends AuthenticatedBaseActivity {

    /**
     * Intent extra keys that child activities use to return values: the scanned string, the chosen
     * VerificationMethod as a Serializable, and the mail address or phone number that was entered.
     */
    public static final String FSC_READER_RESULT = "fsc_reader_result";
    public static final String FSC_VERIFY_METHODS_RESULT = "fsc_verimeth_result";
    public static final String FSC_VERIFY_MAILPHONE = "fsc_verimeth_mailphone";

    /**
     * Values of activityMode. FSC is set in onCreate, and SMS or MAIL are set only when a
     * FSC_MAILPHONE_ACTIVITY result is handled.
     */
    private static final int ACTIVITY_MODE_FSC = 0;
    private static final int ACTIVITY_MODE_SMS = 1;
    private static final int ACTIVITY_MODE_MAIL = 2;
    /**
     * Request codes for startActivityForResult. They must stay distinct because onActivityResult
     * tells the child screens apart only by these values. FSC_ERROR_ACTIVITY_SUCCESS is also used
     * after a successful verification.
     */
    private static final int FSC_READER_ACTIVITY = 1;
    private static final int FSC_ERROR_ACTIVITY_ERROR = 2;
    private static final int FSC_ERROR_ACTIVITY_SUCCESS = 3;
    private static final int FSC_VERIMETH_ACTIVITY = 4;
    private static final int FSC_MAILPHONE_ACTIVITY = 5;
    /**
     * Verify types passed to FSCRequest.sendRequest. MAIL_VERIFIED is used only when method is
     * VERIFY_METHOD_MAIL, and PHONENUMBER_VERIFIED for anything else, including a null method.
     */
    private static final String MAIL_VERIFIED = "MAIL_VERIFIED";
    private static final String PHONENUMBER_VERIFIED = "PHONENUMBER_VERIFIED";

    private TextInputEditText qrInput;
    private TextInputLayout qrLayout;
    private MaterialButton scanBtn;
    private MaterialButton activateBtn;
    private MaterialButton requestBtn;
    private TextView info1;
    private TextView info2;
    private TextView infoRequest;
    private TextView topNote;
    private TextView qrHeadline;



    /**
     * Chooses what the Done key and the activate button call: doActivation in FSC mode,
     * doVerification otherwise. It also chooses what the request button opens.
     */
    private int activityMode;
    /**
     * Read once from the "fsc_xcs" extra. It may be null, in which case doVerification passes ""
     * to FSCRequest. Other methods read the extra again from getIntent.
     */
    private String xuClass;
    private CollapsingToolbarLayout toolbarLayout;

    /**
     * Starts as "" and is filled from the verification methods response. It is then forwarded to
     * every method-specific request screen opened with a result.
     */
    private String verificationCountries;

    // Values returned by the mail/phone request activity
    private String mailPhone;
    /**
     * Set from the FSC_MAILPHONE_ACTIVITY result. It falls back to VERIFY_METHOD_MAIL only when
     * the result Intent is null, and stays null if the extra is missing, which the code then
     * treats as SMS.
     */
    private VerificationMethodsResponse.VerificationMethod method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode and countries are reset on every create. Views are not looked up here, because
        // initView runs later from updateServiceData.
        activityMode = ACTIVITY_MODE_FSC;
        verificationCountries="";

        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_input_fsc);

        toolbarLayout = findViewById(R.id.toolbar_layout);

        setTitle(R.string.input_label);

        xuClass = getIntent().getStringExtra("fsc_xcs");

        // Drawer is hidden for this onboarding screen.
        drawerViewModel.setShowDrawer(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void updateServiceData(ServiceListData data) {
        // Call super class first
        super.updateServiceData(data);

        // Called on every service data update. initView does its setup only while drawer is null,
        // so listeners are not stacked by later updates.
        initView(null);

        // progressBar may be absent, hence the null check.
        if(progressBar!=null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void initView(View rootView) {
        // Init navigation drawer
        if(drawer==null) {
            super.initView(rootView);

            info1 = findViewById(R.id.textview_input_info1);
            info2 = findViewById(R.id.textview_input_info2);
            infoRequest = findViewById(R.id.textview_input_requestfsc);
            topNote = findViewById(R.id.textview_input_topnote);
            qrHeadline = findViewById(R.id.textview_input_titlefsc);

            requestBtn = findViewById(R.id.input_fsc_btn_request);
            // What this opens depends on activityMode. In FSC mode it loads the available methods;
            // in MAIL or SMS mode it asks for the code again.
            requestBtn.setOnClickListener(v -> {
                startRequestFscIntent();
            });

            // A boolean resource hides or shows the request button together with its explanatory
            // text.
            boolean is_requestbtn_enabled = getResources().getBoolean(R.bool.showRequestFscButton);
            if (!is_requestbtn_enabled) {
                requestBtn.setVisibility(View.GONE);
                infoRequest.setVisibility(View.GONE);
            } else {
                requestBtn.setVisibility(View.VISIBLE);
                infoRequest.setVisibility(View.VISIBLE);
            }

            scanBtn = findViewById(R.id.input_fsc_btn_scan);
            scanBtn.setOnClickListener(v -> showQRScanner());

            qrInput = findViewById(R.id.textinputedittext_input_qr);
            // Each edit of the field calls updateClickableEnabledState(true), which can clear a
            // shown error.
            qrInput.addTextChangedListener(textListener);
            // The Done action is dispatched exactly like the activate button. Returning true
            // consumes it, and any other action returns false so the framework handles it.
            qrInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (activityMode == ACTIVITY_MODE_FSC) {
                        doActivation();
                    } else {
                        doVerification();
                    }
                    return true;
                }
                return false;
            });

            qrLayout = findViewById(R.id.textinputlayout_input_qr);

            activateBtn = findViewById(R.id.input_fsc_btn_activate);
            activateBtn.setOnClickListener(v -> {
                if (activityMode == ACTIVITY_MODE_FSC) {
                    doActivation();
                } else {
                    doVerification();
                }
            });
        }
    }

    /*
    This intent either starts a method selection activity (several options) or a mail or sms activity (only one option).
     */
    private void startRequestFscIntent()
    {
        // In MAIL or SMS mode the method is already known, so the lookup is skipped and the
        // request screen opens with that method and the countries from the earlier lookup.
        if (activityMode == ACTIVITY_MODE_MAIL) {
            startActivityForResult(IntentUtils.getRequestFSCWithMethodActivityIntent(getIntent().getStringExtra("fsc_xcs"), VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL, verificationCountries), FSC_MAILPHONE_ACTIVITY);
        } else if (activityMode == ACTIVITY_MODE_SMS) {
            startActivityForResult(IntentUtils.getRequestFSCWithMethodActivityIntent(getIntent().getStringExtra("fsc_xcs"), VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_SMS, verificationCountries), FSC_MAILPHONE_ACTIVITY);
        } else {
            getActivationMethods();
        }
    }

    /**
     * Only touches the error text. With false it always clears the error. With true it clears the
     * error only when the field is empty, so an error stays visible while non-empty text remains.
     */
    private void updateClickableEnabledState(boolean enabled) {
        if (nonNullViewElements()) {
            if (!enabled || TextUtils.isEmpty(String.valueOf(qrInput.getText()))) {
                qrLayout.setError("");
            }
        }
    }

    /**
     * False until initView has bound the views. Actions that read the field do nothing before
     * then.
     */
    private boolean nonNullViewElements() {
        return activateBtn != null && qrInput != null && requestBtn != null;
    }

    private boolean isActivationSyntaxOk(String code) {
        if (code == null || code.length() < 7) {
            return false;
        } else {
            String lastSixCharacters = code.substring(code.length() - 7);
            return lastSixCharacters.matches("/[A-Za-z0-9]{6}");
        }
    }

    /**
     * Accepts one or more ASCII digits with no length limit. For example, "0123" passes and "12a"
     * fails.
     */
    private boolean isVerificationSyntaxOk(String code) {
        if (code != null) {
            return code.matches("^[0-9]+$");
        } else {
            return false;
        }
    }

    /**
     * Asks the server which verification methods it offers, sending the FCM token, and opens the
     * next screen based on the answer.
     */
    private void getActivationMethods() {
        EasySquareCall easySquareCall = new EasySquareCallBuilder().addFcmToken().build();
        String getMethodsUrl = account.getAuthenticationServerUrl() + APIConstants.VERIFICATION_METHODS_PATH_SEGMENT;
        RestClient.getInstance().getApi().getVerificationMethods(getMethodsUrl, easySquareCall.getParameters(), easySquareCall.headerFields()).enqueue(new Callback<VerificationMethodsResponse>() {
            @Override
            public void onResponse(Call<VerificationMethodsResponse> call, Response<VerificationMethodsResponse> response) {
                if (response.code() == 200 && response.body() != null) {
                    // Countries are stored before either branch, so a later method chosen from the
                    // selection screen can still forward them.
                    verificationCountries = response.body().getCountryCodesString();
                    // When more than one method is offered, the selection screen gets flags for
                    // SMS, email and letter and returns on FSC_VERIMETH_ACTIVITY.
                    if (response.body().getOptionHint() == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MULTIPLE) {
                        startActivityForResult(IntentUtils.getRequestFSCVerificationMethodActivityIntent(getIntent().getStringExtra("fsc_xcs"),
                                response.body().getHasSmsOption(), response.body().getHasEmailOption(), response.body().getHasLetterOption()), FSC_VERIMETH_ACTIVITY);
                    } else {
                        // Its result comes back as FSC_MAILPHONE_ACTIVITY, like a chosen method.
                        startActivityForResult(IntentUtils.getRequestFSCWithMethodActivityIntent(getIntent().getStringExtra("fsc_xcs"),
                                response.body().getOptionHint(), verificationCountries), FSC_MAILPHONE_ACTIVITY);
                    }
                } else if (response.code() == 200) {
                    // A 200 response with no body falls back to the letter method with empty
                    // countries. The screen is started without a result, so nothing comes back to
                    // onActivityResult.
                    startActivityForwardAnimation(IntentUtils.getRequestFSCWithMethodActivityIntent(getIntent().getStringExtra("fsc_xcs"),
                            VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_LETTER, ""));
                } else {
                    // Any non-200 code takes the same letter fallback.
                    startActivityForwardAnimation(IntentUtils.getRequestFSCWithMethodActivityIntent(getIntent().getStringExtra("fsc_xcs"),
                            VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_LETTER, ""));
                }
            }
            @Override
            public void onFailure(Call<VerificationMethodsResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Checks the typed code, posts it to the verify endpoint with a CSRF header, and on HTTP 200
     * sends the verified mail or phone through FSCRequest.
     */
    private void doVerification() {
        if (account != null && nonNullViewElements()) {
            // Clears any old error before validating.
            updateClickableEnabledState(false);
            String digitCode = String.valueOf(qrInput.getText());
            // An empty field and a non-digit code show the same message and stop before any
            // network call.
            if (digitCode.isEmpty()) {
                qrLayout.setError(getString(R.string.input_fsc_code_invalid));
                return;
            } else if (isVerificationSyntaxOk(digitCode)) {
                qrLayout.setError("");
            } else {
                qrLayout.setError(getString(R.string.input_fsc_code_invalid));
                return;
            }

            EasySquareCall easySquareCall = new EasySquareCallBuilder().addCsrfTokenHeader(true).build();

            Map<String, String> parameterMap = new HashMap<>();
            // The body carries a single "code" parameter holding the typed digits.
            parameterMap.put("code", digitCode);
            String bodyString = Utils.getBodyStringFromMap(parameterMap);
            String verifyUrl = account.getAuthenticationServerUrl() + APIConstants.VERIFICATION_VERIFY_CODE_PATH_SEGMENT;
            RestClient.getInstance().getApi().verifyCode(verifyUrl, easySquareCall.getParameters(),
                    Utils.createRequestBody(bodyString), easySquareCall.headerFields()).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.code() == 200) {
                        // The verify type comes from method, while the result screen below uses
                        // activityMode. Both are set together in onActivityResult, so a null
                        // method gives SMS mode and PHONENUMBER_VERIFIED.
                        String verifyType = PHONENUMBER_VERIFIED;
                        if (method == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL) {
                            verifyType = MAIL_VERIFIED;
                        }
                        // A missing xuClass becomes "" here.
                        FSCRequest mailphoneRequest = new FSCRequest(xuClass != null ? xuClass : "");
                        mailphoneRequest.sendRequest(verifyType, mailPhone, (isSuccess, resp, url) -> {
                            if(isSuccess) {
                                // The result screen returns on FSC_ERROR_ACTIVITY_SUCCESS, which
                                // finishes this activity whatever result it gives.
                                startActivityForResult(IntentUtils.getFscErrorIntent((activityMode==ACTIVITY_MODE_MAIL) ? FscErrorActivity.RESULT_MAIL : FscErrorActivity.RESULT_SMS), FSC_ERROR_ACTIVITY_SUCCESS);
                            } else {
                                // No dialog appears when resp is null or its error body cannot be
                                // converted.
                                AuthenticationResponse authenticationResponse = resp != null ? mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(resp.errorBody()) : null;
                                if(authenticationResponse!=null) {
                                    // Uses the server message text when there is one, otherwise
                                    // the HTTP reason phrase.
                                    String message = (authenticationResponse.getMessageText()!=null) ? authenticationResponse.getMessageText() : resp.raw().message();
                                    // Confirming the dialog dismisses it and also closes this
                                    // screen.
                                    DialogInterface.OnClickListener onYesListener = (dialog, which) -> {
                                        if(dialog!=null) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    };

                                    showBasicDialog(onYesListener, message);
                                }
                            }
                        });
                    } else {
                        // A non-200 answer marks the code invalid. The call after it leaves that
                        // error in place, because the field still holds text.
                        qrLayout.setError(getString(R.string.input_fsc_code_invalid));
                        updateClickableEnabledState(true);
                    }
                }
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    qrLayout.setError(getString(R.string.input_fsc_code_invalid));
                    updateClickableEnabledState(true);
                }
            });
        }
    }

    /**
     * Checks the code syntax, sends it as the FS_CODE parameter with the FCM token, and routes to
     * a success or error result screen.
     */
    private void doActivation() {
        if (account != null && nonNullViewElements()) {
            updateClickableEnabledState(false);
            String code = String.valueOf(qrInput.getText());
            if (code.isEmpty()) {
                // An empty field gets input_error1 and a wrong pattern gets input_error2. Neither
                // one reaches the network.
                qrLayout.setError(getString(R.string.input_error1));
                return;
            } else if (isActivationSyntaxOk(code)) {
                qrLayout.setError("");
            } else {
                qrLayout.setError(getString(R.string.input_error2));
                return;
            }

            EasySquareCall easySquareCall = new EasySquareCallBuilder()
                    .codeActivation(code)
                    .addFcmToken()
                    .build();

            // A LinkedHashMap keeps the parameters in the order they were inserted when the body
            // string is built.
            LinkedHashMap<String, String> parameterMap = new LinkedHashMap<>();
            parameterMap.put(APIConstants.Parameter.FS_CODE.toString(), code);
            String activationUrl = this.account.getAuthenticationServerUrl() + APIConstants.ACTIVATE_FSC_PATH_SEGMENT;
            String bodyString = Utils.getBodyStringFromMap(parameterMap);
            RestClient.getInstance().getApi().authenticate(activationUrl, easySquareCall.getParameters(),
                    Utils.createRequestBody(bodyString), easySquareCall.headerFields()).enqueue(new Callback<AuthenticationResponse>() {
                @Override
                public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                    // account is checked again because this callback runs later. Without it, a 200
                    // response gives the error screen.
                    if (response.code() == 200 && account != null) {
                        account.setFscActivationSucceeded(true);
                        // The success screen returns on FSC_ERROR_ACTIVITY_SUCCESS, which finishes
                        // this activity.
                        startActivityForResult(IntentUtils.getFscErrorIntent(FscErrorActivity.RESULT_SUCCESS), FSC_ERROR_ACTIVITY_SUCCESS);
                    } else {
                        // On return from the error screen, RESULT_OK restarts the request flow and
                        // any other result finishes the activity.
                        startActivityForResult(IntentUtils.getFscErrorIntent(FscErrorActivity.RESULT_ERROR), FSC_ERROR_ACTIVITY_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                    // A transport failure stays on this screen with an inline error instead of
                    // opening the result screen.
                    qrLayout.setError(getString(R.string.input_error2));
                    updateClickableEnabledState(true);
                }
            });
        }
    }

    /**
     * When the camera permission is missing, checkPermissions requests it and this method returns.
     * onRequestPermissionsResult calls it again once the permission is granted.
     */
    private void showQRScanner() {
        if (checkPermissions()) {
            // Hides the keyboard before the reader screen opens.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(qrInput.getWindowToken(), 0);
            startActivityForResult(IntentUtils.getRequestFscQrReaderIntent(), FSC_READER_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FSC_READER_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // A null Intent gives "", which doActivation then rejects with input_error1.
                // setText also fires textListener.
                String result = (data != null) ? data.getStringExtra(FSC_READER_RESULT) : "";
                qrInput.setText(result);
                doActivation();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                qrInput.setText("");
                qrLayout.setError("");
            }
        } else if (requestCode == FSC_ERROR_ACTIVITY_SUCCESS) {
            finish();
        } else if (requestCode == FSC_ERROR_ACTIVITY_ERROR) {
            if (resultCode == Activity.RESULT_OK) {
                startRequestFscIntent();
            } else {
                finish();
            }
        } else if (requestCode == FSC_VERIMETH_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // A null Intent counts as VERIFY_METHOD_NONE, so a returned but empty choice
                // leaves the screen unchanged.
                VerificationMethodsResponse.VerificationMethod result = (data != null) ?
                        (VerificationMethodsResponse.VerificationMethod) data.getSerializableExtra(FSC_VERIFY_METHODS_RESULT) : VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_NONE;
                if (result != VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_NONE) {
                    startActivityForResult(IntentUtils.getRequestFSCWithMethodActivityIntent(getIntent().getStringExtra("fsc_xcs"),
                            result, verificationCountries), FSC_MAILPHONE_ACTIVITY);
                }
            }
        } else if (requestCode == FSC_MAILPHONE_ACTIVITY) {
            // Input and error are cleared on every return from the request screen, including a
            // cancel.
            qrLayout.setError("");
            qrInput.setText("");
            if (resultCode == Activity.RESULT_OK) {
                mailPhone = (data != null) ?
                        data.getStringExtra(FSC_VERIFY_MAILPHONE) : "";
                // With an Intent that lacks the extra, method becomes null and the code follows
                // the SMS branch below.
                method = (data != null) ?
                        (VerificationMethodsResponse.VerificationMethod)data.getSerializableExtra(FSC_VERIFY_METHODS_RESULT) : VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL;

                // Relabels the screen for entering the verification code and hides the scan
                // button. The request button becomes a resend.
                toolbarLayout.setTitle(getResources().getString(R.string.input_fsc_title_verify));
                infoRequest.setVisibility(View.GONE);
                info1.setVisibility(View.VISIBLE);
                info2.setVisibility(View.VISIBLE);
                scanBtn.setVisibility(View.GONE);
                qrHeadline.setText(R.string.input_fsc_veriheadline);
                qrLayout.setHint(R.string.input_fsc_veriheadline);
                requestBtn.setText(R.string.input_fsc_btn_code_again);
                if (method == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL) {
                    // From this point the Done key and the activate button call doVerification,
                    // and the request button reopens the mail request.
                    activityMode = ACTIVITY_MODE_MAIL;
                    info1.setText(R.string.input_fsc_infotext1_mail);
                    // The entered address is placed into the info text. The phone number is placed
                    // the same way in the SMS branch.
                    info2.setText(String.format(getString(R.string.input_fsc_infotext2_mail), mailPhone));
                    topNote.setText(R.string.input_fsc_mailtopnote);
                } else {
                    activityMode = ACTIVITY_MODE_SMS;
                    info1.setText(R.string.input_fsc_infotext1_sms);
                    info2.setText(String.format(getString(R.string.input_fsc_infotext2_sms), mailPhone));
                    topNote.setText(R.string.input_fsc_smstopnote);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 700 matches the request code used in checkPermissions, and the first grant result is the
        // camera permission. A denial does nothing.
        if (requestCode == 700 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showQRScanner();
        }
    }

    /**
     * Only afterTextChanged does any work. The other two callbacks are required by the interface.
     */
    private final TextWatcher textListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateClickableEnabledState(true);
        }
    };

    /**
     * Returns true only when the camera permission is already granted. Otherwise it starts the
     * permission request and returns false, so the caller waits for onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    700);
            return false;
        } else {
            return true;
        }
    }
}
