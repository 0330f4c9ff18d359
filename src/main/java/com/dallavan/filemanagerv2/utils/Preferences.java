package com.dallavan.filemanagerv2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and small stores, kept in the SharedPreferences file "file_manager".
 * HomeActivity calls init before anything reads them; the application context is kept for
 * lookups that have no context of their own.
 */
public class Preferences {
    private static Preferences instance;
    private static Context appContext;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("file_manager", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        instance = new Preferences(appContext);
    }

    public static Preferences getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }
}
