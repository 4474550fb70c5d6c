/*
 * Builds the Intents the app uses to open its own screens and a few outside handlers, one static
 * factory per target, with no shared state between calls. Most methods create a new Intent, point
 * it at one activity class in the fixed package "com.easysquare.live.tag", attach the extras and
 * data that screen expects, and return it. The caller starts it. A few methods instead return
 * ACTION_VIEW intents that the system resolves for maps, the calendar or an external browser.
 * getOpenImageOfImageFieldIntent can return null, so its callers must check before starting it.
 */
package com.zenrivo.easysquare.usecases.navigation;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager.ImageViewPagerActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SignatureActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SimpleMapActivity;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.onboarding.VerificationMethodsResponse;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.common.EasysquareBrowser;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.usecases.onboarding.OnBoardingActivity;
import com.zenrivo.easysquare.usecases.onboarding.deleteaccount.DeleteAccountActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ActivateUserActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ConfirmationActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.FscErrorActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.FscQrReaderActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.InputFSCActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.LoginActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.LogoutActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.PasswordChangeActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ProfileActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.RegistrationActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.RequestFSCActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.RequestFSCVerificationMethodActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.TermsAndPrivacyActivity;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.usecases.service.video.VideoViewActivity;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.TestingFlags;

import java.util.Objects;

/**
 * Extra keys are string literals repeated across methods, for example "fsc_xcs", "s_id" and
 * "s_update". Any screen reading an extra must use the identical literal, so renaming a key in one
 * place silently leaves the reader with its default value.
 */
public class IntentUtils {

