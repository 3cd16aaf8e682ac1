/*
 * Copies, decodes and frees bitmaps for the colour remover. decodeBitmap returns a mutable
 * ARGB_8888 bitmap, just as BitmapStore.decompress does.
 */
package yo.skyeraser.core.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers of the colour remover.
 */
public class BitmapUtil {

    /**
     * A mutable ARGB_8888 copy with the same pixels, with an alpha channel even when the source is
     * opaque.
     */
    public static Bitmap copyBitmap(Bitmap source) {
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
        // Marking the copy as having alpha makes pixels that are later set transparent draw as
        // transparent instead of being treated as opaque.
        copy.setHasAlpha(true);
        return copy;
    }

    /**
     * Decodes PNG bytes into a mutable bitmap.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        if (data == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
