/*
 * Bitmap helpers: copying a rectangle of the current GL framebuffer into an ARGB_8888 Bitmap, and
 * rotating a Bitmap by whole degrees while recycling the source.
 */
package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.AppLog;
import rs.lib.android.util.DeviceInfo;
import rs.lib.util.ObjectUtils;

public class BitmapUtil {
    /**
     * Reads w x h RGBA pixels starting at GL window coordinates (x, y) at 4 bytes per pixel; for
     * example, 100x50 needs 20000 bytes. A GL context must be current on the calling thread.
     */
    public static Bitmap readPixelsToBitmap(int x, int y, int w, int h) {
        ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
        pixels.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // flipVertically also rewinds the buffer, which copyPixelsFromBuffer needs because it
        // reads from the current position.
        flipVertically(pixels, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        ((Buffer) pixels).clear();
        return bitmap;
    }

    // Swaps rows top-to-bottom, since glReadPixels returns the image bottom-up
    private static void flipVertically(ByteBuffer pixels, int w, int h) {
        int rowSize = w * 4;
        byte[] row = new byte[rowSize];
        // Rounded down to even; for an odd height the middle row stays put. Example: h = 5 gives
        // 4, so rows 0 and 4, then 1 and 3, swap.
        int rowCount = h & -2;

        for (int i = 0; i < rowCount / 2; ++i) {
            pixels.get(row);
            // After get(row), the position is just past row i, so limit - position is the start of
            // mirror row h-1-i, and position - rowSize is the start of row i. Example: w = 1, h =
            // 3 gives 12 - 4 = 8, row 2. The buffer must be heap-backed for array(), with limit
            // w*h*4.
            System.arraycopy(pixels.array(), pixels.limit() - pixels.position(), pixels.array(), pixels.position() - rowSize, rowSize);
            System.arraycopy(row, 0, pixels.array(), pixels.limit() - pixels.position(), rowSize);
        }

        ((Buffer) pixels).rewind();
    }

    /**
     * Returns the input unchanged for angle 0. Otherwise the source is recycled and must not be
     * used afterwards, and null is returned if the result is found recycled.
     */
    public static Bitmap rotateBitmap2(Bitmap bitmap, int angle) {
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate((float) angle);
            Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            AppLog.log("rotateBitmap(), before recycle(), availableMb=" + DeviceInfo.getAvailableMemoryMb() +
                    ", width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
            // createBitmap can return the source itself; recycling it in that case would recycle
            // the result.
            if (tmp != bitmap) {
                bitmap.recycle();
            }

            AppLog.log("rotateBitmap(), after recycle(), availableMb=" + DeviceInfo.getAvailableMemoryMb());
            ObjectUtils.check(!tmp.isRecycled(), "rotateBitmap: result is recycled!");
            if (tmp.isRecycled()) {
                AppLog.assertLabeled("rotateBitmap: result is recycled!");
                bitmap = null;
            } else {
                bitmap = tmp;
            }
        }

        return bitmap;
    }
}
