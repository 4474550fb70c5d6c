/*
 * A progress field carries no data of its own; both constructors only set the type code "pgf", the
 * copy constructor doing so after super(prototype).
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;

/**
 * Shows the progress of the form.
 */
public class ProgressField extends Field {

    public ProgressField() {
        type = "pgf";
    }

    public ProgressField(BaseElement prototype) {
        super(prototype);
        type = "pgf";
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPProgressField";
    }
}
