/*
 * Exposes the views of the fragment_storage layout as typed fields and offers static factories
 * that bind or inflate that layout. Every factory funnels into ViewDataBinding's bind or
 * inflateInternal with R.layout.fragment_storage, and DataBinderMapperImpl answers that id with a
 * FragmentStorageBindingImpl, so the downcasts in the factories hold. Overloads without a
 * component fill in DataBindingUtil's default one; the concrete subclass locates the views and
 * passes them to the constructor.
 */
package com.dallavan.filemanagerv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lethre.filemanager.R;

/**
 * Typed handle to the nine views of fragment_storage. The fields are final and assigned only in
 * the constructor, so none can be swapped after binding.
 */
public abstract class FragmentStorageBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout buttonsPath;

    @NonNull
    public final ProgressBar loadingBar;

    @NonNull
    public final TextView pathBar;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final HorizontalScrollView scrollPath;

    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    @NonNull
    public final Toolbar toolbar;

    /**
     * FileListManager looks this view up by R.id.view_empty through the activity instead of
     * reading this field.
     */
    @NonNull
    public final LinearLayout viewEmpty;

    /**
     * Views arrive in alphabetical field order, buttonsPath first and viewEmpty last, so a
     * subclass must pass them in exactly that order. _localFieldCount is the number of observable
     * fields the subclass tracks; FragmentStorageBindingImpl passes 0.
     */
    protected FragmentStorageBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                     LinearLayout buttonsPath, ProgressBar loadingBar, TextView pathBar,
                                     RecyclerView recyclerView, LinearLayout rootLayout, HorizontalScrollView scrollPath,
                                     SwipeRefreshLayout swipeRefreshLayout, Toolbar toolbar, LinearLayout viewEmpty) {
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonsPath = buttonsPath;
        this.loadingBar = loadingBar;
        this.pathBar = pathBar;
        this.recyclerView = recyclerView;
        this.rootLayout = rootLayout;
        this.scrollPath = scrollPath;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.toolbar = toolbar;
        this.viewEmpty = viewEmpty;
    }

    /**
     * Binds an already inflated view through the default component. The view must come from
     * fragment_storage for the cast below to succeed.
     */
    public static FragmentStorageBinding bind(@NonNull View view) {
        return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentStorageBinding bindWithComponent(@NonNull View view, @Nullable Object component) {
        // The cast holds only because the mapper builds a FragmentStorageBindingImpl for
        // R.layout.fragment_storage; mapping that id to another class would make it throw.
        return (FragmentStorageBinding) bind(component, view, R.layout.fragment_storage);
    }

    @NonNull
    public static FragmentStorageBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root comes back detached; add it to a container
        // yourself.
        return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentStorageBinding inflateAttached(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true the inflated layout is added to root, and a non-null root also
        // supplies the layout params of the inflated view.
        return inflateAttachedWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentStorageBinding inflateAttachedWithComponent(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (FragmentStorageBinding) inflateInternal(inflater, R.layout.fragment_storage, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentStorageBinding inflateWithComponent(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // A null root with attachToRoot false means no parent layout params are applied to the
        // returned view.
        return (FragmentStorageBinding) inflateInternal(inflater, R.layout.fragment_storage, null, false, component);
    }
}
