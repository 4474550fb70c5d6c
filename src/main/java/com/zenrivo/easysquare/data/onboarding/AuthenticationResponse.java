/*
 * Reads the server's response element for account calls; strict false ignores elements it does not
 * map. Missing strings stay null and missing flags stay false, and getJumpto turns the JUMPTO text
 * into an Android Uri.
 */
package com.zenrivo.easysquare.data.onboarding;

import android.net.Uri;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The server's answer to the account calls (/authenticate, /register, /setpassword, /terms, ...),
 * also read from the body of a 401. Every element is optional.
 */
@Root(name = "response", strict = false)
public class AuthenticationResponse {

    @Element(name = "REGID", required = false)
    private String regid;

    @Element(name = "MESSAGE", required = false)
    private String messageText;

    @Element(name = "JUMPTO", required = false)
    private String jumpto;

    /**
     * Primitive booleans, so an absent element leaves the flag false.
     */
    @Element(name = "ACCEPT_TERMS", required = false)
    private boolean acceptTerms;

    @Element(name = "ACCEPT_PRIVACY", required = false)
    private boolean acceptPrivacy;

    @Element(name = "PASSWORD_CHANGE_REQUIRED", required = false)
    private boolean passwordChangeRequired;

    public String getRegid() {
        return regid;
    }

    public String getMessageText() {
        return messageText;
    }

    /**
     * The link the app opens after the login, or null.
     */
    public Uri getJumpto() {
        // An empty JUMPTO counts as absent, so callers only need to check for null.
        return jumpto == null || jumpto.isEmpty() ? null : Uri.parse(jumpto);
    }

    public boolean shouldShowAcceptTerms() {
        return acceptTerms;
    }

    public boolean shouldShowAcceptPrivacy() {
        return acceptPrivacy;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }
}
