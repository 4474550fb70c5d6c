/*
 * Binds one search result row, a LinearLayout with a title text and a type text. inflate creates
 * the row detached and optionally adds it to parent; bind then looks up both texts and fails at
 * once if either is absent.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenrivo.easysquare.R;

public final class ItemSlsSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtSearchTitle;

  @NonNull
  public final TextView txtSearchType;

  private ItemSlsSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtSearchTitle, @NonNull TextView txtSearchType) {
    this.rootView = rootView;
    this.txtSearchTitle = txtSearchTitle;
    this.txtSearchType = txtSearchType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSlsSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding afterwards keeps the returned view the row itself, whereas
    // with true the inflater would return parent. parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_sls_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSlsSearchResultBinding bind(@NonNull View rootView) {
    TextView txtSearchTitle = rootView.findViewById(R.id.txt_search_title);
    TextView txtSearchType = rootView.findViewById(R.id.txt_search_type);
    if (txtSearchTitle == null || txtSearchType == null) {
      // Only one id is named: when both views are absent, txt_search_title is the one reported.
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(txtSearchTitle == null ? R.id.txt_search_title : R.id.txt_search_type)));
    }
    // A root that is not a LinearLayout throws ClassCastException.
    return new ItemSlsSearchResultBinding((LinearLayout) rootView, txtSearchTitle, txtSearchType);
  }
}
