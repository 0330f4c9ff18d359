/*
 * Concrete binding for the home layout. One mapBindings walk fills eighteen slots: the drawer root
 * and content frame come from slots 0 and 1, and sixteen id-mapped views from slots 2 to 17. The
 * drawer itself serves as the root reference, so this class keeps no separate root field. Its only
 * mutable state is a dirty flag under the instance lock. With no variables or observed fields, a
 * rebind pass only clears that flag.
 */
package com.dallavan.filemanagerv2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.ui.snaphelper.GravitySnapRecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lethre.filemanager.R;

public class FragmentHomeBindingImpl extends FragmentHomeBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Indices start at 2 because slots 0 and 1 are not found by id. mapBindings fills them from the
   * binding tags on the drawer and the content frame.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.view_container, 2);
    sViewsWithIds.put(R.id.toolbar, 3);
    sViewsWithIds.put(R.id.rv_storage, 4);
    sViewsWithIds.put(R.id.rv_file_type, 5);
    sViewsWithIds.put(R.id.view_recent, 6);
    sViewsWithIds.put(R.id.view_1, 7);
    sViewsWithIds.put(R.id.iv_delete_recent, 8);
    sViewsWithIds.put(R.id.rv_recent_file, 9);
    sViewsWithIds.put(R.id.nav_menu_home, 10);
    sViewsWithIds.put(R.id.ic_file_manager, 11);
    sViewsWithIds.put(R.id.tv_file_manager, 12);
    sViewsWithIds.put(R.id.view_favorite, 13);
    sViewsWithIds.put(R.id.view_recycle_bin, 14);
    sViewsWithIds.put(R.id.view_feedback, 15);
    sViewsWithIds.put(R.id.view_share, 16);
    sViewsWithIds.put(R.id.view_version, 17);
  }

  /**
   * -1 makes hasPendingBindings true until executeBindings first clears it to 0.
   */
  private long dirtyFlags = -1L;

  public FragmentHomeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 18 slots, 0 through 17, one more than the highest index (17) used for view_version.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      dirtyFlags = 0;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 1;
    }
    requestRebind();
  }

  private FragmentHomeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // bindings[0] is the DrawerLayout root and bindings[1] the content frame. The rest are matched
    // to parameters by index, for example bindings[4] (rv_storage) must be a
    // GravitySnapRecyclerView and bindings[10] a NavigationView, or the cast throws.
    super(bindingComponent, root, 0, (DrawerLayout) bindings[0], (FrameLayout) bindings[1], (ImageView) bindings[11], (ImageView) bindings[8], (NavigationView) bindings[10], (RecyclerView) bindings[5], (RecyclerView) bindings[9], (GravitySnapRecyclerView) bindings[4], (Toolbar) bindings[3], (TextView) bindings[12], (ConstraintLayout) bindings[7], (ConstraintLayout) bindings[2], (LinearLayout) bindings[13], (LinearLayout) bindings[15], (ConstraintLayout) bindings[6], (LinearLayout) bindings[14], (LinearLayout) bindings[16], (LinearLayout) bindings[17]);
    // Both tagged views have their binding tags cleared after mapBindings reads them. setRootTag
    // then stores this binding on root.
    this.drawerLayout.setTag(null);
    this.contentFrame.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
