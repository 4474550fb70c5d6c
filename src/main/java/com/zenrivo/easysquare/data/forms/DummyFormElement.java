/*
 * A FormElement with an empty edit script identifier and no state of its own.
 */
package com.zenrivo.easysquare.data.forms;

/**
 * An empty element that belongs to no form; the dummy edit session returns it for any uuid.
 */
public class DummyFormElement extends FormElement {

    @Override
    public String getEditScriptIdentifier() {
        return "";
    }
}
