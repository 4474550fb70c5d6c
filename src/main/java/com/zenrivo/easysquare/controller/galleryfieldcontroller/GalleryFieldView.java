/*
 * Lets the gallery presenter hand over the images with their scale, height, alignment, zoom and
 * carousel settings.
 */
package com.zenrivo.easysquare.controller.galleryfieldcontroller;

import android.widget.ImageView;

import com.zenrivo.easysquare.controller.EsqFieldView;
import com.zenrivo.easysquare.data.Image;

import java.util.List;

public interface GalleryFieldView extends EsqFieldView {

    void updateImageList(List<Image> images, ImageView.ScaleType scale, int height, int alignment, boolean canZoom, boolean isCarousel);
}
