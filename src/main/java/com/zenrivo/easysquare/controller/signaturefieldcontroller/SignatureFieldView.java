/*
 * The calls a signature field's presenter makes on its view: the signature image with its file
 * path, and the time stamp text.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;
import com.zenrivo.easysquare.data.Image;

public interface SignatureFieldView extends EsqFieldView {

    void updateSignImageView(Image image, String absolutePath);

    void updateTimeStampTextView(String timeStamp);
}
