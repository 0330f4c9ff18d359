/*
 * Draws the path bar as a row of TextView buttons and keeps a stack of PathEntry records for the
 * folders visited. showPath must run at least once before getCurrentPath, which reads the last
 * history entry. Each showPath call rebuilds every button from the path. Unless a back press has
 * already adjusted the history, it also brings the history in line with the shown path. A tap on
 * any button hands that button's folder path to the Listener, which must be set before the bar is
 * shown.
 */
package com.dallavan.filemanagerv2.utils.navigation;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallavan.filemanagerv2.models.PathEntry;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.lethre.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The path bar: one button per folder from the storage root down to the shown folder, and the
 * history of shown folders with the list position to return to.
 */
public class PathNavigator {

    public interface Listener {
        void onPathSelected(String path);
    }

    private final HorizontalScrollView scrollPath;
    private final LinearLayout buttonsPath;
    private final List<PathEntry> history = new ArrayList<>();
    private Listener listener;

    public PathNavigator(Context context, View root) {
        scrollPath = root.findViewById(R.id.scroll_path);
        buttonsPath = root.findViewById(R.id.buttons_path);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A back press has already popped the history and says so through
     * "key_from_back_press_choose_path"; a folder already in the history drops the ones after it.
     */
    public void showPath(String path, boolean isInitial, String storageRootPath, String storageName,
                         Context context, int previousPosition) {
        if (isInitial) {
            history.clear();
            history.add(new PathEntry(path, 0));
        } else if (Preferences.getInstance().getBoolean("key_from_back_press_choose_path", false)) {
            // The flag is reset at once, so only the first showPath after the back press skips the
            // history update.
            Preferences.getInstance().putBoolean("key_from_back_press_choose_path", false);
        } else {
            int index = indexOf(path);
            if (index >= 0) {
                // Example: with history /r, /r/a, /r/a/b and path /r/a the index is 1, so entries
                // are removed until two remain.
                while (history.size() > index + 1) {
                    history.remove(history.size() - 1);
                }
            } else {
                // previousPosition is stored only here, for a folder new to the history.
                history.add(new PathEntry(path, previousPosition));
            }
        }

        buttonsPath.removeAllViews();
        addButton(context, storageName, storageRootPath, path.equals(storageRootPath));
        if (path.startsWith(storageRootPath + "/")) {
            // Example: root /r and path /r/a/b give names a and b, so the buttons read the storage
            // name, then a, then b.
            String[] names = path.substring(storageRootPath.length() + 1).split("/");
            String folder = storageRootPath;
            for (int i = 0; i < names.length; i++) {
                folder = folder + "/" + names[i];
                // Each button gets the path built so far; only the last one lacks the "  >" suffix
                // and gets full end padding.
                addButton(context, names[i], folder, i == names.length - 1);
            }
        }
        // Posted so the scroll runs after the new buttons are laid out, leaving the last folder in
        // view.
        scrollPath.post(() -> scrollPath.fullScroll(View.FOCUS_RIGHT));
    }

    public String getCurrentPath() {
        return history.get(history.size() - 1).path;
    }

    public List<PathEntry> getHistory() {
        return history;
    }

    private void addButton(Context context, String name, String path, boolean last) {
        TextView button = new TextView(context);
        // Converts 8dp into pixels for the display density.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, last ? padding : 0, padding);
        button.setText(last ? name : name + "  >");
        button.setOnClickListener(v -> listener.onPathSelected(path));
        buttonsPath.addView(button);
    }

    private int indexOf(String path) {
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).path.equals(path)) return i;
        }
        return -1;
    }
}
