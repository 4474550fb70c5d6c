package com.zenrivo.easysquare.controller.attachmentfieldcontroller;

import android.content.Intent;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.usecases.camera.CameraActivity;

/**
 * Presents an attachment field: its files, the picker (the camera screen, which also picks files
 * from the gallery) for new ones up to the field's maximum, and the removal of a file.
 */
public class AttachmentFieldPresenter extends BaseFieldPresenter<AttachmentFieldView> {

    private final AttachmentField fieldModel;
    private AttachmentFieldView view;

    AttachmentFieldPresenter(AttachmentField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(AttachmentFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateFiles(fieldModel.getFiles(), fieldModel.isEditable());
        view.updateAddIconState(fieldModel.isEditable() && (fieldModel.getMaxFilesAllowed() <= 0 || fieldModel.getFiles().size() < fieldModel.getMaxFilesAllowed()));
        super.updateView();
    }

    void addFiles() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", CameraActivity.class.getName());
        intent.putExtra("session_id", editSession.getSessionId());
        intent.putExtra("fieldUUID", fieldModel.getUuid());
        intent.putExtra("IMAGE_ADD_TO_GALLERY", false);
        int remaining = fieldModel.getMaxFilesAllowed() <= 0 ? 0 : fieldModel.getMaxFilesAllowed() - fieldModel.getFiles().size();
        intent.putExtra(CameraActivity.maxImagesBundleKey, remaining);
        view.getContext().startActivity(intent);
    }

    void removeFile(AttachedFile file) {
        EditValue oldValue = EditValue.editValueFromResources(fieldModel);
        fieldModel.removeResource(file);
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldValue, EditValue.editValueFromResources(fieldModel)));
        }
    }
}
