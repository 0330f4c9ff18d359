/*
 * Gives typed access to the nine views of the choose-path fragment layout: a toolbar, a horizontal
 * scroller holding a row of path buttons, a swipe-to-refresh file list, an empty-state container,
 * a type button with its label, and a frame for an ad banner. The static factories either inflate
 * R.layout.fragment_choose_path or bind to a tree that is already inflated. All of them finish in
 * the library's bind or inflateInternal and cast to this type. FragmentChoosePathBindingImpl fills
 * the final fields once in its constructor, so nothing here changes after a factory returns.
 */
package com.dallavan.filemanagerv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lethre.filemanager.R;

public abstract class FragmentChoosePathBinding extends ViewDataBinding {

    @NonNull
    public final ConstraintLayout btnType;

    @NonNull
    public final LinearLayout buttonsPath;

    @NonNull
    public final FrameLayout layoutAdBanner;

    @NonNull
    public final RecyclerView rvFile;

    @NonNull
    public final HorizontalScrollView scrollPath;

    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    @NonNull
    public final TextView textType;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final LinearLayout viewEmpty;

    /**
     * Parameters arrive in alphabetical field order, not layout order. The subclass must pass each
     * view in exactly this position, because buttonsPath and viewEmpty are both LinearLayout and a
     * swap would still compile.
     */
    protected FragmentChoosePathBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                        ConstraintLayout btnType, LinearLayout buttonsPath, FrameLayout layoutAdBanner,
                                        RecyclerView rvFile, HorizontalScrollView scrollPath, SwipeRefreshLayout swipeRefreshLayout,
                                        TextView textType, Toolbar toolbar, LinearLayout viewEmpty) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnType = btnType;
        this.buttonsPath = buttonsPath;
        this.layoutAdBanner = layoutAdBanner;
        this.rvFile = rvFile;
        this.scrollPath = scrollPath;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.textType = textType;
        this.toolbar = toolbar;
        this.viewEmpty = viewEmpty;
    }

    /**
     * Attaches to a view that was inflated from this layout elsewhere, using the default binding
     * component.
     */
    public static FragmentChoosePathBinding bind(@NonNull View view) {
        return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentChoosePathBinding bindWithComponent(@NonNull View view, @Nullable Object component) {
        return (FragmentChoosePathBinding) bind(component, view, R.layout.fragment_choose_path);
    }

    /**
     * Inflates with a null parent and attachToRoot false, so the layout params of the root are not
     * resolved against a container.
     */
    @NonNull
    public static FragmentChoosePathBinding inflate(@NonNull LayoutInflater inflater) {
        return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates against root. When attachToRoot is true the new tree is added to root at once; when
     * it is false, root only supplies layout params.
     */
    @NonNull
    public static FragmentChoosePathBinding inflateAttached(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflateAttachedWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentChoosePathBinding inflateAttachedWithComponent(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // All attached inflation goes through here with the fixed layout id; the cast relies on
        // the library returning the Impl subclass.
        return (FragmentChoosePathBinding) inflateInternal(inflater, R.layout.fragment_choose_path, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentChoosePathBinding inflateWithComponent(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Same as the attached form but with no parent, which is what inflate reaches through the
        // default component.
        return (FragmentChoosePathBinding) inflateInternal(inflater, R.layout.fragment_choose_path, null, false, component);
    }
}
