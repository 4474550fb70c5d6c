/*
 * Stand-in (stubs/) for PublicClientApplication of Microsoft's MSAL library. This host has no
 * Microsoft sign-in service, so creating the client application fails as MSAL fails when it can't
 * be set up; the app's callers handle that MsalException.
 */
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

public class PublicClientApplication {

    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(Context context, int configFileResourceId)
            throws MsalException, InterruptedException {
        throw new MsalException("Microsoft sign-in is not available on this host");
    }
}
