/*
 * Holds typed references to the views of the profile form layout, so callers reach them without
 * repeated id lookups. Instances come only through bind. It is called either on an existing view
 * tree or from inflate, which first inflates R.layout.content_profile. bind resolves each of the
 * 27 child views by id, then either constructs the object with all of them or throws with the name
 * of the first id it could not find. A returned binding therefore never holds a null field, and
 * its root and fields stay fixed after construction.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.R;

/**
 * Implements ViewBinding so that generic code can reach the root through getRoot, while the form's
 * views are exposed as public final fields.
 */
public final class ContentProfileBinding implements ViewBinding {
  /**
   * The same view that was handed to bind, cast there to ConstraintLayout, so the layout's top
   * element has to be a ConstraintLayout for bind to succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoCompleteTextView autocompletetextProfileTitle;

  @NonNull
  public final MaterialButton btnProfilePrimary;

  @NonNull
  public final MaterialButton btnProfileSecondary;

  @NonNull
  public final MaterialCheckBox checkProfilePostmail;

  /**
   * Typed as TextInputLayout, not as a text widget, so code that reads or writes the salutation
   * goes through the layout's API.
   */
  @NonNull
  public final TextInputLayout dropdownMenuProfileSalutation;

  @NonNull
  public final TextInputEditText textinputedittextProfileBirth;

  @NonNull
  public final TextInputEditText textinputedittextProfileFirst;

  @NonNull
  public final TextInputEditText textinputedittextProfileLast;

  @NonNull
  public final TextInputEditText textinputedittextProfileMail;

  @NonNull
  public final TextInputEditText textinputedittextProfileNumber;

  @NonNull
  public final TextInputEditText textinputedittextProfilePhone;

  @NonNull
  public final TextInputEditText textinputedittextProfilePlace;

  @NonNull
  public final TextInputEditText textinputedittextProfilePlz;

  @NonNull
  public final TextInputEditText textinputedittextProfileStreet;

  @NonNull
  public final TextInputLayout textinputlayoutProfileBirth;

  @NonNull
  public final TextInputLayout textinputlayoutProfileFirst;

  @NonNull
  public final TextInputLayout textinputlayoutProfileLast;

  @NonNull
  public final TextInputLayout textinputlayoutProfileMail;

  @NonNull
  public final TextInputLayout textinputlayoutProfileNumber;

  @NonNull
  public final TextInputLayout textinputlayoutProfilePhone;

  @NonNull
  public final TextInputLayout textinputlayoutProfilePlace;

  @NonNull
  public final TextInputLayout textinputlayoutProfilePlz;

  @NonNull
  public final TextInputLayout textinputlayoutProfileStreet;

  @NonNull
  public final TextView textviewProfilePostmail;

  @NonNull
  public final TextView textviewProfileTitleaddress;

  @NonNull
  public final TextView textviewProfileTitlecontact;

  @NonNull
  public final TextView textviewProfileTitleprofile;

