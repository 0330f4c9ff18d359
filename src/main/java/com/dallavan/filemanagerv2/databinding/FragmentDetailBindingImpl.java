/*
 * Concrete binding for the detail layout. It walks the view tree once with mapBindings, takes the
 * root from slot 0 and eight id-tagged views from slots 1 to 8, and passes those eight to the
 * parent. A single dirty flag, guarded by the instance lock, is the only state that changes. Since
 * no variables are bound, executeBindings just marks the binding clean.
 */
package com.dallavan.filemanagerv2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.lethre.filemanager.R;

public class FragmentDetailBindingImpl extends FragmentDetailBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Slot numbers follow the view order in this map, 1 to 8. The root is not listed and lands in
   * slot 0.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.appbar, 1);
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(R.id.view_document, 3);
    sViewsWithIds.put(R.id.rv_document, 4);
    sViewsWithIds.put(R.id.swipe_refresh_layout, 5);
    sViewsWithIds.put(R.id.rv_file, 6);
    sViewsWithIds.put(R.id.view_empty, 7);
    sViewsWithIds.put(R.id.layout_ad_banner, 8);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Set to -1 so that hasPendingBindings is true right after construction, before invalidateAll
   * sets it to 1.
   */
  private long dirtyFlags = -1L;

  public FragmentDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // A count of 9 gives slots 0 through 8, matching the highest index (8) used for
    // layout_ad_banner.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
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

  private FragmentDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each slot is placed by the parent's parameter order. bindings[4] (rv_document) and
    // bindings[6] (rv_file) are both RecyclerView, so swapping them here would pass the cast but
    // give each field the other list.
    super(bindingComponent, root, 0, (AppBarLayout) bindings[1], (FrameLayout) bindings[8], (RecyclerView) bindings[4], (RecyclerView) bindings[6], (SwipeRefreshLayout) bindings[5], (Toolbar) bindings[2], (LinearLayout) bindings[3], (LinearLayout) bindings[7]);
    this.rootLayout = (ConstraintLayout) bindings[0];
    // Clears the root's binding tag after the walk. setRootTag then stores this binding on the
    // root so it can be looked up from the view.
    this.rootLayout.setTag(null);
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
