/*
 * Exposes the eight views of the detail fragment layout: an app bar with toolbar, a document
 * section holding its own list, a swipe-to-refresh file list, an empty-state container and an ad
 * banner frame. The static factories inflate R.layout.fragment_detail or bind to an existing tree,
 * always through the library's bind or inflateInternal, and cast the result.
 * FragmentDetailBindingImpl supplies the views to the constructor, so each final field holds one
 * view for the life of the binding.
 */
package com.dallavan.filemanagerv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.lethre.filemanager.R;

public abstract class FragmentDetailBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final FrameLayout layoutAdBanner;

  @NonNull
  public final RecyclerView rvDocument;

  @NonNull
  public final RecyclerView rvFile;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout viewDocument;

  @NonNull
  public final LinearLayout viewEmpty;

  /**
   * Field order is alphabetical. rvDocument and rvFile are both RecyclerView, as are viewDocument
   * and viewEmpty both LinearLayout, so the caller's argument order alone decides which list each
   * field points to.
   */
  protected FragmentDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appbar, FrameLayout layoutAdBanner, RecyclerView rvDocument, RecyclerView rvFile,
      SwipeRefreshLayout swipeRefreshLayout, Toolbar toolbar, LinearLayout viewDocument,
      LinearLayout viewEmpty) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appbar = appbar;
    this.layoutAdBanner = layoutAdBanner;
    this.rvDocument = rvDocument;
    this.rvFile = rvFile;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
    this.viewDocument = viewDocument;
    this.viewEmpty = viewEmpty;
  }

  /**
   * Binds to an already inflated tree with the default component; the view must come from this
   * layout for the cast to hold.
   */
  public static FragmentDetailBinding bind(@NonNull View view) {
    return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentDetailBinding bindWithComponent(@NonNull View view, @Nullable Object component) {
    return (FragmentDetailBinding)bind(component, view, R.layout.fragment_detail);
  }

  /**
   * Delegates with the default component, reaching inflateInternal with a null parent.
   */
  @NonNull
  public static FragmentDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * When attachToRoot is true the tree is added to root; otherwise root only shapes the layout
   * params.
   */
  @NonNull
  public static FragmentDetailBinding inflateAttached(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflateAttachedWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentDetailBinding inflateAttachedWithComponent(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both inflation forms funnel into inflateInternal with the fixed layout id, and the returned
    // binding is cast to this type.
    return (FragmentDetailBinding)inflateInternal(inflater, R.layout.fragment_detail, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentDetailBinding inflateWithComponent(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false attach means no container's layout params are applied to the root.
    return (FragmentDetailBinding)inflateInternal(inflater, R.layout.fragment_detail, null, false, component);
  }
}
