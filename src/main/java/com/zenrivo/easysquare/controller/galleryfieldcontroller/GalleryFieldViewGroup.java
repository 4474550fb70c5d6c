/*
 * Shows a gallery field's images in one RecyclerView. updateImageList rebuilds the layout manager
 * and adapter on each call, so the list follows the latest images and settings; the carousel
 * scrolls sideways and snaps to one image at a time. The presenter is built lazily from the model
 * given to setModelData, and initView must run before updateImageList so the RecyclerView is
 * found.
 */
package com.zenrivo.easysquare.controller.galleryfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.GalleryField;

import java.util.List;

/**
 * A gallery field: its images one below the other, or side by side as a carousel.
 */
public class GalleryFieldViewGroup extends EsqFieldViewGroup<GalleryFieldView, GalleryFieldPresenter> implements GalleryFieldView {

    private GalleryField modelData;
    private RecyclerView recyclerView;

    public GalleryFieldViewGroup(Context context) {
        super(context);
    }

    public GalleryFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public GalleryFieldPresenter createPresenter() {
        // Only the first call builds the presenter; later calls return the same one.
        if (presenter == null) {
            presenter = new GalleryFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (GalleryField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        recyclerView = findViewById(R.id.gallery_rv);
    }

    @Override
    public void updateImageList(List<Image> images, ImageView.ScaleType scale, int height, int alignment, boolean canZoom, boolean isCarousel) {
        // Vertical stacks the images; horizontal is the carousel.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, isCarousel ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false));
        // An attached snap helper is the RecyclerView's fling listener, and attaching a second one
        // throws, so repeated updates check for one first.
        if (isCarousel && recyclerView.getOnFlingListener() == null) {
            new PagerSnapHelper().attachToRecyclerView(recyclerView);
        }
        // A fresh adapter with the presenter and all settings replaces the old one each time.
        recyclerView.setAdapter(new GalleryAdapter(images, presenter, scale, height, alignment, canZoom, isCarousel, context));
    }

    @Override
    public void onTouchExecuteMainTask() {
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
