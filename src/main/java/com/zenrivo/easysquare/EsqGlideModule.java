/*
 * Registers the app with Glide as its AppGlideModule. Its only override turns off reading Glide
 * modules that are declared in the manifest.
 */
package com.zenrivo.easysquare;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module (images of forms, galleries and the camera strip). Glide's annotation
 * processor does not run in this build, so GlideApp, which it would generate from this module, is
 * written beside it.
 */
@GlideModule
public final class EsqGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
