/*
 * Unpacks a zip archive entry by entry into a target folder and stops with an IOException at any
 * entry whose resolved path falls outside that folder.
 */
package com.garrevan.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    /** Extracts every entry of the zip file into destDir; entries may not leave destDir. */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        // The trailing separator keeps a sibling folder such as out2 from passing the prefix test
        // for out.
        String root = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File f = new File(dest, entry.getName());
                // Canonical paths resolve ".." and links, so an entry named ../x throws and stops
                // extraction; entries written before it stay on disk.
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    // Copies only the current entry, since the zip stream ends at the entry
                    // boundary; an existing file is overwritten.
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
