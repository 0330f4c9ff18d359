/*
 * Works through the items in list order on a background thread, publishing each name before
 * handling it, then counts it in done or adds its name to failed. Modes 0 and 2 go through move,
 * which sets noSpace when a cross-volume copy would not fit. onPostExecute reports in a fixed
 * order: no-space to the progress listener, then the failed names, then the success count, and
 * last the finished callback, which is called on every run. RecycleBinStore is updated only after
 * a step succeeds: an entry is added after a recycle and removed after a permanent delete or a
 * restore.
 */
package com.dallavan.filemanagerv2.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.FileOperationUtils;
import com.dallavan.filemanagerv2.utils.store.RecycleBinStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Deletes, recycles or restores items in the background. Mode 0 moves each item into the recycle
 * bin, mode 1 deletes it for good, mode 2 moves it back to its original path. Callbacks arrive on
 * the main thread with the action code given at construction.
 */
public class FileTask extends AsyncTask<Void, String, Void> {

    public interface Callback {
        void onOperationDeleteRestoreAll(int mode, int size, int action);

        void onDeleteRestoreFinished(int mode, int action);

        void onOperationProgress(int mode, String fileName, int action);

        void onFailedFilesDialog(int mode, String failedNames, int action);
    }

    private final ArrayList<FileItem> items;
    private final int mode;
    private final int action;
    private final Callback callback;
    private TaskCallback.Listener progressListener;
    /**
     * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private final ArrayList<String> failed = new ArrayList<>();
    private int done;
    private boolean noSpace;

    public FileTask(Activity activity, ArrayList<FileItem> items, int mode, int action, Callback callback) {
        this.items = items;
        this.mode = mode;
        this.action = action;
        this.callback = callback;
    }

    public FileTask setProgressListener(TaskCallback.Listener listener) {
        this.progressListener = listener;
        return this;
    }

    /**
     * Removable volumes are written as plain folders here, so the volume needs no record.
     */
    public FileTask setSdCard(boolean sdCard) {
        return this;
    }

    public FileTask setSdCardPath(String sdCardPath) {
        return this;
    }

    /**
     * A hidden folder at the root of primary external storage; its leading dot keeps it out of
     * folder listings and searches.
     */
    public static String getRecycleBinPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.recycle_bin";
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for (FileItem item : items) {
            publishProgress(item.getName());
            File src = new File(item.getPath());
            boolean ok;
            if (mode == 0) {
                File bin = new File(getRecycleBinPath());
                // The mkdirs result is not checked; it is false when the folder already exists.
                bin.mkdirs();
                File dst = new File(bin, src.getName());
                // Finds a free name by prefixing a counter to the whole name: if "a.txt" is taken,
                // "1_a.txt" is tried, then "2_a.txt", so the extension stays.
                for (int i = 1; dst.exists(); i++) {
                    dst = new File(bin, i + "_" + src.getName());
                }
                ok = move(src, dst);
                // Keyed by the path inside the bin and mapped to the absolute path the item came
                // from; restore later looks it up by that key.
                if (ok) RecycleBinStore.put(dst.getAbsolutePath(), src.getAbsolutePath());
            } else if (mode == 1) {
                ok = deleteRecursive(src);
                if (ok) RecycleBinStore.remove(src.getAbsolutePath());
            } else {
                // Restore reads the original location from the store, using the item's current
                // path as the key.
                File dst = new File(RecycleBinStore.getOriginalPath(src.getAbsolutePath()));
                // an existing file at the original path is never replaced
                boolean free = !dst.exists();
                // Recreates the parent folders in case the original folder is gone.
                if (free) dst.getParentFile().mkdirs();
                // Short-circuit: when the original path is taken, move is never tried and the item
                // is counted as failed.
                ok = free && move(src, dst);
                if (ok) RecycleBinStore.remove(src.getAbsolutePath());
            }
            // done feeds the count in onOperationDeleteRestoreAll; failed names feed the
            // failed-files dialog.
            if (ok) done++;
            else failed.add(item.getName());
        }
        return null;
    }

    /**
     * renameTo first; across volumes a copy then a delete, when the target has room.
     */
    private boolean move(File src, File dst) {
        // renameTo succeeds only within one filesystem, so moves between volumes fall through to
        // copying.
        if (src.renameTo(dst)) return true;
        // Compares the whole tree's size with the free space at the target folder: a 3 GB folder
        // bound for a volume with 2 GB free sets noSpace and copies nothing.
        if (sizeOf(src) > dst.getParentFile().getUsableSpace()) {
            noSpace = true;
            return false;
        }
        // The source is deleted only after the whole copy reports success.
        return copyRecursive(src, dst) && deleteRecursive(src);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only one name is published per call, so values[0] is that item's name.
        callback.onOperationProgress(mode, values[0], action);
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (noSpace && progressListener != null) progressListener.onInsufficientSpace(action);
        if (!failed.isEmpty()) callback.onFailedFilesDialog(mode, FileOperationUtils.formatNames(failed), action);
        // An all-failed run skips the success callback, but the finished callback below is still
        // called.
        if (done > 0) callback.onOperationDeleteRestoreAll(mode, done, action);
        callback.onDeleteRestoreFinished(mode, action);
    }

    // File helpers shared with the copy/move engine (CopyMoveController.pasteFiles).

    /**
     * Copies a file, or a folder with everything in it, to dst.
     */
    public static boolean copyRecursive(File src, File dst) {
        if (src.isDirectory()) {
            // mkdirs is false when the folder exists, so the second check lets a copy merge into
            // an existing folder.
            if (!dst.mkdirs() && !dst.isDirectory()) return false;
            File[] children = src.listFiles();
            // An unreadable folder fails the copy.
            if (children == null) return false;
            for (File child : children) {
                // The first child that fails stops the copy and makes the whole result false.
                if (!copyRecursive(child, new File(dst, child.getName()))) return false;
            }
            return true;
        }
        // Try-with-resources closes both streams on success and on failure; FileOutputStream
        // replaces any existing file at dst.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteRecursive(File file) {
        // A plain file gives null here and is deleted directly; a folder is emptied first because
        // File.delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        // A file, or a folder that can't be listed, counts its own length; a folder sums its
        // children recursively.
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
