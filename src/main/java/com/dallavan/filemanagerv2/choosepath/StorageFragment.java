/*
 * Shows one storage volume's folders as a list and runs file actions on them: browse, search,
 * sort, select, rename, delete, create folder, favourite, share, and copy or move through
 * ChoosePathFragment. onFragmentReady ties the StorageModel from the arguments to the
 * CopyMoveController owned by HomeActivity. Its currentPath, file list and selection LiveData then
 * drive FileListManager.bindPath, showFileList and the toolbar title. Actions take their items
 * from the list selection, or from the single item whose popup menu was opened. When
 * FileNavigator.checkAccess returns 2, the step saves pendingFile and stops. onActivityResult with
 * request code 93 then keeps the granted tree and repeats the step named by
 * viewModel.newFolderPending or viewModel.currentAction.
 */
package com.dallavan.filemanagerv2.choosepath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.core.AdCache;
import com.dallavan.filemanagerv2.activities.CopyMoveController;
import com.dallavan.filemanagerv2.activities.HomeActivity;
import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.databinding.FragmentStorageBinding;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.models.StorageModel;
import com.dallavan.filemanagerv2.tasks.FileTask;
import com.dallavan.filemanagerv2.tasks.SearchLoader;
import com.dallavan.filemanagerv2.tasks.TaskCallback;
import com.dallavan.filemanagerv2.ui.ActionPickerDialog;
import com.dallavan.filemanagerv2.ui.dialogs.CreateFolderDialog;
import com.dallavan.filemanagerv2.ui.dialogs.MoreOptionsDialog;
import com.dallavan.filemanagerv2.utils.DialogUtils;
import com.dallavan.filemanagerv2.utils.FileKindUtils;
import com.dallavan.filemanagerv2.utils.FileNavigator;
import com.dallavan.filemanagerv2.utils.FileOperationUtils;
import com.dallavan.filemanagerv2.utils.Logger;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.dallavan.filemanagerv2.utils.UriUtils;
import com.dallavan.filemanagerv2.utils.list.FileListController;
import com.dallavan.filemanagerv2.utils.list.FileListManager;
import com.dallavan.filemanagerv2.utils.store.FavouritesStore;
import com.dallavan.filemanagerv2.utils.store.RecentsStore;
import com.dallavan.filemanagerv2.utils.store.RecycleBinStore;
import com.google.android.material.appbar.AppBarLayout;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One object takes the callbacks of the list manager, list controller, shared view model, toolbar
 * and popup menus, dialogs, file tasks and ChoosePathFragment, so all UI reactions meet in this
 * class and share its fields.
 */
