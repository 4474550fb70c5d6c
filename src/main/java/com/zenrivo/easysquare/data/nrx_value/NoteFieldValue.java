/*
 * Exposes a note field to expressions as a String: both the promoted value and "text" give its
 * text. Other names go to FormElementValue, which answers "empty".
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.NoteField;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * A Note field as a String: its text, "" when it has none.
 */
public class NoteFieldValue extends FormElementValue<NoteField> {

    public NoteFieldValue(NoteField element) {
        super(element);
        // Replaces the Element type that the superclass constructor set, so the promoted text is
        // treated as a string.
        valueType = ValueType.String;
    }

    @Override
    public Value performAccess(String identifier) {
        if ("promoteToValue".equals(identifier) || "text".equals(identifier)) {
            return new StringValue(element.getText() == null ? "" : element.getText());
        }
        return super.performAccess(identifier);
    }
}
