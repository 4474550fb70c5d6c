/*
 * Presents a signature field in a form: attachView initialises the view, and updateView pushes the
 * field icon, a timestamp line and the first signature image. The view group calls back into
 * openSigningActivity to launch SignatureActivity with the hosting FormActivity's service, box and
 * form ids plus this field's uuid and the session id. It also calls getSignBitmap or
 * loadImageToView to render the image from a local file or from a stored resource.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.File;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class SignatureFieldPresenter extends BaseFieldPresenter<SignatureFieldView> {
    private final SignatureField fieldModel;
    private SignatureFieldView view;

    SignatureFieldPresenter(SignatureField signatureField,String sessionId) {
        super(signatureField,sessionId);
        fieldModel = signatureField;

    }

    @Override
    public void attachView(SignatureFieldView signatureFieldView) {
        view = signatureFieldView;
        view.initView();
        super.attachView(signatureFieldView);
        updateView();
    }

    /**
     * With an image the text is just the date in the signature format; without one, the date and
     * user name fill the signature_change string. A missing or unparseable timestamp leaves the
     * text empty.
     */
    private void updateTimeStamp() {
        String formattedTimeStamp = "";

        @Nullable LocalDateTime staticDate = EasysquareDateFormatter.getDateFromString(fieldModel.getTimeStamp());
        String username = fieldModel.getUsername();

        if (staticDate != null) {
            if (!fieldModel.getImages().isEmpty()) {
                formattedTimeStamp = DateTimeFormatter.ofPattern(view.getContext().getResources().getString(R.string.date_format_signature)).format(staticDate);
            } else if (fieldModel.getImages().isEmpty()){
                String staticDateText = DateTimeFormatter.ofPattern(view.getContext().getResources().getString(R.string.date_format_signature)).format(staticDate);
                formattedTimeStamp = String.format(view.getContext().getResources().getString(R.string.signature_change), staticDateText, username);
            }
        }

        view.updateTimeStampTextView(formattedTimeStamp);
    }

    /**
     * Only the first image is shown; a null image or path is passed on for the view to handle.
     */
    private void updateSignImage() {
        Image image = null;
        if (!fieldModel.getImages().isEmpty()) {
            image = fieldModel.getImages().get(0);
        }

        view.updateSignImageView(image, image != null ? image.getLocalDirtyFilePath() : null);
    }

    @Override
    public void updateView() {
        // Tapping the field icon clears focus and opens a map at the field's stored latitude and
        // longitude.
        view.initFieldIcon(fieldModel.getFieldIcon(), imgView -> {
            view.removeFocusFromAllViews();
            showLocationOnMap();
        });
        updateTimeStamp();
        updateSignImage();
        super.updateView();
    }

    private void showLocationOnMap() {
        view.getContext().startActivity(IntentUtils.getSimpleMapActivityIntent(fieldModel.getLatitude(), fieldModel.getLongitude()));
    }

    void openSigningActivity() {
        Context context = view.getContext();
        FormActivity formActivity = (FormActivity) context;
        // Assumes the view's context is a FormActivity, whose view models supply the service, box
        // and form ids.
        context.startActivity(IntentUtils.getSignatureActivityIntent(formActivity.boxViewModel.serviceID, formActivity.boxViewModel.boxID, formActivity.formViewModel.formID, fieldModel.getUuid(), editSession.getSessionId()));
    }

    /**
     * Decodes the local dirty file with the system display width in pixels as the target, not the
     * width of the image view.
     */
    Bitmap getSignBitmap(Image image) {DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
        return ImageUtils.getScaledDownBitmap(new File(image.getLocalDirtyFilePath()).getAbsolutePath(), m.widthPixels);
    }

    void loadImageToView(Image image, ImageView imageView) {
        // Images without a resource id load nothing, leaving the view's current content.
        if (image.getResourceId() != null) {
            ImageUtils.loadResourceToImageView(image, imageView, editSession.getServiceId(), editSession.getParentForm());
        }
    }
}
