/*
 * Collects the server API's settings: base URL resolution with a user override, the accepted range
 * of success status codes, XML namespace names, endpoint path segments and request parameter
 * names. The enums carry the strings sent on the wire and return them from toString, and
 * ResourceType also maps incoming text and attachment MIME types back to a constant, falling back
 * to NOT_SUPPORTED.
 */
package com.zenrivo.easysquare.api;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.forms.AttachedFile;

import java.util.Locale;

public class APIConstants {

    /**
     * The preference is read on every call, so changing "userserver" affects the next URL built;
     * null or an empty string both fall back to the built-in server URL.
     */
    public static String currentEasysquareServerUrl() {
        EasysquareApplication application = EasysquareApplication.getInstance();

        String userServerUrl = PreferenceManager
                .getDefaultSharedPreferences(application.getBaseContext())
                .getString("userserver", null);

        if (!TextUtils.isEmpty(userServerUrl)) {
            return userServerUrl;
        }

        return EASYSQUARE_SERVER_URL;
    }

    public static boolean isResponseCodeOk(int responseCode) {
        // Inclusive range 200 to 210; e.g. 204 is accepted, while 199 and 211 are not.
        return responseCode <= 210 && responseCode >= 200;
    }

    public static final String META_NAMESPACE_PREFIX = "meta";
    public static final String ANDROIDINTERNAL_NAMESPACE_PREFIX = "android_internal";

    /**
     * The attribute name is the meta prefix itself.
     */
    public static final String ANDROIDINTERNAL_META_ATTRIBUTE = META_NAMESPACE_PREFIX;
    /**
     * Both names carry the android_internal prefix and a colon, in the form prefix:localname.
     */
    public static final String FORMHEAD_NAMESPACE_NAME = ANDROIDINTERNAL_NAMESPACE_PREFIX + ":formhead_name";
    public static final String FORMHEAD_NAMESPACE_ATTRIBUTES = ANDROIDINTERNAL_NAMESPACE_PREFIX + ":formhead_attr";

    public static final String DEFAULT_NAMESPACE_REFERENCE = "http://www.zenrivo.com/OPPC/XMLForms";
    public static final String META_NAMESPACE_REFERENCE = "http://www.zenrivo.com/OPPC/XMLFormsMetaData";

    /**
     * Formatted as scheme, host and a path alias; EASYSQUARE_SERVER_URL then appends "/api5" to
     * it.
     */
    private static final String EASYSQUARE_BASE_URL_WITH_ALIAS = String.format(Locale.US, "%s://%s/%s",
            "https",
            "server.example",
            "customer");

    /**
     * Scheme and host only, with no alias or API segment.
     */
    public static final String EASYSQUARE_BASE_URL = String.format(Locale.US, "%s://%s",
            "https",
            "server.example");

    public static String EASYSQUARE_SERVER_URL = String.format(Locale.US, "%s/%s", EASYSQUARE_BASE_URL_WITH_ALIAS, "api5");
    public static String API5_REQUEST = "/api5";
    public static String TERMS_PATH_SEGMENT = "/terms";
    public static String AUTHENTICATE_PATH_SEGMENT = "/authenticate";
    public static String ACTIVATE_FSC_PATH_SEGMENT = "/activatefsc";
    public static String REQUEST_FSC_PATH_SEGMENT = "/requestfsc";
    public static String EDIT_PROFILE_PATH_SEGMENT = "/editprofile";
    public static String SERVICES_PATH_SEGMENT = "/services";
    public static String BRAND_SETTINGS_URL = "/brandparameter";
    /**
     * Unlike the path segments, the two jump names have no leading slash, so appending them to a
     * URL adds no separator.
     */
    public static final String ENDPOINT_BACKJUMP = "backjump";
    public static String ENDPOINT_DEEPQUERY = "/deepquery";
    public static final String ENDPOINT_DEEPJUMP = "deepjump";
    public static String GET_PROFILE = "/getprofile";
    /**
     * A format string that needs one argument; e.g. String.format(SEARCH, "abc") gives
     * "/search?q=abc".
     */
    public static String SEARCH = "/search?q=%s";
    public static String GET_PASSWORD_POLICY = "/passwordpolicy";
    public static String LOG_OFF_PATH_SEGMENT = "/logoff";
    public static String FORGOT_PASSWORD_PATH_SEGMENT = "/forgotpassword";
    public static String REGISTER_PATH_SEGMENT = "/register";
    public static String SET_PASSWORD_PATH_SEGMENT = "/setpassword";
    public static String DELETE_PROFILE_PATH_SEGMENT = "/deleteprofile";
    public static String VERIFICATION_METHODS_PATH_SEGMENT = "/verificationMethods";
    public static String VERIFICATION_VERIFY_CODE_PATH_SEGMENT = "/verifyCode";
    public static String VERIFICATION_REQUEST_PATH_SEGMENT = "/requestVerification";
    public static String NOTIFICATIONS_PATH_SEGMENT = "/notifications";
    public static  String CHANGE_RESPONSE_CODE_FROM_500_TO_401 = "change statusCode 500 to 401";
    /**
     * 429 is the HTTP status for too many requests.
     */
    public static int TOO_MANY_REQUETS = 429;

