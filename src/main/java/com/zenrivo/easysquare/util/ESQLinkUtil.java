/*
 * Classifies Uris in two steps. getLinkNavigationType checks the oppc scheme, then the deeplink or
 * deepjump query parameters, then a deepquery last segment. getAppEntryType reuses that result
 * before matching the last segment or host against its own enum. getNavigationIntent combines
 * getUri with the navigation type to choose an intent, falling back to a PDF, in-app browser or
 * plain view intent for other links.
 */
package com.zenrivo.easysquare.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.zenrivo.easysquare.BuildConfig;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;

/**
 * The app's links: what a link opening the app asks for (entry type), how a link navigates inside
 * the app (navigation type), and the intent that follows it.
 * <ul>
 * <li>Entry links name their job in the last path segment, or in the host of the brand scheme,
 * e.g. https://server/customer/api5/verifi?regid=… or com.easysquare.tag://login.</li>
 * <li>Deep links carry a "deeplink" or "deepjump" query parameter (DeepLinkURIParser), deep
 * queries end in the deepquery endpoint, in-app actions use the oppc scheme (oppc://openform?id=…,
 * oppc://resetForm); a "backjump" parameter names where Back goes.</li>
 * </ul>
 */
public class ESQLinkUtil {

    private static final String DEEPLINK = "deeplink";
    private static final String DEEPQUERY = "deepquery";

    public enum LinkEntryType {
        verifi, changebaseurl, debugmode, useractivate, login, registration, deeplink, deepjump, deepquery, unknown
    }

    public enum LinkNavigationType {
        unknown, deeplink, deepjump, deepquery, openform, resetForm, oppc
    }

    public static LinkEntryType getAppEntryType(Uri uri) {
        if (uri == null) {
            return LinkEntryType.unknown;
        }
        // Deep-navigation links win over any path name: .../login?deeplink=x is a deeplink entry,
        // not login.
        switch (getLinkNavigationType(uri)) {
            case deeplink:
                return LinkEntryType.deeplink;
            case deepjump:
                return LinkEntryType.deepjump;
            case deepquery:
                return LinkEntryType.deepquery;
            default:
                break;
        }
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getHost();
        // A deep jump to the login or the registration names it in q: <server>/deepjump?q=registration
        String target = LinkEntryType.deepjump.name().equalsIgnoreCase(name) ? uri.getQueryParameter("q") : null;
        // Only login and registration are taken from q. Any other q value leaves the name as
        // deepjump.
        if (LinkEntryType.login.name().equalsIgnoreCase(target) || LinkEntryType.registration.name().equalsIgnoreCase(target)) {
            name = target;
        }
        if (name != null) {
            for (LinkEntryType type : LinkEntryType.values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return LinkEntryType.unknown;
    }

    public static LinkNavigationType getLinkNavigationType(Uri uri) {
        if (uri == null) {
            return LinkNavigationType.unknown;
        }
        // The oppc scheme is checked before anything else, so an oppc link that carries a deeplink
        // parameter is still handled as oppc.
        if (BuildConfig.oppc_scheme.equalsIgnoreCase(uri.getScheme())) {
            String action = uri.getHost() != null ? uri.getHost() : uri.getLastPathSegment();
            if (LinkNavigationType.openform.name().equalsIgnoreCase(action)) {
                return LinkNavigationType.openform;
            } else if (LinkNavigationType.resetForm.name().equalsIgnoreCase(action)) {
                return LinkNavigationType.resetForm;
            }
            return LinkNavigationType.oppc;
        }
        // getQueryParameter throws on opaque Uris such as mailto:x, so only hierarchical ones are
        // checked.
        if (uri.isHierarchical()) {
            if (uri.getQueryParameter(DEEPLINK) != null) {
                return LinkNavigationType.deeplink;
            } else if (uri.getQueryParameter(APIConstants.ENDPOINT_DEEPJUMP) != null) {
                return LinkNavigationType.deepjump;
            }
        }
        if (DEEPQUERY.equalsIgnoreCase(uri.getLastPathSegment())) {
            return LinkNavigationType.deepquery;
        }
        return LinkNavigationType.unknown;
    }

    /**
     * The link as a Uri; a path without scheme and host is taken on the current server.
     */
    public static Uri getUri(String url, String xuClass) {
        // Null gives null. A value starting with "/" is joined to the current server URL, so
        // /customer/x becomes <server>/customer/x. Anything else is parsed as given after
        // trimming.
        if (url == null) {
            return null;
        }
        String link = url.trim();
        if (link.startsWith("/")) {
            link = APIConstants.currentEasysquareServerUrl() + link;
        }
        return Uri.parse(link);
    }

    /**
     * The intent that follows the link, or null when the app handles it in place (oppc links) or
     * there is no link. xuClass goes with a deep query as the service class it came from.
     */
    public static Intent getNavigationIntent(String url, String xuClass) {
        // A null or empty URL gives no intent, so getUri never returns null below.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = getUri(url, xuClass);
        switch (getLinkNavigationType(uri)) {
            case deeplink:
            case deepjump:
                return IntentUtils.getTileActivityIntent(uri);
            case deepquery:
                return IntentUtils.getDeepQueryHandlerIntent(uri, xuClass);
            case openform:
            case resetForm:
            case oppc:
                return null;
            default:
                break;
        }
        // Only web links are checked for PDF paths and own-server hosts. Every other scheme, such
        // as mailto or tel, gets a plain view intent.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        if (scheme.equals("http") || scheme.equals("https")) {
            String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
            // The match uses the lowercased path, so /doc/A.PDF counts, but a PDF named only in
            // the query does not.
            if (path.endsWith(".pdf")) {
                return IntentUtils.getPDFActivityIntent(uri, false, true);
            }
            if (isAppTargetLink(uri)) {
                return IntentUtils.getInAppBrowserIntent(uri);
            }
        }
        return IntentUtils.getActionViewIntent(uri, false);
    }

    public static boolean hasEntryUriBackjumpParameter(Uri uri) {
        return uri != null && uri.isHierarchical() && uri.getQueryParameter(APIConstants.ENDPOINT_BACKJUMP) != null;
    }

    public static String getBackJumpUrlString(Uri uri) {
        if (!hasEntryUriBackjumpParameter(uri)) {
            return null;
        }
        String backjump = uri.getQueryParameter(APIConstants.ENDPOINT_BACKJUMP);
        // A parameter that is present but has an empty value also gives null, so callers get
        // either a usable string or null.
        return TextUtils.isEmpty(backjump) ? null : backjump;
    }

    /**
     * A link into the app's own server, or into a host of the brand's list.
     */
    public static boolean isAppTargetLink(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase();
        // The server host is parsed again on every call, so a server change takes effect at once.
        // A link with no host is never an app target.
        String serverHost = Uri.parse(APIConstants.currentEasysquareServerUrl()).getHost();
        if (serverHost != null && host.equals(serverHost.toLowerCase())) {
            return true;
        }
        for (String allowed : BuildConfig.baseUrlWhitelist) {
            if (host.endsWith(allowed)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkIsUrlValid(String url) {
        // The URL is trimmed before matching Android's WEB_URL pattern, so surrounding spaces
        // don't make a link fail.
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    public static boolean checkIsOppcActionUrl(String url) {
        // Only the scheme decides, compared case-insensitively with the build's oppc scheme.
        return url != null && BuildConfig.oppc_scheme.equalsIgnoreCase(Uri.parse(url.trim()).getScheme());
    }
}
