/*
 * Collects a user's name, address, title and birth date, plus a phone number or mail address
 * depending on the verification method, then starts an FSC request. onResume asks the account
 * manager for the profile, and only a successful reply builds the form through initView, which
 * pre-fills it and wires the watchers, date picker and country picker. The continue button
 * branches on verificationMethod from the launch intent. For SMS or mail it checks the target,
 * stores the edited profile in the account, posts a verification request and returns RESULT_OK
 * with the method and target. For any other method it stores the profile and sends an FSCRequest,
 * which leads to a confirmation screen.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.data.onboarding.VerificationMethodsResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.common.DateTimePickerDialogBuilder;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.ValidationUtils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.threeten.bp.LocalDateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Lets the user complete the profile and request an FSC via the given verification method
 */
public class RequestFSCActivity extends AuthenticatedBaseActivity {

    private ESQAccountManager accountManager = ESQAccountManager.getInstance();
    /**
     * Read once in onCreate; when null, onResume fetches no profile and sendFSCRequest does
     * nothing.
     */
    private ESQAccount account;
    private TextInputEditText firstNameEditTxt, lastNameEditTxt, streetEditTxt, numberEditTxt, plzEditTxt, placeEditTxt, emailAddress, birthEditTxt;
    private TextInputLayout firstNameEditLayout, lastNameEditLayout, streetEditLayout, numberEditLayout, plzEditLayout, placeEditLayout, birthEditLayout, titleLayout, emailLayout;
    /**
     * Form key and value for the verification request. setVerification stores them right before
     * sendVerificationRequest reads them, so they stay null until a submit passes the SMS or mail
     * check.
     */
    private String verificationService, verificationString;
    private AutoCompleteTextView titleTxt;
    /**
     * Starts true; the mail watcher clears it the first time the text fails the pattern, and from
     * then on that watcher only removes the mail error.
     */
    private boolean firstStart;
    /**
     * Profile from the latest successful fetch; setProfileTexts and initCountryCodePicker read it,
     * so they may only run after getProfileData has filled it.
     */
    private Profile profile;
    private EditText mobileNumber;
    private CountryCodePicker countryCodePicker;
    private TextView invalidNumber, topNoteText;
    private EasysquareDateFormatter formatter;
    private AlertDialog datePickerDialog;
    private VerificationMethodsResponse.VerificationMethod verificationMethod;
    /**
     * verificationCountries comes from the launch intent and limits the country picker;
     * verificationTarget is the full phone number or mail text chosen when the button is pressed.
     */
    private String verificationCountries, verificationTarget;
    private int topnoteResId;
    /**
     * Passed unchanged to the FSCRequest constructor in sendFSCRequest.
     */
    private String xuClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the content layout into the drawer-and-scroll frame; the views are looked up
        // later in initView, once profile data has arrived.
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_request_fsc);
        setTitle(R.string.request_label);
        drawerViewModel.setShowDrawer(false);
        // Intent extras read here: "fsc_xcs" for the request, "fsc_method" for the verification
        // method and "fsc_countries" for the allowed phone countries.
        xuClass = getIntent().getStringExtra("fsc_xcs");
        firstStart = true;
        account = accountManager.getCurrentAccount();
        formatter = new EasysquareDateFormatter(getApplicationContext());
        verificationMethod = (VerificationMethodsResponse.VerificationMethod) getIntent().getSerializableExtra("fsc_method");
        verificationCountries = (String) getIntent().getSerializableExtra("fsc_countries");
        // SMS and mail each get their own top note. Every other method, including a missing extra
        // where the method is null, falls through to the letter note.
        topnoteResId = verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_SMS ? R.string.request_smstopnote : verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL ?
                R.string.request_mailtopnote : R.string.request_lettertopnote;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (account != null) {
            // Runs on every resume, so returning to the screen fetches the profile again and calls
            // initView again.
            getProfileData();
        }
    }

    private void getProfileData() {
        if (account != null) {
            // The callback's own account parameter shadows the field, so the profile comes from
            // the fresh server reply.
            mainViewModel.getAccountManager().requestProfile(account, new ESQCallback<ESQAccount>() {
                @Override
                public void onResponse(ESQAccount account) {
                    // fill ui
                    profile = account.getProfile();
                    // The form is only built once a profile exists; on failure the user sees a
                    // connection error dialog and no fields are bound.
                    initView(null);
                    showProgressBar(false);
                }

                @Override
                public void onFailure(String errorMessage) {
                    Timber.e(errorMessage);
                    showProgressBar(false);
                    showBasicDialog(null, R.string.onboarding_connection_error);
                }
            });
        }
    }

    @Override
    protected void updateServiceData(ServiceListData serviceData) {
        super.updateServiceData(serviceData);
    }

    @Override
    protected void initView(View customView) {
        // The whole body is skipped while drawer is non-null, so listeners and adapters are not
        // attached twice when a later resume calls initView again.
        if (this.drawer == null) {
            firstNameEditTxt = findViewById(R.id.textinputedittext_request_first);
            firstNameEditTxt.addTextChangedListener(textListener);
            firstNameEditLayout = findViewById(R.id.textinputlayout_request_first);
            lastNameEditTxt = findViewById(R.id.textinputedittext_request_last);
            lastNameEditTxt.addTextChangedListener(textListener);
            lastNameEditLayout = findViewById(R.id.textinputlayout_request_last);
            streetEditTxt = findViewById(R.id.textinputedittext_request_street);
            streetEditTxt.addTextChangedListener(textListener);
            streetEditLayout = findViewById(R.id.textinputlayout_request_street);
            numberEditTxt = findViewById(R.id.textinputedittext_request_number);
            numberEditTxt.addTextChangedListener(textListener);
            numberEditLayout = findViewById(R.id.textinputlayout_request_number);
            birthEditTxt = findViewById(R.id.textinputedittext_request_birth);
            birthEditTxt.addTextChangedListener(textListener);
            birthEditLayout = findViewById(R.id.textinputlayout_request_birth);
            plzEditTxt = findViewById(R.id.textinputedittext_request_plz);
            plzEditTxt.addTextChangedListener(textListener);
            plzEditLayout = findViewById(R.id.textinputlayout_request_plz);
            placeEditTxt = findViewById(R.id.textinputedittext_request_place);
            placeEditTxt.addTextChangedListener(textListener);
            placeEditLayout = findViewById(R.id.textinputlayout_request_place);
            mobileNumber = findViewById(R.id.et_mobile_number);
            emailAddress = findViewById(R.id.et_mail_address);
            emailAddress.addTextChangedListener(textListener);
            topNoteText = findViewById(R.id.textview_remark);
            // The chosen note string takes the brand name as its format argument.
            topNoteText.setText(getString(topnoteResId, getString(R.string.general_brandname)));
            titleLayout = findViewById(R.id.dropdown_menu_profile_salutation);
            titleTxt = findViewById(R.id.autocompletetext_request_title);
            titleTxt.addTextChangedListener(textListener);
            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, R.layout.view_spinner_dropdown_item,
                    getResources().getStringArray(R.array.profile_title_array));
            titleTxt.setAdapter(categoryAdapter);
            // Runs after every view that setErrorBorders reads is bound, because setting text
            // fires textListener. It also runs before initDatePickerDialog, which reads the birth
            // text to choose the picker's starting date.
            setProfileTexts();
            initDatePickerDialog();
            ConstraintLayout mobileNumberLayout = findViewById(R.id.cl_mobile_number);
            LinearLayout mailAddressLayout = findViewById(R.id.ll_mail_address);
            emailLayout = findViewById(R.id.textinputlayout_mail_address);
            // An empty error string hides the message while error mode stays on, so the layout
            // keeps room for the mail error.
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("");
            // At most one contact block is made visible; for the letter method neither is shown
            // here.
            if (verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_SMS) {
                mobileNumberLayout.setVisibility(View.VISIBLE);
            } else if (verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL) {
                mailAddressLayout.setVisibility(View.VISIBLE);
            }
            invalidNumber = findViewById(R.id.tv_invalid_mobile);
            mobileNumber.setBackgroundResource(R.drawable.border_normal);
            mobileNumber.setOnFocusChangeListener((View view, boolean hasFocus) -> {
                if (hasFocus) {
                    mobileNumber.setBackgroundResource(R.drawable.border_primary);
                } else {
                    mobileNumber.setBackgroundResource(R.drawable.border_normal);
                }
            });
            // Needs invalidNumber and mobileNumber bound first, because it may mark a stored phone
            // number as invalid straight away.
            initCountryCodePicker();
            // Second watcher on the mail field, next to textListener; it only shows or hides the
            // mail error.
            emailAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The error appears only while firstStart is true and the text fails the same
                    // pattern the continue button uses. Once it has appeared, every later change
                    // clears it until a submit sets it again.
                    if (firstStart && emailAddress.getText() != null
                            && !ValidationUtils.INSTANCE.isValid(emailAddress.getText().toString(),
                            "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")) {
                        firstStart = false;
                        emailLayout.setError(getString(R.string.request_invalid_mail));
                    } else {
                        emailLayout.setError("");
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Wired after all fields and the country picker exist, because the click handler reads
            // them.
            initContinueButton();
            super.initView(customView);
        }
    }

    /**
     * Marks each empty field red. A single space turns on the layout's error state with no visible
     * text, while an empty string clears it. This runs after every text change in any watched
     * field.
     */
    private void setErrorBorders() {
        if (firstNameEditTxt.getText() != null && !firstNameEditTxt.getText().toString().isEmpty()) {
            firstNameEditLayout.setError("");
        } else {
            firstNameEditLayout.setError(" ");
        }
        if (lastNameEditTxt.getText() != null && !lastNameEditTxt.getText().toString().isEmpty()) {
            lastNameEditLayout.setError("");
        } else {
            lastNameEditLayout.setError(" ");
        }
        if (streetEditTxt.getText() != null && !streetEditTxt.getText().toString().isEmpty()) {
            streetEditLayout.setError("");
        } else {
            streetEditLayout.setError(" ");
        }
        if (numberEditTxt.getText() != null && !numberEditTxt.getText().toString().isEmpty()) {
            numberEditLayout.setError("");
        } else {
            numberEditLayout.setError(" ");
        }
        if (plzEditTxt.getText() != null && !plzEditTxt.getText().toString().isEmpty()) {
            plzEditLayout.setError("");
        } else {
            plzEditLayout.setError(" ");
        }
        if (placeEditTxt.getText() != null && !placeEditTxt.getText().toString().isEmpty()) {
            placeEditLayout.setError("");
        } else {
            placeEditLayout.setError(" ");
        }
        if (birthEditTxt.getText() != null && !birthEditTxt.getText().toString().isEmpty()) {
            birthEditLayout.setError("");
        } else {
            birthEditLayout.setError(" ");
        }
        // The title counts as missing when it still shows the placeholder text set by
        // getSavedTitle for an unknown title.
        if (titleTxt.getText().toString().equals(getString(R.string.profile_spinner))) {
            titleLayout.setError(" ");
            titleTxt.setTextColor(getColor(R.color.color_error));
        } else {
            titleLayout.setError("");
            titleTxt.setTextColor(getColor(R.color.black));
        }
    }

    /**
     * One shared watcher on every profile field and the mail field; any edit re-checks all fields
     * through setErrorBorders.
     */
    private TextWatcher textListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            setErrorBorders();
        }
    };

    private void initDatePickerDialog() {
        Calendar dateCal = Calendar.getInstance();
        // The newest selectable birth date is eighteen years before today.
        dateCal.add(Calendar.YEAR, -18);
        Date maxDate = dateCal.getTime();
        int initialYear = 0;
        int initialMonth = 0;
        int initialDay = 0;
        if (birthEditTxt.getText() != null && !birthEditTxt.getText().toString().isEmpty()) {
            // A pre-filled birth date is parsed back from the field's text and becomes the
            // picker's start.
            LocalDateTime dateTimeBirth = getBirthDate();
            initialDay = dateTimeBirth.getDayOfMonth();
            initialMonth = dateTimeBirth.getMonth().getValue();
            initialYear = dateTimeBirth.getYear();
        } else {
            dateCal = Calendar.getInstance();
            dateCal.add(Calendar.YEAR, -18);
            initialYear = dateCal.get(Calendar.YEAR);
            // Calendar months count from 0, while the builder here is given 1-based months like
            // those of LocalDateTime. For example, January gives MONTH 0 and initialMonth 1.
            initialMonth = dateCal.get(Calendar.MONTH) + 1;
            initialDay = dateCal.get(Calendar.DAY_OF_MONTH);
        }
        DateTimePickerDialogBuilder builder = DateTimePickerDialogBuilder.withDate(this, initialYear, initialMonth, initialDay);
        builder.setMaxDate(maxDate.getTime());
        datePickerDialog = builder.create(new DateTimePickerDialogBuilder.DateTimePickerDialogListener() {
            @Override
            public void onDateTimeSet(int year, int month, int dayOfMonth, int hour, int minute) {
                // The picker is date-only, so the time is fixed at midnight and the hour and
                // minute arguments are ignored.
                LocalDateTime dateTimeSet = LocalDateTime.of(year, month, dayOfMonth, 0, 0);
                // The tag holds the chosen LocalDateTime, but getBirthDate parses the visible text
                // rather than reading this tag.
                birthEditTxt.setTag(dateTimeSet);
                birthEditTxt.setText(EasysquareDateFormatter.getFormattedString(dateTimeSet, getString(R.string.date_format_date)));
            }

            @Override
            public void onClearDate() {
                // Clearing empties the text, so textListener marks the birth field as an error.
                birthEditTxt.setText(null);
            }
        });
        // With no input type the field takes no typed text; the date comes only from the dialog.
        birthEditTxt.setInputType(InputType.TYPE_NULL);
        birthEditTxt.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if (hasFocus) {
                datePickerDialog.show();
                // Removing focus lets the next tap fire the focus listener and open the dialog
                // again, and hiding the keyboard keeps it from covering the dialog.
                findViewById(R.id.textinputlayout_request_birth).clearFocus();
                Utils.hideSoftKeyboard(this);
            }
        });
    }

    /**
     * Each setText here fires textListener, so loading the profile also marks any empty field in
     * red.
     */
    private void setProfileTexts() {
        firstNameEditTxt.setText(profile.getFirstName());
        lastNameEditTxt.setText(profile.getLastName());
        streetEditTxt.setText(profile.getStreet());
        numberEditTxt.setText(profile.getHouseNumber());
        plzEditTxt.setText(profile.getZipCode());
        placeEditTxt.setText(profile.getCity());
        mobileNumber.setText(profile.getPhoneNumber());
        emailAddress.setText(profile.getEmail());
        // The server birth date string is turned into display text, which getBirthDate later
        // parses with the activity's formatter.
        birthEditTxt.setText(EasysquareDateFormatter.getPrettyDateStringFromServer(profile.getBirthDate()));
        // Passing false keeps the dropdown from filtering its list by the filled-in value.
        titleTxt.setText(getSavedTitle(profile.getTitle()), false);
    }

    /**
     * Shows the dialog that initDatePickerDialog built, so it cannot run before initView.
     */
    public void showDatePickerDialog(View v) {
        datePickerDialog.show();
    }

    private void initCountryCodePicker() {
        countryCodePicker = findViewById(R.id.ccp);
        countryCodePicker.setBackgroundResource(R.drawable.border_normal);
        countryCodePicker.setCustomMasterCountries(verificationCountries);
        String phoneNumber = profile.getPhoneNumber();
        // setFullNumber writes the local part into the registered field, so the field must be
        // registered first.
        countryCodePicker.registerCarrierNumberEditText(mobileNumber);
        countryCodePicker.setFullNumber(phoneNumber);
        // A stored number that the picker rejects is flagged as soon as the form opens.
        if (!countryCodePicker.isValidFullNumber()) {
            mobileNumber.setBackgroundResource(R.drawable.border_error);
            invalidNumber.setVisibility(View.VISIBLE);
        }
        // Only clears the error once the number becomes valid; an invalid number is flagged again
        // only here at start and on submit.
        countryCodePicker.setPhoneNumberValidityChangeListener(isValidNumber -> {
            if (isValidNumber) {
                mobileNumber.setBackgroundResource(R.drawable.border_normal);
                invalidNumber.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The service string is used as the form key in sendVerificationRequest, for example
     * "phoneNumber" or "eMail".
     */
    public void setVerification(String verificationService, String verificationString) {
        this.verificationString = verificationString;
        this.verificationService = verificationService;
    }

    private void initContinueButton() {
        MaterialButton button = findViewById(R.id.btn_request_primary);
        button.setOnClickListener(view -> {
            if (verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_SMS) {
                // For SMS, the picker's full number with a leading plus becomes the target, and
                // only a valid number moves on to the request.
                if (countryCodePicker.isValidFullNumber()) {
                    verificationTarget = countryCodePicker.getFullNumberWithPlus();
                    sendProfileAndVerificationRequest();
                } else {
                    mobileNumber.setBackgroundResource(R.drawable.border_error);
                    invalidNumber.setVisibility(View.VISIBLE);
                }
            } else if (verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL) {
                // A null Editable counts as empty text, which fails the check and shows the mail
                // error.
                String emailEditText = emailAddress.getText() != null ? emailAddress.getText().toString() : "";
                verificationTarget = emailEditText;
                if (!emailEditText.isEmpty() && ValidationUtils.INSTANCE.isValid(verificationTarget,
                        "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")) {
                    sendProfileAndVerificationRequest();
                } else {
                    emailLayout.setError(getString(R.string.request_invalid_mail));
                }
            } else {
                // Any other method needs no contact target, so a complete profile goes straight to
                // sendFSCRequest.
                if (saveProfileLocalWIthFilledOutCheck()) {
                    sendFSCRequest();
                } else {
                    showBasicDialog((DialogInterface.OnClickListener) (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                    }, R.string.form_errorvalid2);
                }
            }
        });
    }

    /**
     * Sets the form key and value first, then saves the profile locally; the verification request
     * goes out only when every required field is filled.
     */
    private void sendProfileAndVerificationRequest() {
        if (verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_SMS) {
            setVerification("phoneNumber", verificationTarget);
        } else {
            setVerification("eMail", verificationTarget);
        }
        if (!saveProfileLocalWIthFilledOutCheck()) {
            // Runs the red markers again so the user can see which field stopped the request.
            setErrorBorders();
            showBasicDialog((DialogInterface.OnClickListener) (dialogInterface, which) -> {
                dialogInterface.dismiss();
            }, R.string.form_errorvalid2);
        } else {
            sendVerificationRequest((boolean status, Response<String> result) -> {
                // Only HTTP 200 counts as success and hands the target back to the caller.
                if (status && result.code() == 200) {
                    returnToInputFSC(verificationTarget);
                } else if (status && result.code() > 400) {
                    AuthenticationResponse responseMessage = mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(result.errorBody());
                    if (responseMessage != null) {
                        // When the error body cannot be turned into an AuthenticationResponse, no
                        // dialog is shown.
                        showBasicDialog(null, responseMessage.getMessageText() != null ? responseMessage.getMessageText() : result.raw().message());
                    }
                } else {
                    if (verificationMethod == VerificationMethodsResponse.VerificationMethod.VERIFY_METHOD_MAIL) {
                        emailLayout.setError(getString(R.string.request_invalid_mail));
                    } else {
                        // Puts the sent number back into the picker and flags it, so the user can
                        // correct it.
                        countryCodePicker.setFullNumber(verificationTarget);
                        mobileNumber.setBackgroundResource(R.drawable.border_error);
                        invalidNumber.setVisibility(View.VISIBLE);
                    }
                }

            });
        }
    }

    /**
     * RESULT_OK carries the verification method under "fsc_verimeth_result" and the phone number
     * or mail address under "fsc_verimeth_mailphone".
     */
    private void returnToInputFSC(String mailPhone) {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        returnIntent.putExtra("fsc_verimeth_result", verificationMethod);
        returnIntent.putExtra("fsc_verimeth_mailphone", mailPhone);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Going back always reports RESULT_CANCELED with an empty intent.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * requestSucceed is true whenever an HTTP response came back, whatever its code; when it is
     * false the response is null.
     */
    public interface VerificationCallback {
        void onVerificationResult(boolean requestSucceed, Response<String> response);
    }

    private void sendVerificationRequest(final VerificationCallback verificationCallback) {
        EasySquareCall call = new EasySquareCallBuilder().addCsrfTokenHeader(true).build();
        Map<String, String> params = new HashMap<>();
        // The body holds just the one pair set by setVerification.
        params.put(verificationService, verificationString);
        String bodyString = Utils.getBodyStringFromMap(params);
        String url = account.getAuthenticationServerUrl() + APIConstants.VERIFICATION_REQUEST_PATH_SEGMENT;
        // Posted to the account's authentication server URL plus the verification path, with the
        // CSRF header added by the call builder.
        RestClient.getInstance().getApi().verificationRequest(url, call.getParameters(), Utils.createRequestBody(bodyString), call.headerFields())
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Non-2xx codes also arrive here, so callers have to check the code
                        // themselves.
                        verificationCallback.onVerificationResult(true, response);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        verificationCallback.onVerificationResult(false, null);
                    }
                });
    }

    /**
     * Returns false at the first empty required field, in this order: first name, last name,
     * street, city, zip, house number, title, birth date. The account keeps its old profile until
     * every check passes. Phone and mail are not written to the profile.
     */
    private boolean saveProfileLocalWIthFilledOutCheck() {
        Profile profile = new Profile(account.getProfile());
        if (firstNameEditTxt.getText() != null && !firstNameEditTxt.getText().toString().isEmpty()) {
            profile.setFirstName(firstNameEditTxt.getText().toString());
        } else {
            return false;
        }
        if (lastNameEditTxt.getText() != null && !lastNameEditTxt.getText().toString().isEmpty()) {
            profile.setLastName(lastNameEditTxt.getText().toString());
        } else {
            return false;
        }
        if (streetEditTxt.getText() != null && !streetEditTxt.getText().toString().isEmpty()) {
            profile.setStreet(streetEditTxt.getText().toString());
        } else {
            return false;
        }
        if (placeEditTxt.getText() != null && !placeEditTxt.getText().toString().isEmpty()) {
            profile.setCity(placeEditTxt.getText().toString());
        } else {
            return false;
        }
        if (plzEditTxt.getText() != null && !plzEditTxt.getText().toString().isEmpty()) {
            profile.setZipCode(plzEditTxt.getText().toString());
        } else {
            return false;
        }
        if (numberEditTxt.getText() != null && !numberEditTxt.getText().toString().isEmpty()) {
            profile.setHouseNumber(numberEditTxt.getText().toString());
        } else {
            return false;
        }
        // The placeholder text is not empty, so it passes this check and getProfileTitle maps it
        // to its fallback value.
        if (titleTxt.getText() != null && !titleTxt.getText().toString().isEmpty()) {
            profile.setTitle(getProfileTitle(titleTxt.getText().toString()));
        } else {
            return false;
        }
        if (birthEditTxt.getText() != null && !birthEditTxt.getText().toString().isEmpty()) {
            // If the birth text cannot be parsed into a date, the profile's birth date is set to
            // null and the check still passes.
            profile.setBirthDate(getBirthDate() != null ? formatter.getFormattedStringForServerBirthdate(getBirthDate()) : null);
        } else {
            return false;
        }
        // Only stored on the local account here; sending it to the server is left to the later
        // request.
        account.setProfile(profile);
        return true;
    }

    /**
     * Maps by position in Profile.Gender.values(): the three spinner strings give indexes 0, 1 and
     * 2. Any other text, including the placeholder, gives index 3.
     */
    public Profile.Gender getProfileTitle(String titleString) {
        if (titleString.equals(getString(R.string.spinner_mr))) {
            return Profile.Gender.values()[0];
        } else if (titleString.equals(getString(R.string.spinner_mrs))) {
            return Profile.Gender.values()[1];
        } else if (titleString.equals(getString(R.string.spinner_na))) {
            return Profile.Gender.values()[2];
        } else {
            return Profile.Gender.values()[3];
        }
    }

    /**
     * A null title makes the switch throw a NullPointerException; any title other than the three
     * listed shows the placeholder.
     */
    private String getSavedTitle(Profile.Gender title) {
        switch (title) {
            case Herr:
                return getString(R.string.spinner_mr);
            case Frau:
                return getString(R.string.spinner_mrs);
            case NA:
                return getString(R.string.spinner_na);
            default:
                return getString(R.string.profile_spinner);
        }
    }

    public LocalDateTime getBirthDate() {
        // An empty field gives null, which callers treat as having no birth date.
        if (TextUtils.isEmpty(birthEditTxt.getText())) {
            return null;
        }
        return formatter.getLocalDateTimeFromDateString(String.valueOf(birthEditTxt.getText()));
    }

    private void showProgressBar(boolean isVisible) {
        // The progress bar may not exist in every layout, so a missing one is skipped.
        if (progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void sendFSCRequest() {
        if (account != null) {
            FSCRequest fscRequest = new FSCRequest(xuClass);
            showProgressBar(true);
            // Both null arguments go to the request as given; the result comes back through the
            // lambda.
            fscRequest.sendRequest(null, null, (success, reaction, errorMessage) -> {
                if (success) {
                    // On success the confirmation screen opens and this activity finishes, so no
                    // result is returned to the caller.
                    showProgressBar(false);
                    // show confirmation screen
                    startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(getString(R.string.confirmation_txtfsctitle),
                            getString(R.string.confirmation_txtfsctext), "mail"));
                    finish();
                } else if (errorMessage != null) {
                    showProgressBar(false);
                    showBasicDialog(null, errorMessage);
                } else if (reaction != null) {
                    showProgressBar(false);
                    AuthenticationResponse responseMessage = mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(reaction.errorBody());
                    if (responseMessage != null) {
                        // With no message text in the parsed body, the dialog falls back to the
                        // HTTP status code.
                        showBasicDialog(null, responseMessage.getMessageText() != null ? responseMessage.getMessageText() : "Could not request code because of error = " + reaction.code());
                    }
                }
            });
        }
    }
}
