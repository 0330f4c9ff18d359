package com.dallavan.filemanagerv2.utils.store;

import android.text.TextUtils;

import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A path list kept newline-joined in Preferences under one key (favourites, recents).
 */
class PathList {

    static ArrayList<String> read(String key) {
        String value = Preferences.getInstance().getString(key, "");
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    static void write(String key, ArrayList<String> paths) {
        Preferences.getInstance().putString(key, TextUtils.join("\n", paths));
    }

    /**
     * The listed files that still exist, in list order.
     */
    static ArrayList<FileItem> existing(String key) {
        ArrayList<FileItem> items = new ArrayList<>();
        for (String path : read(key)) {
            File file = new File(path);
            if (file.exists()) items.add(new FileItem(file));
        }
        return items;
    }

    /**
     * Points the entry stored under oldPath at the item's current path.
     */
    static void updatePath(String key, FileItem item, String oldPath) {
        ArrayList<String> paths = read(key);
        int index = paths.indexOf(oldPath);
        if (index < 0) return;
        paths.set(index, item.getPath());
        write(key, paths);
    }
}
