/*
 * Because the layout is a merge, its views have no root of their own. inflate adds them straight
 * into parent, and bind searches parent for the drop-down, its frame and the text input layout,
 * keeping parent as the binding's root.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.R;

/**
 * View binding of layout view_service_level_search, a merge layout: the root is the parent it is
 * inflated into.
 */
public final class ViewServiceLevelSearchBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AutoCompleteTextView resultDropDown;

  @NonNull
  public final FrameLayout serviceLevelSearchLayout;

  @NonNull
  public final TextInputLayout tilServiceLevelSearch;

  private ViewServiceLevelSearchBinding(@NonNull View rootView,
      @NonNull AutoCompleteTextView resultDropDown, @NonNull FrameLayout serviceLevelSearchLayout,
      @NonNull TextInputLayout tilServiceLevelSearch) {
    this.rootView = rootView;
    this.resultDropDown = resultDropDown;
    this.serviceLevelSearchLayout = serviceLevelSearchLayout;
    this.tilServiceLevelSearch = tilServiceLevelSearch;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewServiceLevelSearchBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The two-argument call attaches to parent, which a merge layout requires; inflating a merge
    // without a parent throws.
    inflater.inflate(R.layout.view_service_level_search, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewServiceLevelSearchBinding bind(@NonNull View rootView) {
    // findViewById returns the first match in the subtree, so if parent already holds views with
    // these ids, those are the ones bound.
    AutoCompleteTextView resultDropDown = rootView.findViewById(R.id.result_drop_down);
    FrameLayout serviceLevelSearchLayout = rootView.findViewById(R.id.service_level_search_layout);
    TextInputLayout tilServiceLevelSearch = rootView.findViewById(R.id.til_service_level_search);
    if (resultDropDown == null || serviceLevelSearchLayout == null || tilServiceLevelSearch == null) {
      // The message names only the layout, not which of the three views is absent.
      throw new NullPointerException("Missing required view in layout view_service_level_search");
    }
    // rootView is the parent that was given to inflate, so getRoot returns that container.
    return new ViewServiceLevelSearchBinding(rootView, resultDropDown, serviceLevelSearchLayout,
        tilServiceLevelSearch);
  }
}
