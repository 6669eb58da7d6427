// Stand-in for the pick-media library's file helpers: delete, copy and time-based file names.
package com.quexin.pickmedialib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtils {

    private static long lastNameMillis;

    private FileUtils() {
    }

    /** Deletes a file or a whole folder; a null or missing path is ignored. */
    public static void delete(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Copies src to dst (replacing it), creating dst's parent folder; failures are logged. */
    public static void copy(String src, String dst) {
        try {
            File out = new File(dst);
            File parent = out.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(new File(src).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Unique time-based name without extension, e.g. 20240131_235959_123. */
    public static synchronized String newVideoName() {
        // Never reuse a millisecond, so names stay unique within the process.
        long now = System.currentTimeMillis();
        if (now <= lastNameMillis) {
            now = lastNameMillis + 1;
        }
        lastNameMillis = now;
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
    }
}
