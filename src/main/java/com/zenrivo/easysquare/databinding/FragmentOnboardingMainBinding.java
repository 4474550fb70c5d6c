/*
 * Gives typed access to the views of the fragment_onboarding_main layout: a background image, a
 * brand image, three landing buttons in a container, a powered-by include and two test-version
 * labels. Callers enter through inflate or bind, and bind creates the instance only after every
 * required view is found. The spacer and the two test-version labels are optional. For those three
 * views bind stores null instead of failing, so callers must check those fields for null before
 * using them.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenrivo.easysquare.R;

public final class FragmentOnboardingMainBinding implements ViewBinding {
  /**
   * bind casts the given view to ConstraintLayout, so the layout root must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bgImage;

  /**
   * Nullable because bind accepts a tree without this view, so any code reading it must handle
   * null.
   */
  @Nullable
  public final View btnSpacer;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final MaterialButton landingButton1;

  @NonNull
  public final MaterialButton landingButton2;

  @NonNull
  public final MaterialButton landingButton3;

  @NonNull
  public final ImageView loginBrandTitle;

  /**
   * Holds a binding only when this label's include exists in the inflated tree, otherwise null.
   */
  @Nullable
  public final VerticalTestVersionTextviewBinding testVersionLabelOnboardingMainFragment;

  /**
   * Filled independently of the field above, so either label, both, or neither may be null.
   */
  @Nullable
  public final VerticalTestVersionTextviewBinding testVersionLabelOnboardingMainFragmentLandscape;

  /**
   * A required include, exposed through its own binding class; a tree without it never produces an
   * instance.
   */
  @NonNull
  public final IncludePoweredByTextviewBinding textPoweredBy;

  private FragmentOnboardingMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView bgImage, @Nullable View btnSpacer, @NonNull LinearLayout buttonContainer,
      @NonNull MaterialButton landingButton1, @NonNull MaterialButton landingButton2,
      @NonNull MaterialButton landingButton3, @NonNull ImageView loginBrandTitle,
      @Nullable VerticalTestVersionTextviewBinding testVersionLabelOnboardingMainFragment,
      @Nullable VerticalTestVersionTextviewBinding testVersionLabelOnboardingMainFragmentLandscape,
      @NonNull IncludePoweredByTextviewBinding textPoweredBy) {
    this.rootView = rootView;
    this.bgImage = bgImage;
    this.btnSpacer = btnSpacer;
    this.buttonContainer = buttonContainer;
    this.landingButton1 = landingButton1;
    this.landingButton2 = landingButton2;
    this.landingButton3 = landingButton3;
    this.loginBrandTitle = loginBrandTitle;
    this.testVersionLabelOnboardingMainFragment = testVersionLabelOnboardingMainFragment;
    this.testVersionLabelOnboardingMainFragmentLandscape = testVersionLabelOnboardingMainFragmentLandscape;
    this.textPoweredBy = textPoweredBy;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the call returns this layout's root rather than the parent,
    // which bind needs; attaching happens by hand afterwards.
    View root = inflater.inflate(R.layout.fragment_onboarding_main, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingMainBinding bind(@NonNull View rootView) {
    // On a missing required view, breaks out with its ID left in `id`.
    int id;
    missingId: {
      id = R.id.bgImage;
      ImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = R.id.btn_spacer;
      // This lookup has no null check, so a missing spacer simply leaves btnSpacer null. It
      // overwrites id, but every break follows a required lookup, so the error message never names
      // an optional view.
      View btnSpacer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.landing_button_1;
      MaterialButton landingButton1 = ViewBindings.findChildViewById(rootView, id);
      if (landingButton1 == null) {
        break missingId;
      }

      id = R.id.landing_button_2;
      MaterialButton landingButton2 = ViewBindings.findChildViewById(rootView, id);
      if (landingButton2 == null) {
        break missingId;
      }

      id = R.id.landing_button_3;
      MaterialButton landingButton3 = ViewBindings.findChildViewById(rootView, id);
      if (landingButton3 == null) {
        break missingId;
      }

      id = R.id.login_brand_title;
      ImageView loginBrandTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginBrandTitle == null) {
        break missingId;
      }

      id = R.id.testVersionLabelOnboardingMainFragment;
      View testVersionLabelOnboardingMainFragment = ViewBindings.findChildViewById(rootView, id);
      VerticalTestVersionTextviewBinding binding_testVersionLabelOnboardingMainFragment;
      // The include's own bind runs only when the view exists; otherwise the field is set to null.
      if (testVersionLabelOnboardingMainFragment != null) {
        binding_testVersionLabelOnboardingMainFragment = VerticalTestVersionTextviewBinding.bind(testVersionLabelOnboardingMainFragment);
      } else {
        binding_testVersionLabelOnboardingMainFragment = null;
      }

      id = R.id.testVersionLabelOnboardingMainFragmentLandscape;
      View testVersionLabelOnboardingMainFragmentLandscape = ViewBindings.findChildViewById(rootView, id);
      VerticalTestVersionTextviewBinding binding_testVersionLabelOnboardingMainFragmentLandscape;
      if (testVersionLabelOnboardingMainFragmentLandscape != null) {
        binding_testVersionLabelOnboardingMainFragmentLandscape = VerticalTestVersionTextviewBinding.bind(testVersionLabelOnboardingMainFragmentLandscape);
      } else {
        binding_testVersionLabelOnboardingMainFragmentLandscape = null;
      }

      // Required, unlike the test labels: if this view is absent, binding is aborted.
      id = R.id.text_powered_by;
      View textPoweredBy = ViewBindings.findChildViewById(rootView, id);
      if (textPoweredBy == null) {
        break missingId;
      }
      IncludePoweredByTextviewBinding binding_textPoweredBy = IncludePoweredByTextviewBinding.bind(textPoweredBy);

      // Reached only after all required views are found. Optional views that were not found are
      // passed through as null, and the cast requires a ConstraintLayout root.
      return new FragmentOnboardingMainBinding((ConstraintLayout) rootView, bgImage, btnSpacer,
          buttonContainer, landingButton1, landingButton2, landingButton3, loginBrandTitle,
          binding_testVersionLabelOnboardingMainFragment,
          binding_testVersionLabelOnboardingMainFragmentLandscape, binding_textPoweredBy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a tree without landing_button_2 produces a message ending in
    // id/landing_button_2, and no instance is created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
