/*
 * Copies a local file into the device's Downloads as a WorkManager job. doWork reads the input
 * keys and resolves the source path, openTarget picks the destination for the API level, and the
 * bytes are copied in 8 KB chunks. Every problem ends in Result.failure, so WorkManager does not
 * retry the job.
 */
package com.zenrivo.easysquare.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Saves a local file (a cached PDF, a photo) into the device's Downloads under the given name and
 * MIME type. Input: KEY_RESOURCE_PATH (a path or file URI), KEY_FILE_NAME, KEY_MIME_TYPE.
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String path = getInputData().getString("KEY_RESOURCE_PATH");
        String fileName = getInputData().getString("KEY_FILE_NAME");
        String mimeType = getInputData().getString("KEY_MIME_TYPE");
        // A missing path or name fails at once; a missing MIME type is allowed and is handled in
        // openTarget.
        if (path == null || fileName == null) {
            return Result.failure();
        }
        File source = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
        // try-with-resources closes both streams; if openTarget throws, the input stream opened
        // before it is still closed.
        try (InputStream in = new FileInputStream(source); OutputStream out = openTarget(fileName, mimeType)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, and only the count actually read is written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return Result.success();
        } catch (IOException e) {
            Timber.e(e);
            return Result.failure();
        }
    }

    private OutputStream openTarget(String fileName, String mimeType) throws IOException {
        // API 29 and above go through MediaStore; older devices write straight into the public
        // Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // a wildcard ("image/*") names no type: MediaStore then takes it from the name's extension
            if (mimeType != null && !mimeType.endsWith("/*")) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = getApplicationContext().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            OutputStream out = uri != null ? resolver.openOutputStream(uri) : null;
            // insert or openOutputStream can give null; turning that into an IOException lets
            // doWork report it through its one catch.
            if (out == null) {
                throw new IOException("no download entry for " + fileName);
            }
            return out;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The mkdirs result is ignored; if the directory is still missing, FileOutputStream throws
        // FileNotFoundException, which doWork catches. An existing file with the same name is
        // overwritten.
        dir.mkdirs();
        return new FileOutputStream(new File(dir, fileName));
    }
}
