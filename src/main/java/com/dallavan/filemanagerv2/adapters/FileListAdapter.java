/*
 * Binds a shared list of FileItem rows to a RecyclerView in list or grid layout and keeps a
 * multi-selection over them. Row taps, long presses, icon taps and overflow taps go to a Listener.
 * toggleSelection updates the selected path set and the state, and passes the selection to the
 * CopyMoveController if one is bound. Each bind takes the row's icon from its file kind and its
 * info line from the parent folder, a visible child count, or size and date. The check mark and
 * background come from the path set. The mode setters (pick, view, search header, selection)
 * rebind every row.
 */
package com.dallavan.filemanagerv2.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.activities.CopyMoveController;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.FileKindUtils;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Rows of files and folders, as a list (item_file) or a grid (item_file_grid). Selected rows are
 * kept by path; a toggle enters the selection state WAIT.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> {

    /**
     * The order matters: PREFERENCE_VIEW_MODE is an index into values().
     */
    public enum ViewModeType {
        /**
         * getItemViewType returns the ordinal, and onCreateViewHolder inflates item_file only for
         * LIST's ordinal; any other constant gets the grid layout.
         */
        LIST, GRID
    }

    /**
     * WAIT is the selection mode.
     */
    public enum State {
        NONE, PROCESS, WAIT
    }

    public interface Listener {
        void onItemClicked(int position, FileItem item, ImageView anchor);

        default void onItemLongClicked(int position, FileItem item, ImageView anchor) {
        }

        default void onItemOpened(int position, FileItem item) {
            // Reached by an icon tap when not overridden, with a null anchor, so an onItemClicked
            // implementation must accept a missing anchor.
            onItemClicked(position, item, null);
        }

        default void onItemMenuClick(FileItem item, ImageView anchor, int position) {
        }

        default void onSortChanged(int sort) {
        }

        default void onSelectionCleared() {
        }

        default void onSelectionChanged(boolean hasSelection) {
        }

        default void onFilterChanged(String query) {
        }
    }

    private final Context context;
    private final ArrayList<FileItem> items;
    /**
     * Paths of items no longer in the list stay in this set, but getSelection drops them because
     * it walks the items.
     */
    private final HashSet<String> selectedPaths = new HashSet<>();
    private ViewModeType viewMode;
    /**
     * Becomes WAIT on any toggle or on setSelectionEnabled(true), and returns to NONE only through
     * setSelectionEnabled(false).
     */
    private State state = State.NONE;
    private boolean pickMode;
    private boolean searchHeaderVisible;
    private Listener listener;
    private CopyMoveController controller;

    /**
     * The list instance is kept as it is: callers may change it and call notifyDataSetChanged.
     */
    public FileListAdapter(Context context, ArrayList<FileItem> items, boolean listMode) {
        this.context = context;
        this.items = items;
        this.viewMode = listMode ? ViewModeType.LIST : ViewModeType.GRID;
    }

    public void setPickMode(boolean pickMode) {
        this.pickMode = pickMode;
        // Every row is rebound because the overflow button's visibility depends on pickMode.
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        // The click handlers call the listener without a check, so it must be set before rows can
        // be tapped.
        this.listener = listener;
    }

    public void setItems(ArrayList<FileItem> newItems) {
        // Refills the list instance the constructor received, so callers holding that list or the
        // one from getItems see the new content; selectedPaths is kept, so items whose paths
        // reappear stay selected.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public ArrayList<FileItem> getItems() {
        return items;
    }

    public void setViewMode(ViewModeType viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    /**
     * The selected items in list order.
     */
    public ArrayList<FileItem> getSelection() {
        ArrayList<FileItem> selection = new ArrayList<>();
        // Walking items rather than the path set gives list order; two items sharing a path would
        // both be returned.
        for (FileItem item : items) {
            if (selectedPaths.contains(item.getPath())) {
                selection.add(item);
            }
        }
        return selection;
    }

    public State getState() {
        return state;
    }

    /**
     * Enters selection mode and flips the row; the new selection goes to the bound controller.
     */
    public void toggleSelection(int position) {
        // In pick mode nothing changes, not even the state.
        if (pickMode) return;
        state = State.WAIT;
        String path = items.get(position).getPath();
        // remove returns false when the path was absent, so one call flips the row: toggling row 3
        // twice leaves it unselected.
        if (!selectedPaths.remove(path)) {
            selectedPaths.add(path);
        }
        notifyItemChanged(position);
        if (controller != null) {
            controller.setSelection(getSelection());
        }
    }

    public void setAllSelected(boolean selected) {
        selectedPaths.clear();
        if (selected) {
            for (FileItem item : items) {
                // Ad rows are never selected, and the state is left as it was.
                if (!item.isAd()) selectedPaths.add(item.getPath());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * false leaves selection mode and clears the selection.
     */
    public void setSelectionEnabled(boolean enabled) {
        if (enabled) {
            state = State.WAIT;
        } else {
            state = State.NONE;
            selectedPaths.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * When visible, a row's info line shows its parent folder instead of size and date.
     */
    public void setSearchHeaderVisible(boolean visible) {
        searchHeaderVisible = visible;
        notifyDataSetChanged();
    }

    public void bindTo(CopyMoveController controller) {
        this.controller = controller;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type. Changing the mode changes that type, so RecyclerView
        // inflates fresh holders with the other layout instead of reusing old ones.
        return viewMode.ordinal();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == ViewModeType.LIST.ordinal() ? R.layout.item_file : R.layout.item_file_grid;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        Holder holder = new Holder(view);
        view.setOnClickListener(v -> {
            // Position is read at click time because holders are recycled across rows; NO_POSITION
            // means the row is leaving the adapter, so the tap is ignored.
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            listener.onItemClicked(position, items.get(position), holder.ivIcon);
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            listener.onItemLongClicked(position, items.get(position), holder.ivIcon);
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        });
        holder.ivIcon.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            listener.onItemOpened(position, items.get(position));
        });
        holder.ivMore.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            listener.onItemMenuClick(items.get(position), holder.ivMore, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileItem item = items.get(position);
        boolean selected = selectedPaths.contains(item.getPath());
        holder.ivIcon.setImageResource(iconOf(FileKindUtils.getKind(item.getPath(), item.isDirectory())));
        holder.tvName.setText(item.getName());
        holder.tvInfo.setText(infoOf(item));
        holder.ivMore.setVisibility(pickMode ? View.GONE : View.VISIBLE);
        holder.ivCheck.setVisibility(selected ? View.VISIBLE : View.GONE);
        // Unselected rows get back the layout's original background from Holder; otherwise a
        // recycled view would keep the selected color.
        holder.itemView.setBackground(selected ? new ColorDrawable(ContextCompat.getColor(context, R.color.colorSelected)) : holder.background);
    }

    private String infoOf(FileItem item) {
        if (searchHeaderVisible) {
            // This check comes first, so in search mode folders and files alike show their parent
            // path.
            return new File(item.getPath()).getParent();
        }
        if (item.isDirectory()) {
            int count = 0;
            // list returns null when the folder can't be read, and the count then stays 0. Names
            // starting with a dot are skipped: a folder holding a.txt, .nomedia and docs shows 2
            // followed by the item string.
            String[] names = new File(item.getPath()).list();
            if (names != null) {
                for (String name : names) {
                    if (!name.startsWith(".")) count++;
                }
            }
            return count + " " + context.getString(R.string.item);
        }
        // Files show their formatted size and modification date, in the device's date format,
        // joined by a middle dot.
        return Formatter.formatFileSize(context, item.getSize()) + " · "
                + DateFormat.getDateFormat(context).format(new Date(item.getDateModified()));
    }

    private static int iconOf(int kind) {
        switch (kind) {
            case FileKindUtils.FOLDER:
                return R.drawable.ic_folder;
            case FileKindUtils.VIDEO:
                return R.drawable.ic_video;
            case FileKindUtils.AUDIO:
                return R.drawable.ic_audio;
            case FileKindUtils.DOCUMENT:
                return R.drawable.ic_document;
            case FileKindUtils.APK:
                return R.drawable.ic_apk;
            case FileKindUtils.ARCHIVE:
                return R.drawable.ic_archive;
            case FileKindUtils.IMAGE:
                return R.drawable.ic_image;
            default:
                // Any kind without its own case gets the generic file icon.
                return R.drawable.ic_file;
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        private final ImageView ivIcon;
        private final TextView tvName;
        private final TextView tvInfo;
        private final ImageView ivMore;
        private final ImageView ivCheck;
        private final Drawable background;

        Holder(View view) {
            super(view);
            // Read before any bind sets a background, so it holds the one from the layout.
            background = view.getBackground();
            ivIcon = view.findViewById(R.id.iv_icon);
            tvName = view.findViewById(R.id.tv_name);
            tvInfo = view.findViewById(R.id.tv_info);
            ivMore = view.findViewById(R.id.iv_more);
            ivCheck = view.findViewById(R.id.iv_check);
        }
    }
}