public class StorageFragment extends BaseFragment
        implements FileListManager.Listener, SwipeRefreshLayout.OnRefreshListener,
        FileListController.Callback, CopyMoveController.Listener, Toolbar.OnMenuItemClickListener
        , MoreOptionsDialog.Listener, CreateFolderDialog.Listener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, TaskCallback.Listener, FileNavigator.PathListener, FileTask.Callback, FileNavigator.ActionListener, ChoosePathFragment.Callback {
    public static final String TAG = StorageFragment.class.getSimpleName();
    /**
     * Set in onCreateView; every view lookup goes through it, so nothing that touches the toolbar
     * or list may run before the view exists.
     */
    private FragmentStorageBinding binding;
    /**
     * actionMode values. MODE_NORMAL makes getSelectedItems read the list controller's selection;
     * MODE_SELECT makes it return only selectedItem, the item whose popup menu was opened.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SELECT = 1;

    /**
     * viewModel.currentAction values. They are read back in onActivityResult to resume an operation after
     * an access grant.
     */
    private static final int MODE_COPY = 17;
    private static final int MODE_MOVE = 18;
    private static final int MODE_DELETE = 19;
    private static final int MODE_CREATE_FOLDER = 20;
    private static final int MODE_RENAME = 22;

    /**
     * Created in onFragmentReady; holds the current path and the list mode (normal, search,
     * favourite, recycle bin) that clicks and details consult.
     */
    private FileListManager fileListManager;
    /**
     * Owns the RecyclerView adapter, its selection state, its list state and the scroll position
     * saved before navigation.
     */
    private FileListController listController;
    private ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Both are read from the arguments in onFragmentReady; storagePath and storageModel.kind are
     * passed to every bindPath call in loadPath.
     */
    private StorageModel storageModel;
    private String storagePath;
    /**
     * The CopyMoveController held by HomeActivity; path, selection, actionItems, currentAction and
     * the new-folder flags live here, so they outlast a visit to ChoosePathFragment or the system
     * picker.
     */
    private CopyMoveController viewModel;
    /**
     * One dialog reused for loading, searching and file tasks; it stays null until
     * initProgressDialog, and the show and update helpers check for null first.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True only until the first loadPath call, which passes it to bindPath and then clears it.
     */
    private boolean firstLoad = true;
    /**
     * Set by the rename dialog before doRename runs; RenameTask also reads it in the background
     * and in onPostExecute, and doRename can run again after a grant using the same value.
     */
    private String newName = null;
    private MoreOptionsDialog moreOptionsDialog;
    private int actionMode = MODE_NORMAL;
    /**
     * The item whose popup menu was opened; getSelectedItems and resetSelection use it only while
     * actionMode is MODE_SELECT.
     */
    private FileItem selectedItem;
    /**
     * Filled from the delete dialog's choice; startDeleteTask turns false into FileTask mode 1 and
     * true into mode 0.
     */
    private boolean recycleBinMode = false;
    /**
     * The canReplace answer from the rename dialog, handed to FileOperationUtils.renameFile by
     * RenameTask.
     */
    private boolean replaceExisting = false;
    private static final long RETRY_DELAY_MS = 500L; // thử lần 2 nếu < 0.5s

    /**
     * Written only in handleStorageVolume, just before the volume intent starts; onActivityResult
     * measures a failed result against it.
     */
    private long lastGrantTime = 0L;      // thời điểm launch picker lần gần nhất

    /**
     * The file or folder whose access check asked for a grant. onActivityResult accepts the
     * granted folder only if this file's absolute path contains that folder's path.
     */
    private File pendingFile = null;

    /**
     * The path from the latest onSdCardAccessRequired call; onActivityResult retries with it after
     * a quick failure of the volume intent.
     */
    private String pendingStoragePath = "";

    /**
     * Set only by requestTreePermission and cleared on a successful grant or when a failure is
     * reported.
     */
    private boolean awaitingPermission = false; // cờ phân biệt thành công/thất bại

    /**
     * The most recently shown storage picker; executeDialogAction dismisses it in both of its
     * branches.
     */
    private ActionPickerDialog storageSelectDialog;
    /**
     * The toolbar search item's action view, set in initSearchView; resetSearch calls it without a
     * null check, so it must run after initToolbar.
     */
    private SearchView searchView;

    /**
     * The toolbar navigation button steps back one level through viewModel and drops the search
     * field's focus.
     */
    private void onNavigationBack(View view) {
        viewModel.navigateBack();
        if (searchView != null) searchView.clearFocus();
    }

    /**
     * Handles the single-item popup. actionMode is MODE_SELECT here, so every selection check sees
     * only the tapped item. It returns true in every case, so the click always counts as handled,
     * even when a read-only dialog stopped the action.
     */
    private boolean onPopupItemSelected(FileItem item, MenuItem menuItem) {
        File target = new File(item.getPath());
        switch (menuItem.getItemId()) {
            case R.id.item_open_with:
                if (hasSelection()) {
                    // The item is first offered to the app's own viewers; the system chooser opens
                    // only when openInternally returns false.
                    if (!FileNavigator.openInternally(item, target, requireContext()))
                        FileNavigator.openWith(target, requireContext(), false);
                }
                break;
            case R.id.item_copy_to:
                if (hasSelection()) {
                    // A true result means a read-only dialog has already been shown for the
                    // selected folders, so the action stops there.
                    if (checkRestrictedSelection()) return true;
                    chooseDestination(MODE_COPY);
                }
                break;
            case R.id.item_move_to:
                if (hasSelection()) {
                    if (checkRestrictedSelection()) return true;
                    chooseDestination(MODE_MOVE);
                }
                break;
            case R.id.item_rename:
                if (hasSelection()) {
                    if (checkRestrictedSelection()) return true;
                    showRenameDialog();
                }
                break;
            case R.id.item_delete:
                if (hasSelection()) {
                    if (checkRestrictedSelection()) return true;
                    // An exact string comparison, so only the recycle bin folder itself counts;
                    // the flag sets the delete dialog's recycle option.
                    boolean inRecycleBin = fileListManager.getCurrentPath().equals(FileTask.getRecycleBinPath());
                    confirmDelete(inRecycleBin);
                }
                break;
            case R.id.item_share:
                if (hasSelection()) shareSelected();
                break;
            case R.id.item_detail:
                if (hasSelection()) showDetails();
                break;
        }
        return true;
    }

    /**
     * which is the index chosen in the storage picker and model is its StorageModel. Setting
     * currentAction before the destination screen opens lets onActivityResult see copy or move if
     * a grant is needed later.
     */
    private void executeDialogAction(int mode, int which, String title, StorageModel model) {
        // Below Lollipop the entry at index 1 is treated as read-only. Only the dialogs change:
        // currentAction and the selection stay as they were.
        if (isPreLollipop() && which == 1) {
            showReadOnlyDialog();
            storageSelectDialog.dismiss();
            return;
        }
        viewModel.currentAction = mode;
        // In popup mode, this puts the tapped item into viewModel.actionItems before the
        // destination screen opens.
        resetSelection();
        // The last argument is true for any picker entry other than the first.
        ChoosePathFragment fragment = ChoosePathFragment.newInstance(title, mode, model, which != 0);
        // The destination screen reports back through this fragment's ChoosePathFragment.Callback
        // methods.
        fragment.setCallback(this);
        showFragment(fragment, R.id.view_container, 0);
        storageSelectDialog.dismiss();
    }

    /**
     * Opens the system folder-tree picker with request code 93, the same code handleStorageVolume
     * uses, so onActivityResult handles both the same way. The flag is set before the version
     * check, so below Lollipop it becomes true even though no picker starts.
     */
    private void requestTreePermission(String path) {
        awaitingPermission = true; // Bắt đầu chờ kết quả
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The extra is passed to the picker as-is.
            it.putExtra("extra_path", path);
            try {
                startActivityForResult(it, 93);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only path is used: navigation goes through viewModel.navigateTo, and saveHistory and
     * position are not read.
     */
    private void openFolder(String path, boolean saveHistory, int position) {
        viewModel.navigateTo(path);
    }

    /**
     * The model is stored under "extra_storage_model", the key onFragmentReady reads back; a
     * fragment built another way would fail there on a missing argument.
     */
    public static StorageFragment newInstance(StorageModel model) {
        Bundle args = new Bundle();
        args.putSerializable("extra_storage_model", model);
        StorageFragment fragment = new StorageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Folders navigate; files open only when canAccess allows it, and otherwise a no-access
     * message is shown. Images open in a viewer that can page through every image in the current
     * list, so position must be turned from an adapter index into an index within the images only.
     */
    private void openItem(FileItem item, int position) {
        String path = item.getPath();
        boolean folder = item.isFolder();
        if (folder) {
            // The old folder's scroll position is stored in viewModel before the path changes;
            // savedPosition is reset so the next folder starts from its top.
            Logger.log("xxx previous position save : " + listController.getSavedPosition());
            viewModel.saveScroll(listController.getSavedPosition());
            viewModel.savedPosition = 0;
            openFolder(path, false, 0);
        } else {
            File file = new File(item.getPath());
            if (canAccess(file)) {
                int kind = FileKindUtils.getKind(file.getPath(), file.isDirectory());
                // files of this kind open in a viewer over all siblings of the same kind
                if (kind == FileKindUtils.IMAGE) {
                    // Only the items the list controller holds are scanned, in its order; folders
                    // and other kinds are left out.
                    ArrayList<FileItem> itemArrayList = new ArrayList<>();
                    itemArrayList.clear();
                    for (int i = 0; i < listController.getFiles().size(); i++) {
                        int itemKind = FileKindUtils.getKind(new File(listController.getFiles().get(i).getPath()).getAbsolutePath(), new File(listController.getFiles().get(i).getPath()).isDirectory());
                        if (itemKind == FileKindUtils.IMAGE)
                            itemArrayList.add(listController.getFiles().get(i));
                    }
                    Logger.log("xxx position before sort: " + position);
                    // Example: list [Docs, a.jpg, b.txt, c.jpg] with c.jpg tapped at position 3
                    // gives image list [a.jpg, c.jpg], so position becomes 1. If no path matches,
                    // the adapter position is kept.
                    for (int i = 0; i < itemArrayList.size(); i++) {
                        if (item.getPath().equals(itemArrayList.get(i).getPath())) {
                            position = i;
                            break;
                        }
                    }
                    Logger.log("xxx position after sort: " + position);
                    showImageViewer(file, itemArrayList, -1, position);
                } else {
                    // Non-image files go to openFile with -1 as the third argument, as the image
                    // viewer call also passes.
                    openFile(file, item, -1);
                }
            } else {
                FileNavigator.showNoAccess(requireActivity(), new File(item.getPath()));
            }
        }
    }

    /**
     * The mode is captured by the picker's lambda and applied only when the user picks an entry.
     */
    private void chooseDestination(int mode) {
        showStorageDialog(mode);
    }

    /**
     * Returns the screen to a plain listing after an action. Depth, selection mode, selected
     * items, action code and search are all reset before the current path reloads with the refresh
     * spinner on. resetSearch needs searchView, so this must not run before initToolbar.
     */
    private void refreshAfterOperation() {
        viewModel.listDepth = 0;
        viewModel.setSelectionMode(false);
        viewModel.clearSelectedItems();
        viewModel.setAction(16);
        viewModel.resetState();
        viewModel.refreshRecents();
        resetSearch();
        reloadList(true, true);
    }

    private void refreshRecents() {
        viewModel.refreshRecents();
    }

    /**
     * Acts only when exactly one item is selected. It works on a copy, so pointing the copy at its
     * original location does not change the item shown in the list.
     */
    private void showDetails() {
        ArrayList<FileItem> selected = getSelectedItems();
        if (selected.size() == 1) {
            FileItem copy = selected.get(0).copy();
            FileListManager.Mode mode = fileListManager.getMode();
            Logger.debug(TAG, "details modeLayout=" + mode.name());

            // A search keeps the mode it started from, so a search begun in the recycle bin still
            // maps its results back to their original paths.
            if (mode == FileListManager.Mode.SEARCH) {
                mode = fileListManager.getPreviousMode();
            }
            if (mode == FileListManager.Mode.RECYCLE_BIN) {
                copy.setPath(RecycleBinStore.getOriginalPath(copy.getPath()));
            }
            DialogUtils.showDetailsDialog(requireContext(), copy);
        }
    }

    /**
     * updateState receives null and true, and any active search is ended as well.
     */
    private void clearSelection() {
        viewModel.updateState(null, true);
        if (viewModel.isSearchActive())
            viewModel.setSearching(false);
    }

    /**
     * Adds the selected items to favourites, skipping those already there. Example: a.txt and
     * b.txt selected with b.txt already a favourite: only a.txt is added, and a dialog lists b.txt
     * instead of the success toast. The selection is read first, then switched off on the list
     * controller.
     */
    private void addToFavourite() {
        ArrayList<FileItem> itemList = getSelectedItems();
        listController.setSelectionEnabled(false);
        Logger.debug(TAG, "actionFavourite:listSelected_size=" + itemList.size());
        ArrayList<FileItem> duplicates = FavouritesStore.findDuplicates(itemList);
        // removeAll uses FileItem.equals, so findDuplicates must return items that compare equal
        // to the selected ones.
        itemList.removeAll(duplicates);
        Logger.debug(TAG, "actionFavourite:listDuplicated_size=" + itemList.size() + "_dup=" + duplicates.size());
        FavouritesStore.add(itemList);
        if (duplicates.size() > 0) {
            ArrayList<String> nameList = FileOperationUtils.toNameList(duplicates);
            String dup = FileOperationUtils.formatNames(nameList);
            String title = getString(R.string.file_duplicated);
            DialogUtils.showMessageDialog(requireContext(), title, dup);
        } else {
            String msg = getString(R.string.add_favorite) + " " + getString(R.string.operation_successfully);
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
        }
        // Runs on both outcomes, so the selection and search are always reset afterwards.
        refreshAfterOperation();
    }

    /**
     * Renames the single selected item to newName in the same folder. Example: /a/old.txt with
     * newName "new.txt" gives /a/new.txt. It returns quietly when there is no name or not exactly
     * one item. It can run again from onActivityResult after a grant, reusing the stored newName
     * and the current selection.
     */
    private void doRename() {
        if (newName == null) {
            return;
        }
        viewModel.setAction(MODE_RENAME);
        ArrayList<FileItem> list = new ArrayList<>();
        list.clear();
        list.addAll(getSelectedItems());
        Logger.log("xxx selectedSize:   " + list.size());
        if (list.size() != 1) {
            return;
        }
        FileItem file = list.get(0);
        File f = new File(file.getPath());
        String parent = f.getParent();
        File dst = new File(parent, newName);
        // A result of 2 means the parent folder needs a grant: the item is saved as pendingFile
        // and nothing is renamed yet.
        int result = FileNavigator.checkAccess(requireActivity(), f.getParentFile(), this);
        Logger.debug("TEST_FOLDER", "renameTo: " + result + "_name=" + newName);
        if (result == 2) {
            Logger.log("xxx rename jumto result");
            pendingFile = f;
            return;
        } else {
            Logger.log("xxx rename jumto result 111111");
            // An existing target is reported here only when access is already in place; after a
            // grant this check runs on the next call.
            if (dst.exists()) {
                String msg = getString(R.string.can_not_rename);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The rename runs on the shared thread pool; RenameTask reads newName and replaceExisting
        // when it runs, not when it is created.
        RenameTask task = new RenameTask(f, dst, file);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the one selected item: a file that FileNavigator.canOpen accepts goes to the internal
     * viewer or the system chooser, and a folder only shows a toast. With two or more items
     * selected nothing happens.
     */
    private void openSelectedWith() {
        ArrayList<FileItem> selected = getSelectedItems();
        if (selected.size() == 1) {
            FileItem item = selected.get(0);
            File file = new File(item.getPath());
            if (FileNavigator.canOpen(file) && file.isFile()) {
                if (hasSelection()) {
                    if (!FileNavigator.openInternally(item, file, requireContext()))
                        FileNavigator.openWith(file, requireContext(), false);
                }
            } else if (file.isDirectory()) {
                String msg = getString(R.string.needselected);
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * From Android N, the system's removable-volume access flow is used instead of
     * FileNavigator.requestAccess. The loop keeps the last removable volume in getStorageVolumes
     * order. With none found, nothing starts and no message appears. pendingStoragePath is saved
     * first so that onActivityResult can fall back to requestPermissionForPath with it.
     */
    private void handleStorageVolume(String path) {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        pendingStoragePath = path;
        Logger.debug(TAG, "storage volume ");
        if (sdkVersion >= Build.VERSION_CODES.N) {
            StorageManager storageManager = (StorageManager) requireContext().getSystemService(Context.STORAGE_SERVICE);
            Logger.debug(TAG, "storage volume 111");
            StorageVolume removableVolume = null;
            if (storageManager != null) {
                List<StorageVolume> volumes = storageManager.getStorageVolumes();
                for (StorageVolume volume : volumes) {
                    if (volume.isRemovable()) {
                        removableVolume = volume;
                    }
                    Logger.debug(TAG, "storage volume " + volume.getDescription(getContext()));
                }
            }
            if (removableVolume != null) {
                // Android 10 and later get a tree picker opened on the volume; versions 7 to 9 get
                // the volume access request for its root, as the existing comments note.
                Intent intent = null;
                // Chọn intent dựa vào phiên bản
                if (sdkVersion >= Build.VERSION_CODES.Q) { // Android 10+ (API 29+)
                    intent = removableVolume.createOpenDocumentTreeIntent();

                } else { // Android 7-9 (API 24-28)
                    intent = removableVolume.createAccessIntent(null); // Dùng null path cho root

                }
                // The start time is recorded just before the intent is sent, so onActivityResult
                // can tell a result that came back almost at once.
                lastGrantTime = System.currentTimeMillis();
                startActivityForResult(intent, 93);
            }

    } else{
        // Below Android N, the path goes straight to FileNavigator.requestAccess, which can lead
        // to requestTreePermission.
        requestPermissionForPath(path);
    }
}


/**
 * Sets a fall-down layout animation, gives the list to the controller, jumps to the position held
 * in viewModel, then starts the animation. The jump is skipped for an empty list, where there is
 * no row to scroll to.
 */
private void showList(RecyclerView rv, ArrayList<FileItem> list) {
    final LayoutAnimationController controller = AnimationUtils
            .loadLayoutAnimation(requireContext(), R.anim.layout_animation_fall_down);
    rv.setLayoutAnimation(controller);
    listController.setItems(list);
    Logger.log("xxx size: scroll to position " + viewModel.getScrollPosition());
    if (list.size() > 0) {
        listController.getLayoutManager().scrollToPositionWithOffset(viewModel.getScrollPosition(), 0);
    }
    rv.scheduleLayoutAnimation();
}


/**
 * Copies the selection before resetSelection, which rewrites viewModel.actionItems in popup
 * mode.
 */
private void showRenameDialog() {
    // A fresh list is made from the selection before resetSelection runs, so the dialog works on
    // what was selected when the menu was used.
    ArrayList<FileItem> arrayList = new ArrayList<>(getSelectedItems());
    resetSelection();
    Logger.log("xxx selectedSize:  1111 " + arrayList.size());
    if (arrayList.size() == 1) {
        FileItem file = arrayList.get(0);
        String name = file.getName();
        // The selection ends at the last dot. Examples: "photo.jpg" gives 5 and selects "photo";
        // "README" gives 6 and selects all of it; ".profile" gives 0.
        int dot_index = name.lastIndexOf(".");
        int select_index;
        if (dot_index == -1) {
            select_index = name.length();
        } else {
            // file có đuôi → chỉ chọn phần tên trước dấu .
            select_index = name.substring(0, dot_index).length();
        }
        DialogUtils.showRenameDialog(requireContext(), new DialogUtils.RenameListener() {
            @Override
            public void onRename(String newName, boolean canReplace) {
                // Names already in the current list, after trimming, and names FileNavigator
                // rejects are refused with a toast; the dialog's own handling decides whether it
                // stays open.
                if (isDuplicateName(newName) || FileNavigator.isInvalidName(newName)) {
                    String msg = getString(R.string.operation_unsuccessfully) + " " + getString(R.string.please_use_a_different_name);
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Both fields are set before doRename, which reads newName from the field
                    // rather than from this parameter.
                    replaceExisting = canReplace;
                    StorageFragment.this.newName = newName;
                    doRename();
                }
            }
        }, getString(R.string.rename), name, select_index, file);
    }
}

/**
 * In popup mode, viewModel.actionItems becomes exactly the tapped item. In list selection mode
 * it is left untouched.
 */
private void resetSelection() {
    // Popup mode rewrites viewModel.actionItems to exactly the tapped item; list selection mode
    // leaves it untouched.
    if (actionMode == MODE_SELECT) {
        viewModel.actionItems.clear();
        viewModel.actionItems.add(selectedItem);
    }
}

/**
 * viewModel flips allSelected, the adapter follows it, and the adapter's resulting selection is
 * written back so the selectedItems observer updates the toolbar title.
 */
private void toggleSelectAll() {
    viewModel.toggleSelectAll();
    listController.setAllSelected(viewModel.allSelected);
    viewModel.setSelection(listController.getAdapter().getSelection());
}

/**
 * New-folder and more-options are hidden while the search field has focus and shown again by
 * resetSearch and onSearchClosed.
 */
private void setMenuItemsVisible(boolean visible) {
    binding.toolbar.getMenu().findItem(R.id.item_new_folder).setVisible(visible);
    binding.toolbar.getMenu().findItem(R.id.item_more).setVisible(visible);
}

/**
 * A false result from share gets the same "need selected" toast as an empty selection.
 */
private void shareSelected() {
    ArrayList<FileItem> selected = getSelectedItems();
    if (!FileOperationUtils.share(requireContext(), selected)) {
        String msg = getString(R.string.needselected);
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }
}

/**
 * Compares names exactly, case-sensitive, against the trimmed input, over a copy of the files the
 * list controller holds. Example: " a.txt " matches a listed "a.txt". A null name is never a
 * duplicate.
 */
private boolean isDuplicateName(String newName) {
    if (newName == null) {
        return false;
    }
    List<FileItem> fileList = new ArrayList<>(listController.getFiles());
    for (FileItem item : fileList) {
        if (item.getName().equals(newName.trim())) {
            return true;
        }
    }
    return false;
}

/**
 * The sort callbacks pass a fixed code to sortAndReload, which hands it to viewModel.setSortType
 * unchanged.
 */
@Override
public void onSortByLargest() {
    sortAndReload(4);
}

/**
 * The folder is created in viewModel.currentPath as it stands when the dialog opens; the dialog
 * reports back through onCreateFolderRequested.
 */
private void showNewFolderDialog() {
    CreateFolderDialog createFolderDialog = new CreateFolderDialog(requireContext(), this, viewModel.currentPath.getValue());
    createFolderDialog.setupViews();
    createFolderDialog.showDialog();
}

/**
 * The entries come from viewModel.storages at the moment the dialog opens; the chosen index, title
 * and model go to executeDialogAction with the mode.
 */
private void showStorageDialog(int mode) {
    storageSelectDialog = new ActionPickerDialog(requireContext(), viewModel.storages.getValue(),
            (which, title, model) -> executeDialogAction(mode, which, title, model));
    storageSelectDialog.show();
}

/**
 * While a copy or move is pending, a folder is opened. Otherwise it enters list selection mode,
 * where items come from the adapter.
 */
@Override
public void onItemLongPressed(FileItem item) {
    clearSearchFocus();
    if (viewModel.isCopyOrMovePending()) {
        String path = item.getPath();
        if (item.isFolder()) {
            viewModel.saveScroll(listController.getSavedPosition());
            viewModel.savedPosition = 0;
            openFolder(path, false, 0);
        }
        return;
    }
    // Setting MODE_NORMAL clears any earlier popup mode, so toolbar actions now read the list
    // selection rather than the last popup item.
    actionMode = MODE_NORMAL;
    viewModel.setSelectionMode(true);
    viewModel.setSelection(listController.getAdapter().getSelection());
}

/**
 * A non-cancelable prompt for a name clash. Overwrite passes the clashing list on and then resets
 * the screen with refreshAfterOperation; Cancel only closes the dialog. The mode argument is not
 * read.
 */
@Override
public void onShowDuplicate(String fileName, ArrayList<FileItem> list, int mode) {
    Logger.debug(TAG, "onAleartDuplicatedFileDialog");
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setCancelable(false);
    builder.setTitle(getString(R.string.file_duplicated));
    builder.setMessage(getString(R.string.fileexist) + "\n" + getString(R.string.fileexist1) + "\n" + fileName);
    builder.setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            overwriteConfirmed(list);
            refreshAfterOperation();
            dialog.dismiss();
        }
    });
    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
}

/**
 * Checks run in this order: an existing name is refused with a toast, FileNavigator.canCreate can
 * stop it quietly, and checkAccess can defer it. Example: name "New" in /storage/card makes
 * /storage/card/New, then reopens /storage/card so the new folder shows.
 */
private void createFolder(String name, String targetPath) {
    File directory = new File(targetPath);
    if (new File(targetPath, name).exists()) {
        String msg = getString(R.string.folder_exist);
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
        return;
    }
    if (!FileNavigator.canCreate(directory)) {
        return;
    }
    int result = FileNavigator.checkAccess(requireActivity(), directory, StorageFragment.this);
    Logger.debug(TAG, "123deleteTo: " + result + "_name=" + targetPath);
    // pendingFile here is the target directory, so the granted tree must contain the parent
    // folder, not the new one.
    if (result == 2) {
        Logger.debug(TAG, "start request permission sd card");
        pendingFile = directory;
        // the grant resumes this creation; the flag is cleared once the folder is created
        viewModel.newFolderPending = true;
        return;
    }
    File folder = new File(targetPath, name);
    String msg;
    if (FileOperationUtils.createFolder(requireActivity(), folder)) {
        viewModel.newFolderPending = false;
        msg = "\"" + name + "\" " + getString(R.string.is_created);
        // Success reopens the parent path, which reloads the listing with the new folder in it.
        openFolder(targetPath, false, 0);
    } else msg = getString(R.string.new_folder) + ": " + getString(R.string.operation_unsuccessfully);
    Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
}

/**
 * Runs after a copy or move task: closes the dialog, reloads the folder, refreshes recents and
 * clears the selection, in that order.
 */
@Override
public void onCopyMoveFinished(int op) {
    Logger.debug(TAG, "onCopyMoveTaskFinished");
    hideProgress();
    reloadList(true, true);
    refreshRecents();
    clearSelection();
}

@Override
public void onSortByNameDescending() {
    sortAndReload(1);
}

/**
 * The isAdded check comes first because getString and requireContext fail on a detached fragment.
 */
@Override
public void onFolderTooLarge(int op) {
    if (!isAdded()) return;
    String title = getString(R.string.error);
    String message = getString(R.string.folder_too_large);
    DialogUtils.showMessageDialog(requireContext(), title, message);
}

/**
 * Hides the progress dialog first so the message dialog is not covered by it.
 */
@Override
public void onInsufficientSpace(int action) {
    hideProgress();
    DialogUtils.showMessageDialog(requireContext(), getString(R.string.in_safe),
            getString(R.string.free_space));
}

/**
 * viewModel.currentAction is held at 21 only while the alert is built, then the caller's mode is restored.
 */
@Override
public void onFailedFilesDialog(int mode, String failedFile, int action) {
    // The value is put back right after onFailedFiles returns, so it changes only for the time it
    // takes to build the alert.
    int originalMode = viewModel.currentAction;
    viewModel.currentAction = 21;
    onFailedFiles(failedFile, action);
    viewModel.currentAction = originalMode;
}

/**
 * Only mode 2 switches viewModel.currentAction temporarily. The action code is passed on to
 * onPercentUpdate, which uses it to choose the action text.
 */
@Override
public void onOperationProgress(int mode, String fileName, int action) {
    // -1 marks that currentAction was not changed and has nothing to restore.
    int originalMode = -1;
    if (mode == 2) {
        originalMode = viewModel.currentAction;
        viewModel.currentAction = 21;
    }
    onPercentUpdate(fileName, action);
    if (originalMode != -1) {
        viewModel.currentAction = originalMode;
    }
}

/**
 * The current path is reloaded. Progress shows the loading dialog and success dismisses it.
 */
public void reloadList(boolean showLoading, boolean skipAnimation) {
    // showLoading controls only the swipe spinner; the progress dialog appears when the load
    // reports progress and closes on success.
    if (showLoading) binding.swipeRefreshLayout.setRefreshing(true);
    viewModel.load(fileListManager.getCurrentPath(), new SearchLoader.Callback<ArrayList<FileItem>>() {
        @Override
        public void onProgress(FileItem item, String msg) {
            showLoadingDialog();
        }

        @Override
        public void onSuccess(ArrayList<FileItem> item) {
            hideProgress();
        }
    }, true);
}

/**
 * Closes the dialog only when it exists and is showing, so callers do not need to check its state
 * first.
 */
@Override
public void hideProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
    }
}

@Override
public void onSortBySmallest() {
    sortAndReload(5);
}

/**
 * Deletes the items in viewModel.actionItems, which must already hold the targets. They are copied
 * into a new list first, so later changes to actionItems do not alter what the task receives.
 * Progress and results come back through this fragment as both FileTask.Callback and progress
 * listener.
 */
public void startDeleteTask() {
    showLoadingDialog();
    // Example: a delete with the recycle-bin option gives mode 0, and a plain delete gives mode 1.
    int mode = !recycleBinMode ? 1 : 0;
    ArrayList<FileItem> deleteList = new ArrayList<>();
    deleteList.clear();
    deleteList.addAll(viewModel.actionItems);
    FileTask task = new FileTask(requireActivity(), deleteList, mode, viewModel.currentAction, StorageFragment.this);
    task.setProgressListener(this);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}

/**
 * Handles swipe-to-refresh. While searching, the path stack is first cut back to
 * viewModel.listDepth and that level's path is restored. Example: five stack entries with
 * listDepth 3 drop the last two and restore the third entry's path. A depth of 0, or one deeper
 * than the stack, leaves the path as it is. The load then passes false where the other loads pass
 * true.
 */
@Override
public void onRefresh() {
    if (viewModel == null) {
        return;
    }
    if (viewModel.searching) {
        if (viewModel.getPathStack().size() > 0) {
            if (viewModel.listDepth > 0 && viewModel.listDepth <= viewModel.getPathStack().size()) {
                while (viewModel.getPathStack().size() > viewModel.listDepth) {
                    viewModel.getPathStack().remove(viewModel.getPathStack().size() - 1);
                }
                fileListManager.restorePath(viewModel.getPathStack().get(viewModel.getPathStack().size() - 1).path);
            }
        }
    }
    viewModel.savedPosition = 0;
    viewModel.load(fileListManager.getCurrentPath(), new SearchLoader.Callback<ArrayList<FileItem>>() {
        @Override
        public void onProgress(FileItem item, String msg) {
            showLoadingDialog();
        }

        @Override
        public void onSuccess(ArrayList<FileItem> item) {
            hideProgress();
        }
    }, false);

}

/**
 * During a pending copy or move only folders respond, by navigating. Taps on files are ignored so
 * the user can pick a destination. Otherwise the adapter's list state decides between changing the
 * selection and opening the item.
 */
@Override
public void onItemFileClicked(FileItem item, ImageView icon, int position) {
    clearSearchFocus();
    Logger.log("xxx onItemFileClicked :  " + item.getPath() + "___" + item.isDirectory());
    if (viewModel.currentAction == MODE_COPY || viewModel.currentAction == MODE_MOVE) {
        Logger.debug(TAG, " onItemFileClicked when copy or move");
        String path = item.getPath();
        boolean isFolder = item.isFolder();
        if (isFolder) {
            viewModel.saveScroll(listController.getSavedPosition());
            viewModel.savedPosition = 0;
            openFolder(path, false, 0);
        }
        return;
    }
    switch (getListState()) {
        case WAIT: {
            // In WAIT state the adapter has already handled the tap as a selection change; only
            // the copy in viewModel is updated.
            viewModel.setSelection(listController.getAdapter().getSelection());
            break;
        }
        case NONE:
        case PROCESS: {
            FileListManager.Mode mode = fileListManager.getMode();
            // Items shown as favourites, including search results begun from favourites, are not
            // opened from here.
            if (!isFavouriteMode(mode)) {
                openItem(item, position);
            }
            Logger.debug(TAG, "modeLayout when click=" + mode.name());

            if (mode == FileListManager.Mode.SEARCH) {
                fileListManager.setSearchVisible(false);
            }
            // In these states every tapped file is added to RecentsStore, but folders are not.
            if (!item.isFolder()) {
                RecentsStore.add(item);
                refreshRecents();
            }
            break;
        }
    }
}

@Override
public void onSearchVisibilityChanged(boolean visible) {
    // Focus is dropped whether the search panel became visible or hidden.
    if (searchView != null) searchView.clearFocus();
}

/**
 * Switches to single-item mode so popup actions act on this item only. This lasts until
 * onItemLongPressed sets MODE_NORMAL again.
 */
@Override
public void onItemMenuClick(FileItem item, ImageView icon, int position) {
    // The popup's actions and selection checks now see only this item, until onItemLongPressed
    // sets MODE_NORMAL again.
    actionMode = MODE_SELECT;
    selectedItem = item;
    PopupMenu popup = new PopupMenu(requireContext(), icon);
    popup.inflate(R.menu.menu_more_item);
    // Open-with and share are hidden for folders, and remove-from-favourite is always hidden on
    // this screen.
    popup.getMenu().findItem(R.id.item_open_with).setVisible(!item.isFolder());
    popup.getMenu().findItem(R.id.item_share).setVisible(!item.isFolder());
    popup.getMenu().findItem(R.id.item_remove_from_favorite).setVisible(false);
    popup.setOnMenuItemClickListener(menuItem -> onPopupItemSelected(item, menuItem));
    popup.show();
}

@Override
public void onSearchFocusLost(String message) {
    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
}

@Override
public void onPercentUpdate(String fileName, int mode) {
    Logger.debug(TAG, "onUpdatePercentDone  " + mode);
    String text = FileOperationUtils.getActionName(requireContext(), mode);
    if (text == null) return;
    updateProgressMessage(text + " " + fileName);
}

@Override
public void onSortByOldest() {
    sortAndReload(6);
}

/**
 * Mode 0 reports the move to the recycle bin, mode 1 goes to onCopyMoveAllSucceeded with the
 * count, and mode 2 reports a restore. Any other mode shows nothing.
 */
@Override
public void onOperationDeleteRestoreAll(int mode, int size, int action) {
    Logger.debug(TAG, "onSuccessDeleteRestoreAllFiles     mode: " + mode + "  size: " + size + "  action:  " + action);
    if (!isAdded()) return;
    switch (mode) {
        case 0:
            String msg = getString(R.string.put_file_into) + " " + getString(R.string.recycle_bin) + " " + getString(R.string.operation_successfully);
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
            break;
        case 1:
            onCopyMoveAllSucceeded(size, action);
            break;
        case 2:
            String msg1 = getString(R.string.restore) + " " + getString(R.string.operation_successfully);
            Toast.makeText(requireContext(), msg1, Toast.LENGTH_SHORT).show();
            break;
    }
}

/**
 * After a delete or restore, a search in progress is run again through reloadContent; otherwise
 * the folder reloads and the selection is cleared.
 */
@Override
public void onDeleteRestoreFinished(int mode, int action) {
    Logger.debug(TAG, "onDeleteRestoreTaskFinished");
    hideProgress();
    viewModel.setSelectionMode(false);
    viewModel.resetState();
    if (viewModel.searching) {
        viewModel.reloadContent();
    } else {
        reloadList(true, true);
        refreshRecents();
        clearSelection();
    }
}

/**
 * Hides the search header row and the root layout, and the toolbar search item as well.
 */
@Override
public void onSearchHidden() {
    listController.getAdapter().setSearchHeaderVisible(false);
    binding.rootLayout.setVisibility(View.GONE);
    binding.toolbar.getMenu().findItem(R.id.item_search).setVisible(false);
}

/**
 * Switches the toolbar to selection look: close icon, accent colour, the count in the title, and
 * share hidden when any folder is selected. Swipe refresh is turned off and the toolbar is pinned
 * while selecting.
 */
@Override
public void onSelectionModeStarted() {
    Logger.debug(TAG, " show select mode");
    binding.toolbar.getMenu().setGroupVisible(R.id.group_search, false);
    binding.toolbar.getMenu().setGroupVisible(R.id.group_select, true);
    if (viewModel.selectionMode.getValue() != null && viewModel.selectionMode.getValue()) {
        if (viewModel.selectedItems != null && viewModel.selectedItems.getValue() != null) {
            binding.toolbar.setTitle(viewModel.selectedItems.getValue().size() + " " + getString(R.string.selected));
            if (binding.toolbar.getMenu().findItem(R.id.item_share) != null) {
                binding.toolbar.getMenu().findItem(R.id.item_share).setVisible(!FileOperationUtils.containsFolder(viewModel.selectedItems.getValue()));
            }
        }
    }
    binding.toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
    binding.toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite));
    binding.toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent));
    binding.swipeRefreshLayout.setEnabled(false);
    setToolbarScrollFlags(true);
    setStatusBarColor(R.color.colorStatusBar);
}

/**
 * The path bar shows the search text and the toolbar title shows the folder searched; search and
 * selection actions are hidden.
 */
@Override
public void onSearchModeStart(String searchText, String path) {
    listController.getAdapter().setSearchHeaderVisible(true);
    binding.rootLayout.setVisibility(View.VISIBLE);
    binding.pathBar.setText(searchText);
    binding.toolbar.setTitle(path);
    binding.toolbar.getMenu().findItem(R.id.item_search).setVisible(false);
    binding.toolbar.getMenu().setGroupVisible(R.id.group_select, false);
}

/**
 * If the activity holds a DetailFragment, the view model is moved back to root level 0 first. It
 * is also marked at root when a search is active. The back stack is popped in every case.
 */
@Override
public void onExitRequested() {
    viewModel.setAction(16);
    for (Fragment f : requireActivity().getSupportFragmentManager().getFragments()) {
        if (f instanceof DetailFragment) {
            viewModel.setRootLevel(0);
            if (viewModel.isSearchActive()) {
                viewModel.setAtRoot(true);
            }
            break;
        }
    }

    requireActivity().getSupportFragmentManager().popBackStack();
}

/**
 * Shows the item name on its own indented line under the subfolder message.
 */
@Override
public void onSubfolderError(FileItem item, int mode) {
    String title = getString(R.string.error);
    String message = getString(R.string.subfolder) + "\n\t" + item.getName();
    DialogUtils.showMessageDialog(requireContext(), title, message);
}

/**
 * Undoes onSelectionModeStarted: leaves list selection, shows the app name, the back icon and
 * light colours again, turns swipe refresh back on and lets the toolbar scroll away. The
 * clearSelection argument is not read.
 */
@Override
public void resetToolbar(boolean clearSelection) {
    Logger.debug(TAG, "hide select mode");
    listController.exitSelection();
    binding.toolbar.setTitle(getString(R.string.app_name));
    binding.toolbar.getMenu().setGroupVisible(R.id.group_search, true);
    binding.toolbar.getMenu().setGroupVisible(R.id.group_select, false);
    binding.toolbar.setNavigationIcon(R.drawable.ic_back);
    binding.toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack));
    binding.toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite));
    binding.swipeRefreshLayout.setEnabled(true);
    setToolbarScrollFlags(false);
    setStatusBarColor(R.color.colorWhite);
}

