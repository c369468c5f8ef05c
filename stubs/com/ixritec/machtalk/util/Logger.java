// Stand-in for the device-cloud SDK's logger: logcat and, when enabled, a log file.
package com.ixritec.machtalk.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
    static boolean toFile, toLogcat = true;
    /** Bits: 1 info, 2 debug, 4 error. */
    static int level = 7;
    static File file;

    public static void enable(boolean writeFile, boolean logcat, int levels) {
        toFile = writeFile;
        toLogcat = logcat;
        level = levels;
    }

    public static void setFile(File logFile) {
        file = logFile;
    }

    public static void info(String tag, String msg) {
        write(1, Log.INFO, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(2, Log.DEBUG, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(4, Log.ERROR, tag, msg);
    }

    private static synchronized void write(int bit, int priority, String tag, String msg) {
        if ((level & bit) == 0) {
            return;
        }
        if (toLogcat) {
            Log.println(priority, tag, String.valueOf(msg));
        }
        if (toFile && file != null) {
            file.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(System.currentTimeMillis() + " " + tag + ": " + msg + "\n");
            } catch (IOException ignored) {
            }
        }
    }
}
