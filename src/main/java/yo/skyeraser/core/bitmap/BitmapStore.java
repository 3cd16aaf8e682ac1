/*
 * Makes, stores and frees the layers of the sky editor. create gives a blank transparent layer.
 * compress and decompress turn a layer into PNG bytes and back into a mutable bitmap, so a state
 * can be kept as bytes and drawn on again after it is restored.
 */
package yo.skyeraser.core.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Layers of the sky editor: blank ARGB_8888 bitmaps of the photo's size, and their PNG form kept
 * in memory for undo.
 */
public class BitmapStore {

    /**
     * A transparent layer with the same size as the given bitmap; its pixels are not copied.
     */
    public static Bitmap copy(Bitmap source) {
        return create(source.getWidth(), source.getHeight());
    }

    public static Bitmap create(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    /**
     * Lossless PNG bytes of the layer, or null for a missing or recycled bitmap.
     */
    public static byte[] compress(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality argument has no effect on PNG. No pixels or alpha are lost, so decompress
        // gives back the same layer.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A mutable layer decoded from compress() output, so it can be drawn on again.
     */
    public static Bitmap decompress(byte[] data) {
        if (data == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static void release(Bitmap bitmap) {
        // The isRecycled check lets callers release the same layer more than once.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
