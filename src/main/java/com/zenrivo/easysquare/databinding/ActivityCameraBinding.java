/*
 * Gives code typed access to the nine views of the camera screen through final fields that the
 * constructor sets once. Callers get a binding either by inflating the layout or by binding a view
 * that was already inflated. The inflate and bind overloads without a component pass the default
 * binding component to the deprecated overloads. Subclasses look up the views themselves and hand
 * them to the protected constructor, which fixes them for the lifetime of the binding.
 */
package com.zenrivo.easysquare.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;

/**
 * Abstract holder for the views of activity_camera (portrait and landscape). Instances come only
 * from the inflate and bind methods below, which delegate to the data binding runtime to create
 * the concrete subclass of the layout variant.
 */
public abstract class ActivityCameraBinding extends ViewDataBinding {
  /**
   * Marked non-null because both orientation variants map all nine of these ids, so no field is
   * left empty in either layout.
   */
  @NonNull
  public final PreviewView cameraView;

  @NonNull
  public final ImageView flipCamera;

  @NonNull
  public final ImageView openGallery;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView readyBtn;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageView takePhoto;

  @NonNull
  public final ImageView toggleFlash;

  /**
   * The views must be passed in this fixed order, and subclasses supply them from their bindings
   * array. Swapping two arguments of the same type, such as two ImageViews, would still compile
   * but bind the wrong view.
   */
  protected ActivityCameraBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PreviewView cameraView, ImageView flipCamera, ImageView openGallery, ImageView previewImage,
      ProgressBar progressBar, TextView readyBtn, RecyclerView recyclerView, ImageView takePhoto,
      ImageView toggleFlash) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cameraView = cameraView;
    this.flipCamera = flipCamera;
    this.openGallery = openGallery;
    this.previewImage = previewImage;
    this.progressBar = progressBar;
    this.readyBtn = readyBtn;
    this.recyclerView = recyclerView;
    this.takePhoto = takePhoto;
    this.toggleFlash = toggleFlash;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCameraBinding>inflateInternal(inflater, R.layout.activity_camera, root, attachToRoot, component);
  }

  public static ActivityCameraBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCameraBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityCameraBinding)bind(component, view, R.layout.activity_camera);
  }
}
