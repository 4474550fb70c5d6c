/*
 * Holds one SET change, with either the string pair or the EditValue pair filled, depending on
 * which package-private constructor the EditChange factory called.
 */
package com.zenrivo.easysquare.data.editscript;

import org.simpleframework.xml.Element;

/**
 * A new value for a field. Text-like fields keep their value as a string, image, attachment and
 * audio fields as an EditValue. The old value is kept beside the new one.
 */
public class EditChangeFieldContent extends EditChange {

    /**
     * The old values are written beside the new ones but have no getter here.
     */
    @Element(name = "oldString", required = false)
    private String stringOldValue;

    @Element(name = "newString", required = false)
    private String stringNewValue;

    @Element(name = "old", required = false)
    private EditValue oldValue;

    @Element(name = "new", required = false)
    private EditValue newValue;

    public EditChangeFieldContent() {
        // Empty constructor for the simple framework
    }

    /**
     * Package-private, so new changes are made through EditChange.withChangeValue.
     */
    EditChangeFieldContent(String stringOldValue, String stringNewValue) {
        this.stringOldValue = stringOldValue;
        this.stringNewValue = stringNewValue;
    }

    EditChangeFieldContent(EditValue oldValue, EditValue newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * An empty or missing value reads as "".
     */
    public String getStringNewValue() {
        return stringNewValue == null ? "" : stringNewValue;
    }

    /**
     * A missing value yields a new empty EditValue on every call; it is not stored, so changes
     * made to it are lost.
     */
    public EditValue getNewValue() {
        return newValue == null ? new EditValue() : newValue;
    }

    @Override
    public ChangeType getChangeType() {
        return ChangeType.SET;
    }
}
