package com.dallavan.filemanagerv2.utils.store;

import android.text.TextUtils;

import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Recently opened files, newest first, kept as a newline-joined path list of at most 20.
 */
public class RecentsStore {
    private static final String KEY = "PREF_RECENTS";
    private static final int MAX = 20;

    /**
     * The recent files that still exist.
     */
    public static ArrayList<FileItem> getAll() {
        ArrayList<FileItem> items = new ArrayList<>();
        for (String path : read()) {
            File file = new File(path);
            if (file.exists()) items.add(new FileItem(file));
        }
        return items;
    }

    /**
     * Puts the item first; an earlier entry for it is dropped and the oldest beyond 20 too.
     */
    public static void add(FileItem item) {
        ArrayList<String> paths = read();
        paths.remove(item.getPath());
        paths.add(0, item.getPath());
        while (paths.size() > MAX) {
            paths.remove(paths.size() - 1);
        }
        write(paths);
    }

    public static void clear() {
        Preferences.getInstance().putString(KEY, "");
    }

    /**
     * Points the entry stored under oldPath at the item's current path.
     */
    public static void updatePath(FileItem item, String oldPath) {
        ArrayList<String> paths = read();
        int index = paths.indexOf(oldPath);
        if (index < 0) return;
        paths.set(index, item.getPath());
        write(paths);
    }

    private static ArrayList<String> read() {
        String value = Preferences.getInstance().getString(KEY, "");
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    private static void write(ArrayList<String> paths) {
        Preferences.getInstance().putString(KEY, TextUtils.join("\n", paths));
    }
}
