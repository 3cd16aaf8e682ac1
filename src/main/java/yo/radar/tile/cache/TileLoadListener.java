/*
 * Notified when a tile load is requested and when its entry is delivered.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

/**
 * Tile manager listener
 */
public interface TileLoadListener {

    void onTileLoaded(TileEntry tile);

    void onTileRequested(RadarTile tile);
}
