/*
 * A form text view whose colours follow two flags: setEditable picks the text colour, and
 * setRequired picks the hint colour. The hint colour depends on the editable state at the moment
 * setRequired runs, so setEditable has to come first; a later setEditable does not recolour the
 * hint.
 */
package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;

/**
 * A text of a form field: greyed while the field can't be edited, red while a required value is
 * missing.
 */
public class EsqTextView extends AppCompatTextView {

    /**
     * Starts true, so a setRequired call made before any setEditable treats the field as editable.
     */
    private boolean editable = true;

    public EsqTextView(Context context) {
        super(context);
    }

    public EsqTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EsqTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        setTextColor(ContextCompat.getColor(getContext(), editable ? R.color.colorFormElementFont : R.color.colorFormFontGreyed));
    }

    public void setRequired(boolean required) {
        // Red only when the field is both required and editable; a required read-only field gets
        // the greyed hint.
        int color = required && editable ? R.color.colorRedDarkBackground : R.color.colorFormFontGreyed;
        setHintTextColor(ContextCompat.getColor(getContext(), color));
    }
}
