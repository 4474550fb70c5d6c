/*
 * Stand-in (stubs/) for IAuthenticationResult of Microsoft's MSAL library (no Microsoft sign-in on
 * this host). Called members only.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    IAccount getAccount();
}
