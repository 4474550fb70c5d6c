/*
 * Carries the fields of a verification link and answers three separate checks on them: all
 * required parts are present, the type is known, and the expiry is still in the future. Callers
 * combine these checks themselves, since none of them calls another. The public fields can be
 * filled by the XML parser or assigned directly.
 */
package com.zenrivo.easysquare.data.onboarding;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeParseException;

import java.util.Arrays;

/**
 * What an activation or password link carries (user, registration id, expiry, type, server,
 * e-mail), read from the link's query or from the server's answer to the link.
 */
@Root(name = "response", strict = false)
public class VerifyInformation {
    /**
     * Matched with equals, so "Password" or a null type is rejected.
     */
    private static final String[] TYPES = {"registration", "password"};

    @Element(name = "user", required = false)
    public String user;

    @Element(name = "validuntil", required = false)
    public String validuntil;

    @Element(name = "type", required = false)
    public String type;

    @Element(name = "regid", required = false)
    public String regid;

    @Element(name = "serverurl", required = false)
    public String serverurl;

    @Element(name = "email", required = false)
    public String email;

    @Element(name = "MESSAGE", required = false)
    private String messageText;

    /**
     * User, registration id, expiry and type are all given.
     */
    public boolean isValid() {
        return notEmpty(user) && notEmpty(regid) && notEmpty(validuntil) && notEmpty(type);
    }

    public boolean isTypeValid() {
        return Arrays.asList(TYPES).contains(type);
    }

    /**
     * The link has not expired yet (validuntil is an ISO-8601 instant).
     */
    public boolean isDateValid() {
        try {
            // Any value that cannot be parsed, such as one with no time part, counts as expired.
            // isAfter is strict, so a link whose expiry equals the current instant is already
            // invalid.
            return validuntil != null && Instant.parse(validuntil).isAfter(Instant.now());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    public String getMessageText() {
        return messageText;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
