/*
 * Groups static helpers for storage access, name checks and opening files. Removable storage is
 * detected by getRemovableVolume, which both checkAccess and getStorageName use, and folder
 * containment is tested by isUnder. checkAccess compares the file with the tree grant saved in
 * Preferences, and requestAccess explains the need and hands the path back when the user taps
 * grant. Opening goes through openInternally for images, while openWith passes a FileProvider URI
 * to another app.
 */
package com.dallavan.filemanagerv2.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dallavan.filemanagerv2.activities.PreviewPhotoActivity;
import com.dallavan.filemanagerv2.models.FileItem;
import com.lethre.filemanager.R;

import java.io.File;

/**
 * Access checks for removable storage, name checks and opening files.
 */
public class FileNavigator {

    public interface PathListener {
        void onSdCardAccessRequired(String path);
    }

    public interface ActionListener {
        void onFolderTooLarge(int action);
    }

    public interface AccessCallback {
        void onAccess(String path);
    }

    /**
     * Returns 2, after telling the listener, when the file lies on a removable volume that the
     * tree grant stored under "PREF_URI" does not cover; 0 otherwise.
     */
    public static int checkAccess(Activity activity, File file, PathListener listener) {
        // Internal storage needs no grant; below API 24 no volume is ever found, so the result
        // there is always 0.
        if (getRemovableVolume(activity, file) == null) return 0;
        String uri = Preferences.getInstance().getString("PREF_URI", null);
        // A missing or empty preference counts as no grant.
        String granted = TextUtils.isEmpty(uri) ? null : UriUtils.getPathFromTreeUri(Uri.parse(uri));
        // A grant for "/storage/CARD" covers "/storage/CARD/Music/a.mp3" but not
        // "/storage/CARD2/x".
        if (granted != null && isUnder(file.getAbsolutePath(), granted)) return 0;
        listener.onSdCardAccessRequired(file.getAbsolutePath());
        return 2;
    }

    /**
     * Explains why write access to the storage of path is needed; "grant" hands path back.
     */
    public static void requestAccess(Context context, String path, AccessCallback callback) {
        // The message has three lines, with the storage's name between the two summary strings.
        String message = context.getString(R.string.needsaccesssummary) + "\n"
                + getStorageName(new File(path), context) + "\n"
                + context.getString(R.string.needsaccesssummary1);
        new AlertDialog.Builder(context)
                .setTitle(R.string.needsaccess)
                .setMessage(message)
                .setPositiveButton(R.string.grant_access, (dialog, which) -> callback.onAccess(path))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The name of the storage holding the file: a removable volume's description, else internal
     * storage.
     */
    public static String getStorageName(File file, Context context) {
        StorageVolume volume = getRemovableVolume(context, file);
        // Anything not on a removable volume is named internal storage.
        return volume != null ? volume.getDescription(context) : context.getString(R.string.internal_storage);
    }

    public static boolean canCreate(File dir) {
        return dir.isDirectory();
    }

    public static boolean isInvalidName(String name) {
        // Rejects null, blank names and the "." and ".." directory names.
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")) return true;
        // A name is rejected if it contains any of these characters, so "a:b" fails.
        for (char c : "/\\:*?\"<>|".toCharArray()) {
            if (name.indexOf(c) >= 0) return true;
        }
        return false;
    }

    public static boolean canOpen(File file) {
        return file.exists() && file.canRead();
    }

    /**
     * Images open in PreviewPhotoActivity; other kinds are left to the caller (false).
     */
    public static boolean openInternally(FileItem item, File file, Context context) {
        // Only images open inside the app; folders count as FOLDER, never IMAGE, so they return
        // false too.
        if (FileKindUtils.getKind(file.getAbsolutePath(), file.isDirectory()) != FileKindUtils.IMAGE) return false;
        Intent intent = new Intent(context, PreviewPhotoActivity.class)
                .putExtra("extra_photo_path", file.getAbsolutePath());
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void openWith(File file, Context context, boolean chooser) {
        // The authority must match the app's declared FileProvider; the read grant lets the
        // receiving app open the URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, FileOperationUtils.getMimeType(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(chooser ? Intent.createChooser(intent, context.getString(R.string.open_with)) : intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openExternal(Activity activity, File file) {
        openWith(file, activity, false);
    }

    public static void showNoAccess(Activity activity, File file) {
        Toast.makeText(activity, R.string.no_access, Toast.LENGTH_SHORT).show();
    }

    /**
     * The removable volume holding the file, or null. StorageManager answers first; a volume
     * whose directory is a prefix of the path is the fallback.
     */
    private static StorageVolume getRemovableVolume(Context context, File file) {
        // StorageManager.getStorageVolume(File) exists only from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = manager.getStorageVolume(file);
        // A volume that is found but not removable falls through to the directory scan, which runs
        // only on API 30 and up.
        if (volume != null && volume.isRemovable()) return volume;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        // StorageVolume.getDirectory exists from API 30; it can be null for a volume that is not
        // mounted, hence the null check.
        for (StorageVolume v : manager.getStorageVolumes()) {
            File dir = v.getDirectory();
            if (v.isRemovable() && dir != null && isUnder(file.getAbsolutePath(), dir.getAbsolutePath())) return v;
        }
        return null;
    }

    private static boolean isUnder(String path, String root) {
        // Adding a slash to both sides prevents "/storage/CARD" from matching "/storage/CARD2/x",
        // and still lets the root match itself: "/storage/CARD/" starts with "/storage/CARD/".
        return (path + "/").startsWith(root.endsWith("/") ? root : root + "/");
    }
}
