package yo.radar.tile;

import java.util.Locale;

import yo.radar.tile.geo.TileKey;

/**
 * Identifies a map tile by its x/y/zoom key and time period, and records the layer and a
 * high-resolution flag.
 */
public class RadarTile {

    private TilePeriod period;
    private TileKey coords;

    private RadarLayer layer;

    private boolean highRes;

    /**
     * The delegated constructor leaves highRes false, so it is copied separately afterward.
     */
    public RadarTile(RadarTile other) {
        this(other.getX(), other.getY(), other.getZoom(), other.getPeriod(), other.getLayer());
        this.highRes = other.highRes;
    }

    public RadarTile(int x, int y, int zoom, TilePeriod period, RadarLayer layer) {
        this(new TileKey(x, y, zoom), period, layer);
    }

    public RadarTile(TileKey coords, TilePeriod period, RadarLayer layer) {
        this.period = period;
        this.coords = coords;
        this.layer = layer;
    }

    public TilePeriod getPeriod() {
        return period;
    }

    public int getX() {
        return coords.getX();
    }

    public int getY() {
        return coords.getY();
    }

    public TileKey getCoords() {
        return coords;
    }

    /**
     * Hashes only coords, which stays consistent with equals because tiles that are equal must
     * also share coords.
     */
    @Override
    public int hashCode() {
        return coords.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (this == other) {
            result = true;
        } else if (other instanceof RadarTile) {
            RadarTile radarTile = (RadarTile) other;
            // Layer and highRes take no part in equality, so tiles from different layers that have
            // the same coords and period compare equal.
            result = coords.equals(radarTile.getCoords()) && period.equals(radarTile.getPeriod());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        // Needs a non-null period, because the label is read from it.
        return String.format(Locale.US, "%s, period=%s, highRes=%b, layerId=%d", coords,
                getPeriod().getTimeLabel(), isHighRes(), layer.getLayerId());
    }

    public int getZoom() {
        return coords.getZoom();
    }

    public RadarLayer getLayer() {
        return layer;
    }

    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
    }

    public boolean isHighRes() {
        return highRes;
    }
}
