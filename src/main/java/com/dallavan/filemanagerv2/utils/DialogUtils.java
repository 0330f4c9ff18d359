/*
 * Builds AlertDialogs in code and shows them at once; user choices come back through the listener
 * interfaces on the main thread. Input views are wrapped by inset so they line up with the
 * dialog's text. showDetailsDialog reads the file system and RecycleBinStore while building its
 * message.
 */
package com.dallavan.filemanagerv2.utils;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.store.RecycleBinStore;
import com.lethre.filemanager.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class DialogUtils {

    public interface RenameListener {
        void onRename(String newName, boolean overwrite);
    }

    public interface DeleteListener {
        void onResult(boolean toRecycleBin);
    }

    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Same dialog as showMessage.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        showMessage(context, title, message);
    }

    /**
     * Name, path, size (a folder's item count) and date. An item whose recycle-bin entry names
     * another origin gets an original-path line too.
     */
    public static void showDetailsDialog(Context context, FileItem item) {
        String size;
        if (item.isDirectory()) {
            // Counts direct children, hidden ones included; an unreadable folder shows 0.
            String[] children = new File(item.getPath()).list();
            size = (children == null ? 0 : children.length) + " " + context.getString(R.string.item);
        } else {
            // Formatter gives a locale-aware size string, such as a kB or MB value.
            size = Formatter.formatFileSize(context, item.getSize());
        }
        // Lines are name, path, size and date in that order, each as a localized label, a colon
        // and the value.
        StringBuilder sb = new StringBuilder()
                .append(context.getString(R.string.name)).append(": ").append(item.getName())
                .append("\n").append(context.getString(R.string.path)).append(": ").append(item.getPath())
                .append("\n").append(context.getString(R.string.size)).append(": ").append(size)
                .append("\n").append(context.getString(R.string.date_modified)).append(": ")
                .append(DateFormat.getDateTimeInstance().format(new Date(item.getDateModified())));
        // equals is called on the result, so the store must return a non-null path for any item.
        String originalPath = RecycleBinStore.getOriginalPath(item.getPath());
        if (!originalPath.equals(item.getPath())) {
            sb.append("\n").append(context.getString(R.string.original_path)).append(": ").append(originalPath);
        }
        showMessage(context, context.getString(R.string.details), sb.toString());
    }

    /**
     * The box starts checked when deletePermanently is set; OK reports whether the items go to
     * the recycle bin (box unchecked).
     */
    public static void showDeleteDialog(Context context, String message, boolean deletePermanently, DeleteListener listener) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.delete_permanently);
        // The starting state comes from the caller, and the user may still change it.
        checkBox.setChecked(deletePermanently);
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(message)
                .setView(inset(context, checkBox))
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onResult(!checkBox.isChecked()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The name field starts with 0..selectionEnd selected (the name without its extension).
     */
    public static void showRenameDialog(Context context, RenameListener listener, String title, String currentName,
                                        int selectionEnd, FileItem item) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setText(currentName);
        // selectionEnd must not exceed the name's length; for "photo.jpg" and 5, "photo" is
        // selected.
        editText.setSelection(0, selectionEnd);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(inset(context, editText))
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onRename(editText.getText().toString(), false))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static View inset(Context context, View view) {
        FrameLayout frame = new FrameLayout(context);
        // Converts 20 dp to pixels: density 2.0 gives 40 px, and 2.625 gives 52.5, truncated to
        // 52.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, 0, padding, 0);
        frame.addView(view);
        return frame;
    }
}
