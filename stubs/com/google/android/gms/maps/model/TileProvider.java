// Stand-in for com.google.android.gms.maps.model (Google Play services maps, not served as a jar):
// the app's source of overlay tiles; the map calls it off the main thread.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * @return the tile, NO_TILE when there is none, or null when it is not available yet
     */
    Tile getTile(int x, int y, int zoom);
}
