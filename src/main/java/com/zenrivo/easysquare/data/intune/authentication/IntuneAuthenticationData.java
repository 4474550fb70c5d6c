/*
 * Mutable holder for five identity strings (upn, aadId, tenant id, authority URL and ID token),
 * with getters and setters that neither validate nor transform what they store.
 */
package com.zenrivo.easysquare.data.intune.authentication;

public class IntuneAuthenticationData {

    String upn;
    String aadId;
    String tenantId;
    String authorityURL;
    String idToken;

    /**
     * The no-argument constructor leaves every field null, so the setters must fill a value before
     * its getter returns anything useful.
     */
    public IntuneAuthenticationData() {
        this.upn  = null;
        this.aadId  = null;
        this.tenantId  = null;
        this.authorityURL  = null;
        this.idToken  = null;
    }

    /**
     * Stores each argument as given, and null is accepted for any of them.
     */
    public IntuneAuthenticationData(String upn, String aadId, String tenantId, String authorityURL, String idToken) {
        this.upn = upn;
        this.aadId = aadId;
        this.tenantId = tenantId;
        this.authorityURL = authorityURL;
        this.idToken = idToken;
    }

    public String getUpn() {
        return upn;
    }

    public void setUpn(String upn) {
        this.upn = upn;
    }

    public String getAadId() {
        return aadId;
    }

    public void setAadId(String aadId) {
        this.aadId = aadId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAuthorityURL() {
        return authorityURL;
    }

    public void setAuthorityURL(String authorityURL) {
        this.authorityURL = authorityURL;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }
}