/**
 * true pins the toolbar by clearing its scroll flags; false lets it scroll off with the list and
 * come back on any downward scroll.
 */
private void setToolbarScrollFlags(boolean b) {
    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) binding.toolbar.getLayoutParams();
    if (b) {
        params.setScrollFlags(0);
    } else {
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
    }
}

/**
 * The name is stored in viewModel first, so a grant in onActivityResult can call createFolder
 * again with viewModel.pendingName.
 */
@Override
public void onCreateFolderRequested(String name, String path) {
    viewModel.setPendingName(name);
    createFolder(name, path);
}

@Override
public void hideLoadingBar() {
    binding.loadingBar.setVisibility(View.GONE);
}

/**
 * Ends the search in viewModel and collapses the search field, then shows the empty view and the
 * hidden toolbar items again.
 */
@Override
public void resetSearch() {
    viewModel.setSearching(false);
    viewModel.setSearchText("");
    searchView.setIconified(true);
    searchView.onActionViewCollapsed();
    fileListManager.getEmptyView().setVisibility(View.VISIBLE);
    setMenuItemsVisible(true);
}

@Override
public void showLoadingBar() {
    binding.loadingBar.setVisibility(View.VISIBLE);
}

/**
 * Picks are ignored while viewModel reports busy; otherwise the scroll position is saved and the
 * chosen path opens from its top.
 */
