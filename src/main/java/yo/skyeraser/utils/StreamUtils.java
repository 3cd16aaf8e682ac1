/*
 * copy is the single read-write loop that every stream method uses. The methods differ in who
 * closes the streams and how failure is reported: copyStream throws and closes both streams,
 * saveToFile returns false and removes the partial file, and readBytes leaves its input open.
 * createFile and the delete helpers work on files rather than streams.
 */
package yo.skyeraser.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.util.FileUtils;
import yo.lib.utils.IoUtils;

/**
 * Stream copying and file helpers for landscape files.
 */
public class StreamUtils {
    /**
     * Bytes read per call; each copy allocates its own buffer of this size.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies until the end of the input; neither stream is closed, so an entry of a zip stream can
     * be written this way.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        // Flushing pushes buffered bytes through without closing out, so the caller can keep
        // writing to it.
        out.flush();
        return total;
    }

    /**
     * Copies and then closes both streams, also when the copy fails.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // A null output still closes the input in the finally block before the IOException
            // leaves.
            if (out == null) throw new IOException("Output stream is null");
            copy(in, out);
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    /**
     * The input is read to its end but not closed; the caller still owns it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Writes the stream into dir/name, creating the directory; returns false when that fails. The
     * input stream is closed.
     */
    public static boolean saveToFile(InputStream in, File dir, String name) {
        if (in == null) return false;
        // When a missing directory cannot be made, the method returns early but still closes the
        // input, as it promises.
        if (!dir.exists() && !dir.mkdirs()) {
            IoUtils.closeSilently(in);
            return false;
        }
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copy(in, out);
            return true;
        } catch (IOException e) {
            // A failed write deletes the partial file, so no half-written file is left under that
            // name.
            file.delete();
            return false;
        } finally {
            IoUtils.closeSilently(out);
            IoUtils.closeSilently(in);
        }
    }

    /**
     * Makes a new empty file named name + extension in the app's pictures folder (the cache when
     * there is no external storage); a name already taken gets a number added.
     */
    public static File createFile(Context context, String name, String extension) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is not available, so a pictures
        // folder under the cache is used instead.
        if (dir == null) dir = new File(context.getCacheDir(), "pictures");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, name + extension);
        int i = 1;
        // For example, with photo.jpg and photo_1.jpg already present, name "photo" and extension
        // ".jpg" give photo_2.jpg.
        while (file.exists()) {
            file = new File(dir, name + "_" + i++ + extension);
        }
        try {
            // createNewFile returns false when the file appeared after the exists check, and the
            // result is then null.
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Deletes the directory with everything in it; true when nothing is left.
     */
    public static boolean deleteDirectory(File dir) {
        return FileUtils.delete(dir);
    }

    public static void deleteRecursively(File file) {
        FileUtils.delete(file);
    }
}
