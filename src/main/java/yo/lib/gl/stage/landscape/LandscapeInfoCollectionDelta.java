/*
 * Collects info deltas per landscape id, keeping their arrival order. Ids are kept in a hash map,
 * so their order is not kept.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The info deltas gathered by LandscapeInfoCollection since its last dispatch, listed by
 * landscape id in the order they came.
 */
public class LandscapeInfoCollectionDelta {
    /**
     * Each key always maps to a non-empty list, because put creates the list and adds to it in the
     * same call.
     */
    public final HashMap<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<String, ArrayList<LandscapeInfoDelta>>();

    public void put(String landscapeId, LandscapeInfoDelta delta) {
        ArrayList<LandscapeInfoDelta> list = map.get(landscapeId);
        if (list == null) {
            list = new ArrayList<LandscapeInfoDelta>();
            map.put(landscapeId, list);
        }
        list.add(delta);
    }

    /**
     * Counts landscapes, not deltas: two deltas for the same id give a size of 1.
     */
    public int size() {
        return map.size();
    }

    @Override
    public String toString() {
        return "landscapes=" + map.keySet();
    }
}
