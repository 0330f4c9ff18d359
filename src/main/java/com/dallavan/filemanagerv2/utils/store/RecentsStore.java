package com.dallavan.filemanagerv2.utils.store;

import com.dallavan.filemanagerv2.models.FileItem;

import java.util.ArrayList;

/**
 * Recently opened files, newest first, at most 20.
 */
public class RecentsStore {
    private static final String KEY = "PREF_RECENTS";
    private static final int MAX = 20;

    /**
     * The recent files that still exist.
     */
    public static ArrayList<FileItem> getAll() {
        return PathList.existing(KEY);
    }

    /**
     * Puts the item first; an earlier entry for it is dropped and the oldest beyond 20 too.
     */
    public static void add(FileItem item) {
        ArrayList<String> paths = PathList.read(KEY);
        paths.remove(item.getPath());
        paths.add(0, item.getPath());
        while (paths.size() > MAX) {
            paths.remove(paths.size() - 1);
        }
        PathList.write(KEY, paths);
    }

    public static void clear() {
        PathList.write(KEY, new ArrayList<>());
    }

    public static void updatePath(FileItem item, String oldPath) {
        PathList.updatePath(KEY, item, oldPath);
    }
}
