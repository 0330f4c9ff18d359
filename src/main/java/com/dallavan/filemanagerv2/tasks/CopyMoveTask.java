/*
 * Reads the saved sort type once when the task is built, lists the folder off the main thread,
 * orders the list with the static sort and hands it to the listener on the main thread. The
 * listener and pick mode must be set before execute, because doInBackground reads pickMode and
 * onPostExecute reads listener. The sort is static and public, and SearchLoader calls it too, so
 * search results and folder listings come out in the same order.
 */
package com.dallavan.filemanagerv2.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists one folder in the background (despite the name). Hidden names are skipped; in pick mode
 * only folders are listed. The result is sorted by the sort type saved in Preferences.
 */
public class CopyMoveTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {

    public interface OnLoadedListener {
        void onLoaded(ArrayList<FileItem> items);
    }

    private final String path;
    private final int sortType;
    private OnLoadedListener listener;
    private boolean pickMode;

    public CopyMoveTask(Context context, String path) {
        this.path = path;
        // Captured at construction, so changing the preference while the task runs does not change
        // its order.
        this.sortType = Preferences.getInstance().getInt("PREFERENCE_SORT_TYPE", 0);
    }

    public void setOnLoadedListener(OnLoadedListener listener) {
        this.listener = listener;
    }

    public void setPickMode(boolean pickMode) {
        this.pickMode = pickMode;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... voids) {
        ArrayList<FileItem> items = new ArrayList<>();
        // listFiles gives null when the path is not a readable folder; the listener then gets an
        // empty list, never null.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                // A leading dot skips hidden entries, including the ".recycle_bin" folder that
                // FileTask keeps at the storage root.
                if (file.getName().startsWith(".")) continue;
                if (pickMode && !file.isDirectory()) continue;
                items.add(new FileItem(file));
            }
        }
        sort(items, sortType);
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> items) {
        // Without a listener the result is dropped.
        if (listener != null) listener.onLoaded(items);
    }

    /**
     * Folders always come first. 0 (and 3) name A-Z, 1 name Z-A, 2 newest first, 4 largest first,
     * 5 smallest first, 6 oldest first.
     */
    public static void sort(ArrayList<FileItem> items, int sortType) {
        // Case is ignored, so "apple" sorts before "Banana".
        Comparator<FileItem> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Comparator<FileItem> order;
        switch (sortType) {
            case 1:
                // Swapping the arguments of the name order gives Z-A.
                order = (a, b) -> byName.compare(b, a);
                break;
            case 2:
                // b is compared before a, so a file modified at time 200 comes before one at 100.
                order = (a, b) -> Long.compare(b.getDateModified(), a.getDateModified());
                break;
            case 4:
                order = (a, b) -> Long.compare(b.getSize(), a.getSize());
                break;
            case 5:
                order = (a, b) -> Long.compare(a.getSize(), b.getSize());
                break;
            case 6:
                order = (a, b) -> Long.compare(a.getDateModified(), b.getDateModified());
                break;
            // Covers 0, 3 and any unknown value.
            default:
                order = byName;
                break;
        }
        final Comparator<FileItem> inner = order;
        Collections.sort(items, (a, b) -> {
            // Kind decides before the chosen order, so with type 4 every folder still precedes
            // every file, and the size order ranks folders among themselves and files among
            // themselves.
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            return inner.compare(a, b);
        });
    }
}
