/*
 * Tracks a map tile overlay's visibility and the radar tiles registered for it, keyed by x/y/zoom.
 * putTile and removeTile update that set and the exhausted flag. Removing a tile from an overlay
 * that has been shown sets a reset flag. show then makes the overlay visible and clears its tile
 * cache when that flag is set. removeTile, show and reset assert they run on the main thread.
 */
package yo.radar.tile;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.util.ObjectUtils;

import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;

public class TileOverlayWrapper {

    private static final String LOG_TAG = AppConstants.LOG_PREFIX + "::TileOverlayWrapper";
    private TileOverlay overlay;
    private boolean shownOnMap;
    private boolean tilesExhausted;
    private boolean resetNeeded;
    /**
     * Keys omit the period, so a second tile with the same x, y and zoom replaces the first.
     */
    private Map<String, RadarTile> tilesByKey = new HashMap<>();

    public TileOverlayWrapper(TileOverlay overlay) {
        this.overlay = overlay;
    }

    public void setVisible(boolean visible) {
        if (overlay.isVisible() == visible) {
            return;
        }
        overlay.setVisible(visible);
    }

    public void removeOverlay() {
        overlay.remove();
    }

    public void setResetNeeded(boolean resetNeeded) {
        this.resetNeeded = resetNeeded;
    }

    public boolean isResetNeeded() {
        return resetNeeded;
    }

    public boolean isVisible() {
        return overlay.isVisible();
    }

    public boolean isTilesExhausted() {
        return tilesExhausted;
    }

    public void setTilesExhausted(boolean tilesExhausted) {
        this.tilesExhausted = tilesExhausted;
    }

    public void putTile(RadarTile tile) {
        tilesByKey.put(keyOf(tile), tile);
        // Any new tile clears the exhausted flag.
        tilesExhausted = false;
    }

    public void removeTile(RadarTile tile) {
        ObjectUtils.assertMainThread();
        // Recorded before removal, so removing the last tile still counts as having had tiles.
        boolean hadTiles = !tilesByKey.isEmpty();
        tilesByKey.remove(keyOf(tile));

        // Becomes true once the map empties, even if the removed key was not present.
        if (tilesByKey.isEmpty() && !tilesExhausted) {
            tilesExhausted = true;
        }

        // A reset is requested only for an overlay that has been shown and that held tiles before
        // this removal.
        if (shownOnMap && hadTiles) {
            setResetNeeded(true);
        }
    }

    /**
     * For example, x=3, y=5 and zoom 4 give "3_5_4".
     */
    public static String keyOf(RadarTile tile) {
        return String.format(Locale.US, "%d_%d_%d", tile.getX(), tile.getY(), tile.getZoom());
    }

    public void show() {
        ObjectUtils.assertMainThread();
        boolean resetNeeded = isResetNeeded();
        boolean visible = isVisible();
        DebugLog.verbose(LOG_TAG, "show: visible=%b, needsReset=%b", visible, resetNeeded);
        if (!visible) {
            setVisible(true);
            // shownOnMap is set only here, when show turns the overlay visible, and nothing in
            // this class clears it.
            shownOnMap = true;
        }
        if (resetNeeded) {
            // Clearing the overlay's tile cache makes the map request its tiles again from the
            // provider.
            reset();
        }
    }

    public boolean isShownOnMap() {
        return shownOnMap;
    }

    public void reset() {
        ObjectUtils.assertMainThread();
        DebugLog.verbose(LOG_TAG, "reset");
        overlay.clearTileCache();
        setResetNeeded(false);
    }

    public boolean hasTiles() {
        return !tilesByKey.isEmpty();
    }
}
