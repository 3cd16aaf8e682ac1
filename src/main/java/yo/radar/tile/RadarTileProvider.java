/*
 * Supplies Google Maps tile overlays with radar images for one fixed period and layer. Each
 * request becomes a RadarTile, which is flagged high-res when its zoom equals the repository's
 * threshold. The tile is then fetched from the repository and wrapped as a square map tile.
 * Failures and missing data both return null. In debug builds, an exception is also re-thrown on
 * the handler's thread.
 */
package yo.radar.tile;

import android.os.Handler;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import rs.lib.core.BuildFlags;
import yo.radar.common.DebugLog;
import yo.radar.tile.cache.TileEntry;
import yo.radar.tile.cache.TileRepository;

public class RadarTileProvider implements TileProvider {

    private final TileRepository tileSource;
    private final TilePeriod period;
    private final RadarLayer layer;
    private Handler handler;
    private byte[] blankTile;

    public RadarTileProvider(TileRepository tileSource, TilePeriod period,
                             RadarLayer layer) {
        this.tileSource = tileSource;
        this.period = period;
        this.layer = layer;
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        // A new tile is built on each call, so flags set here never leak between requests.
        RadarTile tile = new RadarTile(x, y, z, period, layer);
        int zoomThreshold = tileSource.getZoomThreshold();
        // Only the exact threshold zoom is marked high-res; zooms above or below it are not.
        if (zoomThreshold == z) {
            tile.setHighRes(true);
        }

        TileEntry entry = null;
        // Any Throwable, including Errors, is caught here so the method returns null instead of
        // throwing.
        try {
            entry = tileSource.getTile(tile);
        } catch (Throwable e) {
            DebugLog.error("NewRadarTileProvider", "getTile: --ERROR--: " + e);
            e.printStackTrace();
            if (BuildFlags.debugMode) {
                // Re-throws on the handler's thread so that, in debug builds, the failure shows up
                // as a crash and is not only logged.
                postCrash(e);
            }
            return null;
        }
        Tile result;
        if (entry == null) {
            DebugLog.error("NewRadarTileProvider", "getTile: tile data empty for %s", tile);
            result = null;
        } else {
            // Width and height are both TileEntry.TILE_SIZE, and the entry's bytes are passed as
            // the image data.
            result = new Tile(TileEntry.TILE_SIZE, TileEntry.TILE_SIZE, entry.data);
        }
        return result;
    }

    private void postCrash(Throwable error) {
        // Without a handler, no crash is posted and the failure is only logged.
        if (handler != null) {
            handler.post(() -> {
                throw new RuntimeException("CRASH from TileProvider.getTile", error);
            });
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setBlankTile(byte[] blankTile) {
        this.blankTile = blankTile;
    }
}
