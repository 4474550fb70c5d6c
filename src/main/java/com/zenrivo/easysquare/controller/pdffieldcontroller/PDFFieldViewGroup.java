/*
 * Builds the PDF field's view from a layout that holds a page container, a spinner and a download
 * icon, and passes taps on to PDFFieldPresenter. setModelData must come before createPresenter,
 * which builds the presenter from that model. initView then binds the child views, after which the
 * presenter fills the pages through initPDFStream and switches the spinner and icon on and off.
 * Lifecycle requests go to the hosting context.
 */
package com.zenrivo.easysquare.controller.pdffieldcontroller;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.List;

/**
 * A PDF field: its pages as images one below the other (a full-screen PDF shows each page at the
 * height of the screen), a spinner while the pages are made and a download icon. It lives as long
 * as its activity.
 */
public class PDFFieldViewGroup extends EsqFieldViewGroup<PDFFieldView, PDFFieldPresenter> implements PDFFieldView, LifecycleOwner {

    private PDFField modelData;
    private LinearLayout pages;
    private ProgressBar spinner;
    private IconTextView downloadIcon;

    public PDFFieldViewGroup(Context context) {
        super(context);
    }

    public PDFFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public PDFFieldPresenter createPresenter() {
        // Built only once. modelData must already be set, because whatever it holds at this point
        // goes into the presenter, and later calls return the same instance.
        if (presenter == null) {
            presenter = new PDFFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (PDFField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        pages = findViewById(R.id.pdf_pages);
        spinner = findViewById(R.id.pdf_spinner);
        downloadIcon = findViewById(R.id.pdf_download);
        downloadIcon.setOnClickListener(v -> presenter.downloadPdf());
    }

    @Override
    public void initPDFStream(List<String> pdfImages, boolean isFullScreen, int height) {
        // Removes the pages of any earlier call, so each call replaces the pages instead of adding
        // to them.
        pages.removeAllViews();
        for (String path : pdfImages) {
            ImageView page = new ImageView(context);
            page.setAdjustViewBounds(true);
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each page file is decoded whole on the calling thread. A file that cannot be decoded
            // gives null and an empty image.
            page.setImageBitmap(BitmapFactory.decodeFile(path));
            // Full screen gives each page a fixed height, e.g. 1920 for a screen 1920 pixels high,
            // with the page scaled to fit inside it. Otherwise the height wraps the bitmap, and
            // adjustViewBounds keeps the bitmap's aspect ratio across the full width.
            pages.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    isFullScreen ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void updateDownloadIconState(boolean visible) {
        downloadIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void updateSpinnerViewState(boolean visible) {
        spinner.setVisibility(visible ? VISIBLE : GONE);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // The context must be a LifecycleOwner, such as an AppCompatActivity, or this cast throws
        // ClassCastException.
        return ((LifecycleOwner) context).getLifecycle();
    }

    @Override
    public void onTouchExecuteMainTask() {
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
