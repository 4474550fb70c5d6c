/*
 * The input of a form field, coloured by two flags: setEditable sets focusability and text colour,
 * and setRequired sets the hint colour. setRequired reads the editable state stored at the time it
 * runs, so setEditable should be called before it.
 */
package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;

/**
 * The input of a text or number field: greyed while the field can't be edited, red while a
 * required value is missing.
 */
public class FormElementEditText extends AppCompatEditText {

    /**
     * Starts true, so setRequired before any setEditable treats the input as editable.
     */
    private boolean editable = true;

    public FormElementEditText(Context context) {
        super(context);
    }

    public FormElementEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // While read-only, a tap can no longer focus the input for typing.
        setFocusableInTouchMode(editable);
        setTextColor(ContextCompat.getColor(getContext(), editable ? R.color.colorFormElementFont : R.color.colorFormFontGreyed));
    }

    public void setRequired(boolean required) {
        // Red only when required and editable; otherwise the greyed colour, even for a required
        // field.
        setHintTextColor(ContextCompat.getColor(getContext(), required && editable ? R.color.colorRedDarkBackground : R.color.colorFormFontGreyed));
    }
}
