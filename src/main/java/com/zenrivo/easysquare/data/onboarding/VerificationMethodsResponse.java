/*
 * Parsed once from XML and then only read. There are no setters, so the getters report exactly
 * what the server sent, with Java defaults for whatever it left out.
 */
package com.zenrivo.easysquare.data.onboarding;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The ways /verificationMethods offers to request an activation code, the one the server suggests,
 * and the country codes allowed for SMS.
 */
@Root(name = "response", strict = false)
public class VerificationMethodsResponse {

    public enum VerificationMethod {
        VERIFY_METHOD_MAIL,
        VERIFY_METHOD_SMS,
        VERIFY_METHOD_LETTER,
        VERIFY_METHOD_MULTIPLE,
        VERIFY_METHOD_NONE
    }

    /**
     * A missing element leaves the flag at false, so an absent option reads as unavailable.
     */
    @Element(name = "SMS", required = false)
    private boolean hasSmsOption;

    @Element(name = "EMAIL", required = false)
    private boolean hasEmailOption;

    @Element(name = "LETTER", required = false)
    private boolean hasLetterOption;

    /**
     * Null when OPTIONHINT is absent; otherwise matched to a constant by its name.
     */
    @Element(name = "OPTIONHINT", required = false)
    private VerificationMethod optionHint;

    /**
     * Returned as sent; nothing in this class splits or checks it.
     */
    @Element(name = "COUNTRYCODES", required = false)
    private String countryCodesString;

    public boolean getHasSmsOption() {
        return hasSmsOption;
    }

    public boolean getHasEmailOption() {
        return hasEmailOption;
    }

    public boolean getHasLetterOption() {
        return hasLetterOption;
    }

    public VerificationMethod getOptionHint() {
        return optionHint;
    }

    public String getCountryCodesString() {
        return countryCodesString;
    }
}
