/*
 * Holds the state the file screens share and runs their background listing, search and paste work.
 * load, search and walk each start one task, kept in the task field, and their results pass
 * through deliver, which clears that field, sets the fileItems LiveData and notifies the Listener
 * and the per-call callback. navigateTo and navigateBack keep pathStack in step with currentPath,
 * and the selection setters keep actionItems in step with selectedItems. pasteFiles runs on the
 * thread pool outside the task field and reports to a TaskCallback.Listener through a main-thread
 * Handler. Most methods call LiveData.setValue, so they must be called on the main thread.
 */
package com.dallavan.filemanagerv2.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.lifecycle.MutableLiveData;

import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.models.PathEntry;
import com.dallavan.filemanagerv2.models.ShortcutItem;
import com.dallavan.filemanagerv2.models.StorageModel;
import com.dallavan.filemanagerv2.tasks.CopyMoveTask;
import com.dallavan.filemanagerv2.tasks.FileTask;
import com.dallavan.filemanagerv2.tasks.SearchLoader;
import com.dallavan.filemanagerv2.tasks.TaskCallback;
import com.dallavan.filemanagerv2.utils.FileKindUtils;
import com.dallavan.filemanagerv2.utils.FileOperationUtils;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.dallavan.filemanagerv2.utils.store.FavouritesStore;
import com.dallavan.filemanagerv2.utils.store.RecentsStore;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The screens' shared state, owned by HomeActivity: the pending operation and its items, the
 * selection, the storage roots, the folder history of the storage screen, the listed items
 * (folder, category or search results) and the copy/move engine.
 */
public class CopyMoveController {

    /**
     * The destination chooser (ChoosePathFragment).
     */
    public interface Callback {
        /**
         * cancelChoosePath calls this with false when back is pressed while the chooser is in
         * front.
         */
        void onBackRequested(boolean multi);
    }

    /**
     * The UI listener of the screen in front (one slot).
     */
    public interface Listener {
        /**
         * setSelectionMode(false) passes true here; setSearching passes false when a search
         * closes.
         */
        void resetToolbar(boolean clearSelection);

        /**
         * Called when setSelectionMode turns selection on.
         */
        void onSelectionModeStarted();

        /**
         * Shown by load before each listing or category walk starts; deliver hides it again.
         */
        void showLoadingBar();

        void hideLoadingBar();

        /**
         * navigateBack calls this when back closes an open search.
         */
        void resetSearch();

        /**
         * navigateBack calls this when there is no selection, no search and only one folder level
         * left.
         */
        void onExitRequested();

        /**
         * search() calls this with false at the start of every search.
         */
        void onSearchVisibilityChanged(boolean visible);

        /**
         * search() calls this with the query and the root folder before a background folder walk,
         * not for a filter of cachedItems.
         */
        default void onSearchModeStart(String searchText, String path) {
        }

        /**
         * setSearching calls this only when searching changes from true to false.
         */
        default void onSearchHidden() {
        }

        default void onCopyMoveModeStart(String title) {
        }

        default void onSearchFocusLost(String message) {
        }

        default void showLoadingDialog() {
        }

        default void hideProgress() {
        }

        /**
         * toggleViewMode calls this or onGridSelected after saving the new mode.
         */
        default void onListSelected() {
        }

        default void onGridSelected() {
        }

        default void onViewModeChanged(FileListAdapter.ViewModeType type) {
        }
    }

    /**
     * Shortcut position → file kind, for the positions listed by kind (0-5).
     */
    private static final int[] SHORTCUT_KINDS = {FileKindUtils.IMAGE, FileKindUtils.VIDEO, FileKindUtils.AUDIO,
            FileKindUtils.ARCHIVE, FileKindUtils.APK, FileKindUtils.DOCUMENT};
    /**
     * Title of each shortcut position 0-8; positions 6, 7 and 8 are the favourites, Downloads and
     * recycle-bin cases of load, and HomeActivity builds its tiles in this order.
     */
    public static final int[] SHORTCUT_TITLES = {R.string.images, R.string.videos, R.string.audio,
            R.string.archives, R.string.apks, R.string.documents, R.string.favourites,
            R.string.downloads, R.string.recycle_bin};

