/*
 * Concrete binding for the photo preview layout. It collects the seven views in one tree walk,
 * hands them to the parent constructor and tracks a single dirty flag. No variables or observable
 * fields are bound, so executeBindings only clears the flag and never writes to a view.
 */
package com.dallavan.filemanagerv2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lethre.filemanager.R;

public class ActivityPreviewListPhotoBindingImpl extends ActivityPreviewListPhotoBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps each view id to its slot in the array that mapBindings fills. Slot 0 is not listed here;
   * the private constructor reads it as rootLayout.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.rv_images, 2);
    sViewsWithIds.put(R.id.view, 3);
    sViewsWithIds.put(R.id.iv_share, 4);
    sViewsWithIds.put(R.id.iv_detail, 5);
    sViewsWithIds.put(R.id.iv_delete, 6);
    sViewsWithIds.put(R.id.iv_add_to_favorite, 7);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Starts at -1 so that hasPendingBindings reports true from construction until the first
   * executeBindings sets it to 0.
   */
  private long dirtyFlags = -1L;

  public ActivityPreviewListPhotoBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The 8 is the array length, slots 0 through 7, which is one more than the highest index (7)
    // put in sViewsWithIds, so every slot fits.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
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
    // Runs after the lock is released and schedules a pass that ends in executeBindings clearing
    // the flag.
    requestRebind();
  }

  private ActivityPreviewListPhotoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Matches array slots to the parent's parameter order. For example, bindings[7]
    // (iv_add_to_favorite) goes first to ivAddToFavorite and bindings[3] (view) goes last. If the
    // layout gave an id to a view of another type, this cast would throw.
    super(bindingComponent, root, 0, (ImageView) bindings[7], (ImageView) bindings[6], (ImageView) bindings[5], (ImageView) bindings[4], (RecyclerView) bindings[2], (Toolbar) bindings[1], (ConstraintLayout) bindings[3]);
    this.rootLayout = (ConstraintLayout) bindings[0];
    // Clears the root's binding tag once mapBindings has used it. setRootTag then stores this
    // binding on root so it can be looked up from the view later.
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
