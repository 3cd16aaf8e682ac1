/*
 * A request whose result is a tile image as bytes, tied to the RadarTile it loads; subclasses
 * implement load.
 */
package yo.radar.tile.cache2;

import java.util.Locale;

import yo.radar.tile.RadarTile;

public abstract class TileRequest extends BaseRequest<byte[]> {
    protected final RadarTile tile;


    public TileRequest(RadarTile tile) {
        this.tile = tile;
    }


    public RadarTile getTile() {
        return tile;
    }

    @Override
    public String toString() {
        // Null data and zero-length data both report hasData=false.
        boolean hasData = getData() != null && getData().length > 0;
        return String.format(Locale.US, "%s, success=%b, hasData=%b",
                tile, isSuccess(), hasData);
    }


    public boolean isCacheable() {
        return true;
    }

}
