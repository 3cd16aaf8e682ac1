// Stand-in for com.google.android.gms.maps.model (Google Play services maps, not served as a jar):
// a tile layer on the map. Its owner (the stand-in GoogleMap) keeps the fetched tiles and is told
// when the layer is shown, hidden, cleared or removed.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    /**
     * The map holding the overlay.
     */
    public interface Owner {
        void onOverlayChanged(TileOverlay overlay, boolean cacheCleared);

        void onOverlayRemoved(TileOverlay overlay);
    }

    private final Owner owner;
    private final TileProvider tileProvider;
    private final float transparency;
    private final float zIndex;
    private volatile boolean visible;
    private volatile boolean removed;

    public TileOverlay(Owner owner, TileOverlayOptions options) {
        this.owner = owner;
        this.tileProvider = options.tileProvider;
        this.transparency = options.transparency;
        this.visible = options.visible;
        this.zIndex = options.zIndex;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getTransparency() {
        return transparency;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        if (!removed) owner.onOverlayChanged(this, false);
    }

    /**
     * Drops the tiles fetched so far; the map asks the provider again for the tiles it shows.
     */
    public void clearTileCache() {
        if (!removed) owner.onOverlayChanged(this, true);
    }

    public void remove() {
        if (removed) return;
        removed = true;
        owner.onOverlayRemoved(this);
    }

    public boolean isRemoved() {
        return removed;
    }
}
