/*
 * Stand-in for CameraX's ImageCapture (androidx.camera:camera-core): the camera is a device that isn't here.
 * A picture is a plain captured frame (a grey JPEG of 640 x 480), written where the output options say: a file,
 * or a new row of the given MediaStore collection.
 */
package androidx.camera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture {

    public static final int ERROR_FILE_IO = 1;
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private ImageCapture() {
    }

    /**
     * Never checks whether the use case is bound to a camera; CameraX reports an error through
     * onError when it is not.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> {
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            try {
                Uri saved;
                OutputStream out;
                if (options.file != null) {
                    saved = Uri.fromFile(options.file);
                    out = new FileOutputStream(options.file);
                } else {
                    saved = options.contentResolver.insert(options.collection, options.contentValues);
                    if (saved == null) {
                        throw new IOException("MediaStore refused the picture");
                    }
                    out = options.contentResolver.openOutputStream(saved);
                }
                try (OutputStream stream = out) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                }
                callback.onImageSaved(new OutputFileResults(saved));
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(ERROR_FILE_IO, e.getMessage(), e));
            }
        });
    }

    public static final class Builder {

        /**
         * The argument is ignored and not kept, whereas CameraX's builder stores the flash mode
         * for the capture.
         */
        public Builder setFlashMode(int flashMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    public static final class OutputFileOptions {

        final File file;
        final ContentResolver contentResolver;
        final Uri collection;
        final ContentValues contentValues;

        OutputFileOptions(File file, ContentResolver contentResolver, Uri collection, ContentValues contentValues) {
            this.file = file;
            this.contentResolver = contentResolver;
            this.collection = collection;
            this.contentValues = contentValues;
        }

        public static final class Builder {

            private final OutputFileOptions options;

            public Builder(File file) {
                options = new OutputFileOptions(file, null, null, null);
            }

            public Builder(ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
                options = new OutputFileOptions(null, contentResolver, saveCollection, contentValues);
            }

            public OutputFileOptions build() {
                return options;
            }
        }
    }

    public static final class OutputFileResults {

        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public interface OnImageSavedCallback {

        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
