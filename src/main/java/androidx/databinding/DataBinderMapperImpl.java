package androidx.databinding;

import android.view.View;

import com.dallavan.filemanagerv2.databinding.ActivityPreviewListPhotoBindingImpl;
import com.dallavan.filemanagerv2.databinding.FragmentChoosePathBindingImpl;
import com.dallavan.filemanagerv2.databinding.FragmentDetailBindingImpl;
import com.dallavan.filemanagerv2.databinding.FragmentHomeBindingImpl;
import com.dallavan.filemanagerv2.databinding.FragmentStorageBindingImpl;
import com.lethre.filemanager.R;

/**
 * Written by hand in place of the mapper the data-binding compiler generates for an app:
 * DataBindingUtil creates it and asks it for the binding of each inflated layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.fragment_home) {
            return new FragmentHomeBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_choose_path) {
            return new FragmentChoosePathBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_detail) {
            return new FragmentDetailBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_storage) {
            return new FragmentStorageBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_preview_list_photo) {
            return new ActivityPreviewListPhotoBindingImpl(component, view);
        }
        return null;
    }

    /** No layout here is a merge layout, so none binds several root views. */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /** Maps a root tag, "layout/<name>_0", to its layout id; 0 for an unknown tag. */
    @Override
    public int getLayoutId(String tag) {
        switch (tag == null ? "" : tag) {
            case "layout/fragment_home_0":
                return R.layout.fragment_home;
            case "layout/fragment_choose_path_0":
                return R.layout.fragment_choose_path;
            case "layout/fragment_detail_0":
                return R.layout.fragment_detail;
            case "layout/fragment_storage_0":
                return R.layout.fragment_storage;
            case "layout/activity_preview_list_photo_0":
                return R.layout.activity_preview_list_photo;
            default:
                return 0;
        }
    }

    /** The layouts declare no variables, so there are no BR ids to name. */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
