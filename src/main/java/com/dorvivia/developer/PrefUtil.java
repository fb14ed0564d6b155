/*
 * A static shortcut that stores one int in the default preferences, using a new PrefManager for
 * each call.
 */
package com.dorvivia.developer;

import android.content.Context;

public final class PrefUtil {
    private PrefUtil() {
    }

    public static void putInt(Context context, String key, int value) {
        new PrefManager(context).store.put(key, value);
    }
}
