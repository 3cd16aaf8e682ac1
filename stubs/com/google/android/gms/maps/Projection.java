// Stand-in for com.google.android.gms.maps (Google Play services maps, not served as a jar): maps
// screen pixels of the map view to the globe and back, in Web Mercator with 256-pixel tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    /**
     * Only target and zoom set the projection here, so a camera's tilt and bearing never change it
     * and the view is always flat and north-up, unlike the real map, whose projection follows tilt
     * and bearing.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        this.worldSize = TILE_SIZE * Math.pow(2, zoom);
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    /**
     * World pixel of the view's left edge.
     */
    double left() {
        return centerX - width / 2.0;
    }

    double top() {
        return centerY - height / 2.0;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    double getWorldSize() {
        return worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - left();
        double y = worldY(location.latitude) - top();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    private LatLng fromScreen(double sx, double sy) {
        double wx = sx + left();
        double wy = sy + top();
        double lng = wx / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * wy / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(nearLeft.latitude, farLeft.longitude),
                new LatLng(farRight.latitude, nearRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
