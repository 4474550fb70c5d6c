/*
 * Returns a File named uniqueName inside the chosen cache directory, without creating it on disk.
 */
package com.zenrivo.easysquare.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the disk caches live: the external cache directory when external storage is mounted,
 * else the internal one.
 */
public class CacheDirectoryUtil {

    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can still return null while storage is mounted, so this check covers
        // both that case and unmounted storage.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }
}
