/*
 * Exposes a text field to expressions as a String: both the promoted value and "text" give its
 * text. Other names go to FormElementValue, which answers "empty".
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * A Text field as a String: its text, "" when it has none.
 */
public class TextFieldValue extends FormElementValue<TextField> {

    public TextFieldValue(TextField element) {
        super(element);
        valueType = ValueType.String;
    }

    @Override
    public Value performAccess(String identifier) {
        if ("promoteToValue".equals(identifier) || "text".equals(identifier)) {
            // A field without text gives an empty StringValue, so string operations in expressions
            // never meet null.
            return new StringValue(element.getText() == null ? "" : element.getText());
        }
        return super.performAccess(identifier);
    }
}
