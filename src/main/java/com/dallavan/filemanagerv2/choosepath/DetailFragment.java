/*
 * Shows the files of one shortcut category in a list with toolbar search, sorting, view-mode
 * switching and selection, and runs file actions on the selected items: copy, move, delete,
 * restore, rename, share and favourites. All list and selection state lives in the view model
 * borrowed from HomeActivity. File items reach the screen through the onFileItemsChanged observer.
 * The row popup and the toolbar menus route every action through getSelectedItems, which reads the
 * list selection or the single row item depending on selectionSource. When a target folder needs
 * write permission, the pending action is kept in the view model's currentAction and
 * pendingSource, and onActivityResult resumes it once the permission is granted. Background
 * FileTask and RenameTask work reports back through the callback methods, which dismiss the
 * progress dialog and reload the list.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.core.AdBannerLoader;
import com.dallavan.core.AdCache;
import com.dallavan.filemanagerv2.activities.CopyMoveController;
import com.dallavan.filemanagerv2.activities.HomeActivity;
import com.dallavan.filemanagerv2.activities.PreviewPhotoActivity;
import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.adapters.FileTypeAdapter;
import com.dallavan.filemanagerv2.databinding.FragmentDetailBinding;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.models.FileType;
import com.dallavan.filemanagerv2.models.ShortcutItem;
import com.dallavan.filemanagerv2.models.StorageModel;
import com.dallavan.filemanagerv2.tasks.FileTask;
import com.dallavan.filemanagerv2.tasks.SearchLoader;
import com.dallavan.filemanagerv2.tasks.TaskCallback;
import com.dallavan.filemanagerv2.ui.ActionPickerDialog;
import com.dallavan.filemanagerv2.ui.dialogs.MoreOptionsDialog;
import com.dallavan.filemanagerv2.utils.DialogUtils;
import com.dallavan.filemanagerv2.utils.FileKindUtils;
import com.dallavan.filemanagerv2.utils.FileNavigator;
import com.dallavan.filemanagerv2.utils.FileOperationUtils;
import com.dallavan.filemanagerv2.utils.Logger;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.dallavan.filemanagerv2.utils.UriUtils;
import com.dallavan.filemanagerv2.utils.list.FileListController;
import com.dallavan.filemanagerv2.utils.store.FavouritesStore;
import com.dallavan.filemanagerv2.utils.store.RecentsStore;
import com.google.android.material.appbar.AppBarLayout;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the callback target for the list controller, the view model, the more-options dialog,
 * the file tasks and the access helpers, so the same instance receives results from each of them.
 * The fields below hold the state that these callbacks share between a user action and its later
 * completion.
 */
