package com.dallavan.filemanagerv2.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.filemanagerv2.models.StorageModel;
import com.lethre.filemanager.R;

import java.util.List;

/**
 * Picks the storage a copy or move goes to. The pick reports its index (0 internal storage),
 * root path and model; the caller dismisses.
 */
public class ActionPickerDialog {

    public interface Listener {
        void onPicked(int index, String path, StorageModel storage);
    }

    private final AlertDialog dialog;

    public ActionPickerDialog(Context context, List<StorageModel> storages, Listener listener) {
        String[] names = new String[storages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = storages.get(i).name;
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.choose_storage)
                .setItems(names, (d, which) -> listener.onPicked(which, storages.get(which).path, storages.get(which)))
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
