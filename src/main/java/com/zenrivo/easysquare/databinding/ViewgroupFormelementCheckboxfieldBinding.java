/*
 * Wraps the inflated check-box form element layout and exposes its child views as typed fields, so
 * callers reach the title, subtitle, icons and nested tooltip binding without repeated lookups.
 * Both inflate overloads inflate the layout resource and pass the root to bind. Bind resolves
 * every child by id and only then calls the private constructor, so a binding either holds all its
 * views or is never created.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.checkboxfieldcontroller.CheckBoxFieldViewGroup;
import com.zenrivo.easysquare.util.widget.EsqTextView;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * Binding for the form element CheckBoxField layout that contains a title, a subtitle,
 * a check icon, a lock icon and a tooltip.
 */
public final class ViewgroupFormelementCheckboxfieldBinding implements ViewBinding {
  /**
   * Layout root returned from getRoot. Bind casts the given view to this type, so the layout's
   * root element must be a CheckBoxFieldViewGroup.
   */
  @NonNull
  private final CheckBoxFieldViewGroup rootView;

  @NonNull
  public final IconTextView checkIcon;

  @NonNull
  public final ConstraintLayout constraintLayoutCheckBoxFieldViewGroup;

  @NonNull
  public final IconTextView lockIcon;

  @NonNull
  public final EsqTextView subtitleText;

  @NonNull
  public final IconTextView tempInvisibleIconTextView;

  @NonNull
  public final EsqTextView titleText;

  /**
   * Nested binding for the included tooltip layout, built by IncludeTooltipButtonBinding.bind from
   * the view found under tooltip_container, not the raw view itself.
   */
  @NonNull
  public final IncludeTooltipButtonBinding tooltipContainer;

  private ViewgroupFormelementCheckboxfieldBinding(@NonNull CheckBoxFieldViewGroup rootView,
      @NonNull IconTextView checkIcon,
      @NonNull ConstraintLayout constraintLayoutCheckBoxFieldViewGroup,
      @NonNull IconTextView lockIcon, @NonNull EsqTextView subtitleText,
      @NonNull IconTextView tempInvisibleIconTextView, @NonNull EsqTextView titleText,
      @NonNull IncludeTooltipButtonBinding tooltipContainer) {
    this.rootView = rootView;
    this.checkIcon = checkIcon;
    this.constraintLayoutCheckBoxFieldViewGroup = constraintLayoutCheckBoxFieldViewGroup;
    this.lockIcon = lockIcon;
    this.subtitleText = subtitleText;
    this.tempInvisibleIconTextView = tempInvisibleIconTextView;
    this.titleText = titleText;
    this.tooltipContainer = tooltipContainer;
  }

  @Override
  @NonNull
  public CheckBoxFieldViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewgroupFormelementCheckboxfieldBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewgroupFormelementCheckboxfieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView keeps the returned view as the
    // layout root rather than the parent. The parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.viewgroup_formelement_checkboxfield, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewgroupFormelementCheckboxfieldBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported.
    int id;
    // A failed lookup breaks out of this block with id still holding that view's id, which skips
    // the constructor. Lookups run in the order below, so only the first missing view is reported
    // even when several are absent.
    missingId: {
      id = R.id.check_icon;
      IconTextView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.constraintLayoutCheckBoxFieldViewGroup;
      ConstraintLayout constraintLayoutCheckBoxFieldViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayoutCheckBoxFieldViewGroup == null) {
        break missingId;
      }

      id = R.id.lock_icon;
      IconTextView lockIcon = ViewBindings.findChildViewById(rootView, id);
      if (lockIcon == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      EsqTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tempInvisibleIconTextView;
      IconTextView tempInvisibleIconTextView = ViewBindings.findChildViewById(rootView, id);
      if (tempInvisibleIconTextView == null) {
        break missingId;
      }

      id = R.id.title_text;
      EsqTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tooltip_container;
      View tooltipContainer = ViewBindings.findChildViewById(rootView, id);
      if (tooltipContainer == null) {
        break missingId;
      }
      IncludeTooltipButtonBinding binding_tooltipContainer = IncludeTooltipButtonBinding.bind(tooltipContainer);

      return new ViewgroupFormelementCheckboxfieldBinding((CheckBoxFieldViewGroup) rootView,
          checkIcon, constraintLayoutCheckBoxFieldViewGroup, lockIcon, subtitleText,
          tempInvisibleIconTextView, titleText, binding_tooltipContainer);
    }
    // Reached only after a break. getResourceName turns the numeric id into its resource name, so
    // the message names the view, e.g. one ending in id/lock_icon when that child is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
