/*
 * Records, for each parent tile, the distinct child tiles that wait on it. It uses the tile
 * cache's string key, so tiles with equal coordinates, zoom, period and layer share one list. A
 * list stays until removeChildren drops it.
 */
package yo.radar.tile.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.radar.tile.RadarTile;

public class ChildTileIndex {

    private Map<String, List<RadarTile>> tilesByParent = new HashMap<>();

    public void addChild(RadarTile parent, RadarTile child) {
        String key = keyOf(parent);
        List<RadarTile> tiles = tilesByParent.get(key);
        if(tiles==null)
            tiles = new ArrayList<>();
        // contains relies on RadarTile equality, so a repeated child is skipped, and a new list
        // only enters the map once it holds a child.
        if(!tiles.contains(child)) {
            tiles.add(child);
            tilesByParent.put(key,tiles);
        }
    }

    // Returns list of children for given parent or null
    public List<RadarTile> getChildren(RadarTile parent) {
        List<RadarTile> result = tilesByParent.get(keyOf(parent));
        // NOTE: the internal collection is not exposed for modification
        return result == null ? null : Collections.unmodifiableList(result);
    }

    public void removeChildren(RadarTile parent) {
        tilesByParent.remove(keyOf(parent));
    }

    private static String keyOf(RadarTile tile) {
        return TileCacheImpl.keyOf(tile);
    }
}
