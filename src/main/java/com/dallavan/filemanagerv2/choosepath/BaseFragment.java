package com.dallavan.filemanagerv2.choosepath;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dallavan.filemanagerv2.activities.PreviewPhotoActivity;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.FileKindUtils;
import com.dallavan.filemanagerv2.utils.FileNavigator;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Common base of the screens hosted by HomeActivity. The context is set in onAttach, so it is
 * ready when the two hooks run from onViewCreated.
 */
public class BaseFragment extends Fragment {
    protected Context context;
    protected boolean isPaused;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onFragmentReady();
        setupObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Called once the view exists.
     */
    public void onFragmentReady() {
    }

    /**
     * Called once the view exists, right after onFragmentReady.
     */
    public void setupObservers() {
    }

    protected void setStatusBarColor(int colorRes) {
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(context, colorRes));
    }

    /**
     * The view of a toolbar item, used as a popup anchor. Falls back to the toolbar itself while
     * the item has no view of its own.
     */
    protected View findToolbarItemView(int id) {
        View view = requireView().findViewById(id);
        return view != null ? view : requireView().findViewById(R.id.toolbar);
    }

    protected void showFragment(Fragment fragment, int containerId, int animation) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(animation, 0)
                .add(containerId, fragment)
                .addToBackStack(null)
                .commit();
    }

    protected boolean canAccess(File file) {
        return file.canRead();
    }

    /**
     * True for the kind that opens in the photo preview (8).
     */
    protected boolean isImage(File file) {
        return FileKindUtils.getKind(file.getPath(), file.isDirectory()) == FileKindUtils.IMAGE;
    }

    /**
     * Opens the preview over the given list, at position. Code 2145 comes back with RESULT_OK
     * when the preview deleted a photo.
     */
    protected void showImageViewer(File file, ArrayList<FileItem> list, int shortcutType, int position) {
        ArrayList<String> paths = new ArrayList<>();
        for (FileItem item : list) {
            paths.add(item.getPath());
        }
        startActivityForResult(new Intent(context, PreviewPhotoActivity.class)
                .putStringArrayListExtra("extra_photo_list", paths)
                .putExtra("extra_position", position), 2145);
    }

    protected void openFile(File file, FileItem item, int shortcutType) {
        if (!FileNavigator.openInternally(item, file, context)) {
            FileNavigator.openWith(file, context, false);
        }
    }
}
