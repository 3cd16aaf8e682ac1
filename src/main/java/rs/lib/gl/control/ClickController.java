/*
 * Holds one int for a group of buttons and signals each change of it.
 */
package rs.lib.gl.control;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * Shared state of a group of skinned buttons: the index (a y position in stage coordinates, -1
 * when unset) below which their skins are drawn dense. indexSignal is dispatched when it changes.
 */
public class ClickController {
	public final Signal<Event> indexSignal = new Signal<>();
	private int index = -1;

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		// Setting the same value again sends nothing; the signal carries no event, so listeners
		// read getIndex().
		if (index == value) return;
		index = value;
		indexSignal.dispatch(null);
	}
}