  /**
   * Private, so the only way to an instance is bind, after all 27 lookups succeeded. Many
   * parameters share a type, so swapping two of them in the call at the end of bind would still
   * compile but wire a field to the wrong view; the argument order there must follow this
   * parameter list exactly.
   */
  private ContentProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoCompleteTextView autocompletetextProfileTitle,
      @NonNull MaterialButton btnProfilePrimary, @NonNull MaterialButton btnProfileSecondary,
      @NonNull MaterialCheckBox checkProfilePostmail,
      @NonNull TextInputLayout dropdownMenuProfileSalutation,
      @NonNull TextInputEditText textinputedittextProfileBirth,
      @NonNull TextInputEditText textinputedittextProfileFirst,
      @NonNull TextInputEditText textinputedittextProfileLast,
      @NonNull TextInputEditText textinputedittextProfileMail,
      @NonNull TextInputEditText textinputedittextProfileNumber,
      @NonNull TextInputEditText textinputedittextProfilePhone,
      @NonNull TextInputEditText textinputedittextProfilePlace,
      @NonNull TextInputEditText textinputedittextProfilePlz,
      @NonNull TextInputEditText textinputedittextProfileStreet,
      @NonNull TextInputLayout textinputlayoutProfileBirth,
      @NonNull TextInputLayout textinputlayoutProfileFirst,
      @NonNull TextInputLayout textinputlayoutProfileLast,
      @NonNull TextInputLayout textinputlayoutProfileMail,
      @NonNull TextInputLayout textinputlayoutProfileNumber,
      @NonNull TextInputLayout textinputlayoutProfilePhone,
      @NonNull TextInputLayout textinputlayoutProfilePlace,
      @NonNull TextInputLayout textinputlayoutProfilePlz,
      @NonNull TextInputLayout textinputlayoutProfileStreet,
      @NonNull TextView textviewProfilePostmail, @NonNull TextView textviewProfileTitleaddress,
      @NonNull TextView textviewProfileTitlecontact,
      @NonNull TextView textviewProfileTitleprofile) {
    this.rootView = rootView;
    this.autocompletetextProfileTitle = autocompletetextProfileTitle;
    this.btnProfilePrimary = btnProfilePrimary;
    this.btnProfileSecondary = btnProfileSecondary;
    this.checkProfilePostmail = checkProfilePostmail;
    this.dropdownMenuProfileSalutation = dropdownMenuProfileSalutation;
    this.textinputedittextProfileBirth = textinputedittextProfileBirth;
    this.textinputedittextProfileFirst = textinputedittextProfileFirst;
    this.textinputedittextProfileLast = textinputedittextProfileLast;
    this.textinputedittextProfileMail = textinputedittextProfileMail;
    this.textinputedittextProfileNumber = textinputedittextProfileNumber;
    this.textinputedittextProfilePhone = textinputedittextProfilePhone;
    this.textinputedittextProfilePlace = textinputedittextProfilePlace;
    this.textinputedittextProfilePlz = textinputedittextProfilePlz;
    this.textinputedittextProfileStreet = textinputedittextProfileStreet;
    this.textinputlayoutProfileBirth = textinputlayoutProfileBirth;
    this.textinputlayoutProfileFirst = textinputlayoutProfileFirst;
    this.textinputlayoutProfileLast = textinputlayoutProfileLast;
    this.textinputlayoutProfileMail = textinputlayoutProfileMail;
    this.textinputlayoutProfileNumber = textinputlayoutProfileNumber;
    this.textinputlayoutProfilePhone = textinputlayoutProfilePhone;
    this.textinputlayoutProfilePlace = textinputlayoutProfilePlace;
    this.textinputlayoutProfilePlz = textinputlayoutProfilePlz;
    this.textinputlayoutProfileStreet = textinputlayoutProfileStreet;
    this.textviewProfilePostmail = textviewProfilePostmail;
    this.textviewProfileTitleaddress = textviewProfileTitleaddress;
    this.textviewProfileTitlecontact = textviewProfileTitlecontact;
    this.textviewProfileTitleprofile = textviewProfileTitleprofile;
  }

  /**
   * Returns the narrower ConstraintLayout type allowed by the override, so callers needing
   * layout-specific methods don't have to cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for no parent and no attaching; the root then gets no parent-derived layout params
   * during inflation, so whoever adds it to a container later supplies them or gets the
   * container's defaults.
   */
  @NonNull
  public static ContentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the true branch calls addView on
   * it.
   */
  @NonNull
  public static ContentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching: the parent still lets LayoutInflater
    // build matching layout params, and the returned view stays the layout's own root, which bind
    // needs. Passing true would return the parent instead.
    View root = inflater.inflate(R.layout.content_profile, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so if bind then throws, the half-bound root is already
      // inside parent.
      parent.addView(root);
    }
    // Any required id absent from the inflated layout surfaces here as the exception from bind
    // rather than as a null field later.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is this layout's ConstraintLayout, not only on one inflated
   * by the methods above; the cast to ConstraintLayout is only reached after every lookup has
   * succeeded.
   */
  @NonNull
  public static ContentProfileBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the search.
    int id;
    // Every failed check breaks out of this labeled block, skipping the return inside it and
    // landing on the throw below with id still holding the failed lookup. Example: the title field
    // and both buttons are found but the postmail checkbox is not; id equals
    // R.id.check_profile_postmail at the break, and the message ends in
    // ":id/check_profile_postmail".
    missingId: {
      // id is assigned in a variable rather than passed inline so that, after a break, it still
      // names the view that was not found.
      id = R.id.autocompletetext_profile_title;
      // The generic result type is taken from the variable, so a view that exists under this id
      // but has another class fails with ClassCastException here, not with the missing-view
      // message.
      AutoCompleteTextView autocompletetextProfileTitle = ViewBindings.findChildViewById(rootView, id);
      if (autocompletetextProfileTitle == null) {
        break missingId;
      }

      id = R.id.btn_profile_primary;
      MaterialButton btnProfilePrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnProfilePrimary == null) {
        break missingId;
      }

      id = R.id.btn_profile_secondary;
      MaterialButton btnProfileSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileSecondary == null) {
        break missingId;
      }

      id = R.id.check_profile_postmail;
      MaterialCheckBox checkProfilePostmail = ViewBindings.findChildViewById(rootView, id);
      if (checkProfilePostmail == null) {
        break missingId;
      }

      id = R.id.dropdown_menu_profile_salutation;
      // The lookup order fixes which id is reported when several are missing: this sequence, not
      // the order of the views in the layout.
      TextInputLayout dropdownMenuProfileSalutation = ViewBindings.findChildViewById(rootView, id);
      if (dropdownMenuProfileSalutation == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_birth;
      TextInputEditText textinputedittextProfileBirth = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfileBirth == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_first;
      TextInputEditText textinputedittextProfileFirst = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfileFirst == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_last;
      TextInputEditText textinputedittextProfileLast = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfileLast == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_mail;
      TextInputEditText textinputedittextProfileMail = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfileMail == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_number;
      TextInputEditText textinputedittextProfileNumber = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfileNumber == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_phone;
      TextInputEditText textinputedittextProfilePhone = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfilePhone == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_place;
      TextInputEditText textinputedittextProfilePlace = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfilePlace == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_plz;
      TextInputEditText textinputedittextProfilePlz = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfilePlz == null) {
        break missingId;
      }

      id = R.id.textinputedittext_profile_street;
      TextInputEditText textinputedittextProfileStreet = ViewBindings.findChildViewById(rootView, id);
      if (textinputedittextProfileStreet == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_birth;
      TextInputLayout textinputlayoutProfileBirth = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfileBirth == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_first;
      TextInputLayout textinputlayoutProfileFirst = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfileFirst == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_last;
      TextInputLayout textinputlayoutProfileLast = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfileLast == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_mail;
      TextInputLayout textinputlayoutProfileMail = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfileMail == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_number;
      TextInputLayout textinputlayoutProfileNumber = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfileNumber == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_phone;
      TextInputLayout textinputlayoutProfilePhone = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfilePhone == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_place;
      TextInputLayout textinputlayoutProfilePlace = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfilePlace == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_plz;
      TextInputLayout textinputlayoutProfilePlz = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfilePlz == null) {
        break missingId;
      }

      id = R.id.textinputlayout_profile_street;
      TextInputLayout textinputlayoutProfileStreet = ViewBindings.findChildViewById(rootView, id);
      if (textinputlayoutProfileStreet == null) {
        break missingId;
      }

      id = R.id.textview_profile_postmail;
      TextView textviewProfilePostmail = ViewBindings.findChildViewById(rootView, id);
      if (textviewProfilePostmail == null) {
        break missingId;
      }

      id = R.id.textview_profile_titleaddress;
      TextView textviewProfileTitleaddress = ViewBindings.findChildViewById(rootView, id);
      if (textviewProfileTitleaddress == null) {
        break missingId;
      }

      id = R.id.textview_profile_titlecontact;
      TextView textviewProfileTitlecontact = ViewBindings.findChildViewById(rootView, id);
      if (textviewProfileTitlecontact == null) {
        break missingId;
      }

      id = R.id.textview_profile_titleprofile;
      TextView textviewProfileTitleprofile = ViewBindings.findChildViewById(rootView, id);
      if (textviewProfileTitleprofile == null) {
        break missingId;
      }

      // Reached only when all 27 lookups returned non-null views; the arguments go in the
      // constructor's parameter order.
      return new ContentProfileBinding((ConstraintLayout) rootView, autocompletetextProfileTitle,
          btnProfilePrimary, btnProfileSecondary, checkProfilePostmail,
          dropdownMenuProfileSalutation, textinputedittextProfileBirth, textinputedittextProfileFirst,
          textinputedittextProfileLast, textinputedittextProfileMail, textinputedittextProfileNumber,
          textinputedittextProfilePhone, textinputedittextProfilePlace, textinputedittextProfilePlz,
          textinputedittextProfileStreet, textinputlayoutProfileBirth, textinputlayoutProfileFirst,
          textinputlayoutProfileLast, textinputlayoutProfileMail, textinputlayoutProfileNumber,
          textinputlayoutProfilePhone, textinputlayoutProfilePlace, textinputlayoutProfilePlz,
          textinputlayoutProfileStreet, textviewProfilePostmail, textviewProfileTitleaddress,
          textviewProfileTitlecontact, textviewProfileTitleprofile);
    }
    // getResourceName yields the full "package:type/entry" form, for example
    // "<package>:id/btn_profile_primary", which the message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    // Every break out of the block ends here, so bind either returns a fully populated binding or
    // throws; it never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
