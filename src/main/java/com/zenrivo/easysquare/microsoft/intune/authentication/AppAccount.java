/*
 * A plain holder that is read through getUPN; nothing here sets upn.
 */
package com.zenrivo.easysquare.microsoft.intune.authentication;

/**
 * The Microsoft account known to the landing page, by its user principal name.
 */
public class AppAccount {
    private String upn;

    public String getUPN() {
        return upn;
    }
}
