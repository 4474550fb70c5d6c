/*
 * Handles the end of the interactive flow. onSuccess extracts the identity, registers it with the
 * enrollment manager if one was given, keeps an app account with the ID token as password and logs
 * it in at the server. Only a successful server answer makes the account current and replaces this
 * activity with the root tile screen; errors and cancellation are only logged.
 */
package com.zenrivo.easysquare.microsoft.intune.authentication;

import android.app.Activity;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.data.intune.authentication.IntuneAuthenticationData;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import timber.log.Timber;

/**
 * Finishes an interactive Microsoft sign-in: registers the account for app management (when the
 * Intune service is there), logs in at the server with the ID token and opens the services.
 */
public class MSAuthCallback implements AuthenticationCallback {
    private final Activity activity;
    /**
     * May be null, in which case registration is skipped.
     */
    private final MAMEnrollmentManager enrollmentManager;

    public MSAuthCallback(Activity activity, MAMEnrollmentManager enrollmentManager) {
        this.activity = activity;
        this.enrollmentManager = enrollmentManager;
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        IntuneAuthenticationData data = MSALUtil.parseAuthenticationResult(authenticationResult);
        // Without an account there is nothing to register or to log in with.
        if (data == null) {
            Timber.e("Microsoft sign-in gave no account");
            return;
        }
        if (enrollmentManager != null) {
            enrollmentManager.registerAccountForMAM(data.getUpn(), data.getAadId(), data.getTenantId(), data.getAuthorityURL());
        }
        ESQAccountManager accountManager = ESQAccountManager.getInstance();
        ESQAccount account = accountManager.accountWithUsername(data.getUpn(), null);
        account.setPassword(data.getIdToken());
        accountManager.reAuthenticateUser(account, data.getIdToken(), true, false, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                // The account becomes current only after the server has accepted it, so a failed
                // login leaves the previous current account as it was.
                accountManager.setCurrentAccount(account);
                // A null response still opens the root tile screen, just without a jump target.
                activity.startActivity(IntentUtils.getRootTileActivityIntent(response != null ? response.getJumpto() : null));
                // finish keeps the sign-in activity off the back stack.
                activity.finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                // On failure the activity stays open.
                Timber.e("Login with the Microsoft account failed: %s", errorMessage);
            }
        });
    }

    @Override
    public void onError(MsalException exception) {
        Timber.e(exception);
    }

    @Override
    public void onCancel() {
        Timber.i("Microsoft sign-in cancelled");
    }
}
