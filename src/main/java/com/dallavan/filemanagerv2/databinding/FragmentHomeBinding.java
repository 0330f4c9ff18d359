/*
 * Gives typed access to the eighteen views of the home fragment layout. The layout is rooted in a
 * drawer that holds a content frame with a toolbar, a storage carousel, a file-type list and a
 * recent-files section, plus a navigation menu whose rows are listed individually. The static
 * factories inflate R.layout.fragment_home or bind to an existing tree, each ending in the
 * library's bind or inflateInternal and a cast to this type. FragmentHomeBindingImpl fills every
 * final field once, so callers can reach the drawer, the lists and each menu row as soon as a
 * factory returns.
 */
package com.dallavan.filemanagerv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.ui.snaphelper.GravitySnapRecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lethre.filemanager.R;

public abstract class FragmentHomeBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final ImageView icFileManager;

  @NonNull
  public final ImageView ivDeleteRecent;

  @NonNull
  public final NavigationView navMenuHome;

  @NonNull
  public final RecyclerView rvFileType;

  @NonNull
  public final RecyclerView rvRecentFile;

  /**
   * Typed as the app's own GravitySnapRecyclerView rather than plain RecyclerView. The layout must
   * declare that class for the cast in the subclass to succeed.
   */
  @NonNull
  public final GravitySnapRecyclerView rvStorage;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvFileManager;

  @NonNull
  public final ConstraintLayout view1;

  @NonNull
  public final ConstraintLayout viewContainer;

  @NonNull
  public final LinearLayout viewFavorite;

  @NonNull
  public final LinearLayout viewFeedback;

  @NonNull
  public final ConstraintLayout viewRecent;

  @NonNull
  public final LinearLayout viewRecycleBin;

  @NonNull
  public final LinearLayout viewShare;

  @NonNull
  public final LinearLayout viewVersion;

  /**
   * Eighteen views in alphabetical field order. Several share a type (five LinearLayout and three
   * ConstraintLayout, for example), so only the argument position keeps, say, viewFavorite and
   * viewFeedback from being swapped.
   */
  protected FragmentHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout, FrameLayout contentFrame, ImageView icFileManager,
      ImageView ivDeleteRecent, NavigationView navMenuHome, RecyclerView rvFileType,
      RecyclerView rvRecentFile, GravitySnapRecyclerView rvStorage, Toolbar toolbar,
      TextView tvFileManager, ConstraintLayout view1, ConstraintLayout viewContainer,
      LinearLayout viewFavorite, LinearLayout viewFeedback, ConstraintLayout viewRecent,
      LinearLayout viewRecycleBin, LinearLayout viewShare, LinearLayout viewVersion) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
    this.contentFrame = contentFrame;
    this.icFileManager = icFileManager;
    this.ivDeleteRecent = ivDeleteRecent;
    this.navMenuHome = navMenuHome;
    this.rvFileType = rvFileType;
    this.rvRecentFile = rvRecentFile;
    this.rvStorage = rvStorage;
    this.toolbar = toolbar;
    this.tvFileManager = tvFileManager;
    this.view1 = view1;
    this.viewContainer = viewContainer;
    this.viewFavorite = viewFavorite;
    this.viewFeedback = viewFeedback;
    this.viewRecent = viewRecent;
    this.viewRecycleBin = viewRecycleBin;
    this.viewShare = viewShare;
    this.viewVersion = viewVersion;
  }

  /**
   * Wraps an already inflated home tree with the default binding component.
   */
  public static FragmentHomeBinding bind(@NonNull View view) {
    return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentHomeBinding bindWithComponent(@NonNull View view, @Nullable Object component) {
    return (FragmentHomeBinding)bind(component, view, R.layout.fragment_home);
  }

  /**
   * Inflates with no parent, through inflateWithComponent and then inflateInternal with a null
   * root.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * When attachToRoot is true the drawer tree is added to root immediately; when false, root only
   * supplies layout params.
   */
  @NonNull
  public static FragmentHomeBinding inflateAttached(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflateAttachedWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentHomeBinding inflateAttachedWithComponent(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The attached inflation path ends here with the fixed layout id and casts the library's
    // result.
    return (FragmentHomeBinding)inflateInternal(inflater, R.layout.fragment_home, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentHomeBinding inflateWithComponent(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null root and false, so no container's layout params reach the drawer root.
    return (FragmentHomeBinding)inflateInternal(inflater, R.layout.fragment_home, null, false, component);
  }
}
