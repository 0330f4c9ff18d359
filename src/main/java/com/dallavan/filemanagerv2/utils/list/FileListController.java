/*
 * Binds one screen's RecyclerView to a FileListAdapter and sits between the adapter and the
 * screen. The adapter reports row taps, long presses, icon taps and menu taps to this class as its
 * Listener; this class updates the selection where needed and forwards each event to the screen's
 * Callback. The layout manager is a grid whose span count is the only difference between list (1
 * column) and grid (3 columns). setCallback must be called before setItems or any row event, since
 * both use the callback without a null check.
 */
package com.dallavan.filemanagerv2.utils.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.FileKindUtils;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The file list of a screen: its RecyclerView, layout manager, adapter and empty view. Row events
 * from the adapter are turned into selection changes and the screen's Callback calls.
 */
public class FileListController implements FileListAdapter.Listener {

    /**
     * What the screen receives; screens with no thumbnail action or count display can leave out
     * the two default methods.
     */
    public interface Callback {
        void onItemFileClicked(FileItem item, ImageView icon, int position);

        void onItemMenuClick(FileItem item, ImageView icon, int position);

        void onItemLongPressed(FileItem item);

        default void onThumbnailClicked(File file, int kind, ImageView icon) {
        }

        default void onCountChanged(int count) {
        }
    }

    private final RecyclerView recyclerView;
    private final View emptyView;
    private final GridLayoutManager layoutManager;
    private final FileListAdapter adapter;
    private final boolean storageScreen;
    /**
     * Set after construction through setCallback, which returns this so it can be chained on the
     * constructor.
     */
    private Callback callback;

    /**
     * The storage screen holds recycler_view and always lists; the other screens hold rv_file and
     * follow PREFERENCE_VIEW_MODE, and their view_empty is the loading indicator.
     */
    public FileListController(Context context, View root, boolean storageScreen, int shortcutMode) {
        this.storageScreen = storageScreen;
        recyclerView = root.findViewById(storageScreen ? R.id.recycler_view : R.id.rv_file);
        emptyView = root.findViewById(R.id.view_empty);
        // The stored int is used as an index into ViewModeType.values(), so it must be a valid
        // ordinal; when nothing is stored, ordinal 1 is used.
        FileListAdapter.ViewModeType viewMode = storageScreen ? FileListAdapter.ViewModeType.LIST
                : FileListAdapter.ViewModeType.values()[Preferences.getInstance().getInt("PREFERENCE_VIEW_MODE", 1)];
        boolean listMode = viewMode == FileListAdapter.ViewModeType.LIST;
        // One span gives a list and three give a grid; setViewMode keeps the same mapping.
        layoutManager = new GridLayoutManager(context, listMode ? 1 : 3);
        // The adapter starts empty and is filled by setItems.
        adapter = new FileListAdapter(context, new ArrayList<>(), listMode);
        adapter.setListener(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public FileListController setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public FileListAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<FileItem> getSelectedItems() {
        return adapter.getSelection();
    }

    public void setAllSelected(boolean selected) {
        adapter.setAllSelected(selected);
    }

    public void setItems(ArrayList<FileItem> items) {
        adapter.setItems(items);
        // Only the storage screen's empty view tracks an empty list; on the other screens
        // view_empty is the loading indicator and is left to them.
        if (storageScreen) emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Reports the new count after the adapter holds the items, for example 0 for an empty
        // folder.
        callback.onCountChanged(items.size());
    }

    public List<FileItem> getItems() {
        return adapter.getItems();
    }

    /**
     * Same list as getItems.
     */
    public List<FileItem> getFiles() {
        return getItems();
    }

    public FileListAdapter.State getState() {
        return adapter.getState();
    }

    public void exitSelection() {
        setSelectionEnabled(false);
    }

    public void setSelectionEnabled(boolean enabled) {
        adapter.setSelectionEnabled(enabled);
    }

    public void setViewMode(FileListAdapter.ViewModeType viewMode) {
        // The span count changes first so the adapter's new mode is laid out in the matching
        // number of columns.
        layoutManager.setSpanCount(viewMode == FileListAdapter.ViewModeType.LIST ? 1 : 3);
        adapter.setViewMode(viewMode);
    }

    public void release() {
        // Detaches the adapter from the RecyclerView; nothing here sets it again, so the list
        // shows nothing afterwards.
        recyclerView.setAdapter(null);
    }

    /**
     * The first visible position, to scroll back to later.
     */
    public int getSavedPosition() {
        // Returns RecyclerView.NO_POSITION (-1) when no row is laid out, for example for an empty
        // list.
        return layoutManager.findFirstVisibleItemPosition();
    }

    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * In selection mode a tap flips the row before the screen hears of it.
     */
    @Override
    public void onItemClicked(int position, FileItem item, ImageView anchor) {
        // The toggle comes first so the callback already sees the row's new selection.
        if (adapter.getState() == FileListAdapter.State.WAIT) {
            adapter.toggleSelection(position);
        }
        callback.onItemFileClicked(item, anchor, position);
    }

    @Override
    public void onItemLongClicked(int position, FileItem item, ImageView anchor) {
        // A long press toggles the row whatever the state, then tells the screen.
        adapter.toggleSelection(position);
        callback.onItemLongPressed(item);
    }

    /**
     * Only an image's thumbnail outside the storage screen has an action of its own; any other
     * icon tap is the tap on its row.
     */
    @Override
    public void onItemOpened(int position, FileItem item) {
        ImageView icon = iconAt(position);
        // The kind comes from the item's path and directory flag; folders and non-images fall
        // through to the row tap.
        int kind = FileKindUtils.getKind(item.getPath(), item.isDirectory());
        // Example: an image tapped in the WAIT state is still a row tap, so it toggles instead of
        // opening the thumbnail.
        if (adapter.getState() == FileListAdapter.State.WAIT || storageScreen || kind != FileKindUtils.IMAGE) {
            onItemClicked(position, item, icon);
            return;
        }
        // The icon may be null when the row's holder isn't bound.
        callback.onThumbnailClicked(new File(item.getPath()), kind, icon);
    }

    @Override
    public void onItemMenuClick(FileItem item, ImageView anchor, int position) {
        callback.onItemMenuClick(item, anchor, position);
    }

    private ImageView iconAt(int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        // Null when the position has no bound view holder, for instance while it is scrolled off
        // screen; callers pass that null on.
        return holder != null ? holder.itemView.findViewById(R.id.iv_icon) : null;
    }
}
