/*
 * Exposes a check box to expressions as a Bool: both the promoted value and "checked" give whether
 * the box is checked. Every other name goes to FormElementValue, which answers "empty".
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * A check box as a Bool: whether it is checked.
 */
public class CheckBoxFieldValue extends FormElementValue<CheckBoxField> {

    public CheckBoxFieldValue(CheckBoxField element) {
        super(element);
        // Replaces the Element type that the superclass constructor set.
        valueType = ValueType.Bool;
    }

    @Override
    public Value performAccess(String identifier) {
        if ("promoteToValue".equals(identifier) || "checked".equals(identifier)) {
            return new BoolValue(element.isChecked());
        }
        return super.performAccess(identifier);
    }
}
