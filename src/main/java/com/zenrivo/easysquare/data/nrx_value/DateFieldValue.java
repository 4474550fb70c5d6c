/*
 * Exposes a date field to expressions with type Date: both the promoted value and "date" give its
 * stored date string. Other names go to FormElementValue, which answers "empty".
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * A date field as a Date: its text is the ISO instant the field holds, "" when it has none.
 */
public class DateFieldValue extends FormElementValue<DateField> {

    public DateFieldValue(DateField element) {
        super(element);
        valueType = ValueType.Date;
    }

    @Override
    public Value performAccess(String identifier) {
        if ("promoteToValue".equals(identifier) || "date".equals(identifier)) {
            // A field without a date gives an empty StringValue rather than null, even though the
            // value's type is Date.
            return new StringValue(element.getDate() == null ? "" : element.getDate());
        }
        return super.performAccess(identifier);
    }
}
