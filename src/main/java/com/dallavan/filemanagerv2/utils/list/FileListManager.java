package com.dallavan.filemanagerv2.utils.list;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dallavan.filemanagerv2.activities.CopyMoveController;
import com.dallavan.filemanagerv2.models.StorageModel;
import com.dallavan.filemanagerv2.tasks.FileTask;
import com.dallavan.filemanagerv2.utils.navigation.PathNavigator;
import com.lethre.filemanager.R;

/**
 * The storage screen's path bar and list mode, over the controller's current path.
 */
public class FileListManager {

    public enum Mode {
        NORMAL, SEARCH, FAVOURITE, RECYCLE_BIN
    }

    public interface Listener {
        void onStorageSelected(String path);
    }

    private final CopyMoveController controller;
    private final View emptyView;
    private final PathNavigator pathNavigator;
    private Listener listener;

    /**
     * Built once the storage screen's view is in the activity: it is then the one holding
     * scroll_path and buttons_path.
     */
    public FileListManager(FragmentActivity activity, CopyMoveController controller) {
        this.controller = controller;
        emptyView = activity.findViewById(R.id.view_empty);
        pathNavigator = new PathNavigator(activity, activity.getWindow().getDecorView());
        pathNavigator.setListener(path -> listener.onStorageSelected(path));
    }

    public FileListManager setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public String getCurrentPath() {
        return controller.currentPath.getValue();
    }

    public Mode getMode() {
        return controller.searching ? Mode.SEARCH : getPreviousMode();
    }

    /**
     * The mode of the folder itself, whether or not a search runs over it.
     */
    public Mode getPreviousMode() {
        String path = getCurrentPath();
        String bin = FileTask.getRecycleBinPath();
        return path.equals(bin) || path.startsWith(bin + "/") ? Mode.RECYCLE_BIN : Mode.NORMAL;
    }

    /**
     * Sets the current path back without pushing it on the path stack.
     */
    public void restorePath(String path) {
        controller.currentPath.setValue(path);
    }

    public void setSearchVisible(boolean visible) {
        controller.setSearching(visible);
    }

    public View getEmptyView() {
        return emptyView;
    }

    /**
     * The first bind, or a path outside the storage, starts over from the storage root (the
     * controller then fires the path again); any other path is shown in the path bar and listed.
     */
    public void bindPath(String path, boolean firstLoad, String storageRootPath, int kind, Context context,
                         int sortOrder) {
        if (firstLoad || !(path.equals(storageRootPath) || path.startsWith(storageRootPath + "/"))) {
            controller.getPathStack().clear();
            controller.navigateTo(storageRootPath);
            return;
        }
        pathNavigator.showPath(path, path.equals(storageRootPath), storageRootPath,
                storageName(storageRootPath, kind, context), context, 0);
        controller.load(path, null, true);
    }

    private String storageName(String storageRootPath, int kind, Context context) {
        for (StorageModel storage : controller.storages.getValue()) {
            if (storage.path.equals(storageRootPath)) return storage.name;
        }
        return context.getString(kind == StorageModel.KIND_INTERNAL ? R.string.internal_storage : R.string.sd_card);
    }
}
