/*
 * A contact field with type code "ctf" and no state beyond what Field holds.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;

/**
 * A field for a contact's name and e-mail address.
 */
public class ContactField extends Field {

    public ContactField() {
        type = "ctf";
    }

    public ContactField(BaseElement prototype) {
        // Field's constructor casts the prototype, so it must be a Field.
        super(prototype);
        type = "ctf";
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPContactField";
    }
}
