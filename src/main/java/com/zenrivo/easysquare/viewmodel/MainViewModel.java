/*
 * Keeps per-screen state in an androidx ViewModel, so the values survive activity recreation such
 * as rotation, but not the end of the process. It holds only plain fields with accessors and no
 * logic.
 */
package com.zenrivo.easysquare.viewmodel;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.user.ESQAccountManager;

/**
 * State of a screen (MainActivity and its subclasses) that outlives configuration changes: the
 * entry URI, connectivity, navigation in progress and the account manager.
 */
public class MainViewModel extends ViewModel {

    /**
     * Null until a caller sets it.
     */
    private Uri entryUri;
    /**
     * Held here so the same instance outlives recreation of the activity; null until set.
     */
    private ESQAccountManager accountManager;
    /**
     * Starts true, so connectivity is assumed until a caller reports otherwise.
     */
    private boolean hasConnectivity = true;
    private boolean navigating;
    private boolean waitForResponseFromMicrosoftLoginRequest;
    /**
     * Public and without accessors; callers read and write it directly.
     */
    public boolean isLoadBoxListForSelectedServiceId;

    public Uri getEntryUri() {
        return entryUri;
    }

    public void setEntryUri(Uri entryUri) {
        this.entryUri = entryUri;
    }

    public ESQAccountManager getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(ESQAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    public boolean hasConnectivity() {
        return hasConnectivity;
    }

    public void setHasConnectivity(boolean hasConnectivity) {
        this.hasConnectivity = hasConnectivity;
    }

    public boolean isNavigating() {
        return navigating;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    public boolean isWaitForResponseFromMicrosoftLoginRequest() {
        return waitForResponseFromMicrosoftLoginRequest;
    }

    public void setWaitForResponseFromMicrosoftLoginRequest(boolean wait) {
        this.waitForResponseFromMicrosoftLoginRequest = wait;
    }
}
