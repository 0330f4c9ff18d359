/*
 * Concrete binding for fragment_storage. The constructor walks the inflated tree once through
 * ViewDataBinding.mapBindings, which puts each view whose id is listed in sViewsWithIds into a
 * fixed slot, and then passes those slots to the typed fields of FragmentStorageBinding. The
 * layout has no variables or observed fields, so the rebind cycle only raises and clears
 * dirtyFlags.
 */
package com.dallavan.filemanagerv2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lethre.filemanager.R;

public class FragmentStorageBindingImpl extends FragmentStorageBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot 0 is taken by the root, so ids use slots 1 through 9 and the slot array needs 10
        // entries.
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.root_layout, 2);
        sViewsWithIds.put(R.id.path_bar, 3);
        sViewsWithIds.put(R.id.scroll_path, 4);
        sViewsWithIds.put(R.id.buttons_path, 5);
        sViewsWithIds.put(R.id.swipe_refresh_layout, 6);
        sViewsWithIds.put(R.id.recycler_view, 7);
        sViewsWithIds.put(R.id.view_empty, 8);
        sViewsWithIds.put(R.id.loading_bar, 9);
    }

    /**
     * The root. Not named rootLayout like in the other bindings: that name is the public search
     * header field of FragmentStorageBinding, which this field would hide.
     */
    @NonNull
    private final ConstraintLayout mboundView0;

    /**
     * Starts at -1, with all bits set, so hasPendingBindings reports true even before the
     * constructor's invalidateAll runs.
     */
    private long dirtyFlags = -1L;

    public FragmentStorageBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 10 must cover the highest slot, 9 for loading_bar, plus the root at 0.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        // Schedules executeBindings, which then clears the flag set just above.
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Uses the same monitor as hasPendingBindings and invalidateAll, so the flag is never read
        // and written at the same time.
        synchronized (this) {
            dirtyFlags = 0;
        }
    }

    private FragmentStorageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base constructor's parameter order. For example, buttonsPath comes from
        // slot 5, rootLayout from slot 2 and toolbar from slot 1.
        super(bindingComponent, root, 0, (LinearLayout) bindings[5], (ProgressBar) bindings[9],
                (TextView) bindings[3], (RecyclerView) bindings[7], (LinearLayout) bindings[2],
                (HorizontalScrollView) bindings[4], (SwipeRefreshLayout) bindings[6], (Toolbar) bindings[1],
                (LinearLayout) bindings[8]);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // bindings[0] is the root itself; clearing its tag drops the layout/fragment_storage_0
        // marker that getLayoutId reads, and setRootTag then stores this binding on the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Zero observed fields were registered, so no field change ever asks for a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Reports every variableId as handled without storing anything.
        return true;
    }
}
