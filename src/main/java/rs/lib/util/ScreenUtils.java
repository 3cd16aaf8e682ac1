/*
 * Reads pixel sizes from the context's resource DisplayMetrics on every call; nothing is cached,
 * so each call sees the metrics as they are at that moment.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Width and height in pixels, in the current orientation.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
