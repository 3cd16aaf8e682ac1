/*
 * Keeps key-value pairs in insertion order and hands them back oldest first through poll; a
 * repeated put of an existing key is ignored, keeping its first value and position.
 */
package rs.lib;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FifoMap {
	private Map<Object, Object> entries = new LinkedHashMap<Object, Object>();
	private Stack<Object> order = new Stack<>();

	public void put(Object k, Object v) {
		if (entries.containsKey(k)) return;
		entries.put(k, v);
		order.push(k);
	}

	/**
	 * Throws NoSuchElementException when empty, since firstElement has nothing to return.
	 */
	public Object poll() {
		Object key = order.firstElement();
		Object result = entries.get(key);
		entries.remove(key);
		order.removeElementAt(0);
		return result;
	}

	public int size() {
		return order.size();
	}

	public Object get (Object object) {
		return entries.get(object);
	}

	/**
	 * Returns the live key stack, oldest key first.
	 */
	public List<Object> getKeys() {
		return order;
	}
}
