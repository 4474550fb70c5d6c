/*
 * Wraps the include_powered_by_textview layout, whose FrameLayout root has no bound children, so
 * the binding holds only the root. Both inflate methods end in bind, which checks for null and
 * casts.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenrivo.easysquare.R;

public final class IncludePoweredByTextviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private IncludePoweredByTextviewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludePoweredByTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludePoweredByTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the view by hand, so the returned binding's root is the
    // new view and never parent. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.include_powered_by_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludePoweredByTextviewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException.
    return new IncludePoweredByTextviewBinding((FrameLayout) rootView);
  }
}
