/*
 * Drives a gallery form field: on attach it initializes its view, then pushes the field's images
 * and display settings to it. The view is stored and initialized before super.attachView and
 * updateView, since updateView and resolveHeight read it. The 16:9 mode is used only when the
 * field asks for it and the device is not a tablet; otherwise the field's own height is used. The
 * remaining methods are click targets for GalleryAdapter, opening images, videos or action URLs in
 * the session's context.
 */
package com.zenrivo.easysquare.controller.galleryfieldcontroller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.ImageUtils;

public class GalleryFieldPresenter extends BaseFieldPresenter<GalleryFieldView> {
    /**
     * Set in attachView before any method that reads it runs.
     */
    private GalleryFieldView view;

    private GalleryField fieldModel;

    GalleryFieldPresenter(GalleryField fieldModel, String sessionId) {
        super(fieldModel, sessionId);

        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(GalleryFieldView view) {
        this.view = view;
        this.view.initView();

        super.attachView(view);

        updateView();
    }

    @Override
    protected void updateView() {
        // On a tablet the 16:9 flag is ignored and the field's height setting applies.
        view.updateImageList(fieldModel.getImages(),
                fieldModel.getScale(),
                resolveHeight(fieldModel.isRatio169() && !EasysquareApplication.getInstance().isTablet() ? GalleryField.GALLERY_HEIGHT.ratio16by9 : fieldModel.getHeight()),
                fieldModel.getAlignment(),
                fieldModel.canZoom(),
                fieldModel.isCarousel());

        super.updateView();
    }

    /**
     * ratio16by9 maps to 0, which the adapter reads as width-based 16:9; large and small map to
     * their dimensions, and any other value falls back to the regular height.
     */
    private int resolveHeight(GalleryField.GALLERY_HEIGHT height) {
        switch (height) {
            case ratio16by9:
                return 0;
            case large:
                return view.getContext().getResources().getDimensionPixelSize(R.dimen.galleryfield_resource_height_large);
            case small:
                return view.getContext().getResources().getDimensionPixelSize(R.dimen.galleryfield_resource_height_small);
            default:
                return view.getContext().getResources().getDimensionPixelSize(R.dimen.galleryfield_resource_height_regular);
        }
    }

    protected GalleryField getFieldModel() {
        return fieldModel;
    }

    void openImageInViewPager(Image currentImage) {
        Context context = view.getContext();
        // The intent is built with a UrlHandler over the session's action executor; a null intent
        // means nothing is opened.
        UrlHandler urlHandler = new UrlHandler(editSession.actionExecutor(), context);
        Intent imageFiledIntent = IntentUtils.getOpenImageOfImageFieldIntent(fieldModel, currentImage, urlHandler, editSession.getSessionId());
        if (imageFiledIntent != null) {
            context.startActivity(imageFiledIntent);
        }
    }

    void executeOppcAction(String url) {
        // Action URLs are handled with the current edit session and the view's context.
        ImageUtils.handleUrlFromImages(editSession, view.getContext(), url);
    }

    void openVideoFromGalleryFieldImage(Image currentImage) {
        Context context = view.getContext();
        // The image URL is parsed as a URI for the video viewer; a null intent is skipped.
        Intent imageFiledIntent = IntentUtils.getVideoViewIntent(Uri.parse(currentImage.getUrl()));
        if (imageFiledIntent != null) {
            context.startActivity(imageFiledIntent);
        }
    }
}
