/*
 * Stand-in (stubs/) for IMultipleAccountPublicClientApplication of Microsoft's MSAL library (no
 * Microsoft sign-in on this host). Called members only.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication {

    void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback);

    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException, InterruptedException;
}
