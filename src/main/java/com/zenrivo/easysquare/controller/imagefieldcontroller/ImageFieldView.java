/*
 * Lets the image presenter draw the thumbnails and show or hide the add icon.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;
import com.zenrivo.easysquare.data.Image;

import java.util.List;

public interface ImageFieldView extends EsqFieldView {

    void updateImages(List<Image> images, String serviceId);

    void updateAddIconState(boolean canAdd);
}
