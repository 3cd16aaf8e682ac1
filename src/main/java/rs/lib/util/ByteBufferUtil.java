/*
 * Allocates direct, native-order byte buffers and keeps a process-wide atomic count of their
 * bytes, which releaseBuffer lowers again. The count is only bookkeeping and frees nothing by
 * itself. The load methods decode an image with BitmapFactory and copy its pixels into a buffer
 * supplied by the caller. When opening or decoding fails, they log and return.
 */
package rs.lib.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

import rs.lib.AppLog;

/**
 * Direct (native) buffers for pixel data handed to GL, with a count of the memory they hold.
 */
public final class ByteBufferUtil {
    private static final AtomicLong usedMemory = new AtomicLong();

    private ByteBufferUtil() {
    }

    public static ByteBuffer createBuffer(int size) {
        usedMemory.addAndGet(size);
        // Native byte order lets GL read multi-byte values as they were written on this device.
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /**
     * Bytes held by buffers made here and not yet released.
     */
    public static long getUsedMemory() {
        return usedMemory.get();
    }

    public static void releaseBuffer(Buffer buffer) {
        if (buffer instanceof ByteBuffer) {
            // A ByteBuffer's capacity is already in bytes.
            usedMemory.addAndGet(-buffer.capacity());
        } else if (buffer != null) {
            // Other buffer views count their capacity times 4 bytes, the element size of int and
            // float buffers: a 256-element view subtracts 1024.
            usedMemory.addAndGet(-buffer.capacity() * 4L);
        }
    }

    /**
     * Decodes the image asset and copies its ARGB pixels into the buffer, from the start.
     */
    public static void loadFromAsset(AssetManager assets, Buffer buffer, String path) {
        try (InputStream in = assets.open(path)) {
            copyPixels(BitmapFactory.decodeStream(in), buffer, path);
        } catch (IOException e) {
            // Open and read failures are logged, not thrown, and the buffer is left as it was.
            AppLog.logSevere("ByteBufferUtil.loadFromAsset(), " + path + ", " + e);
        }
    }

    public static void loadFromPath(Buffer buffer, String path) {
        copyPixels(BitmapFactory.decodeFile(path), buffer, path);
    }

    private static void copyPixels(Bitmap bitmap, Buffer buffer, String path) {
        if (bitmap == null) {
            AppLog.logSevere("ByteBufferUtil, image not decoded, path=" + path);
            return;
        }
        // Rewinding before the copy makes the pixels land from position 0. Rewinding after it lets
        // the next reader start at the beginning, and the bitmap is recycled once its pixels are
        // copied.
        buffer.rewind();
        // The buffer must have room for the bitmap's full byte count, or Android's
        // copyPixelsToBuffer throws.
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        bitmap.recycle();
    }
}
