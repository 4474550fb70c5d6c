/*
 * Declares typed fields for the views of the request form layout (R.layout.content_request_fsc) on
 * top of the data binding runtime. The class is abstract, so its static inflate and bind helpers
 * don't construct it. They ask ViewDataBinding for the binding that belongs to the layout id, then
 * cast the result. The overloads without a component fetch DataBindingUtil's default component and
 * delegate to the deprecated overloads that take one explicitly. The fields are set once in the
 * protected constructor.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.zenrivo.easysquare.R;

/**
 * Extends ViewDataBinding rather than ViewBinding, so getRoot and the pending-binding machinery
 * come from that base class instead of from code here.
 */
public abstract class ContentRequestFscBinding extends ViewDataBinding {
  @NonNull
  public final AutoCompleteTextView autocompletetextRequestTitle;

  @NonNull
  public final MaterialButton btnRequestPrimary;

  /**
   * Typed as the CountryCodePicker widget from the hbb20 library; the view bound to this field
   * must be of that class, or the cast at bind time fails.
   */
  @NonNull
  public final CountryCodePicker ccp;

  @NonNull
  public final ConstraintLayout clMobileNumber;

  @NonNull
  public final ConstraintLayout clPhoneNumber;

  @NonNull
  public final TextInputLayout dropdownMenuProfileSalutation;

  @NonNull
  public final TextInputEditText etMailAddress;

  /**
   * A plain EditText, unlike the other text inputs here, which are TextInputEditText, so code
   * handling all inputs alike has to stay within the EditText API.
   */
  @NonNull
  public final EditText etMobileNumber;

  @NonNull
  public final LinearLayout llMailAddress;

  @NonNull
  public final TextInputEditText textinputedittextRequestBirth;

  @NonNull
  public final TextInputEditText textinputedittextRequestFirst;

  @NonNull
  public final TextInputEditText textinputedittextRequestLast;

  @NonNull
  public final TextInputEditText textinputedittextRequestNumber;

  @NonNull
  public final TextInputEditText textinputedittextRequestPlace;

  @NonNull
  public final TextInputEditText textinputedittextRequestPlz;

  @NonNull
  public final TextInputEditText textinputedittextRequestStreet;

  @NonNull
  public final TextInputLayout textinputlayoutMailAddress;

  @NonNull
  public final TextInputLayout textinputlayoutRequestBirth;

  @NonNull
  public final TextInputLayout textinputlayoutRequestFirst;

  @NonNull
  public final TextInputLayout textinputlayoutRequestLast;

  @NonNull
  public final TextInputLayout textinputlayoutRequestNumber;

  @NonNull
  public final TextInputLayout textinputlayoutRequestPlace;

  @NonNull
  public final TextInputLayout textinputlayoutRequestPlz;

  @NonNull
  public final TextInputLayout textinputlayoutRequestStreet;

  @NonNull
  public final TextView textviewRemark;

  @NonNull
  public final TextView textviewRequestTitleprofile;

  @NonNull
  public final TextView tvInvalidMail;

  @NonNull
  public final TextView tvInvalidMobile;

  @NonNull
  public final TextView tvMailNote;

  @NonNull
  public final TextView tvMailaddrTitle;

  @NonNull
  public final TextView tvTelnumberHint;

  @NonNull
  public final TextView tvTelnumberTitle;