@Override
public void onStorageSelected(String path) {
    if (viewModel.isBusy()) return;
    viewModel.saveScroll(listController.getSavedPosition());
    viewModel.savedPosition = 0;
    viewModel.navigateTo(path);
}

/**
 * For example, with action text present the message reads "<action> 3 item ..."; when
 * getActionName returns null, that word is left out.
 */
@Override
public void onCopyMoveAllSucceeded(int count, int action) {
    // Clears the selection and action code before the toast. Unlike onCopyMoveFinished it does not
    // reload the list.
    viewModel.clearSelectedItems();
    viewModel.setAction(16);
    refreshRecents();
    String actionName = FileOperationUtils.getActionName(requireContext(), action);
    String message = (actionName != null ? actionName + " " : "") + count + " " + getString(R.string.item) + " " + getString(R.string.operation_successfully);
    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
}

/**
 * The key listener consumes the release of BACK, and with setCancelable(false) the user cannot
 * close the dialog; only hideProgress dismisses it.
 */
private void initProgressDialog() {
    progressDialog = new ProgressDialog(requireContext());
    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
        }
    });
    progressDialog.setCancelable(false);

}


/**
 * Searches under the current path. Progress replaces the dialog's message with the folder being
 * searched, and success closes the dialog.
 */
public void searchFiles(String keyword) {
    Logger.debug(TAG, " current path to search: " + fileListManager.getCurrentPath());
    // prepareSearch runs before search so the view model is set up for the new query before
    // results arrive.
    viewModel.prepareSearch();
    viewModel.search(fileListManager.getCurrentPath(), keyword, new SearchLoader.Callback<ArrayList<FileItem>>() {
        @Override
        public void onProgress(FileItem item, String msg) {
            updateProgressMessage(msg);
        }

        @Override
        public void onSuccess(ArrayList<FileItem> item) {
            hideProgress();
        }
    }, true);

}

