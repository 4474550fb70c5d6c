/*
 * A separator field has no data; both constructors only set the type code "sf", the copy
 * constructor doing so after super(prototype).
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;

/**
 * A separator line between fields.
 */
public class SeparatorField extends Field {

    public SeparatorField() {
        type = "sf";
    }

    public SeparatorField(BaseElement prototype) {
        super(prototype);
        type = "sf";
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSeparatorField";
    }
}
