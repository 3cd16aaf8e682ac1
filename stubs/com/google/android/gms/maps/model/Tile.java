// Stand-in for com.google.android.gms.maps.model (Google Play services maps, not served as a jar):
// an encoded tile image (PNG or JPEG bytes) as a TileProvider returns it.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
