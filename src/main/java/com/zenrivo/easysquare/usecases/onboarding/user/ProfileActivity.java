/*
 * Fills a profile form from the account's profile each time the screen resumes and sends the whole
 * form back when saved. The title dropdown and the server's gender value are linked by position:
 * the enum ordinal indexes the title string array for display, and the array index picks the enum
 * value on save. The birth date is shown in a display format and converted back to the server
 * format, and the mail notification flag travels as "X" or empty. Saving needs HTTP 200 to close
 * the screen; anything else shows a dialog.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.databinding.ContentProfileBinding;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ServerBrandConfig;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Shows the account's profile (GET /getprofile) and sends the edited one (POST /editprofile).
 * The second button opens the delete-account screen where the brand allows account deletion.
 */
public class ProfileActivity extends AuthenticatedBaseActivity {

    /**
     * View binding of the form; its root is handed to the base layout in onCreate.
     */
    private ContentProfileBinding binding;
    /**
     * Parses the displayed birth date and formats it for the server on save.
     */
    private EasysquareDateFormatter formatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ContentProfileBinding.inflate(getLayoutInflater());
        initContentBinding(R.layout.activity_drawer_label_scroll, binding.getRoot());
        setTitle(R.string.profile_label);
        drawerViewModel.setShowDrawer(false);
        formatter = new EasysquareDateFormatter(getApplicationContext());
        // The dropdown entries come from the same array that showProfile and saveClicked index, so
        // its order must follow Profile.Gender.
        binding.autocompletetextProfileTitle.setAdapter(new ArrayAdapter<>(this, R.layout.view_spinner_dropdown_item,
                getResources().getStringArray(R.array.profile_title_array)));
        binding.btnProfilePrimary.setOnClickListener(v -> saveClicked());
        // The delete button is shown only when the brand configuration allows account deletion.
        binding.btnProfileSecondary.setVisibility(ServerBrandConfig.getInstance().allowAccountDeletion ? View.VISIBLE : View.GONE);
        binding.btnProfileSecondary.setOnClickListener(v -> startActivityForwardAnimation(IntentUtils.getDeleteActivityIntent()));
    }

    @Override
    protected void onResume() {
        // The profile is requested on every resume, so returning from another screen reloads the
        // fields and overwrites unsaved edits.
        super.onResume();
        if (account != null) {
            ESQAccountManager.getInstance().requestProfile(account, new ESQCallback<ESQAccount>() {
                @Override
                public void onResponse(ESQAccount response) {
                    // The form is filled from the activity's account, not from the response
                    // object.
                    showProfile(account.getProfile());
                }

                @Override
                public void onFailure(String errorMessage) {
                    // A failed load is only logged; the fields keep whatever they showed before.
                    Timber.e(errorMessage);
                }
            });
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
        // Only the base setup runs here; the form is wired in onCreate through the binding.
        if (drawer == null) {
            super.initView(view);
        }
    }

    private void showProfile(Profile profile) {
        // No profile leaves the form unchanged.
        if (profile == null) {
            return;
        }
        Profile.Gender title = profile.getTitle();
        // A null title maps to UNKNOWN; the ordinal then indexes the array, and an ordinal past
        // its end, such as 3 with three entries, shows an empty title.
        int titleIndex = title != null ? title.ordinal() : Profile.Gender.UNKNOWN.ordinal();
        String[] titles = getResources().getStringArray(R.array.profile_title_array);
        // Passing false sets the text without filtering, so the dropdown does not pop open.
        binding.autocompletetextProfileTitle.setText(titleIndex < titles.length ? titles[titleIndex] : "", false);
        binding.textinputedittextProfileFirst.setText(profile.getFirstName());
        binding.textinputedittextProfileLast.setText(profile.getLastName());
        binding.textinputedittextProfileBirth.setText(EasysquareDateFormatter.getPrettyDateStringFromServer(profile.getBirthDate()));
        binding.textinputedittextProfileStreet.setText(profile.getStreet());
        binding.textinputedittextProfileNumber.setText(profile.getHouseNumber());
        binding.textinputedittextProfilePlz.setText(profile.getZipCode());
        binding.textinputedittextProfilePlace.setText(profile.getCity());
        binding.textinputedittextProfileMail.setText(profile.getEmail());
        binding.textinputedittextProfilePhone.setText(profile.getPhoneNumber());
        // "X" or "true" in any case checks the box; null or any other value leaves it unchecked.
        binding.checkProfilePostmail.setChecked("X".equalsIgnoreCase(profile.getMailNotification())
                || "true".equalsIgnoreCase(profile.getMailNotification()));
    }

    private void saveClicked() {
        // Without an account there is no username or server, so saving does nothing.
        if (account == null) {
            return;
        }
        String[] titles = getResources().getStringArray(R.array.profile_title_array);
        String titleText = String.valueOf(binding.autocompletetextProfileTitle.getText());
        Profile.Gender title = Profile.Gender.UNKNOWN;
        // The title's position in the array picks the enum value by index; text that matches no
        // entry keeps UNKNOWN.
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(titleText)) {
                title = Profile.Gender.values()[i];
            }
        }
        String birth = String.valueOf(binding.textinputedittextProfileBirth.getText());
        Map<String, String> params = new LinkedHashMap<>();
        params.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());
        // UNKNOWN is sent as an empty string, any other title by its enum string.
        params.put(APIConstants.Parameter.PROFILE_TITLE.toString(), title == Profile.Gender.UNKNOWN ? "" : title.toString());
        params.put(APIConstants.Parameter.PROFILE_FIRST_NAME.toString(), text(binding.textinputedittextProfileFirst.getText()));
        params.put(APIConstants.Parameter.PROFILE_LAST_NAME.toString(), text(binding.textinputedittextProfileLast.getText()));
        // An empty birth date is sent empty; otherwise the displayed date is parsed and
        // reformatted for the server.
        params.put(APIConstants.Parameter.PROFILE_BIRTHDATE.toString(), birth.isEmpty() ? ""
                : formatter.getFormattedStringForServerBirthdate(formatter.getLocalDateTimeFromDateString(birth)));
        params.put(APIConstants.Parameter.PROFILE_STREET.toString(), text(binding.textinputedittextProfileStreet.getText()));
        params.put(APIConstants.Parameter.PROFILE_HOUSE_NUMBER.toString(), text(binding.textinputedittextProfileNumber.getText()));
        params.put(APIConstants.Parameter.PROFILE_POST_CODE.toString(), text(binding.textinputedittextProfilePlz.getText()));
        params.put(APIConstants.Parameter.PROFILE_CITY.toString(), text(binding.textinputedittextProfilePlace.getText()));
        params.put(APIConstants.Parameter.PROFILE_EMAIL.toString(), text(binding.textinputedittextProfileMail.getText()));
        params.put(APIConstants.Parameter.PROFILE_TEL.toString(), text(binding.textinputedittextProfilePhone.getText()));
        // The flag goes back as "X" or empty, one of the forms showProfile reads as checked or
        // unchecked.
        params.put(APIConstants.Parameter.PROFILE_MAIL_NOTIF.toString(), binding.checkProfilePostmail.isChecked() ? "X" : "");

        // Like the delete call, the edit carries the CSRF token header.
        EasySquareCall easySquareCall = new EasySquareCallBuilder().addCsrfTokenHeader(true).build();
        String url = account.getAuthenticationServerUrl() + APIConstants.EDIT_PROFILE_PATH_SEGMENT;
        RestClient.getInstance().getApi().authenticate(url, easySquareCall.getParameters(),
                Utils.createRequestBody(Utils.getBodyStringFromMap(params)), easySquareCall.headerFields()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // Success only closes the screen; the account's stored profile is not updated
                    // here.
                    finish();
                } else {
                    AuthenticationResponse error = ESQAccountManager.getInstance().convertErrorBodyToAuthenticateResponse(response.errorBody());
                    // Errors show the server's message when parsed, otherwise the error title with
                    // the status code.
                    showBasicDialog(null, error != null && error.getMessageText() != null ? error.getMessageText()
                            : String.format(getString(R.string.confirmation_errortitle), response.code()));
                }
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                showBasicDialog(null, getString(R.string.confirmation_errorconnection));
            }
        });
    }

    /**
     * Turns a null field text into an empty string so every parameter is present.
     */
    private static String text(CharSequence value) {
        return value == null ? "" : value.toString();
    }
}
