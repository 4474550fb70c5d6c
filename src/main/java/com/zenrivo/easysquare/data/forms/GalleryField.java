/*
 * Gallery variant of an image field that turns optional XML attributes for height, zoom,
 * alignment, phone ratio and scale into Android view settings and placeholder sizes, and uses a
 * fixed default whenever an attribute is absent. The copy constructor copies these attributes and
 * the inherited min and max image counts, and both constructors set the type code "gf".
 */
package com.zenrivo.easysquare.data.forms;

import android.view.Gravity;
import android.widget.ImageView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.ImageUtils;

import org.simpleframework.xml.Attribute;

public class GalleryField extends ImageField {
    @Attribute(name = "height", required = false)
    private GALLERY_HEIGHT height;
    @Attribute(name = "zoom", required = false)
    private Boolean zoom;
    @Attribute(name = "alignment", required = false)
    private Alignment alignment;
    @Attribute(name = "phoneRatio", required = false)
    private String phoneRatio;
    @Attribute(name = "scale", required = false)
    private GALLERY_SCALE scale;

    public GalleryField() {
        // Empty constructor for the simple framework
        type = "gf";
    }

    /**
     * The type is set again after the super call, so the copy always ends up as "gf" whatever the
     * superclass constructors assigned.
     */
    public GalleryField(BaseElement prototypeElement) {
        super(prototypeElement);
        GalleryField imageGalleryField = (GalleryField) prototypeElement;
        maxImages = imageGalleryField.maxImages;
        minImages = imageGalleryField.minImages;
        height = imageGalleryField.height;
        zoom = imageGalleryField.zoom;
        alignment = imageGalleryField.alignment;
        phoneRatio = imageGalleryField.phoneRatio;
        scale = imageGalleryField.scale;
        type = "gf";
    }

    public GALLERY_HEIGHT getHeight() {
        return height == null ? GALLERY_HEIGHT.regular : height;
    }

    /**
     * aspectFit, carousel and an absent scale all give FIT_CENTER; carousel is reported separately
     * through isCarousel.
     */
    public ImageView.ScaleType getScale() {
        if (scale != null) {
            switch (scale) {
                case scaleToFill:
                    return ImageView.ScaleType.FIT_XY;
                case aspectFill:
                    return ImageView.ScaleType.CENTER_CROP;
                case aspectFit:
                default:
                    return ImageView.ScaleType.FIT_CENTER;
            }
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    public boolean isCarousel(){
        return scale != null && scale.equals(GALLERY_SCALE.carousel);
    }

    /**
     * right maps to END and left to START, which follow layout direction; any other value, or
     * none, centres horizontally.
     */
    public int getAlignment() {
        if (alignment != null) {
            switch (alignment) {
                case right:
                    return Gravity.END;
                case left:
                    return Gravity.START;
                default:
                    return Gravity.CENTER_HORIZONTAL;
            }
        }
        return Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Example: height large gives WH_805_X_600, small gives WH_805_X_150, and regular or an absent
     * height gives WH_805_X_300.
     */
    public ImageUtils.PLACEHOLDER_ID getPlaceholderTypeForHeight() {
        if (height != null) {
            switch (height) {
                case large:
                    return ImageUtils.PLACEHOLDER_ID.WH_805_X_600;
                case small:
                    return ImageUtils.PLACEHOLDER_ID.WH_805_X_150;
                case ratio16by9:
                    return ImageUtils.PLACEHOLDER_ID.ASPECT_RATIO_16_TO_9;
                case regular:
                default:
                    return ImageUtils.PLACEHOLDER_ID.WH_805_X_300;
            }
        }
        return ImageUtils.PLACEHOLDER_ID.WH_805_X_300;
    }

    public boolean canZoom() {
        return zoom != null && zoom;
    }

    public boolean isRatio169() {
        // Only the exact string "16:9" counts; other spellings such as "16/9" give false.
        return phoneRatio == null ? false : phoneRatio.equals("16:9");
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPGalleryField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_galleryfield;
    }

    public enum GALLERY_HEIGHT {
        small, regular, large, ratio16by9
    }

    public enum GALLERY_SCALE{
        aspectFit, aspectFill, scaleToFill, carousel
    }
}
