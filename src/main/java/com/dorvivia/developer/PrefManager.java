/*
 * Reads and writes the app's default SharedPreferences: booleans, the lock theme index, and ints
 * through the Store inner object. Every instance opens the same preference file, so a value
 * written through one instance is seen by all of them.
 */
package com.dorvivia.developer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences; PrefUtil writes through it too.
 */
public class PrefManager {
    private final SharedPreferences prefs;

    public final Store store = new Store();

    public PrefManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAvailable() {
        return prefs != null;
    }

    public void putBoolean(String key, boolean value) {
        // apply changes memory at once and writes to disk in the background, so a read right after
        // the call sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * The theme the tutorial applied, 0 when none is saved.
     */
    public int getLockThemeIndex() {
        return prefs.getInt("KEY_LOCK_THEME_INDEX", 0);
    }

    public final class Store {
        public void put(String key, int value) {
            prefs.edit().putInt(key, value).apply();
        }
    }
}
