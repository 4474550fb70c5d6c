/*
 * A RecyclerView decoration that draws a line in a gap it reserves before each row whose tag, as a
 * String, is in its uuid list. getItemOffsets makes the gap, and onDraw then draws the line for
 * each visible child. Orientation 0 puts the gap above the row, and any other value puts it to the
 * left. The line uses the greyed form colour and is about 1 dp thick, but never less than 1 px.
 */
package com.zenrivo.easysquare.controller.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a separator line above (orientation 0) or left of (orientation 1) each row whose tag, the
 * uuid of its field, is in the separator list.
 */
public class CustomizableDivider extends RecyclerView.ItemDecoration {

    /**
     * Only this value means "above"; every other orientation value is drawn on the left.
     */
    private static final int TOP = 0;

    /**
     * Holds its own copy of the uuids, so later changes to the caller's list have no effect until
     * setSeparatorList is called again.
     */
    private final List<String> separatorList = new ArrayList<>();
    private final int orientation;
    private final Paint paint = new Paint();
    private final int thickness;

    public CustomizableDivider(Context context, List<String> separatorList, int orientation) {
        this.orientation = orientation;
        setSeparatorList(separatorList);
        paint.setColor(ContextCompat.getColor(context, R.color.colorFormFontGreyed));
        // Rounded down but kept at least 1 px. For example, 1 dp at a density of 0.75 gives 0,
        // which is raised to 1. The gap and the stroke width use the same value.
        thickness = Math.max(1, (int) Utils.dpToPx(1, context));
        paint.setStrokeWidth(thickness);
    }

    /**
     * A null list clears all separators.
     */
    public void setSeparatorList(List<String> separatorList) {
        this.separatorList.clear();
        if (separatorList != null) this.separatorList.addAll(separatorList);
    }

    private boolean hasSeparator(View child) {
        Object tag = child.getTag();
        // A row without a tag, or with a tag that is not a String, never gets a separator.
        return tag instanceof String && separatorList.contains(tag);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (hasSeparator(view)) {
            if (orientation == TOP) {
                // Reserves room equal to the stroke width, so the line is drawn in the gap and not
                // over the row.
                outRect.top = thickness;
            } else {
                outRect.left = thickness;
            }
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasSeparator(child)) continue;
            if (orientation == TOP) {
                // The line is centred in the gap: with a thickness of 3, y is top minus 1.5 and
                // the stroke covers top minus 3 up to top.
                float y = child.getTop() - thickness / 2f;
                canvas.drawLine(child.getLeft(), y, child.getRight(), y, paint);
            } else {
                float x = child.getLeft() - thickness / 2f;
                canvas.drawLine(x, child.getTop(), x, child.getBottom(), paint);
            }
        }
    }
}
