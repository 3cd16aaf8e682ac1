/*
 * Stores, returns and removes tile entries, looked up by radar tile.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public interface TileCache {

    TileEntry get(RadarTile tile);

    void put(TileEntry tileEntry);

    void remove(RadarTile tile);

}
