/*
 * setupViews must run before showDialog, because showDialog uses the dialog that setupViews
 * builds. The folder path is fixed at construction and passed back unchanged with the name;
 * creating the folder and checking the name for invalid characters are up to the listener.
 */
package com.dallavan.filemanagerv2.ui.dialogs;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.filemanagerv2.utils.DialogUtils;
import com.lethre.filemanager.R;

/**
 * Asks for a folder name; a non-blank name goes to the listener with the folder to create it in.
 */
public class CreateFolderDialog {

    public interface Listener {
        void onCreateFolderRequested(String name, String path);
    }

    private final Context context;
    private final Listener listener;
    private final String currentPath;
    private AlertDialog dialog;

    public CreateFolderDialog(Context context, Listener listener, String currentPath) {
        this.context = context;
        this.listener = listener;
        this.currentPath = currentPath;
    }

    public void setupViews() {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(R.string.folder_name);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.new_folder)
                .setView(DialogUtils.inset(context, editText))
                .setPositiveButton(R.string.ok, (d, which) -> {
                    // Trimming turns "  My Docs " into "My Docs"; a name of only spaces sends
                    // nothing and the dialog just closes.
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) listener.onCreateFolderRequested(name, currentPath);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void showDialog() {
        dialog.show();
    }
}
