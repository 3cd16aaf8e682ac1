/*
 * Builds a house with no smoke or garland. Attic and living rooms come from the room factory, some
 * of them with second windows, and the door sits in a separate room built by hand.
 */
package yo.lib.gl.town.houses;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;
import rs.lib.display.Point2;

public class WindowHouse extends SimpleHousePart {

	public SimpleDoor door;
	public WindowHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		Room room = f.atticClassic("w1");
		room.addChild(new SimpleWindow(room, "w2"));

		f.atticClassic("w3");
		f.windowClassic(f.livingClassic("w4"), "w5");
		f.windowClassic(f.livingClassic("w6"), "w7");
		f.livingClassic("w8");
		f.livingClassic("w9");

		// The door gets a room of its own, built directly, rather than one of the factory rooms.
		room = new Room(this.myHouse, 1);
		SimpleDoor door = new SimpleDoor(room);
		this.door = door;
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(this.getVectorScale() * 1103, this.getVectorScale() * 1103);
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
