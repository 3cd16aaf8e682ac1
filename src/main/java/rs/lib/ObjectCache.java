/*
 * Keeps values in insertion order in a LinkedHashMap. put never evicts, so the map can grow past
 * capacity until trim is called.
 */
package rs.lib;

import java.util.LinkedHashMap;

/**
 * A small map of computed values; trim drops the oldest entries down to the capacity.
 */
public class ObjectCache {
    private final int capacity;
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

    public ObjectCache(int capacity) {
        this.capacity = capacity;
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public void put(Object key, Object value) {
        // Putting an existing key replaces its value but keeps its old place in the order, so it
        // is still dropped first.
        map.put(key, value);
    }

    public int size() {
        return map.size();
    }

    /**
     * Removes the oldest entries until at most capacity are left.
     */
    public void trim() {
        java.util.Iterator<Object> it = map.keySet().iterator();
        while (map.size() > capacity && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public void clear() {
        map.clear();
    }
}