    /**
     * 16 means nothing pending (see hasPendingAction); 17 is copy and 18 is move, as
     * isCopyOrMovePending and pasteFiles read them.
     */
    public int currentAction = 16;
    /**
     * Set by pasteFiles to whether the action is 18 and cleared by finishCut.
     */
    public boolean isCut;
    /**
     * A copy of the selection made by setSelection; pasteFiles uses it when passed null items.
     */
    public final ArrayList<FileItem> actionItems = new ArrayList<>();
    /**
     * Starts as the primary external storage root; load builds the Downloads path from it.
     */
    public String destinationPath;
    /**
     * The first removable volume with a directory, found on API 30 and up only; otherwise null.
     * pasteFiles pastes here when storageIndex is not 0 and isSdCard is false.
     */
    public String sdCardPath;
    /**
     * allSelected is flipped by toggleSelectAll and reset by clearSelectedItems; searching changes
     * through setSearching.
     */
    public boolean sdCardSelected, allSelected, renameHidden, newFolderPending, searching;
    /**
     * shortcutMode picks the category load lists; savedPosition is the scroll position
     * navigateBack returns to; listDepth is the stack depth prepareSearch records.
     */
    public int shortcutMode, savedPosition, listDepth;
    public String pendingName;
    /**
     * The last category result, copied by deliver; search with a null path and filterByExtension
     * filter this list.
     */
    public ArrayList<FileItem> cachedItems = new ArrayList<>();
    public final MutableLiveData<Boolean> selectionMode = new MutableLiveData<>(false);
    public final MutableLiveData<ArrayList<FileItem>> selectedItems = new MutableLiveData<>(new ArrayList<>());
    /**
     * Internal storage first, then each removable volume, so index 0 is always internal storage.
     */
    public final MutableLiveData<ArrayList<StorageModel>> storages;
    public final MutableLiveData<ShortcutItem> currentShortcut = new MutableLiveData<>();
    public final MutableLiveData<String> currentPath = new MutableLiveData<>("");
    public final MutableLiveData<ArrayList<FileItem>> recentFiles;

    private final Context context;
    /**
     * The list the screens show; every listing, search and filter replaces its value.
     */
    private final MutableLiveData<ArrayList<FileItem>> fileItems = new MutableLiveData<>(new ArrayList<>());
    /**
     * Folders from the browsed root down to the current one, each with the scroll position saved
     * for it.
     */
    private final ArrayList<PathEntry> pathStack = new ArrayList<>();
    private Callback callback;
    private Listener listener;
    /**
     * The running listing or search; isBusy is true while it is set, and deliver and cancelTask
     * clear it.
     */
    private AsyncTask<?, ?, ?> task;
    /**
     * The path of the last load (null for a category), what restoreList lists again.
     */
    private String listedPath;
    /**
     * Repeats the last search() call with the same arguments, for reloadContent.
     */
    private Runnable lastSearch;

