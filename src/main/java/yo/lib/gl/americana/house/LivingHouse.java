package yo.lib.gl.americana.house;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * A plain house with three classic living rooms and no door.
 */
public class LivingHouse extends SimpleHousePart {
	public LivingHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		// Rooms are created in window order.
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
	}	// end doAddRooms
	
}
