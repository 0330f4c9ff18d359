/*
 * Builds a single-choice list from R.array.sort_options with the row of the saved sort type
 * checked; a tap closes the dialog, maps the row to its sort option through OPTIONS and calls the
 * matching listener method. setupViews must run before show. The dialog only reports the choice
 * and does not save it.
 */
package com.dallavan.filemanagerv2.ui.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.filemanagerv2.utils.Preferences;
import com.lethre.filemanager.R;

/**
 * The sort choice. Entry i of R.array.sort_options is option OPTIONS[i]; option 3 (same as 0) has
 * no entry.
 */
public class MoreOptionsDialog {

    public interface Listener {
        void onSortByNameAscending();

        void onSortByNameDescending();

        void onSortByNewest();

        /**
         * Has a default body because option 3 has no row and onPicked never calls it.
         */
        default void onAction3() {
        }

        void onSortByLargest();

        void onSortBySmallest();

        void onSortByOldest();
    }

    /**
     * Row index to sort option; 3 is left out, so rows after the third map one higher.
     */
    private static final int[] OPTIONS = {0, 1, 2, 4, 5, 6};

    private final Context context;
    private final Listener listener;
    private AlertDialog dialog;

    public MoreOptionsDialog(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setupViews() {
        int sort = Preferences.getInstance().getInt("PREFERENCE_SORT_TYPE", 0);
        int checked = 0;
        // A saved 4 checks row 3; a saved 3 or any unknown value matches nothing, leaving row 0
        // checked.
        for (int i = 0; i < OPTIONS.length; i++) {
            if (OPTIONS[i] == sort) checked = i;
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.sort_by)
                .setSingleChoiceItems(R.array.sort_options, checked, (d, which) -> {
                    d.dismiss();
                    // Row 3 gives OPTIONS[3] = 4, which calls onSortByLargest.
                    onPicked(OPTIONS[which]);
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    private void onPicked(int option) {
        // Every value in OPTIONS has a case, so each row reaches one listener method.
        switch (option) {
            case 0:
                listener.onSortByNameAscending();
                break;
            case 1:
                listener.onSortByNameDescending();
                break;
            case 2:
                listener.onSortByNewest();
                break;
            case 4:
                listener.onSortByLargest();
                break;
            case 5:
                listener.onSortBySmallest();
                break;
            case 6:
                listener.onSortByOldest();
                break;
        }
    }
}