    public CopyMoveController(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in.
        this.context = context.getApplicationContext();
        ArrayList<StorageModel> list = new ArrayList<>();
        destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        list.add(new StorageModel(this.context.getString(R.string.internal_storage), destinationPath, StorageModel.KIND_INTERNAL));
        // StorageVolume.getDirectory exists from API 30, so older devices list internal storage
        // only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                // Skips the primary volume, already added as internal storage, and any volume with
                // no directory.
                if (!volume.isRemovable() || dir == null) continue;
                String description = volume.getDescription(this.context);
                // Falls back to the generic SD-card label when the volume has no description.
                String name = description != null && !description.isEmpty() ? description : this.context.getString(R.string.sd_card);
                list.add(new StorageModel(name, dir.getAbsolutePath(), StorageModel.KIND_REMOVABLE));
                // Only the first removable volume becomes the paste target for sdCardPath.
                if (sdCardPath == null) sdCardPath = dir.getAbsolutePath();
            }
        }
        storages = new MutableLiveData<>(list);
        recentFiles = new MutableLiveData<>(RecentsStore.getAll());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Nothing here depends on whether the chooser is open.
     */
    public void setChoosingPath(boolean choosingPath) {
    }

    public void cancelChoosePath() {
        // Passes false for multi.
        callback.onBackRequested(false);
    }

    public void setAction(int action) {
        currentAction = action;
    }

    public boolean hasPendingAction() {
        // Any action other than 16 counts as pending.
        return currentAction != 16;
    }

    public void setSortType(int sortType) {
        // Saved in preferences so getSortOrder, and every later sort, reads it; 0 is the default
        // when nothing was saved.
        Preferences.getInstance().putInt("PREFERENCE_SORT_TYPE", sortType);
    }

    public int getSortOrder() {
        return Preferences.getInstance().getInt("PREFERENCE_SORT_TYPE", 0);
    }

    public void setSelectionMode(boolean on) {
        // The LiveData changes even when no listener is set; only the toolbar calls are skipped.
        selectionMode.setValue(on);
        if (listener == null) return;
        if (on) listener.onSelectionModeStarted();
        else listener.resetToolbar(true);
    }

    public void setSelection(ArrayList<FileItem> items) {
        // The passed list itself goes into the LiveData, while actionItems gets a copy of its
        // contents.
        selectedItems.setValue(items);
        actionItems.clear();
        actionItems.addAll(items);
    }

    public void toggleSelectAll() {
        allSelected = !allSelected;
    }

    public void clearSelectedItems() {
        actionItems.clear();
        selectedItems.setValue(new ArrayList<>());
        allSelected = false;
    }

    public void resetState() {
        newFolderPending = false;
        pendingName = null;
    }

    public void clearSelection() {
        // Selection mode is turned off before the items are emptied, so the listener resets its
        // toolbar first.
        setSelectionMode(false);
        clearSelectedItems();
    }

    public boolean hasDetailSelection() {
        return !actionItems.isEmpty();
    }

    public void updateState(ArrayList<FileItem> items, boolean exit) {
        // null counts as an empty selection; exit also leaves selection mode.
        setSelection(items != null ? items : new ArrayList<>());
        if (exit) setSelectionMode(false);
    }

    public boolean isSearchActive() {
        return searching;
    }

    /**
     * Closing a search gives the screen its folder state back.
     */
    public void setSearching(boolean searching) {
        // Only a change from true to false notifies the listener, so repeated false calls reset
        // the toolbar once.
        if (this.searching && !searching && listener != null) {
            listener.onSearchHidden();
            listener.resetToolbar(false);
        }
        this.searching = searching;
    }

    /**
     * The query is kept by search() itself.
     */
    public void setSearchText(String searchText) {
    }

    public void finishCut() {
        isCut = false;
        actionItems.clear();
    }

    public void finishCopy() {
        actionItems.clear();
    }

    public void refreshRecents() {
        recentFiles.setValue(RecentsStore.getAll());
    }

    public boolean isCopyOrMovePending() {
        // True only for copy (17) or move (18).
        return currentAction == 17 || currentAction == 18;
    }

    public boolean isBusy() {
        return task != null;
    }

    /**
     * The folder state is kept by the path stack; the levels need no record here.
     */
    public void setRootLevel(int rootLevel) {
    }

    public void setAtRoot(boolean atRoot) {
    }

    public void setPendingName(String name) {
        pendingName = name;
    }

    // Folder state of the storage screen.

    public List<PathEntry> getPathStack() {
        return pathStack;
    }

    public void saveScroll(int position) {
        // Stored in the top stack entry; with an empty stack, as in a category, the position is
        // dropped.
        if (!pathStack.isEmpty()) pathStack.get(pathStack.size() - 1).position = position;
    }

    public int getScrollPosition() {
        // savedPosition changes only in navigateBack, so this is the position saved for the folder
        // just returned to.
        return savedPosition;
    }

    /**
     * The top entry is only shown again; an entry already in the stack is popped back to;
     * anything else is pushed. The currentPath observer then lists it.
     */
    public void navigateTo(String path) {
        // The loop keeps the last index whose path matches. Example: with [/a, /a/b, /a/b/c],
        // navigateTo("/a") finds index 0 and pops to [/a]; navigateTo("/a/b/c/d") finds none and
        // pushes it at position 0.
        int index = -1;
        for (int i = 0; i < pathStack.size(); i++) {
            if (pathStack.get(i).path.equals(path)) index = i;
        }
        if (index >= 0) {
            while (pathStack.size() > index + 1) {
                pathStack.remove(pathStack.size() - 1);
            }
        } else {
            pathStack.add(new PathEntry(path, 0));
        }
        // setValue fires the observers even when the path is unchanged.
        currentPath.setValue(path);
    }

    public void navigateBack() {
        // Back undoes one thing at a time: selection first, then an open search, then one folder
        // level; only at the last level does it ask to exit.
        if (Boolean.TRUE.equals(selectionMode.getValue())) {
            clearSelection();
        } else if (searching) {
            setSearching(false);
            listener.resetSearch();
            // Lists again what the last load listed, since a search replaced the shown items.
            restoreList();
        } else if (pathStack.size() > 1) {
            // Example: [/a, /a/b] becomes [/a], and savedPosition takes the position saved in /a's
            // entry.
            pathStack.remove(pathStack.size() - 1);
            PathEntry top = pathStack.get(pathStack.size() - 1);
            savedPosition = top.position;
            currentPath.setValue(top.path);
        } else {
            listener.onExitRequested();
        }
    }

    public void prepareSearch() {
        // Records how many folder levels were open when a search began.
        listDepth = pathStack.size();
    }

    public void restoreList() {
        // The list is emptied first; a null listedPath lists the category of shortcutMode.
        load(listedPath, null, true);
    }

    public void reloadContent() {
        // Does nothing until search() has been called once.
        if (lastSearch != null) lastSearch.run();
    }

    // Lists.

    public MutableLiveData<ArrayList<FileItem>> getFileItems() {
        return fileItems;
    }

    /**
     * path non-null lists that folder; null lists the category of shortcutMode (also kept in
     * cachedItems). clear empties the shown list first. A load still running is cancelled.
     */
    public void load(String path, SearchLoader.Callback<ArrayList<FileItem>> cb, boolean clear) {
        // Set before anything else, so restoreList repeats exactly this request.
        listedPath = path;
        // A new request replaces any listing or search still running.
        cancelTask();
        if (clear) fileItems.setValue(new ArrayList<>());
        if (listener != null) listener.showLoadingBar();
        if (path != null) {
            listFolder(path, false, cb);
            return;
        }
        switch (shortcutMode) {
            case 6:
                // Read at once and sorted with the saved sort order; the category flag puts the
                // result in cachedItems.
                ArrayList<FileItem> favourites = FavouritesStore.getAll();
                CopyMoveTask.sort(favourites, getSortOrder());
                // delivered later like the other lists: a screen skips the value current when it starts observing
                new Handler(Looper.getMainLooper()).post(() -> deliver(favourites, true, cb));
                break;
            case 7:
                // Every non-directory under the Downloads folder of internal storage.
                walk(Collections.singletonList(destinationPath + "/" + Environment.DIRECTORY_DOWNLOADS), file -> !file.isDirectory(), true, cb);
                break;
            case 8:
                // The recycle bin is listed as a single folder, but as a category, so its items go
                // to cachedItems.
                listFolder(FileTask.getRecycleBinPath(), true, cb);
                break;
            default:
                // Positions 0-5 index SHORTCUT_KINDS; any other value outside 6-8 throws
                // ArrayIndexOutOfBoundsException here.
                final int kind = SHORTCUT_KINDS[shortcutMode];
                // the walk skips hidden folders, so the recycle bin (".recycle_bin") too
                walk(getRootPaths(), file -> FileKindUtils.getKind(file.getPath(), file.isDirectory()) == kind, true, cb);
                break;
        }
    }

    private void listFolder(String path, boolean category, SearchLoader.Callback<ArrayList<FileItem>> cb) {
        // category decides in deliver whether the result is also kept in cachedItems.
        CopyMoveTask listing = new CopyMoveTask(context, path);
        listing.setOnLoadedListener(items -> deliver(items, category, cb));
        task = listing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deliver(ArrayList<FileItem> items, boolean category, SearchLoader.Callback<ArrayList<FileItem>> cb) {
        // The task is cleared before anything else, so isBusy is false by the time listeners run.
        task = null;
        // cachedItems is a separate copy, so replacing or filtering the shown list leaves it
        // whole.
        if (category) cachedItems = new ArrayList<>(items);
        fileItems.setValue(items);
        if (listener != null) listener.hideLoadingBar();
        // The per-call callback runs last, after the shown list and loading bar are updated.
        if (cb != null) cb.onSuccess(items);
    }

    private void cancelTask() {
        // cancel(true) also interrupts the worker thread if it is running.
        if (task != null) task.cancel(true);
        task = null;
    }

    private List<String> getRootPaths() {
        // Same order as storages: internal storage first.
        List<String> roots = new ArrayList<>();
        for (StorageModel storage : storages.getValue()) {
            roots.add(storage.path);
        }
        return roots;
    }

    /**
     * path null filters cachedItems by name at once; otherwise the folder tree under path is
     * searched in the background. Either way the result replaces the listed items.
     */
    public void search(String path, String query, SearchLoader.Callback<ArrayList<FileItem>> cb, boolean fromFolder) {
        // Saved before the work starts, so reloadContent repeats this search even if it is still
        // running.
        lastSearch = () -> search(path, query, cb, fromFolder);
        if (listener != null) listener.onSearchVisibilityChanged(false);
        // Matching is a case-insensitive substring test; "IMG" matches "img_01.jpg".
        final String needle = query.toLowerCase();
        // A null path filters cachedItems on this thread, with no task cancelled and no loading
        // bar shown.
        if (path == null) {
            ArrayList<FileItem> result = new ArrayList<>();
            for (FileItem item : cachedItems) {
                if (item.getName().toLowerCase().contains(needle)) result.add(item);
            }
            fileItems.setValue(result);
            if (cb != null) cb.onSuccess(result);
            return;
        }
        if (listener != null) listener.onSearchModeStart(query, path);
        // category is false below, so the search result does not overwrite cachedItems.
        cancelTask();
        walk(Collections.singletonList(path), file -> file.getName().toLowerCase().contains(needle), false, cb);
    }

    /**
     * Collects the files under roots that match, in the background, then lists them.
     */
    private void walk(List<String> roots, Predicate<File> match, boolean category, SearchLoader.Callback<ArrayList<FileItem>> cb) {
        // The task field holds the loader so a later load or search can cancel it.
        task = new SearchLoader(roots, match, new SearchLoader.Callback<ArrayList<FileItem>>() {
            @Override
            public void onSuccess(ArrayList<FileItem> result) {
                deliver(result, category, cb);
            }

            @Override
            public void onProgress(FileItem item, String message) {
                // Each match found along the way is passed on to the caller's callback.
                if (cb != null) cb.onProgress(item, message);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setShortcutType(int position) {
        shortcutMode = position;
        // a category has no folder levels, so toolbar back leaves it at once
        pathStack.clear();
        // position indexes SHORTCUT_TITLES, so it must be 0-8.
        currentShortcut.setValue(new ShortcutItem(position, context.getString(SHORTCUT_TITLES[position])));
    }

    public void setPage(int page) {
        // Lists the category of shortcutMode again, with the shown list emptied first.
        load(null, null, true);
    }

    public void filterByExtension(String extension, int position) {
        ArrayList<FileItem> result = new ArrayList<>();
        for (FileItem item : cachedItems) {
            // Only the name is lowercased, so extension must be lowercase to match: ".pdf" matches
            // "Report.PDF". Each call starts from the full cachedItems, not the last filter.
            if (item.getName().toLowerCase().endsWith(extension)) result.add(item);
        }
        fileItems.setValue(result);
    }

    public void toggleViewMode() {
        // With nothing saved the mode counts as 1, so the first toggle saves 0.
        int mode = Preferences.getInstance().getInt("PREFERENCE_VIEW_MODE", 1) == 0 ? 1 : 0;
        Preferences.getInstance().putInt("PREFERENCE_VIEW_MODE", mode);
        if (listener == null) return;
        // The saved mode indexes ViewModeType.values().
        if (FileListAdapter.ViewModeType.values()[mode] == FileListAdapter.ViewModeType.LIST) listener.onListSelected();
        else listener.onGridSelected();
    }

    // Copy/move engine.

    /**
     * Copies (currentAction 17) or moves (18) items (null: actionItems) into the target folder in
     * the background; every callback reaches l on the main thread with the action code taken at
     * the start. Items whose name is taken in the target are held back unless overwrite, then
     * offered through onShowDuplicate for a new run with overwrite.
     */
    public void pasteFiles(ArrayList<FileItem> items, TaskCallback.Listener l, boolean overwrite, String destPath,
                           String sdCardRoot, boolean isSdCard, int storageIndex) {
        // A copy, so changes to actionItems during the paste do not reach the worker thread.
        final ArrayList<FileItem> sources = new ArrayList<>(items != null ? items : actionItems);
        // Storage index 0 or an SD-card destination pastes into destPath; any other index pastes
        // into sdCardPath.
        final String target = (storageIndex == 0 || isSdCard) ? destPath : sdCardPath;
        isCut = currentAction == 18;
        final boolean cut = isCut;
        // The action is captured now, so every callback reports it even if currentAction changes
        // later.
        final int action = currentAction;
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            File dir = new File(target);
            long total = 0;
            for (FileItem item : sources) {
                // A folder cannot go into itself or below itself: /a/b into /a/b/c fails, while
                // /a/bc passes thanks to the "/" suffix. One such item stops the whole paste
                // before anything is written.
                if (item.isDirectory() && (target.equals(item.getPath()) || target.startsWith(item.getPath() + "/"))) {
                    main.post(() -> l.onSubfolderError(item, action));
                    return;
                }
                total += FileTask.sizeOf(new File(item.getPath()));
            }
            // The whole batch size is checked against the target's free space, for moves as well
            // as copies.
            if (total > dir.getUsableSpace()) {
                main.post(() -> l.onInsufficientSpace(action));
                return;
            }
            ArrayList<FileItem> held = new ArrayList<>();
            ArrayList<String> failed = new ArrayList<>();
            int done = 0;
            for (FileItem item : sources) {
                File src = new File(item.getPath());
                File dst = new File(dir, item.getName());
                // A name already in the target is held back and the item left untouched.
                if (dst.exists() && !overwrite) {
                    held.add(item);
                    continue;
                }
                // Progress is posted per item before it is transferred.
                main.post(() -> l.onPercentUpdate(item.getName(), action));
                // pasting an item onto itself leaves it as it is
                if (dst.getAbsolutePath().equals(src.getAbsolutePath()) || transfer(src, dst, cut)) done++;
                else failed.add(item.getName());
            }
            // A final copy of the count for the lambda below.
            final int count = done;
            main.post(() -> {
                // Failures are reported before duplicates; when duplicates are held, the run stops
                // there without success or finish callbacks.
                if (!failed.isEmpty()) l.onFailedFiles(FileOperationUtils.formatNames(failed), action);
                if (!held.isEmpty()) {
                    l.onShowDuplicate(FileOperationUtils.formatNames(FileOperationUtils.toNameList(held)), held, action);
                    return;
                }
                if (count > 0) l.onCopyMoveAllSucceeded(count, action);
                l.onCopyMoveFinished(action);
            });
        });
    }

    /**
     * Replaces dst if it exists, then moves (renameTo, else copy and delete) or copies src there.
     */
    private static boolean transfer(File src, File dst, boolean cut) {
        // An existing dst is removed first, so the result holds src's contents only.
        if (dst.exists()) FileTask.deleteRecursive(dst);
        // A move tries renameTo first, which can fail, for instance across volumes; it then falls
        // back to copy and delete.
        if (cut && src.renameTo(dst)) return true;
        if (!FileTask.copyRecursive(src, dst)) return false;
        // A move only succeeds if the source is deleted after the copy.
        return !cut || FileTask.deleteRecursive(src);
    }
}
