/*
 * A server action that carries two extra close-form flags. It inherits command, waitForResponse
 * and locksForm, and their equality, from ServerActionType.
 */
package com.zenrivo.easysquare.data.actions;

import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * The server action sent when a form is closed.
 */
public class CloseFormActionType extends ServerActionType {

    @Attribute(name = "forceSave", required = false)
    private Boolean forceSave;

    @Attribute(name = "showDiscardQuestion", required = false)
    private Boolean showDiscardQuestion;

    public CloseFormActionType() {
        // The super constructor has already set "sat"; this line replaces it with the close-form
        // code.
        type = "cfat";
    }

    /**
     * Without it the edits are discarded and the action is sent without the form.
     */
    public boolean forceSave() {
        return forceSave != null && forceSave;
    }

    /**
     * Asks before discarding edits unless the attribute is false.
     */
    public boolean showDiscardQuestion() {
        return showDiscardQuestion == null || showDiscardQuestion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The base check has already ruled out other classes and compared the server fields, so
        // the cast holds.
        if (!super.equals(o)) return false;
        CloseFormActionType other = (CloseFormActionType) o;
        return Objects.equals(forceSave, other.forceSave) && Objects.equals(showDiscardQuestion, other.showDiscardQuestion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), forceSave, showDiscardQuestion);
    }
}
