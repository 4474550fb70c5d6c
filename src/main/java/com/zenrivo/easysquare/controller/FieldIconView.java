/*
 * An icon text view whose colour follows whether its field can be edited: the primary colour when
 * it can, the greyed form font colour when it cannot.
 */
package com.zenrivo.easysquare.controller;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * The icon of a field (e.g. the signature's map icon); greyed while the field can't be edited.
 */
public class FieldIconView extends IconTextView {

    public FieldIconView(Context context) {
        super(context);
    }

    public FieldIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditable(boolean editable) {
        // Only the text colour changes; the view stays clickable either way.
        setTextColor(ContextCompat.getColor(getContext(), editable ? R.color.colorPrimary : R.color.colorFormFontGreyed));
    }
}