/**
 * Only a dialog already on screen gets the text, so late progress messages never reopen a closed
 * dialog.
 */
private void updateProgressMessage(String message) {
    if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.setMessage(message);
    }
}

/**
 * Resets the message to the loading text on each call, since a search or task may have left its
 * own text there. Before initProgressDialog the call does nothing.
 */
@Override
public void showLoadingDialog() {
    Logger.debug(TAG, "show dialog loading");
    if (progressDialog != null) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }
}

/**
 * Destination-picking look: search and more are hidden and new-folder is shown, so a target folder
 * can be created during a copy or move.
 */
@Override
public void onCopyMoveModeStart(String title) {
    Logger.debug(TAG, "show copy move mode");
    listController.exitSelection();
    binding.toolbar.setTitle(title);
    binding.toolbar.getMenu().setGroupVisible(R.id.group_select, false);
    binding.toolbar.getMenu().setGroupVisible(R.id.group_search, true);
    binding.toolbar.getMenu().findItem(R.id.item_search).setVisible(false);
    binding.toolbar.getMenu().findItem(R.id.item_more).setVisible(false);
    binding.toolbar.getMenu().findItem(R.id.item_new_folder).setVisible(true);
    binding.toolbar.setNavigationIcon(R.drawable.ic_back);
    binding.toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack));
    binding.toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite));
    binding.swipeRefreshLayout.setEnabled(true);
    setStatusBarColor(R.color.colorWhite);
}

