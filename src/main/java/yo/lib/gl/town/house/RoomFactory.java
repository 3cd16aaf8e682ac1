/*
 * Builds Room objects for one house and attaches windows to them as children. Every room made here
 * has type TYPE_LIVING, and the variants that take a window name also use it as the room name.
 */
package yo.lib.gl.town.house;

import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

/**
 * Makes the rooms of a house: living rooms (lit in the evening, with a window named after the
 * room), attics, empty rooms, and windows with people passing behind them.
 */
public class RoomFactory {
	private final House myHouse;

	public RoomFactory(House house) {
		myHouse = house;
	}

	/**
	 * A living room with no window of its own yet.
	 */
	public Room livingClassic() {
		return new Room(myHouse, Room.TYPE_LIVING);
	}

	/**
	 * A living room seen through the window windowName.
	 */
	public Room livingClassic(String windowName) {
		// Reuses the windowless variant, so both share the same type and house.
		Room room = livingClassic();
		room.name = windowName;
		room.addChild(new SimpleWindow(room, windowName));
		return room;
	}

	/**
	 * A room seen through a window but with nobody living in it.
	 */
	public Room livingEmpty(String windowName) {
		Room room = new Room(myHouse, Room.TYPE_LIVING);
		room.name = windowName;
		room.addChild(new SimpleWindow(room, windowName));
		return room;
	}

	/**
	 * An attic room, lit later in the evening and briefly.
	 */
	public Room atticClassic(String windowName) {
		Room room = livingClassic(windowName);
		// Overrides the wake and sleep hours left by livingClassic; the room keeps its window
		// named windowName.
		room.wakeTime = 7;
		room.sleepTime = 23;
		return room;
	}

	/**
	 * A window of the room where people now and then pass or look out.
	 */
	public Window windowClassic(Room room, String windowName) {
		// Unlike the living variants, this adds a window to an existing room and returns the
		// window, not the room.
		Window window = new Window(room, windowName);
		new ClassicWindowBox(window);
		room.addChild(window);
		return window;
	}
}