    /**
     * Opens onboarding as the root of a fresh task with "s_update" set to true, the same pairing
     * of flags and extra that getRootTileActivityIntent uses.
     */
    public static Intent getOnBoardingActivityIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", OnBoardingActivity.class.getName());
        // NEW_TASK together with CLEAR_TASK discards everything in the task before the activity
        // starts, so Back cannot return to earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("s_update", true);
        intent.setData(uri);
        return intent;
    }

    public static Intent getLoginActivityIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", LoginActivity.class.getName());
        intent.setData(uri);
        return intent;
    }

    /**
     * The uri travels as the "uri" string extra, not as Intent data. A null uri throws a
     * NullPointerException here, before any Intent is returned.
     */
    public static Intent getVideoViewIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", VideoViewActivity.class.getName());
        intent.putExtra("uri", uri.toString());
        return intent;
    }

    public static Intent getDeleteActivityIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", DeleteAccountActivity.class.getName());
        return intent;
    }

    public static Intent getLogoutActivityIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", LogoutActivity.class.getName());
        return intent;
    }

    public static Intent getRegistrationActivityIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", RegistrationActivity.class.getName());
        return intent;
    }

    /**
     * Labels and accepted states are passed as two parallel arrays with no length check. A reader
     * that pairs them by index needs both arrays to be the same length.
     */
    public static Intent getTermsAndPrivacyIntent(String[] labels, boolean[] acceptedStates, Uri profileUri) {
        Intent intent = new Intent();
        intent.setData(profileUri);
        intent.putExtra("terms_strings", labels);
        intent.putExtra("terms_booleans", acceptedStates);
        intent.setClassName("com.easysquare.live.tag", TermsAndPrivacyActivity.class.getName());
        return intent;
    }

    /**
     * The verification strings go under "verifi_info", and the Uri goes in the Intent data.
     */
    public static Intent getActivateUserActivity(Uri data, String[] verifyInformation) {
        Intent activateUser = new Intent();
        activateUser.setClassName("com.easysquare.live.tag", ActivateUserActivity.class.getName());
        activateUser.putExtra("verifi_info", verifyInformation);
        activateUser.setData(data);
        return activateUser;
    }

    /**
     * Targets the same activity as getRequestFSCActivityIntent. The receiver can tell the two
     * apart only by whether "fsc_method" and "fsc_countries" are present.
     */
    public static Intent getRequestFSCWithMethodActivityIntent(String fsc, VerificationMethodsResponse.VerificationMethod preferredVerificationMethod, String verificationAllowedCountryCodes) {
        Intent requestFSCIntent = new Intent();
        requestFSCIntent.setClassName("com.easysquare.live.tag", RequestFSCActivity.class.getName());
        requestFSCIntent.putExtra("fsc_xcs", fsc);
        requestFSCIntent.putExtra("fsc_method", preferredVerificationMethod);
        requestFSCIntent.putExtra("fsc_countries", verificationAllowedCountryCodes);
        return requestFSCIntent;
    }

    public static Intent getRequestFSCActivityIntent(String fsc) {
        Intent requestFSCIntent = new Intent();
        requestFSCIntent.setClassName("com.easysquare.live.tag", RequestFSCActivity.class.getName());
        requestFSCIntent.putExtra("fsc_xcs", fsc);
        return requestFSCIntent;
    }

    /**
     * The parameters arrive in the order SMS, mail, letter, but they are stored as mail, letter,
     * SMS. Only the key names tie each flag to its method, so swapping arguments at a call site
     * would go unnoticed.
     */
    public static Intent getRequestFSCVerificationMethodActivityIntent(String fsc, boolean foundSMS, boolean foundMail, boolean foundLetter) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", RequestFSCVerificationMethodActivity.class.getName());
        intent.putExtra("fsc_xcs", fsc);
        intent.putExtra("extra_verimeth_mail", foundMail);
        intent.putExtra("extra_verimeth_letter", foundLetter);
        intent.putExtra("extra_verimeth_sms", foundSMS);
        return intent;
    }

    public static Intent getRequestFscQrReaderIntent() {
        Intent requestFSCIntent = new Intent();
        requestFSCIntent.setClassName("com.easysquare.live.tag", FscQrReaderActivity.class.getName());
        return requestFSCIntent;
    }

    /**
     * The int code is stored under "extra_activation_result" with no range check.
     */
    public static Intent getFscErrorIntent(int error) {
        Intent intent = new Intent();
        intent.putExtra("extra_activation_result", error);
        intent.setClassName("com.easysquare.live.tag", FscErrorActivity.class.getName());
        return intent;
    }


    public static Intent getInputFSCActivityIntent(String fsc) {
        Intent requestFSCIntent = new Intent();
        requestFSCIntent.setClassName("com.easysquare.live.tag", InputFSCActivity.class.getName());
        requestFSCIntent.putExtra("fsc_xcs", fsc);
        return requestFSCIntent;
    }

    public static Intent getProfileActivity() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", ProfileActivity.class.getName());
        return intent;
    }

    /**
     * When goToRootView is false, neither the task-clearing flags nor the "goToRootView" extra is
     * set. The reader then sees whatever default it uses for a missing boolean.
     */
    public static Intent getPasswordChangeActivity(boolean goToRootView) {
        Intent intent = new Intent();
        if (goToRootView) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("goToRootView", true);
        }
        intent.setClassName("com.easysquare.live.tag", PasswordChangeActivity.class.getName());
        return intent;
    }

    public static Intent getConfirmationActivityIntent(String title, String text, String icon) {
        Intent confirmationIntent = new Intent();
        confirmationIntent.setClassName("com.easysquare.live.tag", ConfirmationActivity.class.getName());
        confirmationIntent.putExtra("c_ttl", title);
        confirmationIntent.putExtra("c_txt", text);
        confirmationIntent.putExtra("c_icn", icon);
        return confirmationIntent;
    }

    /**
     * Identical to getConfirmationActivityIntent except for the added "c_viewTitle" extra.
     */
    public static Intent getConfirmationActivityIntentWithViewTitle(String title, String text, String icon, String viewTitle) {
        Intent confirmationIntent = new Intent();
        confirmationIntent.setClassName("com.easysquare.live.tag", ConfirmationActivity.class.getName());
        confirmationIntent.putExtra("c_viewTitle", viewTitle);
        confirmationIntent.putExtra("c_ttl", title);
        confirmationIntent.putExtra("c_txt", text);
        confirmationIntent.putExtra("c_icn", icon);
        return confirmationIntent;
    }

    /**
     * Opens the tiles screen inside the current task with "s_update" false.
     * getRootTileActivityIntent differs by clearing the task and setting "s_update" to true.
     */
    public static Intent getTileActivityIntent(Uri uri) {
        Intent tileIntent = new Intent();
        tileIntent.setClassName("com.easysquare.live.tag", StaggeredServicesActivity.class.getName());
        tileIntent.putExtra("s_update", false);
        tileIntent.setData(uri);
        return tileIntent;
    }

    public static Intent getRootTileActivityIntent(Uri uri) {
        Intent tileIntent = new Intent();
        tileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        tileIntent.setClassName("com.easysquare.live.tag", StaggeredServicesActivity.class.getName());
        tileIntent.putExtra("s_update", true);
        tileIntent.setData(uri);
        return tileIntent;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is set only outside Espresso runs, so under Espresso the PDF screen
     * opens in the caller's task.
     */
    public static Intent getPDFActivityIntent(Uri pdfUrl, boolean isImprint, boolean needsDownload) {
        Intent intent = new Intent();
        if (!TestingFlags.isEspressoTesting()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClassName("com.easysquare.live.tag", PDFActivity.class.getName());
        intent.putExtra("extra_pdf_impressum", isImprint);
        intent.putExtra("extra_need_pdf_download", needsDownload);
        intent.setData(pdfUrl);
        return intent;
    }

    /**
     * With startMapsApp set, the component is fixed to the Google Maps activity. If that app is
     * missing, startActivity throws ActivityNotFoundException instead of falling back to another
     * handler. Without the flag, the system picks any app that can view the link.
     */
    public static Intent getActionViewIntent(Uri link, boolean startMapsApp) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(link);
        if (startMapsApp) {
            intent.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
        }
        return intent;
    }

    public static Intent getInAppBrowserIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", EasysquareBrowser.class.getName());
        intent.setData(uri);
        return intent;
    }

    /**
     * Builds the calendar provider's "time" path with the value appended as a path segment. For
     * example, beginTime 5000 gives CalendarContract.CONTENT_URI followed by "/time/5000".
     */
    public static Intent getCalendarIntent(long beginTime) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, beginTime);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
        return intent;
    }

    /**
     * The code goes under "fsc_xcs", the same key the FSC screens use for their code.
     */
    public static Intent getDeepQueryHandlerIntent(Uri data, String code) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", DeepQueryHandler.class.getName());
        intent.putExtra("fsc_xcs", code);
        intent.setData(data);
        return intent;
    }

    /**
     * Carries the service and box ids, the map-underlay and full-screen booleans, and an optional
     * data Uri.
     */
    public static Intent getFormActivityIntent(String sid, String bid, boolean isUnderlayMap, boolean isFullScreen, Uri data) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", FormActivity.class.getName());
        intent.putExtra("s_id", sid);
        intent.putExtra("b_id", bid);
        intent.putExtra("m_show", isUnderlayMap);
        intent.putExtra("b_fs", isFullScreen);
        intent.setData(data);
        return intent;
    }

    /**
     * getCanonicalName can return null, for example for local or anonymous classes. requireNonNull
     * throws at this point instead of building an Intent with no class name.
     */
    public static Intent getSignatureActivityIntent(String sid, String bid, String fid, String uuid, String sessionId) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", Objects.requireNonNull(SignatureActivity.class.getCanonicalName()));
        intent.putExtra("fieldUUID", uuid);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("s_id", sid);
        intent.putExtra("b_id", bid);
        intent.putExtra("f_id", fid);
        return intent;
    }

    /**
     * Opens FormActivity with "f_id" and no "b_id", and always with "b_fs" true. The LONG option
     * maps to the LONG state and any other option maps to SHORT. Only the state's getValue()
     * result is stored. A null option throws, because equals is called on it.
     */
    public static Intent getFormSummaryIntent(String formId, String serviceId, SummaryActionType.SummaryActionConfigurationOption option) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", FormActivity.class.getName());
        intent.putExtra("f_id", formId);
        intent.putExtra("s_id", serviceId);
        intent.putExtra("b_fs", true);
        intent.putExtra("form_summary_state", (option.equals(SummaryActionType.SummaryActionConfigurationOption.LONG) ? FormSummaryFactory.FormSummaryState.LONG : FormSummaryFactory.FormSummaryState.SHORT).getValue());
        return intent;
    }

    /**
     * Coordinates are stored as float extras under "lat" and "lon".
     */
    public static Intent getSimpleMapActivityIntent(float lat, float lon) {
        Intent simpleMapIntent = new Intent();
        simpleMapIntent.putExtra("lon", lon);
        simpleMapIntent.putExtra("lat", lat);
        simpleMapIntent.setClassName("com.easysquare.live.tag", Objects.requireNonNull(SimpleMapActivity.class.getCanonicalName()));
        return simpleMapIntent;
    }

    /**
     * indexOf matches by equals. For example, with images [a, b, c] and image b, the index is 1,
     * and the pager opens at position 1. An image not in the list gives null. A GalleryField whose
     * canZoom() is false also gives null, even when the image is found.
     */
    public static Intent getOpenImageOfImageFieldIntent(ImageField imageField, Image image, UrlHandler urlHandler, String sessionId) {
        int index = imageField.getImages().indexOf(image);
        if (index == -1) {
            return null;
        } else {
            if (imageField instanceof GalleryField && !((GalleryField) imageField).canZoom()) {
                return null;
            }
            return getImageViewPagerActivityIntent(imageField.getUuid(), index, sessionId);
        }
    }

    /**
     * addFlags keeps any flags already set, unlike the setFlags calls elsewhere. Here it adds
     * NEW_TASK to an otherwise flagless Intent.
     */
    public static Intent getImageViewPagerActivityIntent(String uuid, int index, String sessionId) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", ImageViewPagerActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fieldUUID", uuid);
        intent.putExtra("image", index);
        intent.putExtra("session_id", sessionId);
        return intent;
    }

    /*Generate an Intent to browse an Image Url. If the Link is an internal Link (ESQ) it will
     * redirect to internal Browser else to the external Browser.
     * */
    public static Intent findCorrectTargetForImageUrl(String imageUrl){
        // The null second argument is passed straight to ESQLinkUtil.getUri. Whether the result
        // counts as an app target link decides between the in-app browser and an external viewer.
        Uri uri = ESQLinkUtil.getUri(imageUrl,null);
        if(ESQLinkUtil.isAppTargetLink(uri)){
            return getInAppBrowserIntent(uri);
        }else {
            // The external branch re-parses the original string rather than reusing uri.
            // FLAG_ACTIVITY_NEW_TASK lets the Intent be started from a context that is not an
            // Activity, where Android otherwise throws.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

}
