/*
 * Thin string wrapper over PrefsHelper's preferences file. putString saves asynchronously through
 * apply.
 */
package com.garrevan.base.prefs;

/**
 * String settings shared with the device pages (e.g. "weather").
 */
public class PrefUtil {
    public static String getString(String key, String def) {
        return PrefsHelper.getString(key, def);
    }

    public static void putString(String key, String value) {
        PrefsHelper.prefs().edit().putString(key, value).apply();
    }
}