private void initToolbar() {
    // Clearing first keeps repeated calls from adding the menu items twice; initSearchView must
    // come after the inflate because it reads the search item.
    binding.toolbar.getMenu().clear();
    binding.toolbar.inflateMenu(R.menu.menu_storage);
    binding.toolbar.getMenu().setGroupVisible(R.id.group_select, false);
    binding.toolbar.setOnMenuItemClickListener(this);
    binding.toolbar.setNavigationOnClickListener(view -> onNavigationBack(view));
    setStatusBarColor(R.color.colorWhite);
    initSearchView();
}

/**
 * Styles the search field and connects its callbacks. Typing alone starts nothing because
 * onQueryTextChange returns false; a search runs only on submit.
 */
private void initSearchView() {
    searchView = (SearchView) binding.toolbar.getMenu().findItem(R.id.item_search).getActionView();
    searchView.setMaxWidth(Integer.MAX_VALUE);
    EditText searchEditText = searchView.findViewById(R.id.search_src_text);
    searchEditText.setTextColor(getResources().getColor(R.color.black));
    searchEditText.setHintTextColor(getResources().getColor(R.color.grey));
    ImageView closeImage = searchView.findViewById(R.id.search_close_btn);
    closeImage.setImageResource(R.drawable.ic_close);
    if (searchView == null) {
        return;
    }
    searchView.setOnCloseListener(this::onSearchClosed);
    searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            Logger.log("xxx onQueryTextSubmit    " + query);
            // On submit the empty view is hidden and the field loses focus. Search state and text
            // go into viewModel before the dialog opens and the search starts.
            viewModel.savedPosition = 0;
            fileListManager.getEmptyView().setVisibility(View.GONE);
            searchView.clearFocus();
            viewModel.setSearching(true);
            viewModel. setSearchText(query);
            showLoadingDialog();
            searchFiles(query);
            return true;
        }
    });
}

/**
 * Clears any search, then reloads the current folder from the top.
 */
@Override
public void onClosed() {
    if (viewModel.searching) resetSearch();
    viewModel.savedPosition = 0;
    reloadList(true, true);
}

/**
 * Returning false lets SearchView carry on with its own close behaviour after the list has been
 * reset.
 */
private boolean onSearchClosed() {
    viewModel.savedPosition = 0;
    viewModel.listDepth = 0;
    viewModel.setSearching(false);
    setMenuItemsVisible(true);
    if (viewModel.searching) {
        viewModel.restoreList();
    } else {
        viewModel.setSearching(false);
        viewModel.load(fileListManager.getCurrentPath(), new SearchLoader.Callback<ArrayList<FileItem>>() {
            @Override
            public void onProgress(FileItem item, String msg) {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(ArrayList<FileItem> item) {
                hideProgress();
            }
        }, true);
        fileListManager.getEmptyView().setVisibility(View.VISIBLE);
    }
    return false;
}

/**
 * Only gaining focus changes the toolbar; the items come back through setMenuItemsVisible(true)
 * when the search ends.
 */
private void onSearchFocusChanged(View view, boolean isFocus) {
    Logger.log("xxx search focus " + isFocus);
    if (isFocus) {
        setMenuItemsVisible(false);
    }
}


/**
 * Sets up the screen once the fragment is ready. The host must be HomeActivity, and the arguments
 * must hold the model set by newInstance. When the activity has no view model, the fragment pops
 * itself and stops before any listener or observer is added. The observers then feed the path, the
 * file list and the selection title.
 */
@Override
public void onFragmentReady() {
    // A preference flag is set to true under this key each time the screen is set up.
    Preferences.getInstance().putBoolean("key_from_back_press", true);
    storageModel = (StorageModel) getArguments().getSerializable("extra_storage_model");
    storagePath = storageModel.path;
    initToolbar();
    initProgressDialog();
    viewModel = ((HomeActivity) requireActivity()).viewModel;
    if (viewModel == null) {
        requireActivity().getSupportFragmentManager().popBackStack();
        return;
    }
    viewModel.setListener(this);
    viewModel.setRootLevel(1);
    viewModel.currentPath.observe(this, this::loadPath);
    fileListManager = new FileListManager(requireActivity(), viewModel).setListener(this);
    listController = new FileListController(requireContext(), binding.getRoot(), true, -1).setCallback(this);
    listController.getAdapter().bindTo(viewModel);
    viewModel.selectedItems.observe(this, selected -> updateSelectionTitle(selected));
    viewModel.getFileItems().observe(this, this::showFileList);
    binding.rootLayout.setOnClickListener(this);
    binding.swipeRefreshLayout.setRefreshing(true);
    binding.swipeRefreshLayout.setOnRefreshListener(this);
}

/**
 * && binds before ||, so this is FAVOURITE, or SEARCH begun from FAVOURITE.
 */
private boolean isFavouriteMode(FileListManager.Mode mode) {
    FileListManager.Mode prev = fileListManager.getPreviousMode();
    return mode == FileListManager.Mode.FAVOURITE || mode == FileListManager.Mode.SEARCH && prev == FileListManager.Mode.FAVOURITE;
}

/**
 * Saves the sort type, then re-opens the current path from the top.
 */
private void sortAndReload(int sortType) {
    // The current path opens again with the new order from its top.
    viewModel.savedPosition = 0;
    viewModel.setSortType(sortType);
    openFolder(fileListManager.getCurrentPath(), false, 0);
}

/**
 * Called by the currentPath observer; while the fragment is detached the change is ignored.
 * firstLoad is true only for the first call that gets through.
 */
private void loadPath(String path) {
    if (isAdded()) {
        fileListManager.bindPath(path, firstLoad, storagePath, storageModel.kind, requireContext(), viewModel.getSortOrder());
        if (firstLoad) firstLoad = false;
    }
}

/**
 * Only updates the title and share item while selection mode is on; a null list is ignored.
 */
private void updateSelectionTitle(ArrayList<FileItem> selected) {
    if (selected == null) return;
    boolean selectMode = viewModel.selectionMode.getValue() != null && viewModel.selectionMode.getValue();
    if (!selectMode) return;
    Logger.log("xxxx shareeeeeeeeeeeeeeeeeeeeeeeeeeee");
    if (binding.toolbar.getMenu().findItem(R.id.item_share) != null)
        binding.toolbar.getMenu().findItem(R.id.item_share).setVisible(!FileOperationUtils.containsFolder(selected));
    binding.toolbar.setTitle(selected.size() + " " + getString(R.string.selected));
}

/**
 * The message names the storage that holds the current path, between the two summary strings.
 */
private void showNeedAccessDialog() {
    String currentPath = fileListManager.getCurrentPath();
    String storageName = FileNavigator.getStorageName(new File(currentPath), requireContext());
    String message = getResources().getString(R.string.needsaccesssummary)
            + "\n" + storageName + "\n" + getResources().getString(R.string.needsaccesssummary1);
    String title = getResources().getString(R.string.needsaccess);
    DialogUtils.showMessageDialog(requireContext(), title, message);
}

@Override
public void onCountChanged(int count) {
}

/**
 * Works on a copy so the ad rows never enter the list held by viewModel.getFileItems().
 */
private void showFileList(ArrayList<FileItem> result) {
    // A null list or a detached fragment is ignored, so the observer can fire at any time.
    if (result == null || !isAdded()) {
        return;
    }
    Logger.log("xxxx file list= " + result.size());
    ArrayList<FileItem> copy = new ArrayList<>();
    copy.clear();
    copy.addAll(result);
    insertNativeAds(copy);
    showList(binding.recyclerView, copy);
    binding.swipeRefreshLayout.setRefreshing(false);
}

/**
 * With cached ads, a placeholder row is inserted at index 9 and then every 19 indexes. Example: 30
 * items get rows at 9 and 28, leaving 18 real items between them. Lists shorter than 10 get none.
 * With no cached ads nothing is inserted.
 */
private void insertNativeAds(ArrayList<FileItem> list) {
    if (AdCache.getInstance().getAds().isEmpty()) {
        return;
    }
    for (int i = 9; i < list.size(); i += 19) {
        list.add(i, new FileItem(true));
    }
}

@Override
public void onClick(View v) {
    // Only the btn_type view is handled here.
    if (v.getId() == R.id.btn_type) {
        showDestinationDialogForCopy();
    }
}

private void showDestinationDialogForCopy() {
}

@Override
@Nullable
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The binding is inflated without attaching; the fragment manager adds the returned root.
    binding = DataBindingUtil.inflate(inflater, R.layout.fragment_storage, container, false);
    return binding.getRoot();
}


