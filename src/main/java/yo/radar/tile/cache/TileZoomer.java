/*
 * Finds a tile's ancestor and derives a tile from an ancestor entry.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public interface TileZoomer {
    RadarTile parentOf(RadarTile tile, int zoom);
    TileEntry zoomTile(RadarTile tile, TileEntry parentEntry);
}
