/*
 * Keeps the finger-lock flag and the vibrate and sound switches in PrefManager. The lock flag
 * defaults to off and the other two default to on.
 */
package com.dorvivia.developer;

import android.content.Context;

public class LockSettings {
    private static final String KEY_APPLY_FINGER_LOCK = "KEY_APPLY_FINGER_LOCK";

    /**
     * Public so callers can reach the theme index and the int store through the same preferences.
     */
    public final PrefManager prefManager;

    public LockSettings(Context context) {
        prefManager = new PrefManager(context);
    }

    public void setFingerLock(boolean enabled) {
        prefManager.putBoolean(KEY_APPLY_FINGER_LOCK, enabled);
    }

    /**
     * False until the tutorial applies the finger lock.
     */
    public boolean isLockEnabled() {
        return prefManager.getBoolean(KEY_APPLY_FINGER_LOCK, false);
    }

    public boolean isVibrateEnabled() {
        return prefManager.getBoolean("KEY_VIBRATE", true);
    }

    public boolean isSoundEnabled() {
        return prefManager.getBoolean("KEY_SOUND", true);
    }
}
