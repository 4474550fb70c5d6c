package com.zenrivo.easysquare.usecases.navigation;

import android.net.Uri;

import com.zenrivo.easysquare.user.ESQAccountManager;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Holds an URI made up of
 * serviceGroup/XUClass/Box/Form
 *
 * optionally followed by ":" and a box filter.
 */
public class DeepLinkURIParser {

    /**
     * Query parameter name
     */
    public static final String DEEPLINK = "deeplink";
    /**
     * Query parameter name
     */
    public static final String DEEPJUMP = "deepjump";
    /**
     * Query parameter name
     */
    public static final String BACKJUMP = "backjump";

    /**
     * Address part: ServiceGroup
     */
    private String serviceGroup;
    /**
     * Address part: XUClss
     */
    private String xuclass;
    /**
     * Address part: BoxID
     */
    private String boxid;
    /**
     * Address part FormID(s) (optional)
     */
    private String formid;
    /**
     * Address part Filter (optional)
     */
    private String boxfilter;


    /**
     * All parts start as null and stay null if the link is never parsed.
     */
    private DeepLinkURIParser() {
        serviceGroup = null;
        xuclass = null;
        boxid = null;
        formid = null;
        boxfilter = null;
    }

    @Override
    public String toString() {
        // The box filter is left out, and any null part is rendered as "null".
        return "" + serviceGroup + "/" + xuclass + "/" +
                boxid + "/" +
                formid;
    }

    /**
     * Factory method to get a new parser
     * Using specified Uri
     *
     * @param uri Uri carrying the link in its deeplink, deepjump or q query parameter
     * @return The new parser
     */
    public static DeepLinkURIParser withUri(Uri uri) {
        // deeplink is preferred over deepjump, and "q" is the fallback.
        DeepLinkURIParser parser = new DeepLinkURIParser();

        if (uri.getQueryParameter(DEEPLINK) != null) {
            parser.parseLink(uri.getQueryParameter(DEEPLINK));
        } else if (uri.getQueryParameter(DEEPJUMP) != null) {
            parser.parseLink(uri.getQueryParameter(DEEPJUMP));
        } else {
            parser.parseLink(uri.getQueryParameter("q"));
        }


        return parser;
    }

    /**
     * Builds an uri from the given address parts.
     *
     * @param selectedServiceID Address part: ServiceGroup
     * @param boxID             Address part: BoxID
     * @param boxFilter         Address part: box filter
     * @param formID            Address part: FormID
     * @param navType           Query parameter name
     * @return The new Uri
     */
    public static Uri createURI(String selectedServiceID, String boxID, String boxFilter,
                                String formID, String navType) {
        String xuclass = null;
        if (ESQAccountManager.getInstance().getService(selectedServiceID) != null)
            xuclass = ESQAccountManager.getInstance().getService(selectedServiceID).getXuClass();

        // %2F and %3A are pre-encoded '/' and ':'. The service group is never written, so the link
        // starts with '/'. For example, xuclass "X" and box "B" give "%2FX%2FB", which parses back
        // to an empty service group, "X" and "B".
        String link = (xuclass != null ? "%2F" + xuclass : "%2F");
        link += (boxID != null ? "%2F" + boxID : "");
        link += (formID != null ? "%2F" + formID : "");
        link += (boxFilter != null ? "%3A" + boxFilter : "");

        Uri uri = new Uri.Builder()
                .appendQueryParameter(navType, link)
                .build();
        return uri;
    }

    /**
     * Parsing the specified string into
     * serviceGroup/xuclass/boxid/formid:boxfilter
     *
     * @param datastring Containing the incomming Query part of a valid deeplink-URL
     */
    private void parseLink(String datastring) {
        // A link without any of the parameters leaves every part null.
        if (datastring == null) {
            return;
        }
        try {
            // This is a second decoding pass after getQueryParameter's own. On failure the
            // undecoded string is parsed instead.
            datastring = URLDecoder.decode(datastring, "UTF-8");
        } catch (Exception e) {
            Timber.e(e);
        }

        // Every group is optional, so find() also succeeds on empty input. Only the box part
        // allows $, { and }, and everything after the first ':' is the filter. For example,
        // "sg/xu/box/form:a=b" yields sg, xu, box, form and "a=b".
        Pattern uriParsePatternLongFormat = Pattern.compile("([\\w-]*)(/)?([\\w-]*)(/)?([\\$\\w-{}]*)(/)?([\\w-]*)(:)?(.*)");
        Matcher m = uriParsePatternLongFormat.matcher(datastring);
        if (m.find()) {
            serviceGroup = m.group(1);
            xuclass = m.group(3);
            boxid = m.group(5);
            formid = m.group(7);
            boxfilter = m.group(9);
        }
    }

    /**
     * This and the following getters turn an empty match into null and store it back in the field.
     */
    public String getServiceGroup() {
        if (serviceGroup != null && serviceGroup.isEmpty()) {
            serviceGroup = null;
        }
        return serviceGroup;
    }

    public String getXuclass() {
        if (xuclass != null && xuclass.isEmpty()) {
            xuclass = null;
        }
        return xuclass;
    }

    public String getBoxid() {
        if (boxid != null && boxid.isEmpty()) {
            boxid = null;
        }
        return boxid;
    }

    public String getFormid() {
        if (formid != null && formid.isEmpty()) {
            formid = null;
        }
        return formid;
    }

    public String getBoxfilter() {
        if (boxfilter != null && boxfilter.isEmpty()) {
            boxfilter = null;
        }
        return boxfilter;
    }
}
