/*
 * Collects query parameters and header fields for one server call in two insertion-ordered maps,
 * and build() passes both maps to an EasySquareCall. The constructor fills defaults: a fixed API
 * version, a language code, and headers taken from the device locale, shared preferences, the
 * device id, the current time and a random request id. The chainable methods then add or overwrite
 * entries, so a later put on the same key wins. The UTC and request-id headers are fixed when the
 * builder is created, so each request needs a new builder.
 */
package com.zenrivo.easysquare.api;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenrivo.easysquare.BuildConfig;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unused")
public class EasySquareCallBuilder {
    //    parameter like this in get-call
    private LinkedHashMap<String, String> mGetParameter;

    //fields like this in a header for get- and post-call
    private LinkedHashMap<String, String> mHeaderFields;

    /**
     * Initialize builder for future call (GET & POST)
     */
    public EasySquareCallBuilder() {
        super();
        // Parameters are filled before headers; each init method creates its map only if it is
        // still null.
        initDefaultGetParameter();
        initDefaultHeaderFields();
    }

    /**
     * Add basic queries for every call
     */
    private void initDefaultGetParameter() {
        if (mGetParameter == null)
            mGetParameter = new LinkedHashMap<>();

        // The API version is a fixed string sent with every call built here.
        mGetParameter.put(APIConstants.Parameter.API_VERSION.toString(), "6.163");
        mGetParameter.put(APIConstants.Parameter.LANGUAGE.toString(), getLanguageCode());

    }

    /**
     * Uses the current account's language code if it has one. Otherwise it uses the device
     * language if that appears in BuildConfig.allowedLanguages, ignoring case, and falls back to
     * the first allowed entry. With allowed {"de","en"}, device "fr" gives "DE" and device "en"
     * gives "EN". It is static, so it can be called without a builder.
     */
    public static String getLanguageCode() {
        String languageCode;
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null && account.getLanguageCode() != null) {
            languageCode = account.getLanguageCode();
        } else {
            languageCode = BuildConfig.allowedLanguages[0];
            String deviceLanguage = Locale.getDefault().getLanguage();
            // Matching the first allowed entry skips the search, since the loop would reach the
            // same result.
            if (!deviceLanguage.equalsIgnoreCase(languageCode)) {
                // check if deviceLanguage is available
                boolean found = false;
                for (String allowedLanguage : BuildConfig.allowedLanguages) {
                    if (deviceLanguage.equalsIgnoreCase(allowedLanguage)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    languageCode = deviceLanguage;
                }
            } else {
                languageCode = deviceLanguage;
            }

        }
        // Every path is upper-cased, including a lower-case code stored on the account.
        return languageCode.toUpperCase();
    }

    /**
     * Add basic headers for every call
     */
    private void initDefaultHeaderFields() {
        if (mHeaderFields == null)
            mHeaderFields = new LinkedHashMap<>();

        // Headers keep this insertion order in the map.
        addUserAgent();
        addDeveloperHeader();
        addDeviceLocaleHeader();
        addAcceptLanguageHeader();
        addDeviceIdHeader();
        addDeviceTypeHeader();
        addUTCHeader();
        addXRequestIdHeader();
    }

    /**
     * Build as GET-call
     *
     * @return built GET-call
     */
    public EasySquareCall build() {
        // Passes the builder's own two maps, with defaults plus everything added so far.
        return new EasySquareCall(mGetParameter, mHeaderFields);
    }

    /**
     * The account must be non-null; a null username leaves the parameter out.
     */
    public EasySquareCallBuilder username(ESQAccount account) {
        if (account.getUsername() != null)
            mGetParameter.put(APIConstants.Parameter.USERNAME.toString(), account.getUsername());

        return this;
    }

    /**
     * @param reason REASON_AUTO_LOGIN, REASON_PAGE_RELOAD, REASON_FORCE_LOGIN
     */
    public EasySquareCallBuilder reason(String reason) {
        // Unlike most setters, this stores the value even when reason is null.
        mGetParameter.put(APIConstants.Parameter.REASON.toString(), reason);
        return this;
    }

