/*
 * Immutable pair of corner TileKey values; it neither checks nor reorders them, so the caller
 * decides which corner is which.
 */
package yo.radar.tile.geo;

/**
 * A rectangle of tiles given by two corner tiles.
 */
public class TileBounds {
    private final TileKey topLeft;
    private final TileKey bottomRight;

    public TileBounds(TileKey topLeft, TileKey bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public TileKey getTopLeft() {
        return topLeft;
    }

    public TileKey getBottomRight() {
        return bottomRight;
    }

    @Override
    public String toString() {
        return "[" + topLeft + "; " + bottomRight + "]";
    }
}
