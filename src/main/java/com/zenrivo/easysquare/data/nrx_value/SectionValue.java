/*
 * Wraps a section without setting a type of its own, so it stays an Element value and answers only
 * what FormElementValue answers.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.Section;

/**
 * A section as an element value: it has no plain value; "empty" tells whether none of its fields is
 * filled out.
 */
public class SectionValue extends FormElementValue<Section> {

    public SectionValue(Section element) {
        super(element);
    }
}
