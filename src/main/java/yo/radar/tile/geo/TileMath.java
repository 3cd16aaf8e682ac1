/*
 * Converts between latitude/longitude and Web Mercator tile numbers, where x grows eastward and y
 * grows southward from tile 0, 0 at the top left. getTileRange turns a visible region into its
 * corner tiles, and getTileBounds gives a tile's edges. findTileInRegion scans the visible tiles
 * with tileContaining to find the one that holds a position.
 */
package yo.radar.tile.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class TileMath {
    public static TileRange getTileRange(VisibleRegion vr, final int zoom) {
        LatLngBounds lb = vr.latLngBounds;

        LatLng boundNE = lb.northeast;
        LatLng boundSW = lb.southwest;

        TileKey swKey = TileMath.latLonToTile(boundSW.latitude, boundSW.longitude, zoom);
        TileKey neKey = TileMath.latLonToTile(boundNE.latitude, boundNE.longitude, zoom);

        // The north-east key has the largest x and the smallest y, and the south-west key has the
        // smallest x and the largest y; findTileInRegion loops in that order.
        return new TileRange(neKey, swKey);
    }

    public static TileBounds getTileBounds(int x, int y, final int zoom) {
        TileBounds bnds = new TileBounds();

        bnds.north = tileToLatitude(y, zoom);
        bnds.south = tileToLatitude(y + 1, zoom);
        bnds.west = tileToLongitude(x, zoom);
        bnds.east = tileToLongitude(x + 1, zoom);
        return bnds;
    }

    static double tileToLongitude(int x, int zoom) {
        // Example: x = 1 at zoom 1 gives 1/2 × 360 − 180 = 0°, the western edge of the eastern
        // half.
        return (x / Math.pow(2.0, zoom) * 360.0 - 180);
    }

    static double tileToLatitude(int y, int zoom) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(
                2.0, zoom);
        // Example: y = 0 gives n = π, and atan(sinh π) ≈ 85.05°, the northern limit of the grid.
        return (Math.toDegrees(Math.atan(Math.sinh(n))));
    }

    // Web Mercator tile containing the position, clamped to the valid tile range
    public static TileKey latLonToTile(double a_lat, double a_lon, int zoom) {
        // Example: lat 0, lon 0 at zoom 1 gives tX = floor(0.5 × 2) = 1 and tY = floor((1 − ln(0 +
        // 1)/π)/2 × 2) = 1, so the tile is (1, 1, 1).
        int tX = (int) Math.floor((a_lon + 180) / 360 * (1 << zoom));
        int tY = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(a_lat)) +
                        1 / Math.cos(Math.toRadians(a_lat))) / Math.PI)
                / 2 * (1 << zoom));

        // Latitudes beyond the Mercator limit and longitude 180 land outside 0..2^zoom − 1, so
        // they are clamped to the edge tiles.
        if (tX < 0) {
            tX = 0;
        }
        if (tX >= (1 << zoom)) {
            tX = (1 << zoom) - 1;
        }
        if (tY < 0) {
            tY = 0;
        }
        if (tY >= (1 << zoom)) {
            tY = (1 << zoom) - 1;
        }
        return new TileKey(tX, tY, zoom);
    }

    public static int toInt(float f) {
        // Casts toward zero, so 2.7 becomes 2 and −2.7 becomes −2.
        return (int) f;
    }

    // Returns the tile at x, y, zoom if it contains loc, otherwise null
    public static TileKey tileContaining(LatLng loc, int x, int y, int zoom) {
        TileKey result = null;

        TileBounds bnds = getTileBounds(x, y, zoom);

        LatLngBounds g_bnds = new LatLngBounds(
                new LatLng(bnds.south, bnds.west),
                new LatLng(bnds.north, bnds.east)
        );

        if (g_bnds.contains(loc)) {
            return new TileKey(x, y, zoom);
        }
        return result;
    }

    /**
     * @param loc  position to check
     * @param vr   map visible region
     * @param zoom zoom to search for tiles in
     * @return the first tile of the visible region that contains the position,
     * or null if there is none.
     */
    public static TileKey findTileInRegion(LatLng loc, VisibleRegion vr, int zoom) {
        TileRange r = TileMath.getTileRange(vr, zoom);
        TileKey ne = r.getNorthEast();
        TileKey sw = r.getSouthWest();

        TileKey r_tile = null;
        // When the visible region spans longitude 180, the south-west x exceeds the north-east x,
        // so the outer loop does not run and null is returned.
        for (int x = sw.getX(); x <= ne.getX(); ++x) {
            for (int y = ne.getY(), len = sw.getY(); y <= len; ++y) {
                r_tile = tileContaining(loc, x, y, zoom);
                if (r_tile != null) {
                    break;
                }
            }
            if (r_tile != null) {
                break;
            }
        }

        return r_tile;
    }

    public static class TileBounds {
        /**
         * latitude, °N
         */
        public double north;

        /**
         * latitude, °N
         */
        public double south;

        /**
         * longitude, °E
         */
        public double east;

        /**
         * longitude, °E
         */
        public double west;
    }
}
