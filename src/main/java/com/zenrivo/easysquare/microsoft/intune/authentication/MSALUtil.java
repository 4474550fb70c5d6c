/*
 * Keeps one lazily built multiple-account MSAL client per process and routes sign-in through it.
 * acquireToken starts the interactive flow, and acquireTokenSilent finds a cached account by id
 * and answers through the same callback type. parseAuthenticationResult extracts the account
 * fields that MSAuthCallback uses.
 */
package com.zenrivo.easysquare.microsoft.intune.authentication;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.intune.authentication.IntuneAuthenticationData;

/**
 * Microsoft sign-in through MSAL (configuration res/raw/auth_config.json): interactive and silent
 * token requests, and the identity values of a result.
 */
public class MSALUtil {
    private static IMultipleAccountPublicClientApplication msalApplication;

    /**
     * synchronized ensures that racing first calls build only one client. Building the client
     * blocks, hence the declared InterruptedException, and it uses the application context so that
     * no Activity is kept.
     */
    private static synchronized IMultipleAccountPublicClientApplication getApplication(Context context) throws MsalException, InterruptedException {
        if (msalApplication == null) {
            msalApplication = PublicClientApplication.createMultipleAccountPublicClientApplication(context.getApplicationContext(), R.raw.auth_config);
        }
        return msalApplication;
    }

    /**
     * Interactive sign-in; context must be the Activity that shows it.
     */
    public static void acquireToken(Context context, String[] scopes, String loginHint, AuthenticationCallback callback) throws MsalException, InterruptedException {
        // A context that is not an Activity throws ClassCastException here.
        getApplication(context).acquireToken((Activity) context, scopes, loginHint, callback);
    }

    /**
     * A new token for the known account without user interaction; blocks, so it runs off the main thread.
     */
    public static void acquireTokenSilent(Context context, String accountId, String[] scopes, AuthenticationCallback callback) throws MsalException, InterruptedException {
        IMultipleAccountPublicClientApplication application = getApplication(context);
        IAccount account = application.getAccount(accountId);
        if (account == null) {
            // A missing account goes to onError instead of being thrown, so callers handle it like
            // any other sign-in failure.
            callback.onError(new MsalException("No signed-in Microsoft account " + accountId));
            return;
        }
        // The silent call returns its result directly, and onSuccess runs on the calling thread.
        // Exceptions from this call reach the caller, not onError.
        callback.onSuccess(application.acquireTokenSilent(scopes, account, account.getAuthority()));
    }

    /**
     * The identity values of a sign-in result, or null without an account.
     */
    public static IntuneAuthenticationData parseAuthenticationResult(IAuthenticationResult result) {
        // A null result and a result without an account both yield null.
        IAccount account = result == null ? null : result.getAccount();
        if (account == null) {
            return null;
        }
        return new IntuneAuthenticationData(account.getUsername(), account.getId(), account.getTenantId(), account.getAuthority(), account.getIdToken());
    }
}
