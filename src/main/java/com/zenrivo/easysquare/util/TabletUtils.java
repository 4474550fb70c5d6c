/*
 * Sets a fixed pixel width on a view's existing layout params. A null view or a view without
 * params is left alone, and an unchanged width causes no relayout.
 */
package com.zenrivo.easysquare.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layout help for wide screens.
 */
public class TabletUtils {

    /**
     * Gives the view the width in pixels, so content doesn't stretch over the whole screen.
     */
    public static void adjustContentWidth(View view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }
}