  /**
   * Protected, so only subclasses call it. _bindingComponent, _root and _localFieldCount are
   * passed unchanged to the base class. The view parameters are positional and many share a type,
   * so a caller that swaps two of them still compiles but binds a field to the wrong view.
   */
  protected ContentRequestFscBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AutoCompleteTextView autocompletetextRequestTitle, MaterialButton btnRequestPrimary,
      CountryCodePicker ccp, ConstraintLayout clMobileNumber, ConstraintLayout clPhoneNumber,
      TextInputLayout dropdownMenuProfileSalutation, TextInputEditText etMailAddress,
      EditText etMobileNumber, LinearLayout llMailAddress,
      TextInputEditText textinputedittextRequestBirth,
      TextInputEditText textinputedittextRequestFirst,
      TextInputEditText textinputedittextRequestLast,
      TextInputEditText textinputedittextRequestNumber,
      TextInputEditText textinputedittextRequestPlace,
      TextInputEditText textinputedittextRequestPlz,
      TextInputEditText textinputedittextRequestStreet,
      TextInputLayout textinputlayoutMailAddress, TextInputLayout textinputlayoutRequestBirth,
      TextInputLayout textinputlayoutRequestFirst, TextInputLayout textinputlayoutRequestLast,
      TextInputLayout textinputlayoutRequestNumber, TextInputLayout textinputlayoutRequestPlace,
      TextInputLayout textinputlayoutRequestPlz, TextInputLayout textinputlayoutRequestStreet,
      TextView textviewRemark, TextView textviewRequestTitleprofile, TextView tvInvalidMail,
      TextView tvInvalidMobile, TextView tvMailNote, TextView tvMailaddrTitle,
      TextView tvTelnumberHint, TextView tvTelnumberTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.autocompletetextRequestTitle = autocompletetextRequestTitle;
    this.btnRequestPrimary = btnRequestPrimary;
    this.ccp = ccp;
    this.clMobileNumber = clMobileNumber;
    this.clPhoneNumber = clPhoneNumber;
    this.dropdownMenuProfileSalutation = dropdownMenuProfileSalutation;
    this.etMailAddress = etMailAddress;
    this.etMobileNumber = etMobileNumber;
    this.llMailAddress = llMailAddress;
    this.textinputedittextRequestBirth = textinputedittextRequestBirth;
    this.textinputedittextRequestFirst = textinputedittextRequestFirst;
    this.textinputedittextRequestLast = textinputedittextRequestLast;
    this.textinputedittextRequestNumber = textinputedittextRequestNumber;
    this.textinputedittextRequestPlace = textinputedittextRequestPlace;
    this.textinputedittextRequestPlz = textinputedittextRequestPlz;
    this.textinputedittextRequestStreet = textinputedittextRequestStreet;
    this.textinputlayoutMailAddress = textinputlayoutMailAddress;
    this.textinputlayoutRequestBirth = textinputlayoutRequestBirth;
    this.textinputlayoutRequestFirst = textinputlayoutRequestFirst;
    this.textinputlayoutRequestLast = textinputlayoutRequestLast;
    this.textinputlayoutRequestNumber = textinputlayoutRequestNumber;
    this.textinputlayoutRequestPlace = textinputlayoutRequestPlace;
    this.textinputlayoutRequestPlz = textinputlayoutRequestPlz;
    this.textinputlayoutRequestStreet = textinputlayoutRequestStreet;
    this.textviewRemark = textviewRemark;
    this.textviewRequestTitleprofile = textviewRequestTitleprofile;
    this.tvInvalidMail = tvInvalidMail;
    this.tvInvalidMobile = tvInvalidMobile;
    this.tvMailNote = tvMailNote;
    this.tvMailaddrTitle = tvMailaddrTitle;
    this.tvTelnumberHint = tvTelnumberHint;
    this.tvTelnumberTitle = tvTelnumberTitle;
  }

  /**
   * Supplies DataBindingUtil's default component, which is null unless the app set one, and
   * forwards attachToRoot into the inflation itself; ContentProfileBinding instead attaches after
   * inflating.
   */
  @NonNull
  public static ContentRequestFscBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentRequestFscBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout id into root as requested and returns the binding for
    // that layout, typed by the explicit type argument.
    return ViewDataBinding.<ContentRequestFscBinding>inflateInternal(inflater, R.layout.content_request_fsc, root, attachToRoot, component);
  }

  /**
   * No parent and no attaching; the default component is fetched the same way as in the
   * three-argument overload.
   */
  @NonNull
  public static ContentRequestFscBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentRequestFscBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes null and false, so the inflated view gets no parent layout params and stays detached
    // until the caller adds it.
    return ViewDataBinding.<ContentRequestFscBinding>inflateInternal(inflater, R.layout.content_request_fsc, null, false, component);
  }

  public static ContentRequestFscBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentRequestFscBinding bind(@NonNull View view, @Nullable Object component) {
    // The base class's bind looks up the binding for the given layout id; the cast assumes the
    // view was inflated from content_request_fsc.
    return (ContentRequestFscBinding)bind(component, view, R.layout.content_request_fsc);
  }
}
