/*
 * Converts between dp and pixels with the display density of the context's resources, reads
 * dimension resources, and gives sums and span ends that flip direction in right-to-left layouts.
 */
package rs.lib.android.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Pixel and dp conversions and layout-direction aware sums for views.
 */
public final class ViewMatrixUtil {
    private ViewMatrixUtil() {
    }

    public static float dpToPxFloat(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context context, float dp) {
        // Example: at density 2, 16.3 dp is 32.6 px, rounded to 33.
        return Math.round(dpToPxFloat(context, dp));
    }

    public static int pxToDp(Context context, float px) {
        // Example: at density 3, 100 px is 33.33 dp, rounded to 33.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * A dimension resource in pixels.
     */
    public static int getDimension(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * A dimension resource in dp.
     */
    public static int dimenToDp(Context context, int resId) {
        // getDimension gives unrounded pixels, so the value is rounded only once, in pxToDp.
        return pxToDp(context, context.getResources().getDimension(resId));
    }

    /**
     * The width left for content in a full-width notification or widget: the given width less the
     * 16 dp margins on both sides.
     */
    public static int fitToWidth(Context context, int width) {
        // Example: at density 2 the margins take 2 * 32 = 64 px, so a width of 1080 leaves 1016;
        // widths under 64 give 0.
        return Math.max(0, width - 2 * dpToPx(context, 16));
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The sum of the offsets, negated in a right-to-left layout, where x runs from the right edge.
     */
    public static int directionalSum(boolean rtl, int[] offsets) {
        int sum = 0;
        for (int v : offsets) {
            sum += v;
        }
        // Example: offsets {10, -4} sum to 6, which becomes -6 in a right-to-left layout.
        return rtl ? -sum : sum;
    }

    /**
     * The end of a span of the given length that starts at start, in the layout's direction.
     */
    public static float directionalEnd(boolean rtl, float start, float length) {
        // Example: start 100 and length 30 give 70 in a right-to-left layout and 130 otherwise.
        return rtl ? start - length : start + length;
    }
}
