/*
 * Lets the user browse folders and choose where a pending copy or move, held by the activity's
 * CopyMoveController, should go. onFragmentReady reads the arguments written by newInstance,
 * builds the path bar, list and adapter, registers itself as the controller's callback and loads
 * the storage root. Every folder load goes through loadFolder, which cancels a running
 * CopyMoveTask and fills the list through updateList. Creating a folder or confirming the
 * destination first calls FileNavigator.checkAccess; a result of 2 stores sourceFile and returns,
 * and the grant that arrives in onActivityResult under request code 93 resumes the folder creation
 * or the paste. Controller callbacks drive the progress dialog and result messages, and a finished
 * operation ends in onBackRequested(true), which settles the selection and pops this fragment.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dallavan.core.AdCache;
import com.dallavan.filemanagerv2.activities.CopyMoveController;
import com.dallavan.filemanagerv2.activities.HomeActivity;
import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.databinding.FragmentChoosePathBinding;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.models.StorageModel;
import com.dallavan.filemanagerv2.tasks.CopyMoveTask;
import com.dallavan.filemanagerv2.tasks.TaskCallback;
import com.dallavan.filemanagerv2.ui.dialogs.CreateFolderDialog;
import com.dallavan.filemanagerv2.ui.dialogs.MoreOptionsDialog;
import com.dallavan.filemanagerv2.utils.DialogUtils;
import com.dallavan.filemanagerv2.utils.FileNavigator;
import com.dallavan.filemanagerv2.utils.FileOperationUtils;
import com.dallavan.filemanagerv2.utils.Logger;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.dallavan.filemanagerv2.utils.UriUtils;
import com.dallavan.filemanagerv2.utils.list.FileListController;
import com.dallavan.filemanagerv2.utils.navigation.PathNavigator;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * context, isPaused and setStatusBarColor are not declared here and come from BaseFragment;
 * several list and adapter hooks are empty because only folder taps, the path bar, the menu and
 * the confirm button drive this picker.
 */
