/*
 * Sets up one house of the second row: when the house fills in its rooms, it asks the house's room
 * factory for them by id.
 */
package yo.lib.gl.town.secondline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * House 7 of the row behind the street: living rooms lit in the evening.
 */
public class SecondLineHouse7 extends SimpleHousePart {
	public SecondLineHouse7(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		// Ids w1 to w3 get classic living rooms and w4 a classic attic, requested in that order.
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.atticClassic("w4");
	}
}
