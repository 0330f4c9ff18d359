package com.dallavan.filemanagerv2.utils.store;

import com.dallavan.filemanagerv2.utils.Preferences;

/**
 * Where each item in the recycle bin came from: one Preferences entry per bin path, holding the
 * original path.
 */
public class RecycleBinStore {
    private static final String KEY_PREFIX = "PREF_RECYCLE_BIN:";

    public static void put(String binPath, String originalPath) {
        Preferences.getInstance().putString(KEY_PREFIX + binPath, originalPath);
    }

    /**
     * The original path, or binPath itself when the item is unknown.
     */
    public static String getOriginalPath(String binPath) {
        return Preferences.getInstance().getString(KEY_PREFIX + binPath, binPath);
    }

    public static void remove(String binPath) {
        Preferences.getInstance().putString(KEY_PREFIX + binPath, null);
    }
}
