/*
 * A single check of the running API level, used before calling a date-pattern method that older
 * platforms lack; the class has no instances.
 */
package com.dorvivia.developer;

import android.os.Build;

public final class DeviceCompat {
    private DeviceCompat() {
    }

    /**
     * DateFormat.getBestDateTimePattern exists from API 18.
     */
    public static boolean supportsBestDateTimePattern() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
