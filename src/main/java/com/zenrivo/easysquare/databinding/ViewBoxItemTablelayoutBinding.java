/*
 * Has no inflate, so callers inflate the layout themselves and pass its TableLayout root to bind.
 */
package com.zenrivo.easysquare.databinding;

import android.view.View;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for R.layout.view_box_item_tablelayout: the table of further values of a form head.
 */
public final class ViewBoxItemTablelayoutBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  private ViewBoxItemTablelayoutBinding(@NonNull TableLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBoxItemTablelayoutBinding bind(@NonNull View rootView) {
    // Casting null would pass silently, so this explicit check is what keeps rootView non-null. A
    // root of any other type throws ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ViewBoxItemTablelayoutBinding((TableLayout) rootView);
  }
}
