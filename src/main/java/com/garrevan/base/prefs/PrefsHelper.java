/*
 * Every accessor reopens the same private preferences file by name from the application. Nothing
 * is cached here, so AppContext.application must be set before any call.
 */
package com.garrevan.base.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.base.util.AppContext;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class PrefsHelper {
    public static void init() {
        // Touches the preferences once, so a missing application fails at start rather than later.
        prefs();
    }

    static SharedPreferences prefs() {
        return AppContext.application.getSharedPreferences("cloudwindow_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    /**
     * Keys and values pair by index. A values array shorter than keys throws, as does a null
     * Boolean on unboxing, and in both cases nothing is saved.
     */
    public static void putBooleans(String[] keys, Boolean[] values) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putBoolean(keys[i], values[i]);
        }
        editor.apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }
}
