/*
 * Called with the finished request once a tile download completes.
 */
package yo.radar.tile.cache;

import yo.radar.tile.cache2.TileRequest;

public interface TileDownloadListener {
    void onTileFinished(TileRequest result);
}