    public EasySquareCallBuilder addFcmToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance());
        // The token is read from default shared preferences under "FCM_TOKEN"; if none is stored,
        // no parameter is added.
        String fcmtoken = preferences.getString("FCM_TOKEN", null);
        if (fcmtoken != null)
            mGetParameter.put(APIConstants.Parameter.FCM_TOKEN.toString(), fcmtoken);

        return this;
    }

    public EasySquareCallBuilder addFetchCsrfTokenHeader(boolean fetch) {

        // Uses the same header key as addCsrfTokenHeader, so whichever of the two is called last
        // decides the value.
        if (fetch)
            mHeaderFields.put(APIConstants.Parameter.X_CSRF_TOKEN.toString(), APIConstants.Parameter.FETCH.toString());

        return this;
    }

    public EasySquareCallBuilder addCsrfTokenHeader(boolean useToken) {
        if (useToken) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance());

            // A token that was never stored is sent as an empty header value, not left out.
            String csrfToken = preferences.getString(APIConstants.Parameter.X_CSRF_TOKEN.toString(), "");

            mHeaderFields.put(APIConstants.Parameter.X_CSRF_TOKEN.toString(), csrfToken);
        }

        return this;
    }

    public EasySquareCallBuilder command(APIConstants.Command command) {
        // Command and resource type are stored without a null check, so a null argument fails when
        // toString() is called.
        mGetParameter.put(APIConstants.Parameter.COMMAND.toString(), command.toString());
        return this;
    }

    public EasySquareCallBuilder resourceType(APIConstants.ResourceType resourceType) {
        mGetParameter.put(APIConstants.Parameter.RESOURCE_TYPE.toString(), resourceType.toString());
        return this;
    }

    public EasySquareCallBuilder resourceId(String resourceId) {
        if (resourceId != null)
            mGetParameter.put(APIConstants.Parameter.ID.toString(), resourceId);

        return this;
    }

    public EasySquareCallBuilder originalId(String originalId) {
        if (originalId != null)
            mGetParameter.put(APIConstants.Parameter.ORIGINAL_ID.toString(), originalId);

        return this;
    }

    public EasySquareCallBuilder previousId(String previousId) {
        if (previousId != null)
            mGetParameter.put(APIConstants.Parameter.PREVIOUS_RESOURCE_ID.toString(), previousId);

        return this;
    }

    public EasySquareCallBuilder action(String action) {
        if (action != null)
            mGetParameter.put(APIConstants.Parameter.ACTION_NAME.toString(), action);

        return this;
    }

    public EasySquareCallBuilder paramQ(String q) {
        if (q != null)
            mGetParameter.put("q", q);

        return this;
    }

    public EasySquareCallBuilder paramApplication(String app) {
        if (app != null)
            mGetParameter.put("application", app);

        return this;
    }

    public EasySquareCallBuilder paramType(String type) {
        if (type != null)
            mGetParameter.put("type", type);

        return this;
    }

    public EasySquareCallBuilder paramForMsSSO(String clientId, String scope, String assertion) {
        mGetParameter.put(APIConstants.Parameter.MS_CLIENT_ID.toString(), clientId);
        mGetParameter.put(APIConstants.Parameter.MS_SCOPE.toString(), scope);
        // All four values are stored unconditionally; the assertion-type value is a fixed string
        // that is already percent-escaped.
        mGetParameter.put(APIConstants.Parameter.MS_CLIENT_ASSERTION_TYPE.toString(), "urn%3Aietf%3Aparams%3Aoauth%3Aclient-assertion-type%3Ajwt-bearer");
        mGetParameter.put(APIConstants.Parameter.MS_CLIENT_ASSERTION.toString(), assertion);

        return this;
    }

    /**
     * Add fields and values for GET; missing values are sent as empty strings
     *
     * @param contractDataKey            key of additional contract data, only added together with its value
     * @param contractDataValue          value of contractDataKey
     * @return builder with added data
     */
    public EasySquareCallBuilder requestFSC(String userName, String title, String firstName, String lastName, String street, String houseNumber, String city, String postalCode, String phoneNumber, String birthDate, String service, String contractDataKey, String contractDataValue) {

        // Each field goes through addCallDataItemSafely, so a null value is sent as an empty
        // string. Postal code is added before city, and that is the order in the query.
        addCallDataItemSafely(APIConstants.Parameter.USERNAME.toString(), userName);
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_TITLE.toString(), title);
        addCallDataItemSafely(APIConstants.Parameter.FSC_CODE_FIRST_NAME.toString(), firstName);
        addCallDataItemSafely(APIConstants.Parameter.FSC_CODE_LAST_NAME.toString(), lastName);
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_STREET.toString(), street);
        addCallDataItemSafely(APIConstants.Parameter.FSC_CODE_HOUSE_NUMBER.toString(), houseNumber);
        addCallDataItemSafely(APIConstants.Parameter.FSC_CODE_POSTAL_CODE.toString(), postalCode);
        addCallDataItemSafely(APIConstants.Parameter.FSC_CODE_CITY.toString(), city);
        addCallDataItemSafely(APIConstants.Parameter.FSC_CODE_TELEFON.toString(), phoneNumber);
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_BIRTHDATE.toString(), birthDate);
        addCallDataItemSafely(APIConstants.Parameter.XF_SERVICE.toString(), service);
        // The contract pair is added only when both key and value are non-null; an empty key is
        // then still dropped by addCallDataItemSafely.
        if (contractDataValue != null && contractDataKey != null)
            addCallDataItemSafely(contractDataKey, contractDataValue);

        return this;
    }

    public EasySquareCallBuilder requestVerificationMethods(String userName) {
        addCallDataItemSafely(APIConstants.Parameter.USERNAME.toString(), userName);
        return this;
    }

    public EasySquareCallBuilder fromTemplate(boolean fromTemplate) {
        // Sends "true" or "false"; this is always set, and a later call replaces the earlier
        // value.
        mGetParameter.put(APIConstants.Parameter.FROM_TEMPLATE.toString(), Boolean.toString(fromTemplate));
        return this;
    }

    /**
     * Add all profile data as call parameters; an empty birth date is left out
     */
    public EasySquareCallBuilder editProfile(Profile profile) {
        addCallDataItemSafely(APIConstants.Parameter.USERNAME.toString(), profile.getUsername());
        // getTitle() must be non-null because ordinal() is called on it. The title whose ordinal
        // is 3 becomes null, which is sent as an empty string; any other title is sent by its enum
        // name.
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_TITLE.toString(), profile.getTitle().ordinal() == 3 ? null : profile.getTitle().name());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_FIRST_NAME.toString(), profile.getFirstName());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_LAST_NAME.toString(), profile.getLastName());
        // A null or empty birth date is left out entirely, unlike the other fields, which are sent
        // as empty strings.
        if (!TextUtils.isEmpty(profile.getBirthDate()))
            addCallDataItemSafely(APIConstants.Parameter.PROFILE_BIRTHDATE.toString(), profile.getBirthDate());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_STREET.toString(), profile.getStreet());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_HOUSE_NUMBER.toString(), profile.getHouseNumber());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_CITY.toString(), profile.getCity());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_POST_CODE.toString(), profile.getZipCode());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_MAIL_NOTIF.toString(), profile.getMailNotification());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_TEL.toString(), profile.getPhoneNumber());
        addCallDataItemSafely(APIConstants.Parameter.PROFILE_EMAIL.toString(), profile.getEmail());
        return this;
    }

    public EasySquareCallBuilder codeActivation(String FscCode) {
        if (FscCode != null)
            mGetParameter.put(APIConstants.Parameter.FS_CODE.toString(), FscCode);
        return this;
    }

    private void addCallDataItemSafely(String key, String value) {
        // A null or empty key is ignored; a null value is stored as "" so the parameter is still
        // sent.
        if (!TextUtils.isEmpty(key))
            mGetParameter.put(key, value == null ? "" : value);
    }

    /**
     * Add additional headerField
     *
     * @param parameter Parameter for corresponding key
     * @param value     value of the header field
     * @return the builder for further usage
     */
    public EasySquareCallBuilder addHeaderField(APIConstants.Parameter parameter, String value) {
        // Can overwrite any default header, because the maps share keys.
        mHeaderFields.put(parameter.toString(), value);
        return this;
    }

    /**
     * Easysquare android plattform, that the server know from where the request comes
     */
    private void addUserAgent() {
        mHeaderFields.put("User-Agent", "easysquare/android");
    }

    /**
     * Easysquare developer header carrying the first-start flag
     */
    private void addDeveloperHeader() {
        Boolean first_start = PreferenceManager.getDefaultSharedPreferences(
                EasysquareApplication.getInstance().getApplicationContext()).getBoolean("is_first_start", true);
        // Formats the first-start flag as eight hex digits: true gives "0x00000001" and false
        // gives "0x00000000". The flag defaults to true when it was never stored.
        String devCode = String.format("0x%08X", first_start ? 1 : 0);
        mHeaderFields.put("Dev-Code", devCode);
    }

    /**
     * The device id, sent as OPPC-ID
     */
    private void addDeviceIdHeader() {
        String deviceId = Utils.getAndroidID(EasysquareApplication.getInstance().getApplicationContext());
        // The header is left out when no device id is available.
        if (deviceId != null)
            mHeaderFields.put("OPPC-ID", deviceId);
    }

    private void addXRequestIdHeader() {
        // A new random UUID is made for each builder, so calls built from different builders carry
        // different ids.
        mHeaderFields.put(APIConstants.Parameter.X_REQUEST_ID.toString(), UUID.randomUUID().toString());
    }

    private void addDeviceTypeHeader() {
        String deviceType = Build.DEVICE;
        mHeaderFields.put("Device-Type", deviceType);
    }

    private void addDeviceLocaleHeader() {
        // Device-Locale is the upper-cased language, e.g. "DE", while Accept-Language below sends
        // it unchanged, e.g. "de".
        String deviceLocale = Locale.getDefault().getLanguage().toUpperCase();
        mHeaderFields.put("Device-Locale", deviceLocale);
    }

    private void addAcceptLanguageHeader() {
        String languageCode = Locale.getDefault().getLanguage();
        mHeaderFields.put("Accept-Language", languageCode);
    }

    /**
     * @return A HashMap containing the UTC header with the current time in milliseconds
     */
    public static Map<String, String> getUTCHeader() {
        // Builds a new map with only the UTC header, holding epoch milliseconds at call time, for
        // requests that do not use a builder.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("UTC", String.valueOf(System.currentTimeMillis()));
        return headers;
    }

    private void addUTCHeader() {
        // The timestamp is taken when the builder is constructed, not when the call is sent.
        mHeaderFields.put("UTC", String.valueOf(System.currentTimeMillis()));
    }
}
