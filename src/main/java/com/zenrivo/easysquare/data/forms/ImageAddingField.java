package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

/**
 * Abstract base for fields that take image resources: the final addResource and removeResource log
 * each change around the subclass's add and remove hooks, and requested quality levels map to
 * ImageField.ImageQuality values.
 */
public abstract class ImageAddingField extends Field {

    ImageAddingField() {

    }

    ImageAddingField(BaseElement prototypeElement) {
        super(prototypeElement);
    }


    public final void addResource(Resource imageResource) {
        // The resource is added first and logged afterwards, while removeResource logs before
        // removing.
        addResourceByTemplate(imageResource);
        EsqLog.logResource("add", imageResource);
    }

    public final void removeResource(Resource imageResource) {
        EsqLog.logResource("remove", imageResource);
        removeResourceByTemplate(imageResource);
    }

    public ImageField.ImageQuality getImageQuality() {
        return ImageField.ImageQuality.high;
    }

    public ImageField.ImageQuality getImageQuality(int requestedImageQuality) {

        // Maps 0 to low, 1 to medium, 2 to high and 3 to original; any other number, including
        // negative ones, gives high.
        switch (requestedImageQuality) {
            case 0:
                return ImageField.ImageQuality.low;
            case 1:
                return ImageField.ImageQuality.medium;
            case 2:
                return ImageField.ImageQuality.high;
            case 3:
                return ImageField.ImageQuality.original;
            default:
                return ImageField.ImageQuality.high;
        }
    }

    protected abstract void addResourceByTemplate(Resource imageResource);

    protected abstract void removeResourceByTemplate(Resource imageResource);

}
