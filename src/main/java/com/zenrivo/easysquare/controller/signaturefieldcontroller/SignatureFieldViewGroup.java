/*
 * Shows a signature field in the form list: it lazily creates one SignatureFieldPresenter from the
 * element given to setModelData, finds its image and timestamp widgets in initView, and renders
 * what the presenter pushes. A local dirty file that exists is decoded through the presenter;
 * otherwise the dirty flag is dropped and the image is loaded from its resource. Touching the
 * field opens the signing screen after a delay, and editable state tints the image background and
 * updates the timestamp and icon.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.widget.EsqImageView;
import com.zenrivo.easysquare.util.widget.EsqTextView;

public class SignatureFieldViewGroup extends EsqFieldViewGroup<SignatureFieldView, SignatureFieldPresenter> implements SignatureFieldView {

    private SignatureFieldPresenter presenter;
    private SignatureField modelData;

    private EsqImageView signImageView;
    private EsqTextView timeStampTextView;


    public SignatureFieldViewGroup(Context context) {
        super(context);
    }

    public SignatureFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignatureFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public SignatureFieldPresenter createPresenter(){
        // setModelData must run before the first call, because the presenter captures modelData
        // then and is reused afterwards.
        if (presenter == null) {
            presenter = new SignatureFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData){
        this.modelData = (SignatureField) modelData;
    }

    @Override
    public void initView() {
        super.initView();

        timeStampTextView = (EsqTextView) findViewById(R.id.sign_timestamp);
        signImageView = (EsqImageView) findViewById(R.id.sign_image);
    }

    @Override
    public void updateSignImageView(Image image, String absolutePath) {
        // Widgets are null until initView has run, so calls before that do nothing.
        if (signImageView != null ) {
            if (image != null) {
                if (absolutePath != null && FileUtils.doesFileExist(absolutePath)) {
                    signImageView.setImageBitmap(presenter.getSignBitmap(image));
                } else {
                    // When the path is null or the file is gone, the dirty flag is stripped and
                    // the presenter loads the image from its resource instead.
                    image.stripDirtyFlag();
                    presenter.loadImageToView(image, signImageView);
                }
            } else {
                signImageView.setImageBitmap(null);
            }

            // mutate gives this view its own background drawable, so the colour filter set in
            // updateEditableState does not reach other views sharing it.
            signImageView.getBackground().mutate();
        }
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);


        if (signImageView != null) {
            // The image background is tinted with the normal font colour when editable and the
            // greyed colour otherwise.
            signImageView.getBackground().setColorFilter(
                    ContextCompat.getColor(getContext(), isEditable ? R.color.colorFormElementFont : R.color.colorFormFontGreyed), PorterDuff.Mode.SRC_ATOP);
        }

        if (timeStampTextView != null) {
            timeStampTextView.setEditable(isEditable);
        }

        if (fieldIcon != null) {
            fieldIcon.setEditable(isEditable);
            // The icon stays enabled whatever the editable state; only setEditable reflects it.
            fieldIcon.setEnabled(true);
        }
    }

    @Override
    public void updateErrorState(boolean invalid) { }

    @Override
    public void onTouchExecuteMainTask() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Opens the signing activity on the main thread 150 ms after the touch.
        handler.postDelayed(()-> presenter.openSigningActivity(), 150L);
    }

    @Override
    public void updateTimeStampTextView(String timeStamp) {
        if (timeStampTextView != null ) {
            timeStampTextView.setText(timeStamp);
        }
    }

    @Override
    public void updatePlaceholderView(String placeholder) {
        if (timeStampTextView != null ) {
            // The placeholder appears as a hint on the timestamp text.
            timeStampTextView.setHint(placeholder);
        }
    }

    @Override
    public void updateRequiredState(boolean required) {
        super.updateRequiredState(required);
        if (timeStampTextView != null ) {
            timeStampTextView.setRequired(required);
        }
    }
}
