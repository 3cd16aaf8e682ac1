/*
 * A Window with no behaviour of its own added; it uses Window's light handling unchanged.
 */
package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;

/**
 * A window that only lights up with its room.
 */
public class SimpleWindow extends Window {
	public SimpleWindow(Room room, String name) {
		super(room, name);
	}
}
