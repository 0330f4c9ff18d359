package com.dallavan.filemanagerv2.utils.store;

import android.text.TextUtils;

import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Favourite files and folders, kept as a newline-joined path list in the order they were added.
 */
public class FavouritesStore {
    private static final String KEY = "PREF_FAVOURITES";

    /**
     * The favourites that still exist.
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
     * The given items that are favourites already.
     */
    public static ArrayList<FileItem> findDuplicates(ArrayList<FileItem> items) {
        ArrayList<String> paths = read();
        ArrayList<FileItem> duplicates = new ArrayList<>();
        for (FileItem item : items) {
            if (paths.contains(item.getPath())) duplicates.add(item);
        }
        return duplicates;
    }

    public static void add(ArrayList<FileItem> items) {
        ArrayList<String> paths = read();
        for (FileItem item : items) {
            if (!paths.contains(item.getPath())) paths.add(item.getPath());
        }
        write(paths);
    }

    public static void remove(ArrayList<FileItem> items) {
        ArrayList<String> paths = read();
        for (FileItem item : items) {
            paths.remove(item.getPath());
        }
        write(paths);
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
