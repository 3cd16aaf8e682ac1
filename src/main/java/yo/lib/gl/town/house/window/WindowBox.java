/*
 * Base for what shows through a window. The window adds the box to its clip and calls attach and
 * detach around that; here attach, detach and tap handling do nothing. Room and house lookups go
 * through the window.
 */
package yo.lib.gl.town.house.window;

import rs.lib.gl.display.Box;

import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;

/**
 * What is seen through a window (people passing, a cat on the sill): a box inside the window's
 * clip that plays while the room plays.
 */
public class WindowBox extends Box {
	protected Window myWindow;

	public WindowBox(Window window) {
		myWindow = window;
		name = "windowBox";
	}

	public void attach() {
	}

	public void detach() {
	}

	/**
	 * A tap on the window; true when the box used it up.
	 */
	public boolean handleWindowTap(boolean isMute) {
		// The base never uses up a tap.
		return false;
	}

	public Window getWindow() {
		return myWindow;
	}

	public Room getRoom() {
		return myWindow.getRoom();
	}

	public House getHouse() {
		return myWindow.getHouse();
	}
}
