/*
 * Captures a signature for one SignatureField, found in the edit session named by the intent's
 * session_id and fieldUUID extras. The pad listener and the two buttons drive state held in
 * SignatureViewModel: a field that already has an image is shown locked with Clear and Done, fresh
 * strokes switch to Save and Cancel, and an empty pad leaves Save inactive. While the user signs,
 * onPause writes the strokes to a cache PNG so onWindowFocusChanged can restore them after
 * recreation, and the button and back exits delete it. Saving writes a final PNG, wraps it in a
 * new Image with user name, UTC timestamp and optional coordinates, and reports old and new values
 * to the edit session.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zenrivo.easysquare.BaseActivity;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.EsqLocationManager;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import timber.log.Timber;

public class SignatureActivity extends BaseActivity {
    /**
     * Source-only IntDef annotations let lint check that only these constants reach
     * setDoneButtonState.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DONE_BUTTON_DONE, DONE_BUTTON_CANCEL})
    @interface DONE_BUTTON_STATE {}
    private static final int DONE_BUTTON_DONE = 0;
    private static final int DONE_BUTTON_CANCEL = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SAVE_BUTTON_INACTIVE, SAVE_BUTTON_SAVE, SAVE_BUTTON_CLEAR})
    @interface SAVE_BUTTON_STATE {}
    /**
     * Save constants use a separate range from the done constants, and only INACTIVE disables the
     * button.
     */
    private static final int SAVE_BUTTON_INACTIVE = 10;
    private static final int SAVE_BUTTON_SAVE     = 11;
    private static final int SAVE_BUTTON_CLEAR    = 12;

    private SignaturePad   pad;
    private TextView       doneButton;
    private TextView       saveButton;
    private TextView       summaryButton;
    private SignatureViewModel model;

    private EditSession editSession;
    private SignatureField signatureField;

    /**
     * Latest location from EsqLocationManager; while it is still null the saved signature gets no
     * coordinates.
     */
    private Location location;
    /**
     * Each incoming location also refreshes the buttons, which changes them only once the user has
     * signed.
     */
    private EsqLocationManager.LocationAware listener = new EsqLocationManager.LocationAware() {
        @Override
        public void locationDetermined(Location l) {
            location = l;
            updateButtonStates();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are forced to landscape; tablets keep their current orientation.
        if (!EasysquareApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_signature);
        pad = (SignaturePad) findViewById(R.id.signature_pad);
        model = new ViewModelProvider(this).get(SignatureViewModel.class);

        doneButton    = findViewById(R.id.signature_doneButton);
        saveButton    = findViewById(R.id.signature_saveButton);
        summaryButton = findViewById(R.id.signature_summaryButton);

        TextView title = (TextView) findViewById(R.id.signature_pad_title);

        String elementUuid = getIntent().getStringExtra("fieldUUID");
        editSession = EditSessionProvider.getInstance().getEditSession(getIntent().getStringExtra("session_id"));

        // Any failure in the lookup, the cast or setting the title closes the activity and deletes
        // a cached signature, returning before the summary button is configured.
        try {
            signatureField = (SignatureField) editSession.getFormElementWithUUID(elementUuid);
            title.setText(signatureField.getTitle());
            // Location is requested only when both the app resource flag and the field ask for it.
            if (getResources().getBoolean(R.bool.useLocation) && signatureField.isShouldLocate()) {
                checkPermissions();
            }
        } catch (Exception e) {
            Timber.e(e,"Element not found %s", e.getMessage());
            deleteCachedSignature();
            finish();
            return;
        }

        // A null summary configuration leaves the layout's default visibility unchanged.
        if (signatureField.getSummaryConfiguration() != null) {
            if (signatureField.getSummaryConfiguration() == SummaryActionType.SummaryActionConfigurationOption.NONE) {
                summaryButton.setVisibility(View.GONE);
            } else {
                summaryButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting a stroke marks the pad as signed and not yet cached, so the next onPause writes
        // the cache file.
        pad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                model.userSigned = true;
                model.uncached = true;
            }

            @Override
            public void onSigned() {
                updateButtonStates();
            }

            @Override
            public void onClear() {
                // Clearing the pad resets userSigned only while no cache path exists; once strokes
                // were cached the flag stays true.
                if (model.path == null) {
                    model.userSigned = false;
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain. After a pause with a cache file on disk, the stored button
        // states and cached bitmap are restored; otherwise an existing image the user has not
        // cleared is shown locked; otherwise buttons follow userSigned.
        if (hasFocus) {
            if (!model.firstTime && model.path != null && new File(model.path).exists()) {
                setSaveButtonState(model.saveButtonState);
                setDoneButtonState(model.doneButtonState);
                pad.setSignatureBitmap(BitmapFactory.decodeFile(model.path));
            } else if (!signatureField.getImages().isEmpty() && !model.userCleared) { // an existing signature is shown read-only and can only be cleared
                // Load the sign image from storage
                Image image = signatureField.getImages().get(0);
                // A local dirty file takes precedence; otherwise the image is loaded as a resource
                // of the session's service and form, and a null result leaves the pad empty.
                if (image.getLocalDirtyFilePath() != null && !image.getLocalDirtyFilePath().isEmpty()) {
                    pad.setSignatureBitmap(BitmapFactory.decodeFile(image.getLocalDirtyFilePath()));
                } else {
                    Bitmap loadedResource = ImageUtils.loadResource(image, editSession.getServiceId(), editSession.getParentForm());
                    if (loadedResource != null) {
                        pad.setSignatureBitmap(loadedResource);
                    }
                }

                // Disabling the pad stops drawing over the existing signature until Clear
                // re-enables it.
                pad.setEnabled(false);
                setSaveButtonState(SAVE_BUTTON_CLEAR);
                setDoneButtonState(DONE_BUTTON_DONE);
            } else {
                if (model.userSigned) {
                    setSaveButtonState(SAVE_BUTTON_SAVE);
                    setDoneButtonState(DONE_BUTTON_CANCEL);
                } else {
                    setSaveButtonState(SAVE_BUTTON_INACTIVE);
                    setDoneButtonState(DONE_BUTTON_DONE);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location delivery, writes pending strokes to the cache, and clears firstTime so
        // later focus gains may restore from that cache.
        EsqLocationManager.shared.removeListener(listener);
        cacheSignature();
        model.firstTime = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        deleteCachedSignature();
    }

    private void startLocationUpdates() {
        EsqLocationManager mgr = EsqLocationManager.shared;
        mgr.startLocationIfAllowed(this);
        mgr.awaitLocation(listener);
    }

    /**
     * Only ever moves the buttons to Save and Cancel; it never returns them to the inactive state.
     */
    private void updateButtonStates() {
        if (model.userSigned) {
            setSaveButtonState(SAVE_BUTTON_SAVE);
            setDoneButtonState(DONE_BUTTON_CANCEL);
        }
    }

    private void deleteCachedSignature() {
        if (model.path != null) {
            FileUtils.deleteRecursive(new File(model.path));
        }
    }

    /**
     * Writes only when strokes changed since the last cache; the name depends on the field uuid,
     * so repeated caching overwrites one file.
     */
    private void cacheSignature() {
        if (!model.uncached) {
            return;
        }

        File cachedFile = new File(getFilesDir(), "csignature_" + signatureField.getUuid() + ".png");
        storeSignatureImage(cachedFile);
        model.path = cachedFile.getAbsolutePath();
        model.uncached = false;
    }

    /**
     * Writes to a separate file from the cache, named by field uuid.
     */
    private void saveSignature() {
        File signatureFile = new File(getFilesDir(), "signature_" + signatureField.getUuid() + ".png");

        storeSignatureImage(signatureFile);
        // A missing file means storing failed, so the field stays unchanged and the activity stays
        // open.
        if (!signatureFile.exists()) {
            return;
        }

        Float lat = null;
        Float lon = null;

        // Coordinates are attached only if the field asks for location and one has arrived, and
        // are narrowed from double to float.
        if (signatureField.isShouldLocate() && location != null) {
            lat = (float) location.getLatitude();
            lon = (float) location.getLongitude();
        }

        Image signatureImage = createNewImageResourceForSignature(signatureFile);

        // The old value is read before the field is changed, so the EditChange pairs the previous
        // and new resource values.
        EditValue oldVal = EditValue.editValueFromResources(signatureField);

        signatureField.setSignatureImageWithUserNameDateAndLocation(signatureImage, getUserName(), signatureImage.getTimestamp(), lat, lon);
        editSession.fieldValueEdited(signatureField, EditChange.withChangeValue(oldVal, EditValue.editValueFromResources(signatureField)));

        deleteCachedSignature();

        finish();
    }

    /**
     * Builds a new Image with a fresh UUID, the PNG's absolute path as its local dirty path and
     * the current UTC timestamp.
     */
    private Image createNewImageResourceForSignature(final File signatureFile) {
        Image signatureImage = new Image();
        signatureImage.setId(Utils.createUUID());
        signatureImage.setLocalDirtyFilePath(signatureFile.getAbsolutePath());
        signatureImage.setTimestamp(EasysquareDateFormatter.getUtcTimestamp());
        return signatureImage;
    }

    /**
     * IO errors are logged and the partial file is deleted, so the caller finds no file.
     */
    private void storeSignatureImage(final File signatureFile) {
        // The pad's transparent strokes are drawn over a new ARGB_8888 bitmap first filled with
        // the parsed #01FFFFFF colour, then compressed as PNG at quality 100; a false return from
        // compress is raised as IOException so it takes the same cleanup path.
        try (OutputStream fos = new FileOutputStream(signatureFile)) {
            Bitmap originalBitmap = pad.getTransparentSignatureBitmap();
            Bitmap mutableBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mutableBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(mutableBitmap);
            canvas.drawColor(Color.parseColor("#01FFFFFF"));
            canvas.drawBitmap(originalBitmap, 0,0, null);
            if (!mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("signature bitmap not written");
            fos.flush();
        } catch (IOException e) {
            Timber.e(e,"Exception on saving signature bitmap %s", e.getMessage());
            FileUtils.deleteRecursive(signatureFile);
        }
    }

    /**
     * In the Save state, a pending Clear is applied to the field first and then new strokes are
     * saved; the closing delete and finish cover the cases where nothing was signed or the file
     * could not be written.
     */
    public void save(View v) {
        switch (model.saveButtonState) {
            case SAVE_BUTTON_SAVE:
                if (model.userCleared) {
                    clearSignatureField();
                }

                if (model.userSigned) {
                    saveSignature();
                }

                deleteCachedSignature();
                finish();
                break;
            // Clear only marks the field for clearing; the field is changed later by Save or Done,
            // while Cancel discards the mark.
            case SAVE_BUTTON_CLEAR:
                model.userCleared = true;
                pad.clear();
                pad.setEnabled(true);
                setDoneButtonState(DONE_BUTTON_CANCEL);
                setSaveButtonState(SAVE_BUTTON_SAVE);
                break;
            // The inactive state ignores taps.
            default:
                break;
        }
    }

    public void done(View v) {
        switch(model.doneButtonState) {
            // Done commits a pending Clear; Cancel closes without touching the field.
            case DONE_BUTTON_DONE:
                if (model.userCleared) {
                    clearSignatureField();
                }

                deleteCachedSignature();
                finish();
                break;
            case DONE_BUTTON_CANCEL:
                deleteCachedSignature();
                finish();
                break;
        }
    }

    public void showSummary(View v) {
        SignatureField toFilter;
        // With auto-lock this field is passed to createFlatSummaryFromForm, otherwise null; a null
        // summary opens nothing.
        if (signatureField.isAutoLock()) {
            toFilter = signatureField;
        } else {
            toFilter = null;
        }

        String summaryText = editSession.createFlatSummaryFromForm(toFilter);

        if (summaryText != null) {
            Intent summaryIntent = IntentUtils.getFormSummaryIntent(summaryText, editSession.getServiceId(), signatureField.getSummaryConfiguration());
            // Forwards the b_id extra this activity was started with to the summary screen.
            summaryIntent.putExtra("b_id", getIntent().getStringExtra("b_id"));
            startActivity(summaryIntent);
        }
    }

    /**
     * Expects the field to still hold an image at index 0. The old value is captured after the
     * user name and timestamp are set but before the image resource is removed, so the change
     * reflects only the removal.
     */
    private void clearSignatureField() {
        signatureField.setSignatureImageWithUserNameDateAndLocation(null, getUserName(), EasysquareDateFormatter.getUtcTimestamp(), null, null);
        EditValue oldValue = EditValue.editValueFromResources(signatureField);
        signatureField.removeResource((Resource) signatureField.getImages().get(0));
        EditValue newValue = EditValue.editValueFromResources(signatureField);
        editSession.fieldValueEdited(signatureField, EditChange.withChangeValue(oldValue, newValue));
        startLocationUpdates();
    }

    private void setDoneButtonState(@DONE_BUTTON_STATE final int doneButtonState) {
        model.doneButtonState = doneButtonState;
        doneButton.setText(getString(model.doneButtonState == DONE_BUTTON_DONE ? R.string.signature_done : R.string.signature_cancel));
    }

    private void setSaveButtonState(@SAVE_BUTTON_STATE final int saveButtonState) {
        model.saveButtonState = saveButtonState;
        saveButton.setText(getString(model.saveButtonState == SAVE_BUTTON_CLEAR ? R.string.signature_clear : R.string.signature_save));
        // Inactive Save is disabled and drawn at half opacity.
        saveButton.setEnabled(model.saveButtonState != SAVE_BUTTON_INACTIVE);
        saveButton.setAlpha(model.saveButtonState != SAVE_BUTTON_INACTIVE ? 1f : 0.5f);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts location updates for each granted fine-location entry in the result.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocationUpdates();
            }
        }
    }

    private String getUserName() {
        ESQAccount currentAccount = ESQAccountManager.getInstance().getCurrentAccount();
        // Returns null when no account is signed in.
        return currentAccount != null ? currentAccount.getUsername() : null;
    }

    private void checkPermissions() {
        // When not yet granted, requests the permission with code 702 and also observes the
        // PermissionsViewModel's granted list to start updates; when already granted, starts at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionsViewModel permissionsViewModel = ViewModelProviders.of(this).get(PermissionsViewModel.class);
            String locPermission = Manifest.permission.ACCESS_FINE_LOCATION;
            String[] manifestPermissions = {locPermission};

            ActivityCompat.requestPermissions(this, manifestPermissions, 702);

            LiveData<List<String>> liveData = permissionsViewModel.getGrantedPermissions();

            liveData.observe(this, grantedPermissions -> {
                if (grantedPermissions != null && grantedPermissions.contains(locPermission)) {
                    startLocationUpdates();
                }
            });
        } else {
            startLocationUpdates();
        }
    }
}
