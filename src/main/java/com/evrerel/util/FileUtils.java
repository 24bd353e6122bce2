/*
 * Measures files and folders on disk in megabytes of 1,048,576 bytes, and reads a whole file into
 * a byte array.
 */
package com.evrerel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

/** File size and content helpers. */
public final class FileUtils {
    private FileUtils() {}

    /** Size of a file, or of everything under a folder, in MB; links are followed only if asked. */
    public static double diskSizeInMBDouble(File file, boolean followLinks) {
        return sizeOf(file, followLinks) / (1024.0 * 1024.0);
    }

    /**
     * A null or missing path, a skipped link, or a folder whose listing fails counts as 0 bytes.
     * For example, a folder holding three 1 MiB files gives 3,145,728 bytes, which
     * diskSizeInMBDouble turns into 3.0.
     */
    private static long sizeOf(File file, boolean followLinks) {
        if (file == null || !file.exists() || (!followLinks && Files.isSymbolicLink(file.toPath()))) return 0;
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += sizeOf(child, followLinks);
        return total;
    }

    public static String inMb(long bytes) {
        // Locale.US keeps the decimal point a dot; 1,572,864 bytes gives "1.50mb".
        return String.format(Locale.US, "%.2fmb", bytes / (1024.0 * 1024.0));
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends. A file that ends early throws below.
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) off += n;
            if (off < data.length) throw new IOException("Could not read all of " + file.getName());
            return data;
        }
    }
}
