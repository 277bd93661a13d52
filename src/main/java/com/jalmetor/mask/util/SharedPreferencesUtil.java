package com.jalmetor.mask.util;

import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    public static SharedPreferences.Editor putDouble(final SharedPreferences.Editor editor,
                                                     final String key, double value) {
        // Stores the raw IEEE bits, so every double, NaN included, reads back exactly.
        return editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    public static double getDouble(final SharedPreferences prefs, final String key,
                                   double defaultValue) {
        if (!prefs.contains(key))
            return defaultValue;

        /* A value stored with #putFloat can't be read as a long,
         * so fall back on getting the float. */

        try {
            return Double.longBitsToDouble(prefs.getLong(key, 0));
        } catch (ClassCastException ignored) {
            // Values written by putFloat widen to double, which keeps float precision.
            return prefs.getFloat(key, 0);
        }
    }
}
