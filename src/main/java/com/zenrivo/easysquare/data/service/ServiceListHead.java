/*
 * Header data for the service list parsed from XML. It holds user names, a nested set of custom
 * links, many optional URLs (privacy, terms, imprint, support, delivery, claim, requires, settings
 * and the DSGVO_URL one) and a continuous-refresh flag. Every element is optional, so each plain
 * getter may return null. Custom links are read by position through CustomUrls, and this class
 * adds a guard for a missing CUSTOM_URLS element.
 */
package com.zenrivo.easysquare.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class ServiceListHead implements Serializable {

    @Element(name = "DELIVERY_URL", required = false)
	private String deliveryUrl;
	@Element(name = "CLAIM_URL", required = false)
    private String claimUrl;
	@Element(name = "USER_FIRSTNAME", required = false)
    private String firstname;
	@Element(name = "USER_LASTNAME", required = false)
    private String lastname;
	@Element(name = "USER_FULLNAME", required = false)
    private String fullname;
	@Element(name = "CUSTOM_URLS", required = false)
    private CustomUrls customUrls;
	@Element(name = "PRIVACY_URL", required = false)
	private String privacyUrl;
    /**
     * Read from DSGVO_URL and exposed through the privacy-EU accessors.
     */
    @Element(name = "DSGVO_URL", required = false)
	private String privacyEuUrl;
	@Element(name = "TERMS_URL", required = false)
	private String termsUrl;
    @Element(name = "REQUIRES_URL", required = false)
	private String requiresUrl;
    @Element(name = "IMPRINT_URL", required = false)
	private String imprintUrl;
    @Element(name = "SUPPURL", required = false)
	private String supportUrl;
    @Element(name = "CONTINUOUSREFRESH", required = false)
	private Boolean continuousRefresh;

    @Element(name = "SETTINGS_URL", required = false)
	private String settingsUrl;

    /**
     * The count is 0 both when CUSTOM_URLS is missing and when it has no entries, so a loop from 0
     * to count-1 only passes valid positions to getCustomUrlTitle and getCustomUrlUrl.
     */
    public int getCustomUrlsCount() {
        return customUrls != null ? customUrls.getCount() : 0;
    }

    /**
     * A missing CUSTOM_URLS element gives "" here.
     */
    public String getCustomUrlTitle(int pos) {
        return customUrls != null ? customUrls.getTitle(pos) : "";
    }

    /**
     * A missing CUSTOM_URLS element gives null here, whereas an out-of-range position in an
     * existing list gives "" from CustomUrls, so a caller testing for no URL must handle both null
     * and "".
     */
    public String getCustomUrlUrl(int pos) {
        return customUrls != null ? customUrls.getUrl(pos) : null;
    }

    /**
     * Package-private, unlike getFullname, so only classes in this package can read the first and
     * last names.
     */
    String getFirstname() {
        return firstname;
    }

	String getLastname() {
        return lastname;
    }

    public String getFullname() {

        return fullname;
    }

	/**
	 * A missing element or false means no continuous refresh.
	 */
	public boolean getContinuousRefresh() {

		return continuousRefresh != null && continuousRefresh.booleanValue() == true;
    }

    public String getImprintUrl() {

        return imprintUrl;
    }

    public String getTermsUrl() {

        return termsUrl;
    }

    public String getPrivacyUrl() {

        return privacyUrl;
    }

    public String getPrivacyEuUrl() {

        return privacyEuUrl;
    }

    public String getSupportUrl() {

        return supportUrl;
    }

    public String getDeliveryUrl() {

        return deliveryUrl;
    }

    public String getClaimUrl() {

        return claimUrl;
    }

    public String getRequiresUrl() {

        return requiresUrl;
    }

    public String getSettingsUrl() {

        return settingsUrl;
    }

    public void setFirstname(String firstname) {

        this.firstname = firstname;
    }

    public void setLastname(String lastname) {

        this.lastname = lastname;
    }

    public void setFullname(String fullname) {

        this.fullname = fullname;
    }

    /**
     * Null is accepted and reads back as false.
     */
    public void setContinuousRefresh(Boolean continuousRefresh) {

        this.continuousRefresh = continuousRefresh;
    }

    public void setImprintUrl(String imprintUrl) {

        this.imprintUrl = imprintUrl;
    }

    public void setTermsUrl(String termsUrl) {

        this.termsUrl = termsUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {

        this.privacyUrl = privacyUrl;
    }

    public void setPrivacyEuUrl(String privacyEuUrl) {

        this.privacyEuUrl = privacyEuUrl;
    }

    public void setSupportUrl(String supportUrl) {

        this.supportUrl = supportUrl;
    }

    public void setDeliveryUrl(String deliveryUrl) {

        this.deliveryUrl = deliveryUrl;
    }

    public void setClaimUrl(String claimUrl) {

        this.claimUrl = claimUrl;
    }

    public void setRequiresUrl(String requiresUrl) {

        this.requiresUrl = requiresUrl;
    }

    public void setSettingsUrl(String settingsUrl) {

        this.settingsUrl = settingsUrl;
    }
}
