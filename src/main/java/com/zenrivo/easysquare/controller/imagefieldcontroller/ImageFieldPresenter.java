/*
 * Connects an image field model with its thumbnail row, the camera and the image pager. updateView
 * draws the images and shows the add icon while the field is editable and below its maximum.
 * openCamera and openImage start other activities with the session ID and field UUID so they can
 * find the same field again. removeImageFile changes the model and reports the resource values
 * before and after to the edit session.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller;

import android.content.Context;
import android.content.Intent;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditValue;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.camera.CameraActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.ImageUtils;

import java.io.File;

/**
 * Presents an image field: its images as thumbnails, the camera for new ones (up to the field's
 * maximum), the image pager for a tapped one, and the removal of an image.
 */
public class ImageFieldPresenter extends BaseFieldPresenter<ImageFieldView> {

    private final ImageField fieldModel;
    private ImageFieldView view;

    public ImageFieldPresenter(ImageField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ImageFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        // Without an edit session the images load with a null service ID.
        view.updateImages(fieldModel.getImages(), editSession != null ? editSession.getServiceId() : null);
        // A maximum of zero or less means no limit: with max 3 and 3 images the add icon hides,
        // with max 0 it shows whenever the field is editable.
        view.updateAddIconState(fieldModel.isEditable() && (fieldModel.getMaxImages() <= 0 || fieldModel.getImages().size() < fieldModel.getMaxImages()));
        super.updateView();
    }

    void openCamera() {
        Context context = view.getContext();
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", CameraActivity.class.getName());
        intent.putExtra("session_id", editSession.getSessionId());
        intent.putExtra("fieldUUID", fieldModel.getUuid());
        intent.putExtra("datetag", fieldModel.showDateTag());
        intent.putExtra("IMAGE_ADD_TO_GALLERY", fieldModel.isAddToGallery());
        // The camera gets how many images may still be added, or 0 when there is no limit: max 5
        // with 2 images gives 3.
        int remaining = fieldModel.getMaxImages() <= 0 ? 0 : fieldModel.getMaxImages() - fieldModel.getImages().size();
        intent.putExtra(CameraActivity.maxImagesBundleKey, remaining);
        context.startActivity(intent);
    }

    void openImage(Image image) {
        Context context = view.getContext();
        Intent intent = IntentUtils.getOpenImageOfImageFieldIntent(fieldModel, image, new UrlHandler(editSession.actionExecutor(), context), editSession.getSessionId());
        // The helper may return null, in which case nothing opens.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Takes the image out of the field, records the change in the edit session and deletes a
     * local file that was not uploaded yet.
     */
    public void removeImageFile(Image image) {
        // Captured before and after removal so the edit change holds both resource lists.
        EditValue oldValue = EditValue.editValueFromResources(fieldModel);
        fieldModel.removeResource(image);
        EditValue newValue = EditValue.editValueFromResources(fieldModel);
        // Only an image with a local path has a file on the device; it is deleted now, or at VM
        // exit if the delete fails.
        if (image.getLocalDirtyFilePath() != null) {
            File file = new File(image.getLocalDirtyFilePath());
            if (file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
        }
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldValue, newValue));
        }
    }

    public void executeOppcAction(String url, Context context) {
        ImageUtils.handleUrlFromImages(editSession, context, url);
    }
}
