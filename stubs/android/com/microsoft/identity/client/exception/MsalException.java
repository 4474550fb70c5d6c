/*
 * Stand-in (stubs/) for MsalException of Microsoft's MSAL library (no Microsoft sign-in on this host).
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    public MsalException(String message) {
        super(message);
    }
}
