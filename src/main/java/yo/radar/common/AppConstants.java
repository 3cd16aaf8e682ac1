/*
 * Holds constants shared by the radar map; the tag names all alias the same string. TILE_INSET
 * starts at 8 px and init() replaces it once with a density-scaled value, so code reading it
 * before init() sees 8.
 */
package yo.radar.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Log tags and pixel sizes shared by the radar map: tile size and the WMS dpi of the NWS export,
 * the size of the placeholder tile drawn while data is missing, and the hit inset of a tile shown
 * as a retry button.
 */
public class AppConstants {
    public static final String APP_TAG = "Radar";
    public static final String appTag = APP_TAG;
    public static final String LOG_TAG = APP_TAG;
    public static final String LOG_PREFIX = APP_TAG;
    public static final String TAG_PREFIX = APP_TAG;

    /**
     * Edge of a map tile in pixels.
     */
    public static final int TILE_SIZE = 256;

    /**
     * Resolution asked from the NWS export service, so its images match TILE_SIZE tiles.
     */
    public static final int DPI = 96;

    /**
     * Edge of the placeholder tile image; the refresh arrow is drawn inset by ICON_PADDING.
     */
    public static int ICON_SIZE = TILE_SIZE;
    /**
     * A quarter of the tile, which is 64 px with the 256 px tile.
     */
    public static int ICON_PADDING = TILE_SIZE / 4;

    /**
     * Pixels taken off each side of a retry tile before a tap counts as a hit on it.
     */
    public static int TILE_INSET = 8;

    private static boolean initialized;

    /**
     * Scales the inset to the screen density, 4 dp on each side; later calls keep the first
     * result.
     */
    public static void init(Context context) {
        if (initialized) return;
        initialized = true;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density 2.0 gives 8, 1.5 gives 6, and 2.625 gives 10.5, rounded to 11.
        TILE_INSET = Math.round(4 * metrics.density);
    }
}
