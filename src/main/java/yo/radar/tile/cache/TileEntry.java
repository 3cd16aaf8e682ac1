/*
 * Holds one tile's image bytes with a load state: ready, loading or placeholder. The timestamp is
 * left for callers to set.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public class TileEntry {

    // Tile states
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_PLACEHOLDER = 3;

    public static int TILE_SIZE = 256;

    public long timestamp;

    public RadarTile tile;

    public byte[] data;

    /**
     * Zero matches no state constant, but both constructors overwrite it.
     */
    public int state = 0;


    public TileEntry(RadarTile tile, byte[] data){
        this(tile, STATE_READY, data);
    }

    public TileEntry(RadarTile tile, int state, byte[] data){
        this.tile = tile;
        this.data = data;
        this.state = state;
    }

    @Override
    public String toString() {
        // Uses data.length, so data must be non-null when this is called.
        return String.format("param=%s,state=%d,size=%d", tile, state, data.length);
    }

    public boolean isLoading() {
        return state == STATE_LOADING;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    public boolean isPlaceholder() {
        return state == STATE_PLACEHOLDER;
    }
}
