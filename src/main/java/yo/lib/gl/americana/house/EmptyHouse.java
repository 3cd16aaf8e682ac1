/*
 * A house part with no rooms: doAddRooms fetches the room factory but creates nothing from it.
 */
package yo.lib.gl.americana.house;

import yo.lib.gl.town.house.SimpleHousePart;

public class EmptyHouse extends SimpleHousePart {

	public EmptyHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		this.myHouse.getRoomFactory();
	}
	
}