@Override
public void onThumbnailClicked(File file, int kind, ImageView imageView) {
}


/**
 * Handles both the toolbar menu and the more-actions popup, which also uses this listener. It
 * returns false in every case, including the early returns after a read-only dialog.
 */
@Override
public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.item_more_actions:
            // The popup is anchored to the toolbar's view for that item.
            showMoreActionsMenu(findToolbarItemView(R.id.item_more_actions));
            break;
        case R.id.item_open_with:
            if (hasSelection()) {
                openSelectedWith();
            }
            break;
        case R.id.item_copy_to:
            if (hasSelection()) {
                if (checkRestrictedSelection()) return false;
                chooseDestination(MODE_COPY);
            }
            break;
        case R.id.item_move_to:
            if (hasSelection()) {
                if (checkRestrictedSelection()) return false;
                chooseDestination(MODE_MOVE);
            }
            break;
        case R.id.item_rename:
            if (hasSelection()) {
                if (checkRestrictedSelection()) return false;
                showRenameDialog();
            }
            break;
        case R.id.item_delete:
            if (hasSelection()) {
                if (checkRestrictedSelection()) return false;
                boolean inRecycleBin = fileListManager.getCurrentPath().equals(FileTask.getRecycleBinPath());
                confirmDelete(inRecycleBin);
            }
            break;
        case R.id.item_share:
            if (hasSelection()) shareSelected();
            break;
        case R.id.item_add_to_favorite:
            if (hasSelection()) addToFavourite();
            break;
        case R.id.item_more:
            moreOptionsDialog = new MoreOptionsDialog(requireContext(), this);
            moreOptionsDialog.setupViews();
            moreOptionsDialog.show();
            break;
        case R.id.item_select_all:
            toggleSelectAll();
            break;
        case R.id.item_file_info:
            if (hasSelection())
                showDetails();
            break;
        case R.id.item_new_folder:
            showNewFolderDialog();
            break;
    }
    return false;
}

/**
 * Guards each action: an empty selection shows the "need selected" toast and returns false.
 */
public boolean hasSelection() {
    ArrayList<FileItem> list = new ArrayList<>(getSelectedItems());
    if (list.size() == 0) {
        String msg = getString(R.string.needselected);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        return false;
    }
    return true;
}

/**
 * Builds a new list on each call. In MODE_SELECT with no selectedItem the list is empty.
 */
private ArrayList<FileItem> getSelectedItems() {
    ArrayList<FileItem> list = new ArrayList<>();
    if (actionMode == MODE_NORMAL)
        list.addAll(listController.getSelectedItems());
    else {
        if (selectedItem != null)
            list.add(selectedItem);
    }
    return list;
}

/**
 * Applies only below Lollipop, and only when the selection holds at least one folder; it shows the
 * read-only dialog and returns true.
 */
private boolean checkRestrictedSelection() {
    if (isPreLollipop()) {
        ArrayList<FileItem> selectedFolders = getSelectedFolders();
        if (selectedFolders.size() != 0) {
            showReadOnlyForSelection();
            return true;
        }
    }
    return false;
}

/**
 * One folder gets the short dialog. Otherwise every selected item, files included, is listed and
 * numbered from 0. Example: "\n0. Docs\n1. a.txt".
 */
private void showReadOnlyForSelection() {
    ArrayList<FileItem> list = getSelectedFolders();
    if (list.size() == 1) {
        showReadOnlyDialog();
    } else {
        String listFile = "";
        for (int i = 0; i < getSelectedItems().size(); i++) {
            listFile += ("\n" + i + ". " + getSelectedItems().get(i).getName());
        }
        showReadOnlyListDialog(listFile);
    }
}

private boolean isPreLollipop() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
}

private ArrayList<FileItem> getSelectedFolders() {
    ArrayList<FileItem> list = new ArrayList<>();
    ArrayList<FileItem> selected = getSelectedItems();
    for (FileItem fileItem : selected) {
        if (fileItem.isDirectory())
            list.add(fileItem);
    }
    return list;
}

private void showReadOnlyDialog() {
    new AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.read_only_access))
            .setMessage(getString(R.string.msg_read_only_access_sd_card))
            .setPositiveButton(getString(R.string.exit), (dialog, which) -> dialog.dismiss())
            .show();
}

private void confirmDelete(boolean recycle) {
    // Setting MODE_DELETE first means a grant that returns later starts the delete again in
    // onActivityResult.
    viewModel.currentAction = MODE_DELETE;
    // The selection is copied before resetSelection; in popup mode that call puts the tapped item
    // into viewModel.actionItems, which startDeleteTask then reads.
    ArrayList<FileItem> selected = new ArrayList<>(getSelectedItems());
    resetSelection();
    StringBuilder sb = new StringBuilder();
    sb.append("\n");
    // Entries are numbered from 1, each with the lowercase folder or file word and the quoted
    // name. Example: "1. <folder word> "Docs"" on its own line.
    for (int i = 0; i < selected.size(); i++) {
        FileItem item = selected.get(i);
        sb.append(i + 1).append(". ");
        if (item.isFolder()) {
            sb.append(getString(R.string.folder).toLowerCase());
        } else {
            sb.append(getString(R.string.file).toLowerCase());
        }
        sb.append(" \"").append(item.getName()).append("\"").append("\n");
    }
    sb.append("\n");
    String listFiles = sb.toString();
    DialogUtils.showDeleteDialog(requireContext(), listFiles, recycle, new DialogUtils.DeleteListener() {
        @Override
        public void onResult(boolean isRecycle) {
            Logger.debug(TAG, "action_delete_isRecycleBinMode=" + isRecycle);
            recycleBinMode = isRecycle;
            // If a grant is needed, the delete waits for onActivityResult, which runs
            // startDeleteTask for MODE_DELETE.
            if (!needsPermissionForSelection()) {
                startDeleteTask();
            }
        }
    });
}

/**
 * Checks only files that still exist. It stops at the first one whose parent needs a grant (result
 * 2) and records it as pendingFile. It reads viewModel.actionItems, not the list selection.
 */
private boolean needsPermissionForSelection() {
    ArrayList<FileItem> list = new ArrayList<>();
    list.clear();
    list.addAll(viewModel.actionItems);
    for (int i = 0; i < list.size(); i++) {
        FileItem item = list.get(i);
        File file = new File(item.getPath());
        if (file.exists()) {
            File parentFile = file.getParentFile();
            if (FileNavigator.checkAccess(requireActivity(), parentFile, this) == 2) {
                pendingFile = file;
                return true;
            }
        }
    }
    return false;
}

/**
 * The numbered list is added to the end of the read-only message.
 */
private void showReadOnlyListDialog(String listFiles) {
    String msg = getString(R.string.msg_read_only_access_sd_card_list_file) + listFiles;
    new AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.read_only_access)).setMessage(msg)
            .setPositiveButton(getString(R.string.exit), (dialog, which) -> dialog.dismiss())
            .show();
}

/**
 * Rename, info and open-with appear only for zero or one selected item. Open-with also requires no
 * folders, and rename is always hidden while searching. viewModel.selectedItems must hold a list
 * here.
 */
private void showMoreActionsMenu(View view) {
    PopupMenu popup = new PopupMenu(requireContext(), view);
    popup.inflate(R.menu.menu_actions);
    popup.getMenu().findItem(R.id.item_select_all).setTitle(
            (viewModel.allSelected ? R.string.select_none : R.string.select_all));
    popup.getMenu().findItem(R.id.item_restore).setVisible(false);
    Logger.log("xxx size:   " + viewModel.selectedItems.getValue().size());
    // Each visibility rule reads the size of viewModel.selectedItems, while open-with and
    // favourites also scan getSelectedItems for folders.
    popup.getMenu().findItem(R.id.item_rename).setVisible(viewModel.selectedItems.getValue().size() <= 1);
    popup.getMenu().findItem(R.id.item_file_info).setVisible(viewModel.selectedItems.getValue().size() <= 1);
    popup.getMenu().findItem(R.id.item_open_with).setVisible(viewModel.selectedItems.getValue().size() <= 1 && !FileOperationUtils.containsFolder(getSelectedItems()));
    if (viewModel.searching) {
        popup.getMenu().findItem(R.id.item_rename).setVisible(false);
    }
    // Favourites can be added only when no folder is selected.
    popup.getMenu().findItem(R.id.item_add_to_favorite).setVisible(!hasFolderSelected());
    popup.setOnMenuItemClickListener(StorageFragment.this);
    popup.show();
}

