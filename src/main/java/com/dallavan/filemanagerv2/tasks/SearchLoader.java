/*
 * Walks each root depth-first in list order, appending every accepted entry to one shared list,
 * then sorts that list once with CopyMoveTask.sort so folders lead and the saved order ranks the
 * rest. A folder is tested and descended independently, so a matching folder is added and its
 * contents are still searched. Cancelling is checked only when a folder is entered, so the current
 * folder's remaining entries are still tested but none of their subfolders is walked.
 */
package com.dallavan.filemanagerv2.tasks;

import android.os.AsyncTask;

import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Walks the given roots in the background (hidden names skipped) and collects the files the
 * predicate accepts, sorted like a folder listing. Each folder entered is reported on the main
 * thread through callback.onProgress; the result arrives through onSuccess.
 */
public class SearchLoader extends AsyncTask<Void, FileItem, ArrayList<FileItem>> {

    public interface Callback<T> {
        void onSuccess(T result);

        void onProgress(FileItem item, String message);
    }

    private final List<String> roots;
    private final Predicate<File> match;
    private final Callback<ArrayList<FileItem>> callback;
    private final int sortType;

    public SearchLoader(List<String> roots, Predicate<File> match, Callback<ArrayList<FileItem>> callback) {
        this.roots = roots;
        this.match = match;
        this.callback = callback;
        // Read once at construction, like a folder listing, so the results follow the sort saved
        // when the search began.
        this.sortType = Preferences.getInstance().getInt("PREFERENCE_SORT_TYPE", 0);
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... voids) {
        ArrayList<FileItem> result = new ArrayList<>();
        for (String root : roots) {
            walk(new File(root), result);
        }
        CopyMoveTask.sort(result, sortType);
        return result;
    }

    private void walk(File dir, ArrayList<FileItem> result) {
        if (isCancelled()) return;
        // Published for every folder entered, including the roots, and even when it turns out to
        // be unreadable.
        publishProgress(new FileItem(dir));
        File[] files = dir.listFiles();
        // An unreadable folder or a root that is not a folder adds nothing.
        if (files == null) return;
        for (File file : files) {
            // Skipping happens before both the test and the descent, so hidden folders are never
            // searched.
            if (file.getName().startsWith(".")) continue;
            if (match.test(file)) result.add(new FileItem(file));
            if (file.isDirectory()) walk(file, result);
        }
    }

    @Override
    protected void onProgressUpdate(FileItem... values) {
        // The progress message is the folder's own path.
        callback.onProgress(values[0], values[0].getPath());
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> result) {
        callback.onSuccess(result);
    }
}
