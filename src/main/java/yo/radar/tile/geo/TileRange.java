/*
 * Names the TileBounds corners by compass direction: getNorthEast() returns the first corner and
 * getSouthWest() the second.
 */
package yo.radar.tile.geo;

/**
 * Tiles covering a visible region: the north-east tile (largest x, smallest y) is kept as the
 * first corner and the south-west tile (smallest x, largest y) as the second.
 */
public class TileRange extends TileBounds {

    public TileRange(TileKey northEast, TileKey southWest) {
        super(northEast, southWest);
    }

    public TileKey getNorthEast() {
        return getTopLeft();
    }

    public TileKey getSouthWest() {
        return getBottomRight();
    }
}
