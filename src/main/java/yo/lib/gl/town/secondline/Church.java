/*
 * A house part with two attic-style rooms behind windows "w1" and "w2", plus a separate room that
 * holds the door. The door's enter point is fixed in vector units and scaled by the vector scale.
 */
package yo.lib.gl.town.secondline;

import rs.lib.display.Point2;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The church of the town: windows lit for the evening service, and its door.
 */
public class Church extends SimpleHousePart {
	public SimpleDoor door;

	public Church(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.atticClassic("w1");
		f.atticClassic("w2");
		Room room = new Room(myHouse, Room.TYPE_LIVING);
		SimpleDoor d = new SimpleDoor(room);
		d.openSoundName = "door_open-02";
		d.closeSoundName = "door_close-01";
		// Example: a vector scale of 0.5 gives an enter point of (85, 522.5).
		d.enterScreenPoint = new Point2(170 * getVectorScale(), 1045 * getVectorScale());
		d.enterRadius = 8;
		d.getController().setMaxAngle(120);
		d.getController().setPivotAxis(2);
		room.addChild(d);
		door = d;
	}
}
