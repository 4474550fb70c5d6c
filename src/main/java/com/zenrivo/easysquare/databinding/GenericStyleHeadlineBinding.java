/*
 * Wraps the generic_style_headline layout, whose RelativeLayout root holds a headline text, an
 * upload image, a progress indicator and three icon views. Instances come only from bind, reached
 * directly or through inflate. bind finds all six views by ID and throws a NullPointerException
 * for the first missing one, so every field is non-null afterwards.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

public final class GenericStyleHeadlineBinding implements ViewBinding {
  /**
   * bind casts the given view to RelativeLayout, so the layout's root element must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Uses the same icon_formhead_upload ID as FragmentFormheadStyle1Binding. Each lookup searches
   * only under its own root, so the two layouts do not interfere.
   */
  @NonNull
  public final ImageView iconFormheadUpload;

  @NonNull
  public final IconTextView iconGenericStyleReplied;

  @NonNull
  public final IconTextView iconGenericStyleUnread;

  @NonNull
  public final IconTextView iconGenericStyleWarning;

  @NonNull
  public final CircularProgressIndicator loadFromProgress;

  @NonNull
  public final TextView textViewGenericStyleHeadline;

  /**
   * Private; bind is its only caller and has already ruled out null for every argument.
   */
  private GenericStyleHeadlineBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView iconFormheadUpload, @NonNull IconTextView iconGenericStyleReplied,
      @NonNull IconTextView iconGenericStyleUnread, @NonNull IconTextView iconGenericStyleWarning,
      @NonNull CircularProgressIndicator loadFromProgress,
      @NonNull TextView textViewGenericStyleHeadline) {
    this.rootView = rootView;
    this.iconFormheadUpload = iconFormheadUpload;
    this.iconGenericStyleReplied = iconGenericStyleReplied;
    this.iconGenericStyleUnread = iconGenericStyleUnread;
    this.iconGenericStyleWarning = iconGenericStyleWarning;
    this.loadFromProgress = loadFromProgress;
    this.textViewGenericStyleHeadline = textViewGenericStyleHeadline;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GenericStyleHeadlineBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent supplies layout params, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GenericStyleHeadlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root, which bind needs, while
    // a given parent still supplies its layout params.
    View root = inflater.inflate(R.layout.generic_style_headline, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the six views in field order. Any null leaves the labelled block before the
   * constructor call is reached.
   */
  @NonNull
  public static GenericStyleHeadlineBinding bind(@NonNull View rootView) {
    // On a missing required view, breaks out with its ID left in `id`.
    int id;
    missingId: {
      id = R.id.icon_formhead_upload;
      ImageView iconFormheadUpload = ViewBindings.findChildViewById(rootView, id);
      if (iconFormheadUpload == null) {
        break missingId;
      }

      id = R.id.iconGenericStyle_replied;
      IconTextView iconGenericStyleReplied = ViewBindings.findChildViewById(rootView, id);
      if (iconGenericStyleReplied == null) {
        break missingId;
      }

      id = R.id.iconGenericStyle_unread;
      IconTextView iconGenericStyleUnread = ViewBindings.findChildViewById(rootView, id);
      if (iconGenericStyleUnread == null) {
        break missingId;
      }

      id = R.id.iconGenericStyle_warning;
      IconTextView iconGenericStyleWarning = ViewBindings.findChildViewById(rootView, id);
      if (iconGenericStyleWarning == null) {
        break missingId;
      }

      id = R.id.loadFromProgress;
      CircularProgressIndicator loadFromProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadFromProgress == null) {
        break missingId;
      }

      id = R.id.textViewGenericStyle_Headline;
      TextView textViewGenericStyleHeadline = ViewBindings.findChildViewById(rootView, id);
      if (textViewGenericStyleHeadline == null) {
        break missingId;
      }

      // Reached only when all six views were found; the cast throws ClassCastException if rootView
      // is not a RelativeLayout.
      return new GenericStyleHeadlineBinding((RelativeLayout) rootView, iconFormheadUpload,
          iconGenericStyleReplied, iconGenericStyleUnread, iconGenericStyleWarning,
          loadFromProgress, textViewGenericStyleHeadline);
    }
    // Names the first missing view in lookup order, e.g.
    // "com.zenrivo.easysquare:id/loadFromProgress", even if later views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on failure, so callers never see an instance with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
