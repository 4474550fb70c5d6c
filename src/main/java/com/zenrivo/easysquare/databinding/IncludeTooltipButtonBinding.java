/*
 * Wraps a layout root together with its required tooltip_button view. bind is the only way to
 * build one, since the constructor is private and there is no inflate.
 */
package com.zenrivo.easysquare.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * View binding for R.layout.include_tooltip_button: the button that shows a field's tooltip.
 */
public final class IncludeTooltipButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final IconTextView tooltipButton;

  private IncludeTooltipButtonBinding(@NonNull View rootView, @NonNull IconTextView tooltipButton) {
    this.rootView = rootView;
    this.tooltipButton = tooltipButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeTooltipButtonBinding bind(@NonNull View rootView) {
    int id = R.id.tooltip_button;
    // Searches below the root but not the root itself, so the button must be a descendant.
    IconTextView tooltipButton = ViewBindings.findChildViewById(rootView, id);
    if (tooltipButton == null) {
      // The full resource name, in the form package:id/tooltip_button, makes the failure message
      // readable.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new IncludeTooltipButtonBinding(rootView, tooltipButton);
  }
}
