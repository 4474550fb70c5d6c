/*
 * A static façade whose single method forwards to Glide.with and returns Glide's plain
 * RequestManager. The private constructor keeps the class from being instantiated.
 */
package com.zenrivo.easysquare;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry to Glide for the app's images, as the code calls it: GlideApp.with(context).load(...).
 * Stands where Glide's annotation processor would generate it from EsqGlideModule.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static RequestManager with(@NonNull Context context) {
        return Glide.with(context);
    }
}
