/*
 * Holds the five views of the form list screen as final fields that the protected constructor
 * fixes. A binding comes from inflating fragment_form_list or from binding a view that was already
 * inflated. The overloads without a component pass the default binding component to the deprecated
 * ones, which then call the data binding runtime with the layout id.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * Abstract holder for the views of fragment_form_list. Instances come only from the inflate and
 * bind methods below, which delegate to the data binding runtime to create the concrete subclass.
 */
public abstract class FragmentFormListBinding extends ViewDataBinding {
  @NonNull
  public final IconTextView iconEmptyBox;

  @NonNull
  public final LinearLayout llEmptyBox;

  @NonNull
  public final RecyclerView rvFormList;

  @NonNull
  public final TextView tvEmptyBox;

  @NonNull
  public final TextView tvFormListCount;

  /**
   * Arguments are positional and two of them are TextViews, so a subclass must not swap tvEmptyBox
   * and tvFormListCount.
   */
  protected FragmentFormListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      IconTextView iconEmptyBox, LinearLayout llEmptyBox, RecyclerView rvFormList,
      TextView tvEmptyBox, TextView tvFormListCount) {
    super(_bindingComponent, _root, _localFieldCount);
    this.iconEmptyBox = iconEmptyBox;
    this.llEmptyBox = llEmptyBox;
    this.rvFormList = rvFormList;
    this.tvEmptyBox = tvEmptyBox;
    this.tvFormListCount = tvFormListCount;
  }

  /**
   * With a null root, the layout parameters of the inflated layout are not applied and
   * attachToRoot is ignored. Pass the fragment's container with false to keep those parameters.
   */
  @NonNull
  public static FragmentFormListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentFormListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentFormListBinding>inflateInternal(inflater, R.layout.fragment_form_list, root, attachToRoot, component);
  }

  public static FragmentFormListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentFormListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when the view was inflated from fragment_form_list.
    return (FragmentFormListBinding)bind(component, view, R.layout.fragment_form_list);
  }
}