/**
 * The adapter's state, which onItemFileClicked uses to tell selection taps from open taps.
 */
private FileListAdapter.State getListState() {
    return listController.getState();
}

private boolean hasFolderSelected() {
    ArrayList<FileItem> list = getSelectedItems();
    for (FileItem item : list) {
        if (item.isFolder()) return true;
    }
    return false;
}

private void clearSearchFocus() {
    if (searchView != null) {
        searchView.clearFocus();
    }
}

@Override
public void onSdCardAccessRequired(String path) {
    // a new request replaces a new folder still waiting for its grant
    viewModel.newFolderPending = false;
    handleStorageVolume(path);
}

@Override
public void onSortByNameAscending() {
    sortAndReload(0);
}

/**
 * Closes the progress dialog and shows the message with a failure line under it. The title starts
 * with the action name when getActionName knows one.
 */
@Override
public void onFailedFiles(String msg, int code) {
    if (!isAdded()) return;
    hideProgress();
    Logger.debug(TAG, "onAleartFailedFilesDialog");
    String msg_final = msg + "\n" + getString(R.string.operation_unsuccessfully);
    String errorText = FileOperationUtils.getActionName(requireContext(), code);
    String title = getString(R.string.error);
    if (errorText != null) {
        title = errorText + " " + getString(R.string.error);
    }
    DialogUtils.showMessageDialog(requireContext(), title, msg_final);
}

@Override
public void onSortByNewest() {
    sortAndReload(2);
}

@Override
public void onAction3() {
}

private void overwriteConfirmed(ArrayList<FileItem> list) {
}

/**
 * Handles two results. Request code 2145 with RESULT_OK only resets the screen. Request code 93 is
 * the folder grant: the granted tree is turned into a path, checked against pendingFile, and kept
 * as a persistable permission. Then the step that stopped for the grant runs again.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    Logger.debug(TAG, "onActivityResult 000");
    if (requestCode == 2145 && resultCode == Activity.RESULT_OK) {
        refreshAfterOperation();
        return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Logger.debug(TAG, "onActivityResult 111");
        if (requestCode == 93) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Logger.debug(TAG, "onActivityResult result ok");
                // parseTreeUri also stores the shortened URI in preferences; without a URI nothing
                // else happens.
                Uri treeUri = parseTreeUri(intent);
                if (treeUri == null) return;
                awaitingPermission = false;
                String sdPath = UriUtils.getPathFromTreeUri(treeUri);
                if (sdPath != null) {
                    // A tree that resolves to "/" is taken as the primary storage's Download
                    // folder. Example: /storage/emulated/0 becomes /storage/emulated/0/Download/,
                    // and the slash test avoids a doubled "/".
                    if (sdPath.equals("/")) {
                        File file = Environment.getExternalStorageDirectory();
                        String path = file.getAbsolutePath();
                        if (path.substring(path.length() - 1).equals("/")) {
                            sdPath = path + "Download/";
                        } else {
                            sdPath = path + "/Download/";
                        }

                    }
                }
                if (sdPath == null || pendingFile == null) {
                    Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Logger.debug(TAG, "xxx path: src: " + pendingFile.getAbsolutePath() + "___path dst: " + sdPath);
                    // The grant is accepted only if pendingFile lies under the chosen folder.
                    // Example: pendingFile /storage/card/Music/a.mp3 and sdPath /storage/card
                    // pass, while sdPath /storage/emulated/0 fails.
                    if (!pendingFile.getAbsolutePath().contains(sdPath) && !pendingFile.getAbsolutePath().equals(sdPath)) {
                        Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Only the read and write grant bits returned by the picker are kept for
                // takePersistableUriPermission.
                int modeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    requireContext().getContentResolver().takePersistableUriPermission(treeUri, modeFlags);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A pending new folder takes priority over viewModel.currentAction.
                // viewModel.newFolderPending stays true until a folder is actually created or
                // another action asks for a grant.
                if (viewModel.newFolderPending) {
                    // The folder name and path come from viewModel, so the values recorded before
                    // the picker opened are used.
                    createFolder(viewModel.pendingName, viewModel.currentPath.getValue());
                } else {
                    // viewModel.currentAction was set by the step that stopped for permission:
                    // confirmDelete sets MODE_DELETE and executeDialogAction sets copy or move.
                    // Each case repeats that step, now that the grant is in place.
                    switch (viewModel.currentAction) {
                        // Each case repeats a step that had stopped for the grant, as the existing
                        // comments above describe.
                        case MODE_COPY:
                            Logger.debug(TAG, " result copy");
                           showDestinationDialogForCopy();
                            break;
                        case MODE_MOVE:
                            Logger.debug(TAG, " result move");
                            showDestinationDialogForCopy();
                            break;
                        case MODE_CREATE_FOLDER:
                            Logger.debug(TAG, " result create folder ");
                            createFolder(viewModel.pendingName, viewModel.currentPath.getValue());
                            break;
                        case MODE_DELETE:
                            Logger.debug(TAG, " result copy");
                            startDeleteTask();
                            break;
                        case MODE_RENAME:
                            Logger.debug(TAG, " result copy");
                            doRename();
                            break;
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // a result this soon after launching the picker means the volume intent was refused
                if ((System.currentTimeMillis() - lastGrantTime) < RETRY_DELAY_MS) {
                    // The flag is true here only if requestTreePermission already ran, so a second
                    // quick failure is reported instead of falling back again.
                    if (awaitingPermission) {
                        awaitingPermission = false;
                        Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The first quick failure falls back to FileNavigator.requestAccess for the
                    // saved path.
                    requestPermissionForPath(pendingStoragePath);
                } else {
                    awaitingPermission = false;
                    Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();

            }
        }
    }
}


/**
 * FileNavigator.requestAccess decides whether to go on; its callback hands the path to
 * requestTreePermission, which starts the picker.
 */
private void requestPermissionForPath(String path) {
    FileNavigator.requestAccess(requireContext(), path, accessPath -> requestTreePermission(accessPath));
}

private Uri parseTreeUri(Intent data) {
    Uri treeUri = data.getData();
    if (treeUri == null) return null;
    String strTreeUri = treeUri.toString();
    Logger.debug("TEST_FOLDER", "treeUri.toString() before=" + strTreeUri);
    int startIndex = strTreeUri.indexOf("%");
    if (startIndex > -1) {
        strTreeUri = strTreeUri.substring(0, startIndex + 3);
    }
    Preferences.getInstance().putString("PREF_URI", strTreeUri);
    Uri trimmedUri = Uri.parse(strTreeUri);
    Logger.debug("TEST_FOLDER", "treeUri.toString() after=" + strTreeUri);
    return trimmedUri;
}

@Override
public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    Logger.debug(TAG, "onViewStateRestored");
}

/**
 * Renames one file off the main thread. newName and replaceExisting are read from the fragment
 * when the task runs, and the outcome is reported on the main thread. The loading dialog opens in
 * onPreExecute and closes in onPostExecute.
 */
public class RenameTask extends AsyncTask<Void, Void, Boolean> {
    private File source;
    private File target;
    private FileItem item;

    public RenameTask(File source, File target, FileItem item) {
        this.source = source;
        this.target = target;
        this.item = item;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // If the fragment is detached, nothing is renamed and false is returned; onPostExecute
        // then does nothing because it checks isAdded too.
        if (isAdded()) {
            return FileOperationUtils.renameFile(requireContext(), source, target, replaceExisting,
                    target.getParent() + "/" + newName, true, source.getAbsolutePath());
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Success leaves selection mode and refreshes the listing, or the search results while
        // searching. A failure only shows the "can not rename" toast.
        if (isAdded()) {
            hideProgress();
            String msg;
            if (success) {
                msg = "\"" + newName + "\" " + getString(R.string.rename) + " "
                        + getString(R.string.operation_successfully).toLowerCase();
                viewModel.setSelectionMode(false);
                viewModel.clearSelectedItems();
                viewModel.setAction(16);
                if (viewModel.searching) {
                    viewModel.reloadContent();
                } else {
                    viewModel.load(fileListManager.getCurrentPath(), new SearchLoader.Callback<ArrayList<FileItem>>() {
                        @Override
                        public void onProgress(FileItem item, String msg) {
                            showLoadingDialog();
                        }

                        @Override
                        public void onSuccess(ArrayList<FileItem> item) {
                            hideProgress();
                        }
                    }, true);
                }
                // Only files update the stores. The item first gets its new path and name, and the
                // old path lets RecentsStore and FavouritesStore find the entry to change.
                if (!item.isFolder()) {
                    String oldPath = item.getPath();
                    item.setPath(target.getAbsolutePath());
                    item.setName(target.getName());
                    Logger.log("xxx path: " + oldPath + "___" + target.getAbsolutePath());
                    RecentsStore.updatePath(item, oldPath);
                    FavouritesStore.updatePath(item, oldPath);
                    refreshRecents();
                }
                clearSelection();
            } else {
                msg = getString(R.string.can_not_rename);
            }
            Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showLoadingDialog();
    }
}
}
