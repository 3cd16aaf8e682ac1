/*
 * Scales, rotates and composites photo bitmaps. composeImage renders the photo at a target width
 * through PhotoFitter's matrix for the view's rotation, draws the mask through the same matrix,
 * tints it a solid colour and blends it at alpha 180 over the photo; the returned bitmap is new.
 */
package yo.skyeraser.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.util.PhotoFitter;

public class BitmapUtils {
    public static float fitScale(float w, float h, float aw, float ah) {
        // The smaller ratio makes an aw×ah area fit inside w×h; for w=200, h=100, aw=400, ah=100,
        // min(1, 0.5) gives 0.5.
        return Math.min(h / ah, w / aw);
    }

    public static Bitmap composeImage(PhotoData pd, int width) {
        Bitmap src = pd.photo;
        int src_width = src.getWidth();
        int src_height = src.getHeight();
        int w;
        int h;
        // The rotation is counted in quarter turns, and an odd count swaps the sides; for example,
        // a 1000×500 photo at 90 gives w=500 and h=1000, so width 250 gives scale 0.5 and h=500.
        int targetRotation = pd.landscapeInfo.getManifest().getDefaultView().getRotation() / 90;
        if (targetRotation % 2 != 0) {
            w = src_height;
            h = src_width;
        } else {
            w = src_width;
            h = src_height;
        }
        float scale = (float)width / w;
        h = (int)(h * scale);
        Rect r = new Rect(0, 0, width, h);
        Matrix matrix = new Matrix();

        PhotoFitter.fit(src.getWidth(), src.getHeight(), r, matrix, pd.landscapeInfo.getManifest().getDefaultView().getRotation());
        Bitmap result = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(src, 0, 0, null);

        // The mask is drawn through the same matrix, so it lines up with the photo pixel for
        // pixel.
        Bitmap mask = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mask);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(pd.mask, 0, 0, null);
        // Tint the mask and blend it semi-transparently over the photo.
        Paint p = new Paint();
        p.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
        canvas = new Canvas(mask);
        canvas.drawBitmap(mask, 0, 0, p);
        canvas = new Canvas(result);

        p = new Paint();
        p.setAlpha(180);

        canvas.drawBitmap(mask, 0, 0, p);
        // Only the temporary mask is recycled; the caller receives result.
        mask.recycle();
        return result;
    }

    public static void applyRotation(Matrix matrix, int rotation, float w, float h) {
        matrix.postRotate( rotation);
        // The rotation turns the image about the origin into negative coordinates, and the
        // translation shifts it back; at 90, (x,y) maps to (-y,x), so x falls in [-h,0] and
        // shifting by h brings it to [0,h].
        if (rotation == 90) {
            matrix.postTranslate(h, 0);
        } else if (rotation == 180) {
            matrix.postTranslate(w, h);
        } else if (rotation == 270) {
            matrix.postTranslate(0, w);
        }
    }
}
