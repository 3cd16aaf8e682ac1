/*
 * Identifies a map tile by column, row and zoom, with value equality so that it can serve as a map
 * or set key.
 */
package yo.radar.tile.geo;

import java.util.Locale;

/**
 * Tile coordinates
 */
public class TileKey {
    public int x, y, zoom;

    public TileKey(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the three fields, so keys that differ only by swapped values,
        // such as (1, 2, 3) and (2, 1, 3), share a hash while equals still tells them apart.
        return x + y + zoom;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = true;
        if (this != obj) {
            if (obj instanceof TileKey) {
                TileKey k = (TileKey) obj;
                if (x != k.getX() || y != k.getY() || zoom != k.getZoom()) {
                    ret = false;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, zoom=%d", getX(), getY(), zoom);
    }
}
