package rs.lib.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {


	/**
	 * Iterates over collection calling action
	 *
	 * @param action - callback to hold iteration body (not a lambda to avoid creating new object for every callback)
	 */
	public static final <T> void forEach(Collection<T> list, IndexedAction<T> action) {
		for(T item: list) {
			action.item = item;
			action.run();
		}
	}

	/**
	 * Iterates over list calling action
	 *
	 * @param action - callback to hold iteration body (not a lambda to avoid creating new object for every callback)
	 */
	public static final <T> void forEachIndexed(List<T> list, IndexedAction<T> action) {
		// The size is read once, so items added to the list by the action are not visited.
		int n = list.size();
		for(int i = 0; i < n; i++) {
			action.item = list.get(i);
			action.index = i;
			action.run();
		}
	}

	/**
	 * Creates new list containing filtered items from list
	 */
	public static final <T> List<T> filter(List<T> items, Predicate<T> predicate) {
		// The predicate's item field is overwritten on every step; condition must read it and not
		// cache it.
		List<T> list = new ArrayList<T>(items.size());
		int n = items.size();
		for(int i = 0; i < n; i++) {
			predicate.item = items.get(i);
			if(predicate.condition()) list.add(predicate.item);
		}
		return list;
	}

	/**
	 * Returns null both when nothing matches and when the matching element is itself null.
	 */
	public static <T> T find(List<T> list, Predicate<T> predicate) {
		int n = list.size();
		for(int i = 0; i < n; i++) {
			predicate.item = list.get(i);
			if(predicate.condition()) return predicate.item;
		}
		return null;
	}

	/**
	 * Finds last index of item given predicate condition
	 */
	public static final <T> int lastIndexOf(List<T> list, Predicate<T> predicate) {
		// Returns -1 when the list is empty or nothing matches.
		if(list.isEmpty()) return -1;
		for (int i = list.size() - 1; i >= 0; i--) {
			predicate.item = list.get(i);
			if(predicate.condition()) return i;
		}
		return -1;
	}

	/**
	 * Finds first index of item given predicate condition
	 */
	public static final <T> int indexOf(List<T> list, Predicate<T> predicate) {
		int n = list.size();
		for (int i = 0; i < n; i++) {
			predicate.item = list.get(i);
			if(predicate.condition()) return i;
		}
		return -1;
	}

	/**
	 * Callback to use with forEach and forEachIndexed.
	 * Hold what need to be done with item (via run method override)
	 */
	public static abstract class IndexedAction<E> implements Runnable {

		public E item;
		public E getItem() {return item;}
		/**
		 * item index in list or -1 if forEach
		 */
		public int index = -1;

	}

	public static abstract class Predicate<E> {

		public E item;
		public E getItem() {return item;}
		protected abstract boolean condition ();

	}

}
