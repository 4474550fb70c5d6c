/*
 * Exposes one choice to expressions as a String. Its promoted value is its title, so comparing a
 * choice with a string compares the title. "subtitle" and "id" give the other attributes, and any
 * other name goes to FormElementValue.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * One choice as a String: its title; "title", "subtitle" and "id" give its attributes.
 */
public class nrx_Choice extends FormElementValue<Choice> {

    public nrx_Choice(Choice element) {
        super(element);
        valueType = ValueType.String;
    }

    @Override
    public Value performAccess(String identifier) {
        // The identifier must not be null here, since a switch on a null String throws.
        switch (identifier) {
            case "promoteToValue":
            case "title":
                return new StringValue(element.getTitle());
            case "subtitle":
                return new StringValue(element.getSubtitle());
            case "id":
                return new StringValue(element.getId());
            default:
                return super.performAccess(identifier);
        }
    }
}
