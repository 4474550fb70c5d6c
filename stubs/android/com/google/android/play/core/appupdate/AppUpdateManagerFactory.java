/*
 * Stand-in for Play's AppUpdateManagerFactory (com.google.android.play:app-update): the store is a host that is
 * not here. It hands out one app-wide FakeAppUpdateManager, the library's own testing manager, which answers
 * "no update" unless a test sets one on it (setUpdateAvailable).
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public final class AppUpdateManagerFactory {

    private static FakeAppUpdateManager manager;

    private AppUpdateManagerFactory() {
    }

    public static synchronized AppUpdateManager create(Context context) {
        if (manager == null) {
            manager = new FakeAppUpdateManager(context.getApplicationContext());
        }
        return manager;
    }
}