public class ChoosePathFragment extends BaseFragment implements
        FileListController.Callback,
        PathNavigator.Listener,
        FileListAdapter.Listener,
        CreateFolderDialog.Listener,
        FileNavigator.PathListener,
        CopyMoveController.Callback,
        View.OnClickListener,
        TaskCallback.Listener,
        MoreOptionsDialog.Listener {

    private static final String TAG = ChoosePathFragment.class.getName();
    /**
     * Inflated in onCreateView; all view setup happens later in onFragmentReady.
     */
    private FragmentChoosePathBinding binding;
    private FileListAdapter adapter;
    private StorageModel storageModel;
    /**
     * Root path opened first, and passed to pasteFiles as the storage root when isSdcardPath is
     * set.
     */
    private String storagePath;

    /**
     * Sets awaitingPermission before the access check so that a grant arriving in onActivityResult
     * replays this creation; if canCreate rejects the parent, the method ends silently with the
     * flag still set.
     */
    private void createFolder(String name, String path) {
        awaitingPermission = true;
        File rootFile = new File(path);

        if (FileNavigator.canCreate(rootFile)) {
            int ret = FileNavigator.checkAccess(requireActivity(), rootFile, this);
            Logger.debug(TAG, "123deleteTo: " + ret + "_name=" + path);

            // When checkAccess returns 2, nothing is created yet. The root is kept as
            // sourceFile, and the call repeats after the grant.
            if (ret == 2) {
                sourceFile = rootFile;
                Logger.debug(TAG, "start request permission sd card");
                return;
            }

            // Access is available, so the pending flag is cleared before creating and a later
            // grant will not replay this creation.
            awaitingPermission = false;
            File file = new File(path, name);
            String message;
            // On success the current folder reloads so the new folder appears; both outcomes end
            // in a toast.
            if (FileOperationUtils.createFolder(requireActivity(), file)) {
                message = "\"" + name + "\" " + getString(R.string.is_created);
                loadFolder(path);
            } else {
                message = getString(R.string.new_folder) + ": " + getString(R.string.operation_unsuccessfully);
            }
            Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private Uri parseTreeUri(Intent data) {
        Uri treeUri = data.getData();
        if (treeUri == null) return null;
        String path = treeUri.toString();
        Logger.debug("TEST_FOLDER", "treeUri.toString() before=" + path);
        // keep the uri up to and including the first encoded character
        int startIndex = path.indexOf("%");
        if (startIndex > -1) {
            path = path.substring(0, startIndex + 3);
        }
        Preferences.getInstance().putString("PREF_URI", path);
        Uri tree = Uri.parse(path);
        Logger.debug("TEST_FOLDER", "treeUri.toString() after=" + path);
        return tree;
    }

    /**
     * The key listener returns true for a released back key, consuming it, and with
     * setCancelable(false) the dialog stays until hideLoading dismisses it.
     */
    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
        progressDialog.setCancelable(false);
    }

    /**
     * Notified when the pick closes with the selection cleared; onBackRequested calls it only next
     * to clearSelection, and only if setCallback supplied one.
     */
    public interface Callback {

        void onClosed();

    }

    /**
     * Reuses the storage menu but hides the select group and search, leaving the more-options and
     * new-folder items that handleMenuItem acts on; the title depends on action, so this runs
     * after onFragmentReady has read it.
     */
    private void setupToolbar() {
        binding.toolbar.setTitle(getString(isCopyAction() ? R.string.copy_to : R.string.move_to));
        binding.toolbar.getMenu().clear();
        binding.toolbar.inflateMenu(R.menu.menu_storage);
        binding.toolbar.getMenu().setGroupVisible(R.id.group_select, false);
        binding.toolbar.getMenu().findItem(R.id.item_search).setVisible(false);
        binding.toolbar.setOnMenuItemClickListener(this::handleMenuItem);
        binding.toolbar.setNavigationOnClickListener(this::onNavigateUp);
        setStatusBarColor(R.color.colorWhite);
    }

    /**
     * Inserts a separator FileItem at index 9 and then every 19 positions; each insert grows the
     * list, and the loop rereads the size. Example: with 30 items it inserts at 9 (size 31) and at
     * 28 (size 32), and the next index, 47, ends the loop.
     */
    private void addSeparators(ArrayList<FileItem> items) {
        // placeholder items are only inserted while ads are available
        if (AdCache.getInstance().getAds().isEmpty()) return;
        for (int i = 9; i < items.size(); i += 19) {
            items.add(i, new FileItem(true));
        }
    }

    /**
     * 17 selects the copy wording; any other value, including the default 16, reads as move.
     */
    private boolean isCopyAction() {
        return action == 17;
    }

    /**
     * Walks the selected items in order and checks the parent folder of each one that still
     * exists. At the first parent for which checkAccess returns 2, that item becomes sourceFile
     * and true is returned so confirmDestination waits for the grant; items that no longer exist
     * are skipped, and false means no source parent needs a grant.
     */
    private boolean checkSelectedFilesAccess() {
        ArrayList<FileItem> files = new ArrayList<>();
        files.clear();
        files.addAll(copyMoveController.actionItems);
        for (int i = 0; i < files.size(); i++) {
            FileItem fileItem = files.get(i);
            File file = new File(fileItem.getPath());
            if (file.exists()) {
                File parent = file.getParentFile();
                int ret = FileNavigator.checkAccess(requireActivity(), parent, this);
                if (ret == 2) {
                    sourceFile = file;
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Taken from HomeActivity's viewModel; holds the selected items, action and sort type and
     * reports paste progress and results back through this fragment's callbacks.
     */
    private CopyMoveController copyMoveController;
    private StaggeredGridLayoutManager layoutManager;
    private PathNavigator pathNavigator;
    /**
     * The list object handed to the adapter; updateList replaces its contents in place so the
     * adapter keeps seeing the same list.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Replaced by the extra_action argument in onFragmentReady.
     */
    private int action = 16;
    private Callback callback;
    private MoreOptionsDialog moreDialog;
    /**
     * Row that updateList scrolls to after a load: 0 after opening a folder or sorting, and the
     * saved history position when going back.
     */
    private int scrollPosition = 0;
    /**
     * Latest folder load only; loadFolder cancels it, if still running, before starting another.
     */
    private CopyMoveTask loadTask;
    /**
     * Saved by onCreateFolderRequested so that onActivityResult can replay the creation after a
     * grant.
     */
    private String pendingPath;
    private String pendingName;
    /**
     * True while a folder creation waits for access; onActivityResult checks it before the copy or
     * move, so a grant resumes the creation first.
     */
    private boolean awaitingPermission = false;
    /**
     * Read from the arguments; when set, pasteFiles receives storagePath and mode 1 instead of
     * null and 0.
     */
    private boolean isSdcardPath = false;
    private boolean sortChanged = false;

    /**
     * Returns false even for the two items it acts on; any other item id is ignored.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_more:
                moreDialog = new MoreOptionsDialog(requireContext(), this);
                moreDialog.setupViews();
                moreDialog.show();
                break;
            case R.id.item_new_folder:
                showNewFolderDialog();
                break;
        }
        return false;
    }

    /**
     * The toolbar navigation icon cancels the whole pick through the controller instead of going
     * up one folder.
     */
    private void onNavigateUp(View v) {
        copyMoveController.cancelChoosePath();
    }

    /**
     * Receives the loaded entries from the CopyMoveTask listener. Scrolling depends on the
     * incoming list being non-empty, and the refresh indicator that loadFolder turned on is always
     * turned off.
     */
    private void updateList(ArrayList<FileItem> items) {
        this.items.clear();
        this.items.addAll(items);
        addSeparators(this.items);
        adapter.notifyDataSetChanged();
        if (items.size() > 0) {
            layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
        }
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Positive button of the duplicate dialog: runs the paste again for the duplicated items
     * through startCopyMove, then closes the dialog.
     */
    private void overwriteConfirmed(ArrayList<FileItem> duplicated, DialogInterface dialog, int which) {
        startCopyMove(duplicated);
        dialog.dismiss();
    }

    /**
     * Negative button: treats the operation as finished with source 16, so the controller finishes
     * the cut or copy and onBackRequested(true) closes the picker.
     */
    private void cancelOverwrite(DialogInterface dialog, int which) {
        hideLoading();
        onCopyMoveFinished(16);
        dialog.dismiss();
    }

    /**
     * Sets awaitingTreeResult before launching so that a result coming back at once is reported as
     * a failed grant instead of starting another request. The system folder picker is asked for
     * write access under request code 93; below Lollipop nothing is launched, and a missing picker
     * activity is only logged.
     */
    private void requestSdCardAccess(final String path) {
        awaitingTreeResult = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("extra_path", path);
            try {
                startActivityForResult(intent, 93);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the path bar before loading, passing the saved previousPosition, then runs a
     * pick-mode CopyMoveTask on the shared thread pool whose result arrives in updateList.
     */
    private void loadFolder(String path) {
        cancelLoad();

        Logger.debug(TAG, " previous " + previousPosition);
        pathNavigator.showPath(path, false, storagePath, storageModel.name, requireContext(), previousPosition);
        binding.swipeRefreshLayout.setRefreshing(true);

        loadTask = new CopyMoveTask(context, path);
        loadTask.setOnLoadedListener(this::updateList);
        loadTask.setPickMode(true);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The keys written here are the ones onFragmentReady reads back; the StorageModel must be
     * Serializable to be stored in the bundle.
     */
    public static ChoosePathFragment newInstance(String path, int action, StorageModel storageModel, boolean isSdCardPath) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_storage_path", path);
        bundle.putInt("extra_action", action);
        bundle.putBoolean("extra_is_sdcard_path", isSdCardPath);
        bundle.putSerializable("extra_storage_model", storageModel);
        ChoosePathFragment fragment = new ChoosePathFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * First visible row saved by savePosition before a folder is opened; loadFolder passes it to
     * the path bar.
     */
    private int previousPosition = 0;

    /**
     * Time the volume intent was launched; onActivityResult compares it with GRANT_TIMEOUT_MS to
     * detect a result that comes back almost at once.
     */
    private long requestTime = 0;

    /**
     * On Android N and later, the last removable volume found is asked for access: Q and later use
     * its document-tree intent, N to P its access intent for the whole volume, and with no
     * removable volume nothing is launched. Below N the navigator's path-based request is used.
     * The path is kept in pendingVolumePath for the fallback in onActivityResult.
     */
    private void requestVolumeAccess(String path) {
        int sdkInt = Build.VERSION.SDK_INT;
        pendingVolumePath = path;
        Logger.debug(TAG, "storage volume ");
        if (sdkInt >= Build.VERSION_CODES.N) {
            StorageManager storageManager = (StorageManager) requireContext().getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = null;
            Logger.debug(TAG, "storage volume 111");
            if (storageManager != null) {
                for (StorageVolume v : storageManager.getStorageVolumes()) {

                    if (v.isRemovable()) volume = v;

                    Logger.debug(TAG, "storage volume " + v.getDescription(getContext()));

                }
            }

            if (volume != null) {
                Intent intent;
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    intent = volume.createOpenDocumentTreeIntent();
                } else {
                    intent = volume.createAccessIntent(null);
                }
                requestTime = System.currentTimeMillis();
                startActivityForResult(intent, 93);
            }
        } else {
            requestAccessForPath(path);
        }
    }

    /**
     * Reads the first visible row of span 0, which in this one-column layout is the top row; with
     * no layout manager or no positions it stores 0.
     */
    private void savePosition() {
        // remember last position of recycler view when open new folder;
        if (layoutManager != null) {
            int[] firstVisibleItemPositions = layoutManager.findFirstVisibleItemPositions(null);
            if (firstVisibleItemPositions.length > 0) {
                previousPosition = firstVisibleItemPositions[0];
            } else previousPosition = 0;
        } else previousPosition = 0;

        scrollPosition = 0;
    }

    /**
     * The dialog receives the current path, and its result comes back through
     * onCreateFolderRequested.
     */
    private void showNewFolderDialog() {
        CreateFolderDialog newFolderDialog = new CreateFolderDialog(requireContext(), this, pathNavigator.getCurrentPath());
        newFolderDialog.setupViews();
        newFolderDialog.showDialog();
    }

    /**
     * FileNavigator hands a path to the lambda, which opens the system folder picker for it
     * through requestSdCardAccess.
     */
    private void requestAccessForPath(String path) {
        FileNavigator.requestAccess(requireContext(), path, grantedPath -> requestSdCardAccess(grantedPath));
    }

    private void showNeedsAccessDialog() {
        String path = pathNavigator.getCurrentPath();
        String storageName = FileNavigator.getStorageName(new File(path), requireContext());
        String message = getResources().getString(R.string.needsaccesssummary) + "\n" + storageName + "\n"
                + getResources().getString(R.string.needsaccesssummary1);
        String title = getResources().getString(R.string.needsaccess);
        DialogUtils.showMessage(requireContext(), title, message);
    }

    /**
     * Dismisses only an existing, visible dialog, so any result callback can call it whether or
     * not loading was shown.
     */
    private void hideLoading() {
        Logger.debug(TAG, "hide dialog loading");
        if (progressDialog != null && progressDialog.isShowing()) {
            Logger.debug(TAG, "show dialog loading 1111");
            progressDialog.dismiss();
        }
    }

    /**
     * sortChanged makes a later back from a StorageFragment clear the selection and notify the
     * callback.
     */
    private void sortAndReload(int sortType) {
        sortChanged = true;
        copyMoveController.setSortType(sortType);
        String path = pathNavigator.getCurrentPath();
        scrollPosition = 0;
        binding.swipeRefreshLayout.setRefreshing(true);
        loadFolder(path);
    }

    /**
     * Does nothing unless the progress dialog is visible, so progress arriving after it closes
     * changes nothing.
     */
    private void updateLoadingMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Shows the progress dialog, then pastes the given items into the current folder with the
     * third argument true; on an SD card path it also passes the storage root and mode 1.
     */
    private void startCopyMove(ArrayList<FileItem> duplicated) {
        showLoading();
        copyMoveController
                .pasteFiles(
                        duplicated,
                        this,
                        true,
                        pathNavigator.getCurrentPath(),
                        isSdcardPath ? storagePath : null,
                        isSdcardPath,
                        isSdcardPath ? 1 : 0
                );

    }

    /**
     * The destination folder is checked first, then the source parents; the first check that
     * returns 2 sets sourceFile and ends this call, and onActivityResult calls it again after the
     * grant. Only when both pass does it show loading and paste with no item list and the third
     * argument false.
     */
    private void confirmDestination() {
        // the copy or move replaces a folder creation still waiting for its grant
        awaitingPermission = false;
        String path = pathNavigator.getCurrentPath();
        int ret = FileNavigator.checkAccess(requireActivity(), new File(path), this);
        if (ret == 2) {
            sourceFile = new File(path);
            return;
        }
        if (checkSelectedFilesAccess()) return;
        showLoading();

        copyMoveController
                .pasteFiles(
                        null,
                        this,
                        false,
                        pathNavigator.getCurrentPath(),
                        isSdcardPath ? storagePath : null,
                        isSdcardPath,
                        isSdcardPath ? 1 : 0);
    }

    /**
     * A pending or finished task is left as it is; only a running load is cancelled, with
     * interruption allowed.
     */
    private void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    /**
     * Resets the message to the loading text, since updateLoadingMessage may have changed it
     * during an earlier run; before setupProgressDialog it does nothing.
     */
    private void showLoading() {
        Logger.debug(TAG, "show dialog loading");
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
    }

    /**
     * Each sort option passes a fixed code to setSortType through sortAndReload: 0 and 1 for name
     * order, 2 newest, 6 oldest, 4 largest and 5 smallest.
     */
    @Override
    public void onSortByLargest() {
        sortAndReload(4);
    }

    /**
     * With multi set, or with fewer than two history entries, the pick ends: the controller leaves
     * pick mode with action 16, each StorageFragment met in the scan applies its own rule, and the
     * first DetailFragment decides the selection and stops the scan. Otherwise the method steps
     * back one folder, moving the history positions into scrollPosition and Preferences before
     * reloading the previous path.
     */
    @Override
    public void onBackRequested(boolean multi) {
        if (!isAdded()) return;

        if (multi || pathNavigator.getHistory().size() < 2) {
            copyMoveController.setChoosingPath(false);

            copyMoveController.setAction(16);
            List<androidx.fragment.app.Fragment> list = requireActivity().getSupportFragmentManager().getFragments();

            for (Fragment f : list) {
                // With a detail selection, a multi close clears it and notifies the callback,
                // while a single back keeps it and turns selection mode back on.
                if (f instanceof DetailFragment) {
                    if (copyMoveController.hasDetailSelection()) {
                        if (multi) {
                            copyMoveController.clearSelection();
                            if (callback != null) callback.onClosed();
                        } else copyMoveController.setSelectionMode(true);
                    }
                    break;
                } else if (f instanceof StorageFragment) {
                    // After a sort action (sortChanged) or a multi close, the storage
                    // selection is cleared. Otherwise it is kept.
                    if (multi || sortChanged) {
                        copyMoveController.clearSelection();
                        if (callback != null) callback.onClosed();
                    } else if (copyMoveController.hasDetailSelection()) {
                        copyMoveController.setSelectionMode(true);
                    }
                }
            }

            // While paused the back stack is not changed here; popOnResume makes onResume pop the
            // fragment instead.
            if (isPaused) {
                popOnResume = true;

            } else {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
            return;
        }
        // Example: with history A, B, C, lastIndex is 2 and previousIndex 1; C's position becomes
        // scrollPosition, B's position is saved, C is removed and B is loaded.
        int lastIndex = pathNavigator.getHistory().size() - 1;
        int previousIndex = pathNavigator.getHistory().size() - 2;
        String path = pathNavigator.getHistory().get(previousIndex).path;
        scrollPosition = pathNavigator.getHistory().get(lastIndex).position;
        Logger.log("xxx chooose path: " + scrollPosition);
        Preferences.getInstance().putBoolean("key_from_back_press_choose_path", true);
        Preferences.getInstance().putInt("key_previous_position_choose_path", pathNavigator.getHistory().get(previousIndex).position);
        pathNavigator.getHistory().remove(lastIndex);
        loadFolder(path);
    }

    /**
     * Not cancelable, so the user must choose: overwrite continues the paste with the duplicated
     * items, cancel ends the operation.
     */
    @Override
    public void onShowDuplicate(String file, ArrayList<FileItem> duplicated, int source) {
        Logger.log("xxx show duplicated: 111111");
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.file_duplicated));
        builder.setMessage(getString(R.string.fileexist) + "\n" + getString(R.string.fileexist1) + "\n" + file);
        builder.setPositiveButton(getString(R.string.overwrite), (d, which) -> overwriteConfirmed(duplicated, d, which));
        builder.setNegativeButton(getString(R.string.cancel), (d, which) -> cancelOverwrite(d, which));
        builder.create().show();
    }

    /**
     * Finishes as a cut or a copy according to the controller's isCut flag, then closes the picker
     * through onBackRequested(true).
     */
    @Override
    public void onCopyMoveFinished(int source) {
        Logger.debug(TAG, "onCopyMoveTaskFinished");
        hideLoading();
        if (copyMoveController.isCut) copyMoveController.finishCut();
        else copyMoveController.finishCopy();
        onBackRequested(true);
    }

    @Override
    public void onSortByNameAscending() {
        sortAndReload(0);
    }

    @Override
    public void onSortByNameDescending() {
        sortAndReload(1);
    }

    /**
     * Dismisses the progress and shows a message; the picker stays open.
     */
    @Override
    public void onInsufficientSpace(int source) {
        hideLoading();
        String title = getString(R.string.in_safe);
        String message = getString(R.string.free_space);
        DialogUtils.showMessage(requireContext(), title, message);
    }

    @Override
    public void onSortBySmallest() {
        sortAndReload(5);
    }

    @Override
    public void onItemLongPressed(FileItem file) {

    }

    /**
     * Optional; without a callback the closing paths in onBackRequested skip the notification.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onSubfolderError(FileItem fileItem, int source) {
        hideLoading();
        String msg = getString(R.string.error);
        String messageSubfolder = getString(R.string.subfolder) + "\n\t" + fileItem.getName();
        DialogUtils.showMessage(requireContext(), msg,messageSubfolder);
    }

    @Override
    public void onItemMenuClick(FileItem file, ImageView anchor, int position) {

    }

    @Override
    public void onSortChanged(int sort) {

    }

    /**
     * Name and path are saved before the attempt because createFolder may stop to wait for a
     * grant, and onActivityResult replays it from these fields.
     */
    @Override
    public void onCreateFolderRequested(String name, String path) {
        pendingPath = path;
        pendingName = name;
        createFolder(name, path);
    }

    @Override
    public void onSelectionCleared() {

    }

    @Override
    public void onSelectionChanged(boolean hasSelection) {

    }

    /**
     * A path picked in the path bar opens like a tapped folder, saving the list position first.
     */
    @Override
    public void onPathSelected(String path) {
        savePosition();
        loadFolder(path);
    }

    /**
     * Returns early when detached, since the toast needs a context. The message joins the action
     * name, count, item text and success text with spaces, and drops the action name when
     * getActionName returns null.
     */
    @Override
    public void onCopyMoveAllSucceeded(int count, int source) {
        Logger.debug(TAG, "onSuccessCopyMoveAllFiles");
        if (!isAdded()) return;
        String action = FileOperationUtils.getActionName(requireContext(), source);
        String message = (action != null ? action + " " : "") + count + " " + getString(R.string.item) + " " + getString(R.string.operation_successfully);
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSortByNewest() {
        sortAndReload(2);
    }

    /**
     * The title is the action name followed by the error text, or only the error text when
     * getActionName returns null.
     */
    @Override
    public void onFailedFiles(String message, int source) {
        Logger.debug(TAG, "onAleartFailedFilesDialog");
        hideLoading();
        String errorMessage = message + "\n" + getString(R.string.operation_unsuccessfully);
        String actionName = FileOperationUtils.getActionName(requireContext(), source);
        String defaultTitle = getString(R.string.error);
        String title = actionName != null ? actionName + " " + getString(R.string.error) : defaultTitle;
        DialogUtils.showMessage(requireContext(), title, errorMessage);
    }

    @Override
    public void onItemLongClicked(int position, FileItem fileItem, ImageView anchor) {

    }

    /**
     * Opens a folder without calling savePosition, unlike onItemClicked; files are ignored.
     */
    @Override
    public void onItemOpened(int position, FileItem fileItem) {
        String path = fileItem.getPath();
        if (fileItem.isDirectory()) loadFolder(path);
    }

    /**
     * Only folders react; the destination is confirmed through the button, not by tapping a file.
     */
    @Override
    public void onItemClicked(int position, FileItem fileItem, ImageView anchor) {
        String path = fileItem.getPath();
        if (fileItem.isDirectory()) {
            savePosition();
            loadFolder(path);
        }
    }

    @Override
    public void onItemFileClicked(FileItem fileItem, ImageView anchor, int position) {

    }

    /**
     * Skipped when the source has no action name; otherwise the dialog shows the action name and
     * the current file name.
     */
    @Override
    public void onPercentUpdate(String filename, int source) {
        Logger.debug(TAG, "onUpdatePercentDone");
        String action = FileOperationUtils.getActionName(requireContext(), source);
        if (action == null) return;
        updateLoadingMessage(action + " " + filename);
    }

    @Override
    public void onSdCardAccessRequired(String path) {
        requestVolumeAccess(path);
    }

    @Override
    public void onSortByOldest() {
        sortAndReload(6);
    }

    @Override
    public void onFilterChanged(String query) {

    }

    /**
     * Resets the back-press flag that onBackRequested sets, then reads the arguments written by
     * newInstance; storageModel.name is used without a null check. When HomeActivity has no
     * controller the fragment pops itself before the list is loaded and before the toolbar and
     * progress dialog are set up.
     */
    @Override
    public void onFragmentReady() {
        Preferences.getInstance().putBoolean("key_from_back_press_choose_path", false);
        isSdcardPath = getArguments().getBoolean("extra_is_sdcard_path");
        storagePath = getArguments().getString("extra_storage_path");
        action = getArguments().getInt("extra_action");
        storageModel = (StorageModel) getArguments().getSerializable("extra_storage_model");

        pathNavigator = new PathNavigator(requireContext(), getView());
        pathNavigator.setListener(this);
        pathNavigator.showPath(storagePath, true, storagePath, storageModel.name, requireContext(), 0);

        // One column, vertical; savePosition reads span 0 of this layout.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        adapter = new FileListAdapter(requireContext(), items, true);
        adapter.setPickMode(true);
        adapter.setListener(this);

        binding.rvFile.setHasFixedSize(true);
        binding.rvFile.setLayoutManager(layoutManager);
        binding.rvFile.setAdapter(adapter);
        binding.btnType.setOnClickListener(this);
        binding.btnType.setVisibility(View.VISIBLE);
        binding.textType.setText(getString(action == 17 ? R.string.copy_here : R.string.move_here));
        // Pull-to-refresh is off; the indicator is only switched on and off in code around loads.
        binding.swipeRefreshLayout.setEnabled(false);
        // The host must be HomeActivity; in any other activity this cast throws.
        copyMoveController = ((HomeActivity) requireActivity()).viewModel;
        if(copyMoveController == null)
        {
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        // From here on the controller's paste progress and results reach this fragment, and the
        // controller knows a path is being picked.
        copyMoveController.setCallback(this);
        copyMoveController.setChoosingPath(true);

        binding.swipeRefreshLayout.setRefreshing(true);
        loadFolder(storagePath);

        setupToolbar();
        setupProgressDialog();
    }

    /**
     * File or folder whose location needed a grant; onActivityResult accepts a chosen tree only
     * when this path contains the chosen path.
     */
    private File sourceFile = null;

    /**
     * Set when the folder picker opens and cleared by an OK result with a URI or by a late result;
     * an immediate non-OK result while it is set is reported as a failure instead of retrying.
     */
    private boolean awaitingTreeResult = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult 000");

        // 93 is the request code used by both requestSdCardAccess and requestVolumeAccess.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == 93) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Logger.debug(TAG, "onActivityResult result ok");

                Uri treeUri = parseTreeUri(data);
                if (treeUri == null) return;

                awaitingTreeResult = false;

                String selectedPath = UriUtils.getPathFromTreeUri(treeUri);
                // A tree that maps to "/" is checked as the Download folder of external storage,
                // adding a slash only if the root lacks one; for example /storage/emulated/0 gives
                // /storage/emulated/0/Download/.
                if (selectedPath != null && selectedPath.equals("/")) {
                    String localExternalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (localExternalRoot.substring(localExternalRoot.length() - 1).equals("/")) {
                        selectedPath = localExternalRoot + "Download/";
                    } else selectedPath = localExternalRoot + "/Download/";
                }

                // sourceFile is set only where checkAccess returned 2. Without it there is
                // no pending request to match the grant against.
                if (selectedPath == null || sourceFile == null) {
                    Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                    return;
                }

                Logger.debug(TAG, "xxx path: src: " + sourceFile.getAbsolutePath() + "___path dst: " + selectedPath);
                // The grant is accepted when the chosen path appears inside sourceFile's path; for
                // example sourceFile /mnt/x/a/b with chosen /mnt/x passes, while /mnt/y fails.
                if (!sourceFile.getAbsolutePath().contains(selectedPath) && !sourceFile.getAbsolutePath().equals(selectedPath)) {

                    Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the read and write grant bits from the result are persisted; if persisting
                // throws, the failure is shown and nothing resumes.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    requireContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(requireContext(), getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A pending folder creation takes precedence over a pending copy or move, and it
                // is resumed with the name and path saved in onCreateFolderRequested.
                if (awaitingPermission) {
                    awaitingPermission = false;
                    createFolder(pendingName, pendingPath);
                    return;
                }

                Logger.debug(TAG, " action: " + copyMoveController.currentAction);

                // Only actions 17 and 18 resume the paste; for any other action the grant is
                // stored and nothing else happens.
                int action = copyMoveController.currentAction;
                if (action != 17 && action != 18) return;
                confirmDestination();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // a result that comes back almost at once falls back to the folder picker
                if (System.currentTimeMillis() - requestTime < GRANT_TIMEOUT_MS) {
                    if (awaitingTreeResult) {
                        awaitingTreeResult = false;
                        Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                    } else {
                        requestAccessForPath(pendingVolumePath);
                    }
                } else {
                    // A result after the timeout only clears the flag.
                    awaitingTreeResult = false;
                }
            } else {
                // Below N a non-OK result is reported as a failed grant.
                Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The copy-here or move-here button confirms the current folder as destination.
        if (v.getId() == R.id.btn_type) confirmDestination();
    }

    /**
     * Results arriving within 500 ms of requestTime count as immediate.
     */
    private static final long GRANT_TIMEOUT_MS = 500;

    private ProgressDialog progressDialog = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the binding; views are configured later in onFragmentReady.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_choose_path, container, false);
        return binding.getRoot();
    }

    /**
     * Path given to requestVolumeAccess, reused when an immediate result falls back to
     * requestAccessForPath.
     */
    private String pendingVolumePath = "";

    /**
     * Set by onBackRequested while paused; onResume then pops this fragment.
     */
    private boolean popOnResume = false;

    @Override
    public void onResume() {
        super.onResume();
        // Performs the pop that onBackRequested deferred while the fragment was paused.
        if (popOnResume) {
            Logger.log("xxx back fragment 111");
            requireActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
