/*
 * Static helpers on java.io.File: a streamed copy that creates missing parent folders, a
 * depth-first recursive delete, whole-file text reading through ObjectUtils.readAll, and string
 * checks for file paths, image MIME types and image extensions. deleteFiles builds on delete,
 * which treats an already absent file as success.
 */
package rs.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: copy, recursive delete, reading text, and checks on paths and MIME types.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static void copy(File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. If the folder still does not exist, the
            // FileOutputStream below fails with an IOException.
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            // Copies in 8 KB chunks until read returns -1; an existing dest is overwritten.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it; true when nothing is left.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles gives null on an I/O error, and the children are then skipped.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The children's results are ignored; whether anything remains is judged from
                    // the folder itself below.
                    delete(child);
                }
            }
        }
        // Counts as success when delete reports it or when the file is gone anyway, for example
        // removed by another process in between.
        return file.delete() || !file.exists();
    }

    /**
     * Deletes the named files from both folders; true when all of them are gone.
     */
    public static boolean deleteFiles(File dir1, File dir2, String[] names) {
        boolean ok = true;
        if (names == null) {
            return true;
        }
        for (String name : names) {
            if (dir1 != null) {
                // &= keeps going after a failure, so every name is still tried in both folders.
                ok &= delete(new File(dir1, name));
            }
            if (dir2 != null) {
                ok &= delete(new File(dir2, name));
            }
        }
        return ok;
    }

    public static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return ObjectUtils.readAll(in);
        }
    }

    /**
     * An absolute file path or a file: URI.
     */
    public static boolean isFilePath(String s) {
        // Only the prefix is checked, so "file:relative" also passes.
        return s != null && (s.startsWith("/") || s.startsWith("file:"));
    }

    public static boolean isImageMime(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /**
     * Whether the URI's path ends with an image file extension.
     */
    public static boolean isImage(android.net.Uri uri) {
        String path = uri == null ? null : uri.getLastPathSegment();
        if (path == null) {
            return false;
        }
        // Lower-cased with Locale.US, so ".JPG" matches whatever the device locale is.
        String p = path.toLowerCase(java.util.Locale.US);
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp") || p.endsWith(".gif") || p.endsWith(".bmp") || p.endsWith(".heic");
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() != 0;
    }
}
