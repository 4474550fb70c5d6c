/*
 * An image view that uses the form image frame as its background only when the layout set none, so
 * a background given in XML wins.
 */
package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenrivo.easysquare.R;

/**
 * The image of a form field, drawn on a framed background (tinted by the field's state).
 */
public class EsqImageView extends AppCompatImageView {

    public EsqImageView(Context context) {
        // Passes null attributes, so the fallback background is applied by the two-argument
        // constructor.
        this(context, null);
    }

    public EsqImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.bg_form_image_frame);
        }
    }

    public EsqImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Repeated here because this constructor does not chain through the two-argument one.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.bg_form_image_frame);
        }
    }
}
