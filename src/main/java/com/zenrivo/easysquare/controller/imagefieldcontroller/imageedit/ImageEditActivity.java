/*
 * Loads one image of a field found through the edit session, lets the user rotate it and writes it
 * back. onCreate finishes at once if the lookup fails. Only an image with a local file is decoded
 * into a bitmap; a remote image is only displayed, so rotate and save leave it as it is. Saving
 * writes the bitmap as JPEG over the local file and reports the field value before and after to
 * the edit session.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.util.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Edits one photo of an image field (extras "session_id", "fieldUUID", "image" = index, "s_id"):
 * the photo is turned by quarter turns and saved over its local file, which marks it for upload
 * again.
 */
public class ImageEditActivity extends AppCompatActivity {

    private EditSession editSession;
    private ImageField imageField;
    private Image image;
    private Bitmap bitmap;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        editSession = EditSessionProvider.getInstance().getEditSession(getIntent().getStringExtra("session_id"));
        try {
            // A null session, a field of another type or an index out of range throws inside this
            // block and closes the activity.
            imageField = (ImageField) editSession.getFormElementWithUUID(getIntent().getStringExtra("fieldUUID"));
            image = imageField.getImages().get(getIntent().getIntExtra("image", 0));
        } catch (Exception e) {
            Timber.e(e, "image not found");
            finish();
            return;
        }
        imageView = findViewById(R.id.edit_image);
        if (image.getLocalDirtyFilePath() != null) {
            // decodeFile returns null for an unreadable file, which leaves rotate and save without
            // effect.
            bitmap = BitmapFactory.decodeFile(image.getLocalDirtyFilePath());
            imageView.setImageBitmap(bitmap);
        } else {
            ImageUtils.loadImageToImageView(image, imageView, getIntent().getStringExtra("s_id"));
        }
        findViewById(R.id.edit_rotate).setOnClickListener(v -> rotate());
        findViewById(R.id.edit_save).setOnClickListener(v -> save());
        findViewById(R.id.edit_cancel).setOnClickListener(v -> finish());
    }

    private void rotate() {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Each tap replaces the bitmap with a copy turned a quarter turn, swapping width and
        // height; four taps return to the start.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(bitmap);
    }

    private void save() {
        if (bitmap != null && image.getLocalDirtyFilePath() != null) {
            // Read before the file is overwritten, so it holds the value from before the edit.
            EditValue oldValue = EditValue.editValueFromResources(imageField);
            try (FileOutputStream out = new FileOutputStream(image.getLocalDirtyFilePath())) {
                // A false from compress counts as a failure, so the catch logs it and the activity
                // stays open with no edit recorded.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("edited image not written");
            } catch (IOException e) {
                Timber.e(e, "edited image not saved");
                return;
            }
            editSession.fieldValueEdited(imageField, EditChange.withChangeValue(oldValue, EditValue.editValueFromResources(imageField)));
        }
        // Cancel, or saving an image without a local bitmap, closes without recording anything.
        finish();
    }
}
