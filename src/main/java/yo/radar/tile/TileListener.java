/*
 * Callback for clearing shown tiles and for showing one tile by its period and x/y tile indices.
 */
package yo.radar.tile;

public interface TileListener {
    void clear();

    void showTile(TilePeriod tilePeriod, int tileX, int tileY);
}
