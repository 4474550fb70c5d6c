/*
 * Sends the current account's profile to the authentication server's FSC request endpoint and
 * reports the outcome through a callback. The constructor copies the profile fields once, so later
 * profile changes are not included. sendRequest combines them with xuClass and the caller's
 * verified type and parameter into a form-encoded body. It posts to the current account's
 * authentication server URL, and every path ends in exactly one onFSCRequestResult call.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import androidx.annotation.NonNull;

import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;

import java.net.HttpURLConnection;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class FSCRequest {

    private String xuClass;

    private String fscUserName;
    private Profile.Gender fscGender;
    private String fscFirstName;
    private String fscLastName;
    private String fscStreet;
    private String fscHouseNumber;
    private String fscCity;
    private String fscZipCode;
    private String fscPhone;
    private String fscBirthDate;


    /**
     * When there is no current account the constructor returns early and every field, including
     * xuClass, stays null.
     */
    public FSCRequest(String xuClass) {
        ESQAccount esqAccount = ESQAccountManager.getInstance().getCurrentAccount();
        if (esqAccount == null) return;
        Profile p = esqAccount.getProfile();

        this.fscGender = p.getTitle();
        this.fscFirstName = p.getFirstName();
        this.fscLastName = p.getLastName();
        this.fscCity = p.getCity();
        this.fscHouseNumber = p.getHouseNumber();
        this.fscStreet = p.getStreet();
        this.fscZipCode = p.getZipCode();
        this.fscBirthDate = p.getBirthDate();
        this.fscPhone = p.getPhoneNumber();
        this.fscUserName = p.getUsername();
        this.xuClass = xuClass;
    }

    public void sendRequest(String verifiedType, String verifiedParameter, final FSCRequestCallback callback) {
        // This call supplies only the URL query parameters and headers; the profile data goes into
        // the body through the second builder below.
        final EasySquareCall easySquareCall = new EasySquareCallBuilder().build();
        Map<String, String> queryParams = new EasySquareCallBuilder().requestFSC(
                fscUserName,
                fscGender != null ? fscGender.toString() : null, fscFirstName,
                fscLastName, fscStreet,
                fscHouseNumber,
                fscCity,
                fscZipCode,
                fscPhone,
                fscBirthDate,
                xuClass,
                verifiedType,
                verifiedParameter).build().getParameters();
        String postBodyString = Utils.getBodyStringFromMap(queryParams);
        ESQAccount esqAccount = ESQAccountManager.getInstance().getCurrentAccount();
        // The account is read again here, so without one the callback fires at once with an error
        // and no network request is made.
        if (esqAccount == null) {
            callback.onFSCRequestResult(false, null, "No current account");
            return;
        }
        String url = esqAccount.getAuthenticationServerUrl() + APIConstants.REQUEST_FSC_PATH_SEGMENT;
        Call<AuthenticationResponse> call = RestClient.getInstance().getApi().authenticate(url,
                easySquareCall.getParameters(),
                Utils.createRequestBody(postBodyString),
                easySquareCall.headerFields());

        call.enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(@NonNull final Call<AuthenticationResponse> call, @NonNull final Response<AuthenticationResponse> response) {
                int code = response.code();
                // A non-200 response is logged but still handed to the callback, so the caller can
                // read its error body.
                if (code != HttpURLConnection.HTTP_OK) {
                    Timber.e("Could not request code because of error = %d", response.code());
                }
                // Success is true only for exactly 200, and the error string is null whenever a
                // response arrived.
                callback.onFSCRequestResult(response.code() == HttpURLConnection.HTTP_OK, response, null);
            }

            @Override
            public void onFailure(@NonNull final Call<AuthenticationResponse> call, @NonNull final Throwable t) {
                // On a transport failure the response is null and the error holds the throwable's
                // message.
                callback.onFSCRequestResult(false, null, t.getMessage());
            }
        });
    }

    /**
     * Callback interface for the FSC request call.
     */
    public interface FSCRequestCallback {
        /**
         * Receives the success flag, the raw response (null if none arrived) and an error text
         * (null if a response arrived).
         */
        void onFSCRequestResult(boolean success, Response<AuthenticationResponse> response, String error);
    }
}
