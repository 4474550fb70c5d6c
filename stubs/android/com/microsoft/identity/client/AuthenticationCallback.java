/*
 * Stand-in (stubs/) for AuthenticationCallback of Microsoft's MSAL library: Microsoft sign-in is an
 * outside service that this host does not have (setting useMicrosoftLogin is off). Called members only.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {

    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
