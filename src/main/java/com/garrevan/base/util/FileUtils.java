/*
 * Resolves names to files under Constant.cloudWindowDir and reads them as text, bitmaps or
 * drawables, giving null when the data cannot be had. It also counts and deletes directory trees
 * given as absolute paths.
 */
package com.garrevan.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garrevan.base.define.Constant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files under Constant.cloudWindowDir, named by a relative directory and a file name.
 */
public class FileUtils {
    private static File file(String dir, String name) {
        // Joins cloudWindowDir and dir with the separator. If cloudWindowDir is unset, string
        // concatenation makes the path start with "null".
        return new File(Constant.cloudWindowDir + File.separator + dir, name);
    }

    public static boolean isFileExist(String dir, String name) {
        // isFile is false for a directory or a missing file, so only a regular file counts.
        return file(dir, name).isFile();
    }

    /** The file as UTF-8 text, or null when it cannot be read. */
    public static String readFile(String dir, String name) {
        try {
            return new String(Files.readAllBytes(file(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap getBitmap(String dir, String name) {
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and getDrawable
        // passes that null on.
        return BitmapFactory.decodeFile(file(dir, name).getAbsolutePath());
    }

    public static Drawable getDrawable(String dir, String name) {
        Bitmap bitmap = getBitmap(dir, name);
        return bitmap == null ? null : new BitmapDrawable(AppContext.application.getResources(), bitmap);
    }

    /** Counts the entries of dir; when recursive, a subdirectory counts as the files inside it. */
    public static long countFiles(File dir, boolean recursive) {
        File[] children = dir.listFiles();
        // listFiles returns null for a non-directory or an unreadable one, which counts as 0.
        if (children == null) {
            return 0;
        }
        long count = children.length;
        if (recursive) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The subdirectory was already counted once in children.length, so subtracting
                    // 1 swaps it for its contents. For example, a dir holding a.txt and sub/ with
                    // two files gives 2 + 2 - 1 = 3.
                    count += countFiles(child, true) - 1;
                }
            }
        }
        return count;
    }

    /** Deletes the directory at this absolute path with everything in it. */
    public static void deleteDir(String path) {
        delete(new File(path));
    }

    private static void delete(File f) {
        // Children go first because File.delete fails on a non-empty directory. For a plain file,
        // listFiles is null and only the file itself is deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
