/*
 * Loads capabilities, downloads tiles asynchronously, reports pending tiles and notifies one
 * listener.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public interface TileDownloader {
    void loadCapabilities(CapabilitiesCallback callback);

    void setListener(TileDownloadListener listener);

    void download(RadarTile tile);

    boolean isCached(RadarTile tile);
}
