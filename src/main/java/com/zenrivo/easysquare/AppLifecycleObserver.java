/*
 * Each lifecycle callback writes one fixed word through EsqLog.logLifeCycle: onStart gives
 * "foreground", onStop gives "background". The owner passed in is never read.
 */
package com.zenrivo.easysquare;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zenrivo.easysquare.util.esqlog.EsqLog;

/**
 * Writes the process's foreground and background changes to the developer log.
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        EsqLog.logLifeCycle("foreground");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        EsqLog.logLifeCycle("background");
    }
}
