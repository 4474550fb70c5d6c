/*
 * Wraps a sheet without setting a type of its own, so it stays an Element value and answers only
 * what FormElementValue answers.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.Sheet;

/**
 * A sheet as an element value: it has no plain value; "empty" tells whether none of its fields is
 * filled out.
 */
public class SheetValue extends FormElementValue<Sheet> {

    public SheetValue(Sheet element) {
        super(element);
    }
}