    /**
     * toString returns the wire name, so string concatenation or String.valueOf yields the text
     * sent rather than the constant's name.
     */
    public enum Parameter {
        USERNAME("user"),
        PASSWORD("password"),
        LANGUAGE("sap-language"),
        COMMAND("command"),
        RESOURCE_TYPE("resourceType"),
        FROM_TEMPLATE("fromTemplate"),
        ID("id"),
        ORIGINAL_ID("originalId"),
        PREVIOUS_RESOURCE_ID("previousResourceId"),
        ACTION_NAME("name"),
        API_VERSION("API"),
        OLD_PASSWORD("oldpassword"),
        NEW_PASSWORD("newpassword"),
        OLD_MAIL("oldemail"),
        REG_ID("regid"),
        PROFILE_TITLE("titletx"),
        FSC_CODE_FIRST_NAME("name_first"),
        FSC_CODE_LAST_NAME("name_last"),
        PROFILE_STREET("street"),
        FSC_CODE_HOUSE_NUMBER("house_num1"),
        FSC_CODE_POSTAL_CODE("post_code1"),
        FSC_CODE_CITY("city1"),
        FSC_CODE_TELEFON("tefl1"),
        PROFILE_BIRTHDATE("birthdt"),
        XF_SERVICE("xfservice"),
        FS_CODE("fscode"),
        PROFILE_FIRST_NAME("firstname"),
        PROFILE_LAST_NAME("lastname"),
        PROFILE_HOUSE_NUMBER("house_num"),
        PROFILE_POST_CODE("post_code"),
        PROFILE_CITY("city"),
        PROFILE_TEL("tel"),
        PROFILE_MAIL_NOTIF("mail_notif"),
        PROFILE_EMAIL("email"),
        REASON("reason"),
        FCM_TOKEN("fcmToken"),
        /**
         * This text holds a whole directive with its value, not just a name.
         */
        MAX_AGE("max-age=0"),
        GEO_POSITION("Geo-Position"),
        MS_CLIENT_ID("client_id"),
        MS_SCOPE("scope"),
        MS_CLIENT_ASSERTION_TYPE("client_assertion_type"),
        MS_CLIENT_ASSERTION("client_assertion"),
        X_CSRF_TOKEN("x-csrf-token"),
        X_REQUEST_ID("X-Request-ID"),
        FETCH("fetch")
        ;

        private final String text;

        Parameter(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Commands are sent as their lowercase text through toString.
     */
    public enum Command {
        BOXLIST("boxlist"),
        GET("get"),
        ACTION("action"),
        SAVE("save");

        private final String text;

        Command(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum ResourceType {
        NOT_SUPPORTED("NotSupported"),
        FORM("Form"),
        IMAGE("Image"),
        AUDIO("Audio"),
        CHOICE("Choice"),
        PDF("Pdf"),
        LOG("Log");

        private final String text;

        ResourceType(final String text) {
            this.text = text;
        }

        /**
         * Compares case-insensitively against each constant's wire text; e.g. "form" gives FORM,
         * while unknown text or null gives NOT_SUPPORTED because equalsIgnoreCase(null) is false.
         */
        public static ResourceType fromString(final String text) {
            for (ResourceType t : ResourceType.values()) {
                if (t.toString().equalsIgnoreCase(text)) {
                    return t;
                }
            }

            return NOT_SUPPORTED;
        }

        /**
         * A null mimeType makes the switch throw NullPointerException. Only IMAGE, PDF and
         * NOT_SUPPORTED can come from here, so AUDIO, CHOICE and LOG are never derived from a MIME
         * type.
         */
        public static ResourceType fromMimeType(final AttachedFile.MimeType mimeType) {
            switch (mimeType) {
                case MIME_TYPE_PNG:
                case MIME_TYPE_JPEG:
                case MIME_TYPE_JPG:
                    return IMAGE;

                case MIME_TYPE_PDF:
                    return PDF;

                default:
                    return NOT_SUPPORTED;
            }
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
