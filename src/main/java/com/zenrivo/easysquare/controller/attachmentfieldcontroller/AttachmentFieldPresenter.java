/*
 * Holds the logic of an attachment field between its AttachedFile list and its view. updateView
 * shows the files and whether more may be added. addFiles launches a picker through the activity's
 * result registry and keeps how many files the field could still take at that moment.
 * addPickedFiles copies the chosen documents into local files, adds them to the model and records
 * the change. removeFile and addPickedFiles both record one before/after EditChange in the edit
 * session, built from a snapshot of the field's resources taken before the change.
 */
package com.zenrivo.easysquare.controller.attachmentfieldcontroller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.usecases.camera.CameraActivity;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Presents an attachment field: its files, the pickers for new ones up to the field's maximum (the
 * system's document picker for the allowed types and, where images are allowed, the camera screen,
 * which also picks images from the gallery), and the removal of a file.
 */
public class AttachmentFieldPresenter extends BaseFieldPresenter<AttachmentFieldView> {

    private final AttachmentField fieldModel;
    /**
     * Set in attachView; addFiles, addPickedFiles and updateView dereference it, so they need
     * attachView to have run first.
     */
    private AttachmentFieldView view;

    AttachmentFieldPresenter(AttachmentField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(AttachmentFieldView view) {
        // The view is stored and its widgets are found in initView before updateView writes to
        // them.
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateFiles(fieldModel.getFiles(), fieldModel.isEditable());
        // The add icon shows only while the field is editable and below its maximum. For example,
        // with a maximum of 3, two files show it and three hide it.
        view.updateAddIconState(fieldModel.isEditable() && fieldModel.getFiles().size() < fieldModel.getMaxFilesAllowed());
        super.updateView();
    }

    /**
     * Opens the document picker with the MIME types of the allowed extensions; where images are
     * allowed, the system's chooser offers the camera screen beside it.
     */
    void addFiles() {
        // Computed when the picker opens and captured by the result callback, so the limit check
        // uses the count from that moment.
        int remaining = fieldModel.getMaxFilesAllowed() - fieldModel.getFiles().size();
        String[] mimeTypes = AttachmentField.createMimeType(fieldModel.getAllowedExtensions());
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (AttachmentField.isImageAllowed(mimeTypes)) {
            Intent camera = new Intent();
            // An explicit component made of the package name and the camera screen's class, so the
            // chooser offers exactly that screen.
            camera.setClassName("com.easysquare.live.tag", CameraActivity.class.getName());
            camera.putExtra("session_id", editSession.getSessionId());
            camera.putExtra("fieldUUID", fieldModel.getUuid());
            camera.putExtra("IMAGE_ADD_TO_GALLERY", false);
            // The camera screen is told how many images the field still takes, which is the same
            // limit addPickedFiles enforces.
            camera.putExtra(CameraActivity.maxImagesBundleKey, remaining);
            // The chooser lists the document picker and adds the camera intent as an extra initial
            // entry.
            intent = Intent.createChooser(intent, view.getContext().getString(R.string.form_attachment_add))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        ((ComponentActivity) view.getContext()).getActivityResultRegistry().register(fieldModel.getUuid(), new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled pick, or a result without data, changes nothing.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) addPickedFiles(result.getData(), remaining);
        }).launch(intent);
    }

    /**
     * Copies each picked document into the form's files under its own extension and adds them to
     * the field as one edit; more than the field still takes are refused, as the camera screen
     * refuses them.
     */
    private void addPickedFiles(Intent data, int remaining) {
        Context context = view.getContext();
        List<Uri> picked = new ArrayList<>();
        // Several documents arrive as ClipData and a single one as the intent's data; if neither
        // is present, the list stays empty.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        // The whole batch is refused rather than trimmed. For example, with 2 places left and 3
        // picked, only the toast appears and nothing is copied.
        if (picked.size() > remaining) {
            Toast.makeText(context, context.getString(R.string.exceeded_photos_limit, remaining), Toast.LENGTH_SHORT).show();
            return;
        }
        // A snapshot taken before any file is added, so the edit records the state before and
        // after the batch.
        EditValue oldValue = EditValue.editValueFromResources(fieldModel);
        ContentResolver resolver = context.getContentResolver();
        for (Uri uri : picked) {
            String type = resolver.getType(uri);
            // The extension comes from the content type when the resolver knows it, and otherwise
            // from the end of the URI string. For example, image/png gives "png".
            String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // An unknown extension becomes an empty string, so the copy is still created.
            File copy = FileUtils.getNewLocalImageFilePath(context, extension == null ? "" : extension);
            try {
                FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), copy);
            } catch (FileNotFoundException e) {
                Timber.e(e);
                // An unreadable document is only logged, and the remaining ones are still added.
                continue;
            }
            AttachedFile file = new AttachedFile();
            file.setLocalDirtyFilePath(copy.getPath());
            file.setTimestamp(EasysquareDateFormatter.getUtcTimestamp());
            fieldModel.addResource(file);
        }
        // A single edit covers all files of the batch; without a session the files are added to
        // the model but no edit is recorded.
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldValue, EditValue.editValueFromResources(fieldModel)));
        }
    }

    void removeFile(AttachedFile file) {
        // Snapshot before removal, so the edit holds the before and after file lists.
        EditValue oldValue = EditValue.editValueFromResources(fieldModel);
        fieldModel.removeResource(file);
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldValue, EditValue.editValueFromResources(fieldModel)));
        }
    }
}
