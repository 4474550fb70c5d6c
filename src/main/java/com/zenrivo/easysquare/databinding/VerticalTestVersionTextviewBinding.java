/*
 * Wraps the vertical_test_version_textview layout, whose root is itself a single TextView, so the
 * binding holds no further views. Both inflate methods end in bind.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenrivo.easysquare.R;

public final class VerticalTestVersionTextviewBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private VerticalTestVersionTextviewBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static VerticalTestVersionTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the view gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VerticalTestVersionTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view afterwards, so the returned binding's root is always the
    // TextView. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.vertical_test_version_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VerticalTestVersionTextviewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new VerticalTestVersionTextviewBinding((TextView) rootView);
  }
}
