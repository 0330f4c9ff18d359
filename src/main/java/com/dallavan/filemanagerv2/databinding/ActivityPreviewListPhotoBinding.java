/*
 * Holds typed references to the seven views of the photo preview layout and offers static
 * factories that either inflate that layout or attach to a view tree that is already inflated.
 * Every factory ends in one of two library calls, bind or inflateInternal, always with
 * R.layout.activity_preview_list_photo, and then casts the result. The object returned is an
 * ActivityPreviewListPhotoBindingImpl, whose constructor supplies the views for the fields here.
 * The fields are final and set once, so a caller can read them as soon as any factory returns.
 */
package com.dallavan.filemanagerv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lethre.filemanager.R;

public abstract class ActivityPreviewListPhotoBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivAddToFavorite;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivDetail;

  @NonNull
  public final ImageView ivShare;

  @NonNull
  public final RecyclerView rvImages;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ConstraintLayout view;

  /**
   * Receives views the subclass has already looked up. _localFieldCount goes to ViewDataBinding,
   * which sizes its observable-field listener slots from it.
   */
  protected ActivityPreviewListPhotoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivAddToFavorite, ImageView ivDelete, ImageView ivDetail, ImageView ivShare,
      RecyclerView rvImages, Toolbar toolbar, ConstraintLayout view) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivAddToFavorite = ivAddToFavorite;
    this.ivDelete = ivDelete;
    this.ivDetail = ivDetail;
    this.ivShare = ivShare;
    this.rvImages = rvImages;
    this.toolbar = toolbar;
    this.view = view;
  }

  /**
   * Wraps an existing view tree with the default binding component instead of inflating a new one.
   */
  public static ActivityPreviewListPhotoBinding bind(@NonNull View view) {
    return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPreviewListPhotoBinding bindWithComponent(@NonNull View view,
      @Nullable Object component) {
    return (ActivityPreviewListPhotoBinding)bind(component, view, R.layout.activity_preview_list_photo);
  }

  /**
   * Inflates with no parent, so the root's XML layout params are not resolved against a container;
   * use inflateAttached when the parent is known.
   */
  @NonNull
  public static ActivityPreviewListPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityPreviewListPhotoBinding inflateAttached(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflateAttachedWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityPreviewListPhotoBinding inflateAttachedWithComponent(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // Both inflation paths end here, and the cast holds because the library builds the Impl
    // subclass for this layout id.
    return (ActivityPreviewListPhotoBinding)inflateInternal(inflater, R.layout.activity_preview_list_photo, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityPreviewListPhotoBinding inflateWithComponent(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivityPreviewListPhotoBinding)inflateInternal(inflater, R.layout.activity_preview_list_photo, null, false, component);
  }
}
