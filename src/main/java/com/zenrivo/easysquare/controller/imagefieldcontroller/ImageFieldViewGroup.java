/*
 * Android widget half of the image field. initView finds the thumbnail row and the add icon;
 * updateImages rebuilds the row each time, and each thumbnail's tap goes to presenter.openImage
 * with its own image. The add icon and a touch on the field both go through
 * onTouchExecuteMainTask, which opens the camera only while the field is enabled and the icon
 * visible.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.List;

/**
 * An image field: a row of thumbnails (a tap opens the image pager) and the camera icon that adds
 * photos while the field takes more.
 */
public class ImageFieldViewGroup extends EsqFieldViewGroup<ImageFieldView, ImageFieldPresenter> implements ImageFieldView {

    private ImageField modelData;
    private LinearLayout thumbnails;
    private IconTextView addIcon;

    public ImageFieldViewGroup(Context context) {
        super(context);
    }

    public ImageFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ImageFieldPresenter createPresenter() {
        // Built once, from the model passed to setModelData earlier.
        if (presenter == null) {
            presenter = new ImageFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (ImageField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        thumbnails = findViewById(R.id.image_thumbnails);
        addIcon = findViewById(R.id.image_add);
        // A tap on the icon takes the same path as a touch on the field, so both are gated the
        // same way.
        addIcon.setOnClickListener(v -> onTouchExecuteMainTask());
    }

    @Override
    public void updateImages(List<Image> images, String serviceId) {
        // Clearing first keeps thumbnails of removed images from staying.
        thumbnails.removeAllViews();
        // Each thumbnail is a square of this size, cropped to fill, with the element padding as
        // the gap to the next.
        int size = getResources().getDimensionPixelSize(R.dimen.form_image_thumbnail);
        for (Image image : images) {
            ImageView thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.form_element_padding));
            thumbnails.addView(thumbnail, params);
            ImageUtils.loadImageToImageView(image, thumbnail, serviceId);
            // The lambda captures this loop's image, so each thumbnail opens its own.
            thumbnail.setOnClickListener(v -> presenter.openImage(image));
        }
    }

    @Override
    public void updateAddIconState(boolean canAdd) {
        addIcon.setVisibility(canAdd ? VISIBLE : GONE);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // The icon's visibility doubles as the flag that the field takes more images, as set by
        // updateAddIconState.
        if (isEnabled && addIcon.getVisibility() == VISIBLE) {
            removeFocusFromAllViews();
            presenter.openCamera();
        }
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
