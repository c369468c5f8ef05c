/*
 * Logs to logcat under the given tag, turning a null message into the text "null". init creates
 * the log directory.
 */
package com.garrevan.base.util;

import android.util.Log;

import com.garrevan.base.define.Constant;

import java.io.File;

public class LogUtil {
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Makes the log directory (crash reports go there too). */
    public static void init() {
        // Skipped while logDir is unset. mkdirs also creates any missing parent directories.
        if (Constant.logDir != null) {
            new File(Constant.logDir).mkdirs();
        }
    }
}
