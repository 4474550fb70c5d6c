/*
 * Gives typed access to the views of the fragment_formhead layout. inflate builds the view tree
 * and hands it to bind, which looks up each required child by id in a fixed order, binds the
 * included layout through its own binding class, and passes everything to the private constructor,
 * which only stores the references. When a lookup fails, bind stops there and throws a
 * NullPointerException naming the missing id, so an instance that was built never holds a null
 * view.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * Every field is final and set once by the constructor, and the instance keeps no other state, so
 * the references stay fixed even if views are later replaced in the tree.
 */
public final class FragmentFormheadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flFormheadSeparator;

  @NonNull
  public final IconTextView iconFormheadRow1favourite;

  @NonNull
  public final IconTextView iconFormheadRow1replied;

  @NonNull
  public final IconTextView iconFormheadRow1state;

  @NonNull
  public final ImageView iconFormheadUpload;

  /**
   * Holds the binding of the included layout rather than its root view, so the views inside the
   * include are reached through that object's own fields.
   */
  @NonNull
  public final ViewBoxItemTablelayoutBinding includeFormheadRow4dynamic;

  @NonNull
  public final ImageView ivFormhead1;

  @NonNull
  public final ImageView ivFormhead2;

  @NonNull
  public final LinearLayout llFormheadRow1;

  @NonNull
  public final LinearLayout llFormheadRow2;

  /**
   * Typed as plain View, so only View methods such as visibility are available without a cast.
   */
  @NonNull
  public final View llFormheadRow2spacer;

  @NonNull
  public final LinearLayout llFormheadRow3;

  @NonNull
  public final View llFormheadRow3spacer;

  @NonNull
  public final LinearLayout llFormheadRow4;

  @NonNull
  public final View llFormheadRow4spacer;

  @NonNull
  public final LinearLayout llFormheadRow5;

  @NonNull
  public final View llFormheadRow5spacer;

  @NonNull
  public final CircularProgressIndicator loadFromProgress;

  @NonNull
  public final MaterialTextView txtFormheadRow1date;

  @NonNull
  public final MaterialTextView txtFormheadRow1title;

  @NonNull
  public final MaterialTextView txtFormheadRow2distance;

  @NonNull
  public final MaterialTextView txtFormheadRow2subtitle;

  @NonNull
  public final MaterialTextView txtFormheadRow3address;

  @NonNull
  public final MaterialTextView txtFormheadRow5abstract;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; rootView is the ConstraintLayout that getRoot returns.
   */
  private FragmentFormheadBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flFormheadSeparator, @NonNull IconTextView iconFormheadRow1favourite,
      @NonNull IconTextView iconFormheadRow1replied, @NonNull IconTextView iconFormheadRow1state,
      @NonNull ImageView iconFormheadUpload,
      @NonNull ViewBoxItemTablelayoutBinding includeFormheadRow4dynamic,
      @NonNull ImageView ivFormhead1, @NonNull ImageView ivFormhead2,
      @NonNull LinearLayout llFormheadRow1, @NonNull LinearLayout llFormheadRow2,
      @NonNull View llFormheadRow2spacer, @NonNull LinearLayout llFormheadRow3,
      @NonNull View llFormheadRow3spacer, @NonNull LinearLayout llFormheadRow4,
      @NonNull View llFormheadRow4spacer, @NonNull LinearLayout llFormheadRow5,
      @NonNull View llFormheadRow5spacer, @NonNull CircularProgressIndicator loadFromProgress,
      @NonNull MaterialTextView txtFormheadRow1date,
      @NonNull MaterialTextView txtFormheadRow1title,
      @NonNull MaterialTextView txtFormheadRow2distance,
      @NonNull MaterialTextView txtFormheadRow2subtitle,
      @NonNull MaterialTextView txtFormheadRow3address,
      @NonNull MaterialTextView txtFormheadRow5abstract) {
    this.rootView = rootView;
    this.flFormheadSeparator = flFormheadSeparator;
    this.iconFormheadRow1favourite = iconFormheadRow1favourite;
    this.iconFormheadRow1replied = iconFormheadRow1replied;
    this.iconFormheadRow1state = iconFormheadRow1state;
    this.iconFormheadUpload = iconFormheadUpload;
    this.includeFormheadRow4dynamic = includeFormheadRow4dynamic;
    this.ivFormhead1 = ivFormhead1;
    this.ivFormhead2 = ivFormhead2;
    this.llFormheadRow1 = llFormheadRow1;
    this.llFormheadRow2 = llFormheadRow2;
    this.llFormheadRow2spacer = llFormheadRow2spacer;
    this.llFormheadRow3 = llFormheadRow3;
    this.llFormheadRow3spacer = llFormheadRow3spacer;
    this.llFormheadRow4 = llFormheadRow4;
    this.llFormheadRow4spacer = llFormheadRow4spacer;
    this.llFormheadRow5 = llFormheadRow5;
    this.llFormheadRow5spacer = llFormheadRow5spacer;
    this.loadFromProgress = loadFromProgress;
    this.txtFormheadRow1date = txtFormheadRow1date;
    this.txtFormheadRow1title = txtFormheadRow1title;
    this.txtFormheadRow2distance = txtFormheadRow2distance;
    this.txtFormheadRow2subtitle = txtFormheadRow2subtitle;
    this.txtFormheadRow3address = txtFormheadRow3address;
    this.txtFormheadRow5abstract = txtFormheadRow5abstract;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout that was passed to bind, the top of the bound tree.
    return rootView;
  }

  @NonNull
  public static FragmentFormheadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root element's layout attributes are not resolved against
    // any container and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormheadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters for the root, while attachToRoot is
    // false so attaching is left to the check below.
    View root = inflater.inflate(R.layout.fragment_formhead, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null; addView places the root as the last
      // child of parent.
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing view throws only after root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentFormheadBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookups run top to bottom in a fixed sequence, so when several views are absent the one
    // reported is the first in this order, e.g. a layout lacking both iv_formhead_1 and
    // loadFromProgress reports iv_formhead_1.
    missingId: {
      id = R.id.fl_formhead_separator;
      // findChildViewById returns null when no view below rootView has the id, which is what
      // triggers the break.
      FrameLayout flFormheadSeparator = ViewBindings.findChildViewById(rootView, id);
      if (flFormheadSeparator == null) {
        break missingId;
      }

      id = R.id.icon_formhead_row1favourite;
      IconTextView iconFormheadRow1favourite = ViewBindings.findChildViewById(rootView, id);
      if (iconFormheadRow1favourite == null) {
        break missingId;
      }

      id = R.id.icon_formhead_row1replied;
      IconTextView iconFormheadRow1replied = ViewBindings.findChildViewById(rootView, id);
      if (iconFormheadRow1replied == null) {
        break missingId;
      }

      id = R.id.icon_formhead_row1state;
      IconTextView iconFormheadRow1state = ViewBindings.findChildViewById(rootView, id);
      if (iconFormheadRow1state == null) {
        break missingId;
      }

      id = R.id.icon_formhead_upload;
      ImageView iconFormheadUpload = ViewBindings.findChildViewById(rootView, id);
      if (iconFormheadUpload == null) {
        break missingId;
      }

      id = R.id.include_formhead_row4dynamic;
      // The include is found by the id on the include element, which stands for the included
      // layout's root view.
      View includeFormheadRow4dynamic = ViewBindings.findChildViewById(rootView, id);
      if (includeFormheadRow4dynamic == null) {
        break missingId;
      }
      // The nested binding is built right after its root is found, before the remaining lookups,
      // so anything it raises comes before the later ids are checked.
      ViewBoxItemTablelayoutBinding binding_includeFormheadRow4dynamic = ViewBoxItemTablelayoutBinding.bind(includeFormheadRow4dynamic);

      id = R.id.iv_formhead_1;
      ImageView ivFormhead1 = ViewBindings.findChildViewById(rootView, id);
      if (ivFormhead1 == null) {
        break missingId;
      }

      id = R.id.iv_formhead_2;
      ImageView ivFormhead2 = ViewBindings.findChildViewById(rootView, id);
      if (ivFormhead2 == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row1;
      LinearLayout llFormheadRow1 = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow1 == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row2;
      LinearLayout llFormheadRow2 = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow2 == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row2spacer;
      // Spacers are fetched as plain View, so a view of any type with this id satisfies the
      // lookup.
      View llFormheadRow2spacer = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow2spacer == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row3;
      LinearLayout llFormheadRow3 = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow3 == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row3spacer;
      View llFormheadRow3spacer = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow3spacer == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row4;
      LinearLayout llFormheadRow4 = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow4 == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row4spacer;
      View llFormheadRow4spacer = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow4spacer == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row5;
      LinearLayout llFormheadRow5 = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow5 == null) {
        break missingId;
      }

      id = R.id.ll_formhead_row5spacer;
      View llFormheadRow5spacer = ViewBindings.findChildViewById(rootView, id);
      if (llFormheadRow5spacer == null) {
        break missingId;
      }

      id = R.id.loadFromProgress;
      CircularProgressIndicator loadFromProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadFromProgress == null) {
        break missingId;
      }

      id = R.id.txt_formhead_row1date;
      // The lookup is generic and the assignment casts the result, so a view of another class with
      // this id fails with ClassCastException here rather than being reported as missing.
      MaterialTextView txtFormheadRow1date = ViewBindings.findChildViewById(rootView, id);
      if (txtFormheadRow1date == null) {
        break missingId;
      }

      id = R.id.txt_formhead_row1title;
      MaterialTextView txtFormheadRow1title = ViewBindings.findChildViewById(rootView, id);
      if (txtFormheadRow1title == null) {
        break missingId;
      }

      id = R.id.txt_formhead_row2distance;
      MaterialTextView txtFormheadRow2distance = ViewBindings.findChildViewById(rootView, id);
      if (txtFormheadRow2distance == null) {
        break missingId;
      }

      id = R.id.txt_formhead_row2subtitle;
      MaterialTextView txtFormheadRow2subtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtFormheadRow2subtitle == null) {
        break missingId;
      }

      id = R.id.txt_formhead_row3address;
      MaterialTextView txtFormheadRow3address = ViewBindings.findChildViewById(rootView, id);
      if (txtFormheadRow3address == null) {
        break missingId;
      }

      id = R.id.txt_formhead_row5abstract;
      MaterialTextView txtFormheadRow5abstract = ViewBindings.findChildViewById(rootView, id);
      if (txtFormheadRow5abstract == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView is cast to ConstraintLayout, so a
      // layout whose root is another type throws ClassCastException instead of the missing-view
      // error.
      return new FragmentFormheadBinding((ConstraintLayout) rootView, flFormheadSeparator,
          iconFormheadRow1favourite, iconFormheadRow1replied, iconFormheadRow1state,
          iconFormheadUpload, binding_includeFormheadRow4dynamic, ivFormhead1, ivFormhead2,
          llFormheadRow1, llFormheadRow2, llFormheadRow2spacer, llFormheadRow3, llFormheadRow3spacer,
          llFormheadRow4, llFormheadRow4spacer, llFormheadRow5, llFormheadRow5spacer,
          loadFromProgress, txtFormheadRow1date, txtFormheadRow1title, txtFormheadRow2distance,
          txtFormheadRow2subtitle, txtFormheadRow3address, txtFormheadRow5abstract);
    }
    // Only reached through a break, with id holding the failing lookup's resource id;
    // getResourceName turns it into a full name of the form package:id/entry, e.g. one ending in
    // id/txt_formhead_row3address.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate either get a complete
    // binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