public class DetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        Toolbar.OnMenuItemClickListener, FileListController.Callback, MoreOptionsDialog.Listener, PopupMenu.OnMenuItemClickListener, CopyMoveController.Listener,
        FileNavigator.PathListener, TaskCallback.Listener, FileTask.Callback, FileNavigator.ActionListener, ChoosePathFragment.Callback {
    private static final int MODE_COPY = 0;
    private static final int MODE_MOVE = 1;
    private static final String TAG = DetailFragment.class.getName();
    /**
     * Created in initFileListHelper during setupObservers, then released and set to null in
     * onDestroy, so list calls are only valid between those two points.
     */
    private FileListController fileListHelper;
    private SearchView searchView;
    private FragmentDetailBinding binding;
    /**
     * Holds the storage picker opened by showActionPicker so that onActionChosen can dismiss it on
     * both the refused path and the accepted path.
     */
    private ActionPickerDialog actionDialog;
    /**
     * Filled by setupFileTypeFilter with six entries in a fixed order; each call appends another
     * six rather than replacing them.
     */
    private ArrayList<FileType> fileTypes = new ArrayList<>();
    /**
     * Keeps showBannerAd to one banner load for the life of this fragment instance.
     */
    private boolean bannerShown = false;
    /**
     * Set from the delete dialog's answer; executeFileTask turns true into task mode 0 and false
     * into mode 1.
     */
    private boolean recycleBinMode = false;
    /**
     * Starts true so the first list value delivered after observing begins is ignored;
     * setupObservers sets that value to an empty list just before it observes.
     */
    private boolean skipFirstUpdate = true;
    /**
     * The view model is shared with HomeActivity rather than owned here, so its lists, its flags
     * and currentAction outlive this fragment and are seen by the activity as well.
     */
    private CopyMoveController viewModel;
    /**
     * Read from the "extra_shortcut_position" argument; the code treats 0 as images, 6 as
     * favourites and 8 as the recycle bin.
     */
    private int shortcutType = 0;
    private String selectedExtension = null;
    private int pendingCount = 0;
    /**
     * Set from the rename dialog's overwrite choice and read later by RenameTask on its background
     * thread.
     */
    private boolean overwriteOnRename = false;
    /**
     * 0 means the paste targets destinationPath; any other value targets sdCardPath and is passed
     * to pasteFiles as 1.
     */
    private int storageIndex = 0;
    /**
     * The file or folder whose write access is being requested; onActivityResult rejects a granted
     * folder whose path is not contained in this one's path.
     */
    private File pendingSource = null;
    // SELECT_LIST: items selected in the list, SELECT_ROW: the item whose row menu was opened
    private int selectionSource = SELECT_LIST;
    /**
     * The item whose row popup was opened last; it is only used while selectionSource is
     * SELECT_ROW.
     */
    private FileItem singleItem = null;
    /**
     * Stays null until setupObservers creates it, and showProgress does nothing before that.
     */
    private ProgressDialog progressDialog = null;
    private static final int SELECT_LIST = 0;
    private static final int SELECT_ROW = 1;
    /**
     * Kept on the fragment so a rename that waits for an access grant can be retried with the same
     * name, and so RenameTask can build its target path and its toast.
     */
    private String newName;
    /**
     * Remembered by requestStorageAccess so that a fast cancel can reopen the grant dialog for the
     * same path.
     */
    private String pendingPath = "";
    /**
     * Stamped just before the volume access intent starts; onActivityResult compares it with the
     * current time against GRANT_WINDOW_MS.
     */
    private long grantRequestTime = 0L;
    // a cancelled access request that returns faster than this is treated as an immediate refusal
    private static final long GRANT_WINDOW_MS = 500L;
    /**
     * True while the tree picker launched by requestTreeAccess is awaited. A successful or
     * late-cancelled result clears it, and so does an early-cancelled one.
     */
    private boolean waitingForGrant = false;


    /**
     * Shrinks the view from its current measured height down to nothing, then hides it with GONE.
     * The view must already be measured, because getMeasuredHeight is read once before the
     * animation starts.
     */
    public static void collapseView(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is set to GONE instead of to height 0, so it stops
                // taking part in layout.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // Height falls linearly with time: for 300 px the view is 150 px halfway
                    // through and 0 at the end. requestLayout makes the new height take effect on
                    // each frame.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            // Returning true tells the animation framework that the view's bounds change, so the
            // parent lays out again on each frame.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        anim.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        // For example, 300 px at density 3 gives a duration of 100 ms.
        v.startAnimation(anim);
    }

    /**
     * Observer of currentShortcut; a null shortcut clears the title instead of failing.
     */
    private void setToolbarTitle(ShortcutItem shortcutItem) {
        binding.toolbar.setTitle(shortcutItem == null ? "" : shortcutItem.name);
    }

    /**
     * The extras must carry the int "extra_shortcut_position", which setupObservers reads with
     * getArguments and uses without a null check.
     */
    public static DetailFragment newInstance(Bundle extras) {
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * In selection mode the scroll flags are cleared so the action toolbar stays pinned. Otherwise
     * the toolbar scrolls off with the list and comes back on any downward scroll.
     */
    private void setAppBarScrollFlags(boolean selection) {
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) binding.toolbar.getLayoutParams();
        if (selection) {
            params.setScrollFlags(0);
        } else {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }
    }

    /**
     * Receives every new file list from the view model. It exits selection mode, because the old
     * selection no longer matches the rows. It copies the values into a fresh list, so the ad
     * placeholders added next are not written into the view model's list.
     */
    private void onFileItemsChanged(ArrayList fileItems) {
        Logger.debug(TAG, "observer fileItems short cut: " + (fileItems == null));
        // skips the value that is current when observing starts
        if (skipFirstUpdate) {
            skipFirstUpdate = false;
            return;
        }
        if (fileItems == null) {
            return;
        }
        resetToolbar(true);
        ArrayList<FileItem> items = new ArrayList<>();
        items.clear();
        items.addAll(fileItems);

        // Placeholders must be inserted before showFileList hands the list to the adapter, since
        // row positions are fixed from then on.
        insertAds(items);
        showFileList(binding.rvFile, fileListHelper.getAdapter(), items);
        binding.swipeRefreshLayout.setRefreshing(false);
        // insertAds adds nothing to a list of fewer than 10 items, since its first slot is index
        // 9. A short non-empty list gets the bottom banner instead.
        if (items.size() > 0 && items.size() < 10) {
            showBannerAd();
        }
    }

    /**
     * The assignment inside the call also stores the extension. For example, the third chip gives
     * position 2 and ".docx".
     */
    private void onFileTypeSelected(int position, FileType fileType) {
        filterByExtension(selectedExtension = fileType.extension, position);
    }

    /**
     * Called when the search view closes. It turns searching off and reloads the unfiltered list
     * with clear set to true. Returning false lets SearchView carry out its default close
     * behaviour.
     */
    private boolean onSearchClosed() {
        Logger.log("xxx search: 2221111 onClose");
        viewModel.setSearching(false);
        viewModel.load(null, new SearchLoader.Callback<ArrayList<FileItem>>() {
            @Override
            public void onSuccess(ArrayList<FileItem> result) {
                dismissProgress();
            }

            @Override
            public void onProgress(FileItem f, String message) {
                showProgress();
            }
        }, true);
        return false;
    }

    /**
     * Handler for the toolbar navigation icon; clearing focus first dismisses the search keyboard
     * before the view model goes back.
     */
    private void onSearchBackClicked(View v) {
        if (searchView != null)
            searchView.clearFocus();

        viewModel.navigateBack();
    }

    /**
     * Must run after menu_detail is inflated, because it takes the SearchView from the item_search
     * action view. It restyles the support widget's inner text field and icons, which it looks up
     * by the androidx view ids.
     */
    private void setupSearchView() {
        MenuItem searchViewMenuItem = binding.toolbar.getMenu().findItem(R.id.item_search);
        searchView = (SearchView) searchViewMenuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        EditText queryTextView = searchView.findViewById(R.id.search_src_text);
        queryTextView.setTextColor(getResources().getColor(R.color.black));
        queryTextView.setHintTextColor(getResources().getColor(R.color.grey));

        ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.ic_close);
        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.ic_search);

        if (searchView == null) {
            return;
        }

        searchView.setOnCloseListener(() -> onSearchClosed());

        // Only a submitted query starts a search; onQueryTextChange returns false and searches
        // nothing, so typing alone does not filter the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The searching flag and the query text are stored in the view model before the
                // search starts, so the shared state already shows an active search while results
                // load.
                viewModel.setSearching(true);
                viewModel.setSearchText(query);
                binding.swipeRefreshLayout.setRefreshing(true);

                searchFor(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        });


    }

    /**
     * Runs the search through the view model with clear set to false, unlike onSearchClosed and
     * reloadList(true, true). The progress dialog appears on the first progress report and is
     * dismissed on success.
     */
    public void searchFor(String query) {
        viewModel.search(null, query, new SearchLoader.Callback<ArrayList<FileItem>>() {
            @Override
            public void onSuccess(ArrayList<FileItem> result) {
                dismissProgress();
            }

            @Override
            public void onProgress(FileItem f, String message) {
                showProgress();
            }
        }, false);
    }


    /**
     * Inserts an ad placeholder row, built as FileItem(true), at index 9 and then every 19
     * positions, but only when the ad cache holds ads. The bound is re-read after each insert, so
     * placeholders count toward the size: 30 items get rows at 9 and 28, and the list grows to 32.
     */
    private void insertAds(ArrayList<FileItem> items) {
        if (!AdCache.getInstance().getAds().isEmpty()) {
            for (int i = 9; i < items.size(); i += 19) {
                items.add(i, new FileItem(true));
            }
        }
    }

    /**
     * Stores the sort type in the view model first, so the reload that follows returns the list in
     * the new order.
     */
    private void sortAndReload(int sortType) {
        viewModel.setSortType(sortType);

        viewModel.load(null, new SearchLoader.Callback() {
            @Override
            public void onSuccess(Object result) {
                dismissProgress();
            }

            @Override
            public void onProgress(FileItem f, String message) {
                showProgress();
            }
        }, false);
    }

    private void switchViewMode() {
        viewModel.toggleViewMode();
    }

    /**
     * prepareSelection must run first so that a row-menu item is in actionItems. Storage index 0
     * checks the destination path and any other index checks the SD card path. When checkAccess
     * returns 2, the paste waits for the grant and is started again from onActivityResult.
     */
    private void chooseDestination() {
        prepareSelection();
        // With storageIndex 0, checkAccess is tested on destinationPath; for example, storageIndex
        // 1 tests sdCardPath instead.
        String dir = storageIndex == 0 ? viewModel.destinationPath : viewModel.sdCardPath;

        int result = FileNavigator.checkAccess(requireActivity(),
                new File(dir), this);
        // 2: write access to the folder has to be granted first
        if (result == 2) {
            // Stored so that onActivityResult can confirm that the granted folder covers the
            // destination before it resumes the paste.
            pendingSource = new File(dir);
            return;
        }
        // The source folders may also need a grant; when one does, hasReadOnlyFolder records it
        // and the paste stops here until the grant arrives.
        if (hasReadOnlyFolder()) {
            return;
        }
        showProgress();
        // The first paste attempt passes null items and false. pasteItems makes the second call,
        // with the items from the duplicate prompt and true.
        viewModel.pasteFiles(null, this,
                false, viewModel.destinationPath,
                viewModel.sdCardSelected ? viewModel.sdCardPath : null, viewModel.sdCardSelected, storageIndex == 0 ? 0 : 1);
    }

    /**
     * Each sort callback from the more-options dialog passes one number to sortAndReload: largest
     * 4, oldest 6, smallest 5, newest 2, name descending 1 and name ascending 0.
     */
    @Override
    public void onSortByLargest() {
        sortAndReload(4);
    }

    @Override
    public void onSortByOldest() {
        sortAndReload(6);
    }

    /**
     * A long press switches the source back to the list selection, so a row popup opened earlier
     * no longer decides which items the actions use. The adapter's selection is then copied into
     * the view model.
     */
    @Override
    public void onItemLongPressed(FileItem fileItem) {
        selectionSource = SELECT_LIST;
        clearSearchFocus();
        viewModel.setSelectionMode(true);
        viewModel.setSelection(fileListHelper.getAdapter().getSelection());
    }

    @Override
    public void onSortBySmallest() {
        sortAndReload(5);
    }

    /**
     * Positive button of the duplicate prompt: the paste is retried with the conflicting items,
     * then the dialog closes.
     */
    private void onOverwriteConfirmed(ArrayList<FileItem> items, DialogInterface dialog, int which) {
        pasteItems(items);
        dialog.dismiss();
    }

    /**
     * Runs the same write check as chooseDestination before pasting, because the second paste may
     * also need a grant.
     */
    private void pasteItems(ArrayList<FileItem> items) {
        if (hasReadOnlyFolder()) {
            return;
        }
        showProgress();
        viewModel.pasteFiles(items, this,
                true, viewModel.destinationPath,
                viewModel.sdCardSelected ? viewModel.sdCardPath : null, viewModel.sdCardSelected, storageIndex == 0 ? 0 : 1);
    }

    /**
     * Negative button of the duplicate prompt: the whole paste is dropped and the selection, the
     * action and the list are reset through refreshAfterChange.
     */
    private void onOverwriteCancelled(DialogInterface dialog, int which) {
        dismissProgress();

        refreshAfterChange();
        dialog.dismiss();
    }

    /**
     * Shows details only when exactly one item is selected, and passes the result of copy() rather
     * than the list's own item.
     */
    private void showDetails() {
        ArrayList<FileItem> fileItems = new ArrayList<>(getSelectedItems());
        if (fileItems.size() == 1) {
            FileItem fileInfo = fileItems.get(0).copy();
            DialogUtils.showDetailsDialog(requireContext(), fileInfo);
        }
    }

    /**
     * Clears the shortcut flag on each selected item and then asks FavouritesStore which of them
     * are already stored. Only the remainder is added. Any duplicates are listed by name in a
     * dialog instead of showing the success toast.
     */
    private void addToFavourites() {
        ArrayList<FileItem> listSelected = new ArrayList<>();
        listSelected.clear();
        listSelected.addAll(getSelectedItems());

        for (FileItem fileItem : listSelected) {
            fileItem.setShortcut(false);
        }
        Logger.debug(TAG, "actionFavourite:listSelected_size=" + getSelectedItems().size());
        ArrayList<FileItem> listDuplicated = FavouritesStore.findDuplicates(listSelected);
        listSelected.removeAll(listDuplicated);

        Logger.debug(TAG, "actionFavourite:listDuplicated_size= " + listSelected.size() + " _dup= " + listDuplicated.size() + "___" + getSelectedItems().size());

        FavouritesStore.add(listSelected);

        Logger.debug(TAG, "actionFavourite:listDuplicated_size=11111 " + listSelected.size() + " _dup= " + listDuplicated.size() + "___" + getSelectedItems().size());

        if (listDuplicated.size() > 0) {
            String message = FileOperationUtils.formatNames(FileOperationUtils.toNameList(listDuplicated));
            String title = getString(R.string.file_duplicated);
            DialogUtils.showMessage(requireContext(), title, message);
        } else {
            String message = getString(R.string.add_favorite) + " " + getString(R.string.operation_successfully);
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }

        refreshAfterChange();
    }

    /**
     * Removes the selection from favourites and then leaves selection mode. It resets the toolbar
     * and reloads with a spinner, because the favourites list itself has just changed.
     */
    private void removeFromFavourites() {
        FavouritesStore.remove(getSelectedItems());

        String message = getString(R.string.remove_from_list) + " " + getString(R.string.operation_successfully);
        viewModel.setSelectionMode(false);

        dismissProgress();
        resetToolbar(true);
        reloadList(true, true);
        refreshData();

        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Observer of the view model selection; it only acts while selection mode is on. Share is
     * shown only when no folder is selected and the screen is not the recycle bin (shortcut 8).
     * The title becomes the count, for example "3 selected".
     */
    private void onSelectionChanged(ArrayList<FileItem> fileItems) {
        if (viewModel.selectionMode.getValue() != null && viewModel.selectionMode.getValue() && binding.toolbar.getMenu().findItem(R.id.item_share) != null) {

            binding.toolbar.getMenu().findItem(R.id.item_share)
                    .setVisible(!FileOperationUtils.containsFolder(fileItems) && shortcutType != 8);
        }

        if (viewModel.selectionMode.getValue() != null && viewModel.selectionMode.getValue()) {
            binding.toolbar.setTitle(fileItems.size() + " " + getString(R.string.selected));
        }
    }

    /**
     * Always returns a new list. SELECT_LIST uses the list selection. SELECT_ROW yields only
     * the row-menu item, or nothing when none is set.
     */
    private ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> items = new ArrayList<>();

        if (selectionSource == SELECT_LIST) {
            items.addAll(fileListHelper.getSelectedItems());
        } else {
            if (singleItem != null) {
                items.add(singleItem);
            }
        }
        return items;
    }

    /**
     * True as soon as any selected item is a folder; an empty selection gives false.
     */
    private boolean hasDirectorySelected() {
        ArrayList<FileItem> fileItems = getSelectedItems();
        for (FileItem fileItem : fileItems) {
            if (fileItem.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the view model when an SD card path needs permission; targetPath becomes
     * pendingPath for the request.
     */
    @Override
    public void onSdCardAccessRequired(String targetPath) {
        requestStorageAccess(targetPath);
    }

    /**
     * Flips the view model's all-selected flag, applies it to the adapter, and then reads the
     * adapter's selection back. The selectedItems observers therefore see the real selection.
     */
    private void selectAll() {
        viewModel.toggleSelectAll();
        fileListHelper.setAllSelected(viewModel.allSelected);

        viewModel.setSelection(fileListHelper.getAdapter().getSelection());
    }


    /**
     * Items are set before the layout animation is scheduled, so the fall-down animation plays on
     * the new rows.
     */
    private void showFileList(RecyclerView rv, FileListAdapter adapter, ArrayList<FileItem> fileItems) {
        rv.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_fall_down));
        fileListHelper.setItems(fileItems);
        rv.scheduleLayoutAnimation();
    }


    /**
     * Shares whatever getSelectedItems returns; when FileOperationUtils.share reports failure, a
     * toast asks the user to select items.
     */
    private void shareSelected() {
        ArrayList<FileItem> selectedItems = getSelectedItems();

        if (!FileOperationUtils.share(requireContext(), selectedItems)) {
            String message = getString(R.string.needselected);
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * May arrive after the fragment has left its activity, so it returns early when not added.
     * When no action name is known the message starts with the count, for example "3 item ...".
     */
    @Override
    public void onCopyMoveAllSucceeded(int size, int action) {
        if (!isAdded()) {
            return;
        }
        String actionName = FileOperationUtils.getActionName(requireContext(), action);
        actionName = actionName != null ? actionName + " " : "";
        String message = actionName + size + " " + getString(R.string.item) + " " + getString(R.string.operation_successfully);
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Compares the trimmed name against the names of the rows currently shown, case-sensitively
     * and exactly; a null name counts as not duplicate. Files on disk but not in the list are
     * caught later by performRename's exists check.
     */
    private boolean isDuplicateName(String name) {
        if (name == null)
            return false;
        Logger.debug(TAG, " check doplicated file: " + fileListHelper.getItems().size());

        ArrayList<FileItem> fileItems = new ArrayList<>(fileListHelper.getItems());
        for (FileItem fileItem : fileItems) {
            if (fileItem.getName().equals(name.trim())) {
                Logger.log("xxx path: " + fileItem.getPath() + "___" + name.trim());
                return true;
            }
        }
        return false;
    }


    /**
     * The document filter row is made visible only when shortcutMode is 5. The three arrays are
     * read by the same index: entry 0 is "All" with an empty extension, and entry 3 is "EXCEL"
     * with ".xlsx". The adapter's click listener passes the tapped entry to onFileTypeSelected.
     */
    private void setupFileTypeFilter() {
        if (viewModel.shortcutMode == 5) {
            binding.viewDocument.setVisibility(View.VISIBLE);
        }
        int[] listImageType = {R.drawable.ic_doc_all, R.drawable.ic_btn_pdf, R.drawable.ic_btn_word, R.drawable.ic_btn_excel, R.drawable.ic_btn_ppt, R.drawable.ic_btn_txt};
        String[] listNameType = {requireContext().getString(R.string.all), "PDF", "WORD", "EXCEL", "PPT", "TXT"};
        String[] type = {"", ".pdf", ".docx", ".xlsx", ".pptx", ".txt"};
        for (int i = 0; i < 6; i++) {
            FileType fileType = new FileType();
            fileType.icon = listImageType[i];
            fileType.name = listNameType[i];
            fileType.extension = type[i];

            fileTypes.add(fileType);
        }
        FileTypeAdapter fileTypeAdapter = new FileTypeAdapter(fileTypes, (position, fileType) -> {
            onFileTypeSelected(position, fileType);
        }, requireContext());
        binding.rvDocument.setHasFixedSize(true);
        binding.rvDocument.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.rvDocument.setAdapter(fileTypeAdapter);
    }

    /**
     * The stored preference is an ordinal into ViewModeType.values() with a default of 1; it
     * decides the view-type icon in setupToolbarMenu.
     */
    private boolean isListViewMode() {
        int viewMode = Preferences.getInstance().getInt("PREFERENCE_VIEW_MODE", 1);
        return FileListAdapter.ViewModeType.values()[viewMode] == FileListAdapter.ViewModeType.LIST;
    }

    /**
     * Changes the text only while the dialog is showing, so progress reports after dismissal are
     * ignored.
     */
    private void updateProgressMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Resets the action to 16, as refreshAfterChange does, but only when the view model still
     * holds a pending action.
     */
    private void onGrantFailed() {
        if (viewModel != null && viewModel.hasPendingAction()) {
            viewModel.setAction(16);
        }
    }

    /**
     * The flag is set before loading, so repeated short lists never request a second banner.
     */
    private void showBannerAd() {
        if (!bannerShown) {
            bannerShown = true;
            AdBannerLoader.create(requireActivity(), binding.layoutAdBanner)
                    .setAdUnitId(getString(R.string.admob_banner_id)).load();

        }
    }

    private void filterByExtension(String extension, int positionDocument) {
        viewModel.filterByExtension(extension, positionDocument);
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * Shortcut 0 is treated as a list that holds only images, so onItemFileClicked passes the
     * whole list to the viewer without filtering it.
     */
    public boolean isImagesMode(){
        return shortcutType == 0;
    }

    private FileListAdapter.State getListState() {
        return fileListHelper.getState();
    }

    private boolean isRecycleBinMode() {
        return shortcutType == 8;
    }

    /**
     * Sets currentAction to 19 so that onActivityResult knows to rerun executeFileTask after a
     * grant. The selection is copied before prepareSelection runs. Each line of the message is
     * numbered from 1, for example: 1. folder "DCIM".
     */
    private void showDeleteConfirm(boolean deleteForever) {
        viewModel.currentAction = 19;
        ArrayList<FileItem> fileItems = new ArrayList<>(getSelectedItems());
        prepareSelection();
        StringBuilder string = new StringBuilder();
        string.append("\n");
        for (int j = 0, size = fileItems.size(); j < size; j++) {
            FileItem file = fileItems.get(j);
            string.append(j + 1).append(". ");

            if (file.isDirectory()) {
                string.append(getString(R.string.folder).toLowerCase());
            } else {
                string.append(getString(R.string.file).toLowerCase());
            }

            string.append(" \"").append(file.getName()).append("\"\n");
        }
        string.append("\n");


        String message = string.toString();
        DialogUtils.showDeleteDialog(requireContext(), message, deleteForever, confirm -> onDeleteConfirmed(confirm));
    }

    /**
     * For a row popup it replaces actionItems with the single row item. For a list selection,
     * actionItems is left as the view model already holds it.
     */
    private void prepareSelection() {
        if (selectionSource == SELECT_ROW) {
            viewModel.actionItems.clear();
            viewModel.actionItems.add(singleItem);

        }
    }

    /**
     * Public guard used by the toolbar menu: an empty selection shows a toast and returns false,
     * so the action does not start.
     */
    public boolean hasSelection() {
        ArrayList<FileItem> items = new ArrayList<>(getSelectedItems());
        Logger.log("xxx list size: " + items.size());
        if (items.size() == 0) {
            String message = getString(R.string.needselected);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The dialog's answer decides the task mode through recycleBinMode. If a folder needs a grant
     * the task waits, and onActivityResult starts it later under action 19.
     */
    private void onDeleteConfirmed(boolean forever) {
        Logger.debug(TAG, "action_delete_isRecycleBinMode=" + forever);

        recycleBinMode = forever;

        if (!hasReadOnlyFolder()) {
            executeFileTask();

        }
    }

    /**
     * Works on a copy of actionItems, so later changes to the view model list do not affect the
     * running task. Running on the thread pool executor lets this task run beside other AsyncTasks
     * instead of queueing behind them on the default serial executor.
     */
    public void executeFileTask() {
        showProgress();
        int mode = !recycleBinMode ? 1 : 0;
        ArrayList<FileItem> fileItems = new ArrayList<>();
        fileItems.clear();
        fileItems.addAll(viewModel.actionItems);
        Logger.log("xxx ttttt    1111   " + fileItems.size());
        new FileTask(requireActivity(), fileItems, mode, viewModel.currentAction, this)
                .setProgressListener(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs FileTask in mode 2 with action 21 over the current selection, passing the SD card path
     * only when the SD card is selected. onOperationDeleteRestoreAll shows the restore toast for
     * mode 2.
     */
    private void restoreFromRecycleBin() {
        viewModel.currentAction = 21;
        showProgress();
        ArrayList<FileItem> items = getSelectedItems();
        new FileTask(requireActivity(), items, 2, 21, this)
                .setProgressListener(this).setSdCard(viewModel.sdCardSelected).setSdCardPath(viewModel.sdCardSelected ? viewModel.sdCardPath : null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a new list holding only the selected items that report isOnSdCard.
     */
    private ArrayList<FileItem> getSdCardSelectedItems() {
        ArrayList<FileItem> selectedItems = new ArrayList<>();
        ArrayList<FileItem> fileItems = new ArrayList<>(getSelectedItems());
        for (FileItem fileItem : fileItems) {
            if (fileItem.isOnSdCard())
                selectedItems.add(fileItem);
        }
        return selectedItems;
    }

    /**
     * Before Lollipop, any selected SD card item blocks the action and shows the read-only notice;
     * true means the caller must stop.
     */
    private boolean handleLegacyReadOnly() {
        if (isPreLollipop() && getSdCardSelectedItems().size() != 0) {
            showReadOnlyNotice();
            return true;
        } else
            return false;
    }

    /**
     * Renames the single selected item inside its own folder. When the parent folder needs a grant
     * it records the source and returns; onActivityResult calls this again with the stored newName
     * under action 22. An existing target name shows a toast instead of starting RenameTask.
     */
    private void performRename(String name) {
        ArrayList<FileItem> fileItems = new ArrayList<>(getSelectedItems());
        Logger.debug(TAG, " selected files 111 " + fileItems.size());

        if (fileItems.size() != 1) {
            return;
        }
        FileItem selectedFile = fileItems.get(0);


        File srcFile = new File(selectedFile.getPath());
        File dstFile = new File(srcFile.getParent(), name);
        int result = FileNavigator.checkAccess(requireActivity(),
                srcFile.getParentFile(), this);
        Logger.debug("TEST_FOLDER", "renameTo: " + result + "_name=" + name);
        if (result == 2) {
            pendingSource = srcFile;
            Logger.log("xxx rename jumto result");
            return;
        }
        Logger.log("xxx rename jumto result 111111");
        if (dstFile.exists()) {
            Toast.makeText(requireContext(), getString(R.string.can_not_rename), Toast.LENGTH_SHORT).show();
        } else {
            new RenameTask(srcFile, dstFile, selectedFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called from the storage picker. Before Lollipop, storage index 1 is refused with the
     * read-only dialog. Otherwise the action code and storage index are stored and the paste
     * begins through chooseDestination.
     */
    private void onActionChosen(int actionType, int storageIndex, String destinationPath, StorageModel destinationStorage) {

        if (isPreLollipop() && storageIndex == 1) {
            showReadOnlyDialog();
            actionDialog.dismiss();
            return;
        }
        viewModel.setAction(actionType);
        this.storageIndex = storageIndex;

        chooseDestination();

        actionDialog.dismiss();
    }

    /**
     * Opens the storage picker only once the view model has a storages value; before that the tap
     * does nothing. actionType is 17 for copy and 18 for move.
     */
    private void showActionPicker(int actionType) {

        if (viewModel.storages != null && viewModel.storages.getValue() != null) {

            actionDialog = new ActionPickerDialog(requireContext(), viewModel.storages.getValue(), (storageIndex, path, storage) ->
                    onActionChosen(actionType, storageIndex, path, storage));

            actionDialog.show();
        }
    }

    private void showReadOnlyDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.read_only_access))
                .setMessage(getString(R.string.msg_read_only_access_sd_card))
                .setPositiveButton(getString(R.string.exit), (dialog, which) -> {
                    dialog.dismiss();
                }).show();

    }

    /**
     * The file list text is appended directly after the message string, so it should start with
     * its own line break.
     */
    private void showReadOnlyListDialog(String listFileName) {
        String message = getString(R.string.msg_read_only_access_sd_card_list_file) + listFileName;
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.read_only_access))
                .setMessage(message)
                .setPositiveButton(getString(R.string.exit), (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    private FileItem getFirstSelectedItem() {
        ArrayList<FileItem> items = getSelectedItems();
        return items.get(0);
    }

    /**
     * Checks the parent folder of each selected item that still exists. The first one that needs a
     * grant is stored in pendingSource, and true stops the caller. Items missing on disk are
     * skipped.
     */
    private boolean hasReadOnlyFolder() {
        ArrayList<FileItem> items = new ArrayList<>();
        items.clear();
        items.addAll(getSelectedItems());


        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            File src = new File(item.getPath());
            if (src.exists()) {
                File parent = src.getParentFile();
                int result = FileNavigator.checkAccess(requireActivity(),
                        parent, this);
                if (result == 2) {
                    pendingSource = src;
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * One SD card item gets the plain read-only dialog. Otherwise the dialog lists the names of
     * every selected item, not just those on the SD card.
     */
    private void showReadOnlyNotice() {
        if (getSdCardSelectedItems().size() == 1) {
            showReadOnlyDialog();
        } else {
            String string = "";
            for (int j = 0; j < getSelectedItems().size(); j++) {
                string += "\n" + j + ". " + getSelectedItems().get(j).getName();
            }
            showReadOnlyListDialog(string);
        }
    }

    /**
     * Sets action 22 for a possible resume after a grant. The preselected range stops before the
     * last dot, so the extension is left unselected: "photo.jpg" gives 5, "README" gives 6 and
     * ".bashrc" gives 0. A rejected name only shows a toast and keeps the stored name unchanged.
     */
    private void showRenameDialog() {
        viewModel.setAction(22);
        ArrayList<FileItem> accessFiles = new ArrayList<>(getSelectedItems());

        prepareSelection();
        Logger.debug(TAG, " selected files " + accessFiles.size());

        if (accessFiles.size() != 1) {
            return;
        }
        FileItem fileItem = accessFiles.get(0);


        String fileName = fileItem.getName();
        int dot = fileName.lastIndexOf(".");
        int end = dot == -1 ? fileName.length() : dot;
        String selectedRange = fileName.substring(0, end);
        int range = selectedRange.length();
        DialogUtils.showRenameDialog(requireContext(), (newName, overwrite) -> {

            if (isDuplicateName(newName) || FileNavigator.isInvalidName(newName)) {
                String message = getString(R.string.operation_unsuccessfully) + " " + getString(R.string.please_use_a_different_name);
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                // The overwrite choice and the name are stored on the fragment before renaming,
                // because RenameTask and a retry after a grant both read them from there.
                overwriteOnRename = overwrite;
                this.newName = newName;
                performRename(newName);
            }

        }, getString(R.string.rename), fileName, range, fileItem);
    }

    private ProgressDialog initProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(requireContext());

        // swallows the back key so the dialog cannot be dismissed while a task runs
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP);
        // Not cancelable by touching outside, and with the key listener above, not by back either;
        // only dismissProgress closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Refreshes the recents data after any change, so opened, renamed or deleted files are
     * reflected there.
     */
    private void refreshData() {
        viewModel.refreshRecents();
    }

    /**
     * Shared end point after a paste, delete, restore or rename. It leaves selection mode, clears
     * the selection, sets action 16 and resets the view model state. Only then does it reload with
     * a spinner and clear set to true, so the reload starts from a clean state.
     */
    private void refreshAfterChange() {
        viewModel.setSelectionMode(false);

        viewModel.clearSelectedItems();
        viewModel.setAction(16);
        viewModel.resetState();

        reloadList(true, true);

        refreshData();
    }

    private boolean isPreLollipop() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Grows the view from 1 px to its natural height. It first measures the view against the
     * parent's exact width with an unbounded height. Duration follows the height at 1 dp per ms:
     * 240 px at density 2 gives 120 ms.
     */
    public static void expandView(final View v) {

        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(),
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT rather than the measured number, so the
                // view can resize later when its content changes.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shows the FileNavigator access dialog; the path that dialog returns is passed to
     * requestTreeAccess, which launches the system folder picker.
     */
    private void showGrantDialog(String path) {
        Logger.debug(TAG, "show dialog for lexa");
        FileNavigator.requestAccess(requireContext(), path, grantedPath -> requestTreeAccess(grantedPath));
    }

    /**
     * From Android N the last removable storage volume is picked. Android Q and above open the
     * document tree for that volume, while N to P use createAccessIntent(null), which asks for the
     * whole volume. The start time is stored for the GRANT_WINDOW_MS check. With no removable
     * volume, nothing is launched. Below N the access dialog is shown instead.
     */
    private void requestStorageAccess(String path) {

        int sdk = android.os.Build.VERSION.SDK_INT;
        pendingPath = path;

        if (sdk >= android.os.Build.VERSION_CODES.N) {
            StorageManager sm = (StorageManager) requireContext().getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = null;
            if (sm != null) {
                for (StorageVolume v : sm.getStorageVolumes())
                    if (v.isRemovable()) volume = v;
            }

            if (volume != null) {
                Intent intent = sdk >= android.os.Build.VERSION_CODES.Q
                        ? volume.createOpenDocumentTreeIntent()
                        : volume.createAccessIntent(null);
                grantRequestTime = System.currentTimeMillis();
                Logger.debug(TAG, "xxx start activity: ");
                startActivityForResult(intent, 93);
            }
        } else {
            showGrantDialog(path);
        }
    }


    /**
     * Marks the picker as awaited before launching it, under the same request code 93 that
     * onActivityResult handles. A device without a document picker only logs the
     * ActivityNotFoundException.
     */
    private void requestTreeAccess(String path) {
        waitingForGrant = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.putExtra("extra_path", path);
            try {
                startActivityForResult(i, 93);
            } catch (final ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens the first selected item: files that FileNavigator can open try the internal viewer
     * first and fall back to the system chooser, while folders only get a toast.
     */
    private void openWithSystem() {
        FileItem fileItem = getSelectedItems().get(0);
        File file = new File(fileItem.getPath());

        if (FileNavigator.canOpen(file) && file.isFile()) {
            if (!FileNavigator.openInternally(fileItem, file, requireContext())) {
                FileNavigator.openWith(file, requireContext(), false);
            }
        } else if (file.isDirectory()) {
            Toast.makeText(requireContext(), getString(R.string.needselected), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The dialog calls back into this fragment for sorting, view mode and onClosed, which reloads
     * the list.
     */
    private void showMoreDialog() {
        MoreOptionsDialog dialog = new MoreOptionsDialog(requireContext(), this);
        dialog.setupViews();
        dialog.show();
    }


    /**
     * Builds the overflow menu for the current selection. Rename, info and open-with need exactly
     * one item, and favourites need no folders. The recycle bin (shortcutMode 8) swaps the file
     * actions for restore. Favourites (6) relabels the favourite item as remove and hides copy,
     * move and rename.
     */
    private void showMoreActions(View v) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.inflate(R.menu.menu_actions);
        popupMenu.getMenu().findItem(R.id.item_select_all).setTitle(viewModel.allSelected
                ? R.string.select_none : R.string.select_all);

        popupMenu.getMenu().findItem(R.id.item_rename).setVisible(!viewModel.renameHidden && isSingleSelection());
        popupMenu.getMenu().findItem(R.id.item_file_info).setVisible(isSingleSelection());
        popupMenu.getMenu().findItem(R.id.item_open_with).setVisible(isSingleSelection() && !hasDirectorySelected());
        popupMenu.getMenu().findItem(R.id.item_restore).setVisible(false);
        popupMenu.getMenu().findItem(R.id.item_add_to_favorite).setVisible(!hasDirectorySelected());

        if (viewModel.shortcutMode == 8) {
            popupMenu.getMenu().findItem(R.id.item_restore).setVisible(true);
            popupMenu.getMenu().findItem(R.id.item_file_info).setVisible(isSingleSelection());
            popupMenu.getMenu().findItem(R.id.item_copy_to).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_move_to).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_rename).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_add_to_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_open_with).setVisible(false);
        }


        if (viewModel.shortcutMode == 6) {
            popupMenu.getMenu().findItem(R.id.item_add_to_favorite).setTitle(getString(R.string.remove_from_favorite));
            popupMenu.getMenu().findItem(R.id.item_file_info).setVisible(isSingleSelection());
            popupMenu.getMenu().findItem(R.id.item_open_with).setVisible(isSingleSelection() && !hasDirectorySelected());
            popupMenu.getMenu().findItem(R.id.item_restore).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_copy_to).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_move_to).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_rename).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Reads the view model selection, not getSelectedItems, so an item chosen through a row popup
     * does not count here.
     */
    private boolean isSingleSelection() {
        return viewModel.selectedItems != null && viewModel.selectedItems.getValue() != null && viewModel.selectedItems.getValue().size() == 1;
    }

    /**
     * Restores the normal toolbar: white colours, the search group, the back icon and
     * pull-to-refresh. The title comes from the current shortcut, or the app title when there is
     * none. clearSelection also makes the adapter leave selection mode.
     */
    @Override
    public void resetToolbar(boolean clearSelection) {
        if (!isAdded()) {
            return;
        }

        if (clearSelection) {
            fileListHelper.exitSelection();
        }

        setStatusBarColor(R.color.colorWhite);
        if (viewModel.currentShortcut != null && viewModel.currentShortcut.getValue() != null) {
            binding.toolbar.setTitle(viewModel.currentShortcut.getValue().name);
        } else
            binding.toolbar.setTitle(getString(R.string.file_manager));

        binding.toolbar.getMenu().setGroupVisible(R.id.group_search, true);
        binding.toolbar.getMenu().setGroupVisible(R.id.group_select, false);
        binding.toolbar.setNavigationIcon(R.drawable.ic_back);

        binding.toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack));
        binding.toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite));

        binding.swipeRefreshLayout.setEnabled(true);


        setAppBarScrollFlags(false);
    }

    /**
     * Switches the toolbar to selection style: the accent background, the close icon and the
     * select group. Pull-to-refresh is turned off and the toolbar is pinned. The title shows the
     * count when the view model has a selection.
     */
    @Override
    public void onSelectionModeStarted() {
        if (!isAdded()) {
            return;
        }
        if (viewModel.selectionMode.getValue() != null && viewModel.selectionMode.getValue()) {
            if (viewModel.selectedItems != null && viewModel.selectedItems.getValue() != null) {
                binding.toolbar.setTitle(viewModel.selectedItems.getValue().size() + " " + getString(R.string.selected));
            }
        }
        setStatusBarColor(R.color.colorStatusBar);
        binding.toolbar.getMenu().setGroupVisible(R.id.group_search, false);
        binding.toolbar.getMenu().setGroupVisible(R.id.group_select, true);
        if (viewModel.shortcutMode == 8) {
            binding.toolbar.getMenu().findItem(R.id.item_share).setVisible(false);
        } else {
            binding.toolbar.getMenu().findItem(R.id.item_share).setVisible(!hasDirectorySelected());
        }
        binding.toolbar.getMenu().findItem(R.id.item_share).setVisible(false);
        binding.toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        binding.toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite));
        binding.toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent));
        binding.swipeRefreshLayout.setEnabled(false);
        setAppBarScrollFlags(true);
    }

    /**
     * Mode 0 and mode 2 show fixed recycle-bin and restore messages. Mode 1 reuses the copy and
     * move summary with the item count and action. Any other mode shows nothing.
     */
    @Override
    public void onOperationDeleteRestoreAll(int mode, int size, int action) {
        Logger.debug(TAG, "onSuccessDeleteRestoreAllFiles     mode: " + mode + "  size: " + size + "  action:  " + action);

        switch (mode) {
            case 0: {
                String message = getString(R.string.put_file_into) + " " + getString(R.string.recycle_bin) + " " + getString(R.string.operation_successfully);
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                break;
            }
            case 1:
                onCopyMoveAllSucceeded(size, action);
                break;
            case 2: {
                String message1 = getString(R.string.restore) + " " + getString(R.string.operation_successfully);
                Toast.makeText(requireContext(), message1, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Called when a paste ends: the progress dialog goes away and the shared state and the list
     * are reset.
     */
    @Override
    public void onCopyMoveFinished(int mode) {
        dismissProgress();
        refreshAfterChange();
    }

    /**
     * Pops this fragment off the activity's back stack.
     */
    @Override
    public void onExitRequested() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * showLoading shows the spinner. Pull-to-refresh passes false because its gesture already
     * shows it.
     */
    public void reloadList(boolean showLoading, boolean clear) {
        if (showLoading) {
            binding.swipeRefreshLayout.setRefreshing(true);
        }

        // clear is passed through to the view model. The progress dialog shows on the first
        // progress report and is dismissed on success; the swipe spinner itself is stopped later
        // by onFileItemsChanged.
        viewModel.load(null, new SearchLoader.Callback<ArrayList<FileItem>>() {
            @Override
            public void onProgress(FileItem f, String message) {
                showProgress();
                Logger.debug(TAG, "xxx onUpdateSearch: 1111 ");
            }

            @Override
            public void onSuccess(ArrayList<FileItem> result) {
                Logger.debug(TAG, "xxx onPostSearch: 1111");
                dismissProgress();
            }
        }, clear);
    }

    @Override
    public void onViewModeChanged(FileListAdapter.ViewModeType viewModeType) {

    }

    @Override
    public void onSortByNewest() {
        sortAndReload(2);
    }


    @Override
    public void onAction3() {
    }


    @Override
    public void onCountChanged(int count) {

    }

    /**
     * Menu index 1 is the view-type item whose icon setupToolbarMenu sets. ic_view_2 marks list
     * mode here, and the adapter switches to LIST.
     */
    @Override
    public void onListSelected() {
        if (!isAdded()) {
            return;
        }
        binding.toolbar.getMenu().getItem(1)
                .setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_2));
        fileListHelper.setViewMode(FileListAdapter.ViewModeType.LIST);
    }

    /**
     * Mirror of onListSelected for grid mode, using ic_view_1.
     */
    @Override
    public void onGridSelected() {
        if (!isAdded()) {
            return;
        }
        binding.toolbar.getMenu().getItem(1)
                .setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_1));
        fileListHelper.setViewMode(FileListAdapter.ViewModeType.GRID);
    }

    /**
     * The message is reset to the loading text each time, since onPercentUpdate may have replaced
     * it during an earlier task.
     */
    public void showProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
    }

    /**
     * The view model calls this to show the empty-state view; hideLoadingBar sets the same view
     * back to GONE.
     */
    @Override
    public void showLoadingBar() {
        binding.viewEmpty.setVisibility(View.VISIBLE);
    }


    /**
     * The more-options dialog closed, so the list is reloaded with a spinner and clear set to true
     * to apply any sort or view change.
     */
    @Override
    public void onClosed() {
        reloadList(true, true);
    }

    /**
     * Pull-to-refresh already shows the spinner, so showLoading is false, and clear is false as
     * well.
     */
    @Override
    public void onRefresh() {
        reloadList(false, false);
    }

    /**
     * Takes the activity's view model and leaves the screen when it is missing. The file list is
     * set to an empty list before observing, and skipFirstUpdate swallows that value. Observers
     * use this fragment as lifecycle owner. The filter row, list controller, toolbar and progress
     * dialog are built after that, in that order.
     */
    @Override
    public void setupObservers() {
        binding.swipeRefreshLayout.setRefreshing(true);
        shortcutType = getArguments().getInt("extra_shortcut_position");
        viewModel = ((HomeActivity) requireActivity()).viewModel;

        if (viewModel == null) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // Emptying the shared list first stops rows from a previous shortcut from being shown by
        // this fragment.
        viewModel.getFileItems().setValue(new ArrayList<>());
        viewModel.setShortcutType(shortcutType);

        viewModel.setListener(this);

        viewModel.setPage(0);
        viewModel.selectedItems.observe(this, this::onSelectionChanged);
        viewModel.currentShortcut.observe(this, this::setToolbarTitle);

        viewModel.getFileItems().observe(this, this::onFileItemsChanged);

        binding.swipeRefreshLayout.setOnRefreshListener(this);


        setupFileTypeFilter();

        initFileListHelper();

        setupToolbarMenu();

        progressDialog = initProgressDialog();
    }

    /**
     * The controller takes the root view and the view model's shortcutMode, so it must be created
     * after setShortcutType has run in setupObservers.
     */
    private void initFileListHelper() {

        fileListHelper = new FileListController(requireContext(), binding.getRoot(), false, viewModel.shortcutMode).setCallback(this);

    }

    /**
     * Clears the menu before inflating it, so repeated calls do not add duplicate items. The
     * search view is set up last because it needs the inflated item_search action view.
     */
    private void setupToolbarMenu() {
        binding.toolbar.getMenu().clear();
        binding.toolbar.inflateMenu(R.menu.menu_detail);

        binding.toolbar.getMenu().getItem(1)
                .setIcon(isListViewMode() ?
                        ContextCompat.getDrawable(requireContext(),
                                R.drawable.ic_view_2) :
                        ContextCompat.getDrawable(requireContext(),
                                R.drawable.ic_view_1));


        binding.toolbar.getMenu().setGroupVisible(R.id.group_select, false);
        binding.toolbar.setOnMenuItemClickListener(this);
        binding.toolbar.setNavigationOnClickListener(v -> onSearchBackClicked(v));

        setStatusBarColor(R.color.colorWhite);

        setupSearchView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Data binding inflates fragment_detail and keeps the binding that every other method uses
        // to reach views.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_detail, container, false);
        return binding.getRoot();
    }

    /**
     * Empties the view model's cachedItems list in place. The view model is shared with the
     * activity, so the cleared list is visible there too. The list controller is released before
     * the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (viewModel != null) {
            ArrayList<FileItem> items = viewModel.cachedItems;
            if (items != null) {
                items.clear();
            }
        }
        if (fileListHelper != null) {
            fileListHelper.release();
            fileListHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult 000");
        if (!isAdded()) {
            return;
        }
        // Request code 2145 is the photo preview started by onThumbnailClicked; an OK result makes
        // the list and recents reload.
        if (requestCode == 2145 && resultCode == Activity.RESULT_OK) {
            // the preview screen deleted the file
            Logger.debug(TAG, "reload file after delete from preview");
            reloadList(true, true);
            refreshData();
            return;
        }

        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Logger.log("xxx start activity: 111");
            // Request code 93 is used by both requestStorageAccess and requestTreeAccess, so both
            // kinds of access request end here.
            if (requestCode == 93) {
                if (resultCode == Activity.RESULT_OK && data != null
                ) {
                    // A result without a tree uri returns before waitingForGrant is cleared.
                    Uri treeUri = parseTreeUri(data);
                    if (treeUri == null) {
                        return;
                    }
                    waitingForGrant = false;

                    String path = UriUtils.getPathFromTreeUri(treeUri);
                    // A tree resolving to "/" is mapped to the Download folder of external
                    // storage, for example "/storage/emulated/0" becomes
                    // "/storage/emulated/0/Download/"; a trailing slash is not doubled.
                    if (path != null && path.equals("/")) {
                        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String last_char = file_path.substring(file_path.length() - 1);
                        if (last_char.equals("/")) {
                            path = file_path + "Download" + "/";
                        } else {
                            path = file_path + "/" + "Download" + "/";
                        }
                    }
                    // Without a resolved path, or without a recorded source, the grant cannot be
                    // checked, so the pending action is dropped.
                    if (path == null || pendingSource == null) {
                        onGrantFailed();
                        Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Containment is a substring test on the absolute path: a source
                    // "/storage/ABCD-1234/DCIM/a.jpg" passes for a grant resolving to
                    // "/storage/ABCD-1234".
                    Logger.debug(TAG, "xxx path: " + "src: " + pendingSource.getAbsolutePath() + "___"
                            + "path dst: " + path);


                    // the granted folder must contain the file that needs access
                    if (!pendingSource.getAbsolutePath().contains(path) &&
                            !pendingSource.getAbsolutePath().equals(path)) {
                        Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                        if (viewModel != null && viewModel.hasPendingAction()) {
                            viewModel.setAction(16);
                        }
                        return;
                    }
                    // Only the read and write grant bits present on the result are kept, since the
                    // permission is persisted with exactly those bits.
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    try {
                        requireContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onGrantFailed();
                        Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // resume the action that was waiting for access
                    switch (viewModel.currentAction) {
                        // Action 22 retries the rename with the stored newName, 19 reruns the
                        // delete task, and 17 and 18 both rerun chooseDestination; any other
                        // action resumes nothing.
                        case 22: {
                            performRename(newName);
                            break;
                        }
                        case 19: {
                            executeFileTask();
                            break;
                        }
                        case 17: {
                            chooseDestination();
                            break;
                        }
                        case 18: {
                            chooseDestination();
                            break;
                        }
                    }
                } else {
                    // From Android N a cancel that returns within GRANT_WINDOW_MS counts as a
                    // refusal only while the picker is awaited. Otherwise, for example after 200
                    // ms with waitingForGrant false, the access dialog opens again for
                    // pendingPath.
                    if (sdk >= android.os.Build.VERSION_CODES.N) {
                        Logger.debug(TAG, "show dialog when check never ask again");

                        long elapsedTime = System.currentTimeMillis() - grantRequestTime;
                        if (elapsedTime < GRANT_WINDOW_MS) {
                            if (waitingForGrant) {
                                waitingForGrant = false;
                                Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                                onGrantFailed();
                                return;
                            }
                            showGrantDialog(pendingPath);
                        } else {
                            // a later cancel ends the picker's wait as well
                            waitingForGrant = false;
                            Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                            onGrantFailed();
                        }
                    } else {
                        onGrantFailed();
                        Toast.makeText(context, getString(R.string.grantfailed), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }

    }

    /**
     * Returns null when the result has no uri. Otherwise it stores the trimmed uri string in
     * preferences under "PREF_URI" and returns it parsed again. A uri with no escape character is
     * kept whole.
     */
    private Uri parseTreeUri(Intent data) {
        Uri treeUri = data.getData();
        if (treeUri == null) {
            return null;
        }

        String uriString = treeUri.toString();
        Logger.debug("TEST_FOLDER", "treeUri.toString() before=" + uriString);

        // keeps the uri up to the first escaped character and the two hex digits after it
        int pos = uriString.indexOf("%");
        if (pos > -1) {
            // For example, "…/tree/ABCD-1234%3ADCIM%2FCamera" becomes "…/tree/ABCD-1234%3A", which
            // keeps the escape and its two hex digits.
            pos = pos + 3;
            uriString = uriString.substring(0, pos);
        }

        Preferences.getInstance().putString("PREF_URI", uriString);

        final Uri trimmedUri = Uri.parse(uriString);
        Logger.debug("TEST_FOLDER", "treeUri.toString() after=" + uriString);
        return trimmedUri;
    }

    /**
     * Opening a row popup makes that row the only target of the next action through SELECT_ROW and
     * singleItem. The recycle bin uses its own menu. Favourites hide copy, move and rename and
     * show remove, while other screens hide open-with and share for folders.
     */
    @Override
    public void onItemMenuClick(FileItem fileItem, ImageView view, int position) {
        selectionSource = SELECT_ROW;
        singleItem = fileItem;
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.inflate(shortcutType != 8 ? R.menu.menu_more_item : R.menu.menu_more_recycle);


        if (shortcutType == 6) {
            popupMenu.getMenu().findItem(R.id.item_copy_to).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_move_to).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_rename).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_remove_from_favorite).setVisible(true);
        } else if (shortcutType != 8) {
            popupMenu.getMenu().findItem(R.id.item_remove_from_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_open_with).setVisible(!fileItem.isDirectory());
            popupMenu.getMenu().findItem(R.id.item_share).setVisible(!fileItem.isDirectory());
        }

        popupMenu.setOnMenuItemClickListener(item -> onMoreMenuItemSelected(fileItem, item));
        popupMenu.show();
    }

    /**
     * Row popup handler. It always returns true, so the popup treats every tap as handled. The
     * copy, move, delete and rename entries go through handleLegacyReadOnly first, and delete uses
     * permanent mode when the shortcut is the recycle bin.
     */
    private boolean onMoreMenuItemSelected(FileItem fileItem, MenuItem item) {
        File file = new File(fileItem.getPath());
        int itemId = item.getItemId();
        if (itemId == R.id.item_move_to) {
            if (!handleLegacyReadOnly()) {
                showActionPicker(18);
            }
        } else if (itemId == R.id.item_share) {
            shareSelected();
        } else if (itemId == R.id.item_copy_to) {
            if (!handleLegacyReadOnly()) {
                showActionPicker(17);
            }
        } else if (itemId == R.id.item_delete) {
            if (!handleLegacyReadOnly()) {
                showDeleteConfirm(shortcutType == 8);
            }
        } else if (itemId == R.id.item_detail) {
            showDetails();
        } else if (itemId == R.id.item_open_with) {
            if (!file.isDirectory() && !FileNavigator.openInternally(fileItem, file, requireContext())) {
                FileNavigator.openWith(file, requireContext(), false);
            }
        } else if (itemId == R.id.item_remove_from_favorite) {
            // Mirrors removeFromFavourites, but passes a copy of the selection to the store.
            if (shortcutType == 6) {
                FavouritesStore.remove(new ArrayList<>(getSelectedItems()));
                String message = getString(R.string.remove_from_list) + " " + getString(R.string.operation_successfully);
                viewModel.setSelectionMode(false);
                dismissProgress();
                resetToolbar(true);
                reloadList(true, true);
                refreshData();
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.item_rename) {
            if (!handleLegacyReadOnly()) {
                showRenameDialog();
            }
        } else if (itemId == R.id.item_restore) {
            restoreFromRecycleBin();
        }
        return true;
    }

    @Override
    public void onSortByNameDescending() {
        sortAndReload(1);
    }

    @Override
    public void onSortByNameAscending() {
        sortAndReload(0);
    }


    /**
     * Toolbar handler for both the search and selection groups. Most actions first require a
     * non-empty selection through hasSelection, and the file-changing ones also pass
     * handleLegacyReadOnly. Every path returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_view_type) {
            switchViewMode();
        } else if (itemId == R.id.item_more_actions) {
            showMoreActions(findToolbarItemView(R.id.item_more_actions));
        } else if (itemId == R.id.item_more) {
            showMoreDialog();
        } else if (itemId == R.id.item_share) {
            if (!hasSelection()) {
                return false;
            } else {
                shareSelected();
            }
        } else if (itemId == R.id.item_delete) {
            if (!hasSelection()) {
                return false;
            }
            if (handleLegacyReadOnly()) {
                return false;
            } else {
                showDeleteConfirm(isRecycleBinMode());
            }
        } else if (itemId == R.id.item_copy_to) {
            if (!hasSelection()) {
                return false;
            }
            if (handleLegacyReadOnly()) {
                return false;
            } else {
                showActionPicker(17);
            }
        } else if (itemId == R.id.item_move_to) {
            if (!hasSelection()) {
                return false;
            } else {
                if (handleLegacyReadOnly()) {
                    return false;
                } else {
                    showActionPicker(18);
                }
            }
        } else if (itemId == R.id.item_select_all) {
            selectAll();
        } else if (itemId == R.id.item_file_info) {
            if (!hasSelection()) {
                return false;
            } else {
                showDetails();
            }
        } else if (itemId == R.id.item_rename) {
            if (!hasSelection()) {
                return false;
            }
            if (handleLegacyReadOnly()) {
                return false;
            } else {
                showRenameDialog();
            }
        } else if (itemId == R.id.item_open_with) {
            if (!hasSelection()) {
                return false;
            } else {
                openWithSystem();
            }
        } else if (itemId == R.id.item_add_to_favorite) {
            if (!hasSelection()) {
                return false;
            }
            // The same menu item adds to favourites on ordinary screens and removes from them on
            // the favourites screen (shortcut 6).
            if (shortcutType == 6) {
                removeFromFavourites();
            } else {
                addToFavourites();
            }
        } else if (itemId == R.id.item_restore) {
            if (!hasSelection()) {
                return false;
            }
            restoreFromRecycleBin();
        }
        return false;
    }

    /**
     * Adds a failure line to the message, and prefixes the title with the action name when
     * FileOperationUtils knows the action, otherwise it shows the plain error title.
     */
    @Override
    public void onFailedFiles(String message, int mode) {

        if (!isAdded()) {
            return;
        }
        dismissProgress();

        message = message + "\n" + getString(R.string.operation_unsuccessfully);
        String actionName = FileOperationUtils.getActionName(requireContext(), mode);
        String title = getString(R.string.error);
        if (actionName != null) {
            title = actionName + " " + getString(R.string.error);
        }

        DialogUtils.showMessage(requireContext(), title, message);
    }

    /**
     * Shows the action name followed by the task's message in the progress dialog; an action
     * without a name leaves the text unchanged.
     */
    @Override
    public void onPercentUpdate(String message, int action) {
        if (!isAdded()) {
            return;
        }
        String status = FileOperationUtils.getActionName(requireContext(), action);

        if (status == null) {
            return;
        }

        status += " " + message;
        updateProgressMessage(status);
    }

    /**
     * End of a delete or restore: the progress dialog closes, the toolbar leaves selection mode
     * and the shared state is reset with a reload.
     */
    @Override
    public void onDeleteRestoreFinished(int mode, int action) {
        dismissProgress();
        resetToolbar(true);
        refreshAfterChange();
    }

    /**
     * The prompt cannot be cancelled, so the paste stays paused until one of the buttons is
     * pressed. Overwrite resends the conflicting items through pasteItems, and cancel resets
     * everything through onOverwriteCancelled.
     */
    @Override
    public void onShowDuplicate(String name, ArrayList<FileItem> items, int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.file_duplicated));
        builder.setMessage(getString(R.string.fileexist) + "\n"
                + getString(R.string.fileexist1) + "\n" + name);
        builder.setPositiveButton(getString(R.string.overwrite), (dialog, which) -> onOverwriteConfirmed(items, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onOverwriteCancelled(dialog, which));
        builder.create().show();
    }

    /**
     * Only image thumbnails open the preview. From Lollipop the tapped thumbnail is used as a
     * shared-element transition named "playvideo". The request code 2145 lets onActivityResult
     * reload after the preview reports a delete.
     */
    @Override
    public void onThumbnailClicked(File file, int type, ImageView view) {
        if (type == FileKindUtils.IMAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), view, "playvideo");
                startActivityForResult(new Intent(requireContext(), PreviewPhotoActivity.class)
                                .putExtra("extra_photo_path", file.getAbsolutePath())
                                .putExtra("extra_date_modified", file.lastModified()).putExtra("extra_size", file.length()),
                        2145, options.toBundle());
            } else {
                startActivityForResult(new Intent(requireContext(), PreviewPhotoActivity.class)
                                .putExtra("extra_photo_path", file.getAbsolutePath())
                                .putExtra("extra_date_modified", file.lastModified()).putExtra("extra_size", file.length()),
                        2145);
            }
        }
    }

    /**
     * Reports the item whose folder operation was refused, naming the item under the subfolder
     * message.
     */
    @Override
    public void onSubfolderError(FileItem fileItem, int action) {
        String title = getString(R.string.error);
        String file = fileItem.getName();
        String message = getString(R.string.subfolder) + "\n" + "\t" + file;
        DialogUtils.showMessage(requireContext(), title, message);
    }

    @Override
    public void onFolderTooLarge(int mode) {
        if (!isAdded()) {
            return;
        }
        String title = getString(R.string.error);
        String message = getString(R.string.folder_too_large);
        DialogUtils.showMessage(requireContext(), title, message);
    }

    /**
     * Closes the progress dialog before showing the free-space message, so the two dialogs do not
     * overlap.
     */
    @Override
    public void onInsufficientSpace(int mode) {
        dismissProgress();
        DialogUtils.showMessage(requireContext(),
                getString(R.string.in_safe),
                getString(R.string.free_space));
    }

    /**
     * Any change in keyboard visibility drops focus from the search field.
     */
    @Override
    public void onSearchVisibilityChanged(boolean keyboardVisible) {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * For mode 2 the view model's currentAction is set to 21 only for the duration of
     * onPercentUpdate, then restored; other modes leave it unchanged.
     */
    @Override
    public void onOperationProgress(int mode, String message, int action) {
        int tempMode = -1;
        if (mode == 2) {
            tempMode = viewModel.currentAction;
            viewModel.currentAction = 21;
        }
        onPercentUpdate(message, action);
        if (tempMode != -1) {
            viewModel.currentAction = tempMode;
        }
    }

    @Override
    public void hideLoadingBar() {
        binding.viewEmpty.setVisibility(View.GONE);
    }

    /**
     * Collapses the search action view; it relies on setupSearchView having stored searchView.
     */
    @Override
    public void resetSearch() {
        searchView.onActionViewCollapsed();
    }

    /**
     * Unlike onOperationProgress, currentAction is swapped to 21 for every mode while the failure
     * dialog is built, then restored.
     */
    @Override
    public void onFailedFilesDialog(int mode, String message, int action) {
        int tempMode = viewModel.currentAction;
        viewModel.currentAction = 21;
        onFailedFiles(message, action);
        viewModel.currentAction = tempMode;
    }

    /**
     * In the NONE and PROCESS states a tap opens the file. In WAIT, which is selection mode here,
     * it only copies the adapter's selection to the view model. Opened files are added to recents
     * unless they are folders or the screen is the recycle bin.
     */
    @Override
    public void onItemFileClicked(FileItem fileItem, ImageView view, int position) {
        Logger.log("xxx onItemFileClicked :  " + fileItem.getPath());

        switch (getListState()) {
            case NONE:
            case PROCESS: {
                File file = new File(fileItem.getPath());

                if (canAccess(file)) {
                    if (isImage(file)) {
                        ArrayList<FileItem> imageList = new ArrayList<>();

                        if (isImagesMode()) {
                            imageList.clear();
                            imageList.addAll(fileListHelper.getItems());
                        } else {
                            // only the images of the list are passed to the viewer
                            imageList.clear();
                            for (int j = 0; j < fileListHelper.getItems().size(); j++) {
                                File itemFile = new File(fileListHelper.getItems().get(j).getPath());
                                int kind = FileKindUtils.getKind(itemFile.getAbsolutePath(), itemFile.isDirectory());
                                if (kind == FileKindUtils.IMAGE) {
                                    imageList.add(fileListHelper.getItems().get(j));
                                }
                            }
                        }


                        // The tapped position counts every row, so it is mapped to the file's
                        // index in imageList: tapping row 5 with two non-image rows before it
                        // gives index 3.
                        int position_new = position;
                        Logger.log("xxx position before: " + position);

                        for (int i = 0; i < imageList.size(); i++) {
                            if (file.getPath().equals(imageList.get(i).getPath())) {
                                position_new = i;
                                break;
                            }
                        }
                        Logger.log("xxx position after: " + position_new);
                        showImageViewer(file, imageList, shortcutType, position_new);
                    } else {
                        openFile(file, fileItem, shortcutType);
                    }
                } else {
                    // Files that canAccess rejects are handed to the system opener; folders are
                    // ignored in both the recycle bin and normal screens.
                    if (isRecycleBinMode()) {
                        if (fileItem.isDirectory()) {
                            return;
                        }
                        FileNavigator.openExternal(requireActivity(),
                                new File(fileItem.getPath()));
                    } else {
                        if (fileItem.isDirectory()) {
                            return;
                        }

                        FileNavigator.openExternal(requireActivity(), new File(fileItem.getPath()));
                    }
                }

                if (isRecycleBinMode() || fileItem.isDirectory()) {
                    return;
                }

                RecentsStore.add(fileItem);
                refreshData();
                break;
            }
            case WAIT:
                clearSearchFocus();
                viewModel.setSelection(fileListHelper.getAdapter().getSelection());
                break;
        }
    }

    /**
     * Renames one file off the main thread. It reads the fragment's newName and overwriteOnRename
     * at run time, so they must not change while it runs. On success it updates the FileItem and
     * the recents and favourites entries stored under the old path.
     */
    public class RenameTask extends AsyncTask<Void, Void, Boolean> {

        private File srcFile;
        private File dstFile;
        private FileItem fileItem;

        public RenameTask(File srcFile, File dstFile, FileItem fileItem) {
            this.srcFile = srcFile;
            this.dstFile = dstFile;
            this.fileItem = fileItem;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // When the fragment is no longer added, the rename is skipped and reported as failed.
            // The target path passed along is the destination folder plus newName.
            if (isAdded()) {
                return FileOperationUtils.renameFile(requireContext(),
                        srcFile, dstFile,
                        overwriteOnRename,
                        dstFile.getParent() + "/" + newName, true, srcFile.getAbsolutePath());
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (isAdded()) {
                dismissProgress();
                String message;
                if (result) {
                    message = "\"" + newName + "\" " + getString(R.string.rename) + " " + getString(R.string.operation_successfully).toLowerCase();
                    // The selection and action are reset before the item's path changes, then the
                    // stores are rewritten with the old path as key so their entries follow the
                    // renamed file.
                    refreshAfterChange();


                    String oldPath = fileItem.getPath();
                    fileItem.setPath(dstFile.getAbsolutePath());
                    fileItem.setName(dstFile.getName());
                    Logger.log("xxx path: " + oldPath + "___" + dstFile.getAbsolutePath());
                    RecentsStore.updatePath(fileItem, oldPath);
                    FavouritesStore.updatePath(fileItem, oldPath);

                    reloadList(true, true);
                    refreshData();
                } else

                    message = getString(R.string.can_not_rename);

                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAdded()) {
                showProgress();
            }
        }

    }
}
