/*
 * Reports whether both a root and a data directory exist or can be created, and are writable. An
 * empty name fails at once.
 */
package com.garrevan.garrevan.logic;

import android.text.TextUtils;

import java.io.File;

/**
 * Checks that the app's storage directories exist (creating them) and are writable.
 */
public class StorageChecker {

    /** A relative dataDir lies under rootDir. */
    public static boolean check(String rootDir, String dataDir) {
        if (TextUtils.isEmpty(rootDir) || TextUtils.isEmpty(dataDir)) {
            return false;
        }
        File data = new File(dataDir);
        // For example, root "/a" and data "b" check "/a/b". An absolute data directory is checked
        // as given.
        return writable(new File(rootDir)) && writable(data.isAbsolute() ? data : new File(rootDir, dataDir));
    }

    private static boolean writable(File dir) {
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }
}
