/*
 * Keeps favourites as a PathList under one Preferences key and compares items by path only.
 */
package com.dallavan.filemanagerv2.utils.store;

import com.dallavan.filemanagerv2.models.FileItem;

import java.util.ArrayList;

/**
 * Favourite files and folders, in the order they were added.
 */
public class FavouritesStore {
    private static final String KEY = "PREF_FAVOURITES";

    /**
     * The favourites that still exist.
     */
    public static ArrayList<FileItem> getAll() {
        return PathList.existing(KEY);
    }

    /**
     * The given items that are favourites already.
     */
    public static ArrayList<FileItem> findDuplicates(ArrayList<FileItem> items) {
        // An item counts as a duplicate when its path is stored, whether or not the file still
        // exists.
        ArrayList<String> paths = PathList.read(KEY);
        ArrayList<FileItem> duplicates = new ArrayList<>();
        for (FileItem item : items) {
            if (paths.contains(item.getPath())) duplicates.add(item);
        }
        return duplicates;
    }

    public static void add(ArrayList<FileItem> items) {
        ArrayList<String> paths = PathList.read(KEY);
        for (FileItem item : items) {
            // Each path is added to the list as soon as it is checked, so repeats within the given
            // items are dropped too.
            if (!paths.contains(item.getPath())) paths.add(item.getPath());
        }
        PathList.write(KEY, paths);
    }

    public static void remove(ArrayList<FileItem> items) {
        ArrayList<String> paths = PathList.read(KEY);
        for (FileItem item : items) {
            // Removes the first match; a path that isn't stored is ignored.
            paths.remove(item.getPath());
        }
        PathList.write(KEY, paths);
    }

    public static void updatePath(FileItem item, String oldPath) {
        // Does nothing when oldPath isn't stored.
        PathList.updatePath(KEY, item, oldPath);
    }
}
