/*
 * Exposes an image field to expressions as a Number: both the promoted value and "count" give how
 * many images it holds, so a field with three images reads as 3.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * An image field as a Number: how many images it holds.
 */
public class ImageFieldValue extends FormElementValue<ImageField> {

    public ImageFieldValue(ImageField element) {
        super(element);
        // Other names go to FormElementValue, which answers "empty".
        valueType = ValueType.Number;
    }

    @Override
    public Value performAccess(String identifier) {
        if ("promoteToValue".equals(identifier) || "count".equals(identifier)) {
            return new NumberValue(element.getImages().size());
        }
        return super.performAccess(identifier);
    }
}
