/*
 * Builds the whole mapping on the caller's Matrix in two parts: first a turn plus a shift that
 * puts the turned photo back at the origin, then a centred scale of the turned size into bounds.
 * The four-argument fit without rotation is the 0-degree case.
 */
package yo.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Places a photo inside a rectangle: turned by a multiple of 90 degrees, scaled to fit whole and
 * centred.
 */
public class PhotoFitter {

    public static void fit(int photoWidth, int photoHeight, Rect bounds, Matrix matrix) {
        fit(photoWidth, photoHeight, bounds, matrix, 0);
    }

    /**
     * Sets matrix so that it maps photo pixels into bounds. A 90 or 270 degree turn swaps the
     * photo's sides before fitting.
     */
    public static void fit(int photoWidth, int photoHeight, Rect bounds, Matrix matrix, int rotation) {
        // Brings any angle into 0 to 359, e.g. -90 becomes 270 and 450 becomes 90.
        int r = ((rotation % 360) + 360) % 360;
        matrix.reset();
        matrix.postRotate(r);
        // Moves the turned photo back to the origin.
        if (r == 90) {
            // A 90-degree turn moves a w by h photo to x from -h to 0, so shifting right by the
            // height brings it back to the origin.
            matrix.postTranslate(photoHeight, 0);
        } else if (r == 180) {
            matrix.postTranslate(photoWidth, photoHeight);
        } else if (r == 270) {
            matrix.postTranslate(0, photoWidth);
        }
        boolean swap = r == 90 || r == 270;
        float w = swap ? photoHeight : photoWidth;
        float h = swap ? photoWidth : photoHeight;
        // With an empty photo or empty bounds, the matrix keeps only the turn and no scale is
        // applied.
        if (w <= 0 || h <= 0 || bounds.width() <= 0 || bounds.height() <= 0) return;
        RectF src = new RectF(0, 0, w, h);
        RectF dst = new RectF(bounds);
        Matrix fitMatrix = new Matrix();
        // CENTER keeps the aspect ratio: a 4000 by 3000 photo in 1000 by 1000 bounds is scaled by
        // 0.25 to 1000 by 750 and sits 125 pixels down.
        fitMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        matrix.postConcat(fitMatrix);
    }
}
