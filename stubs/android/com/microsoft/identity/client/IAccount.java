/*
 * Stand-in (stubs/) for IAccount of Microsoft's MSAL library (no Microsoft sign-in on this host).
 * Called members only.
 */
package com.microsoft.identity.client;

public interface IAccount {

    String getId();

    String getUsername();

    String getTenantId();

    String getAuthority();

    String getIdToken();
}
