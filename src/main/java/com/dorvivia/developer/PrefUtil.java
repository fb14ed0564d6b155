package com.dorvivia.developer;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PrefUtil {
    private PrefUtil() {
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
