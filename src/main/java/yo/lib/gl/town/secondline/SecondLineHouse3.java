/*
 * Sets up one house of the second row: when the house fills in its rooms, it asks the house's room
 * factory for them by id.
 */
package yo.lib.gl.town.secondline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * House 3 of the row behind the street: living rooms lit in the evening, one window where people pass by.
 */
public class SecondLineHouse3 extends SimpleHousePart {
	public SecondLineHouse3(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		// Unlike the attic houses, w4 gets a classic window built around a living room that the
		// factory makes without an id.
		f.windowClassic(f.livingClassic(), "w4");
	}
}
