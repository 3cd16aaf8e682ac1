/*
 * Wraps one DoorHouse, built from a name, a distance and a door position, so a block can reach its
 * door through part.door.
 */
package yo.lib.gl.town.houses;

import rs.lib.display.Point2;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * A house of a block along the street: its part (lit rooms and a door people use).
 */
public class HouseLot {
	public final DoorHouse part;

	public HouseLot(String name, float distance, float doorVectorX, float doorVectorY) {
		part = new DoorHouse(name, distance, doorVectorX, doorVectorY);
	}

	/**
	 * A house with two lit rooms and a door at the given vector point.
	 */
	public static class DoorHouse extends SimpleHousePart {
		public SimpleDoor door;
		private final float myDoorX;
		private final float myDoorY;

		/**
		 * The door point is stored in vector units and scaled only when the rooms are added.
		 */
		public DoorHouse(String name, float distance, float doorVectorX, float doorVectorY) {
			super(name, distance);
			myDoorX = doorVectorX;
			myDoorY = doorVectorY;
		}

		@Override
		protected void doAddRooms() {
			RoomFactory f = myHouse.getRoomFactory();
			f.livingClassic("w1");
			f.livingClassic("w2");
			Room room = new Room(myHouse, Room.TYPE_LIVING);
			SimpleDoor d = new SimpleDoor(room);
			d.openSoundName = "door_open-01";
			d.closeSoundName = "door_close-01";
			// Example: a door vector of (200, 1000) at vector scale 0.5 gives (100, 500).
			d.enterScreenPoint = new Point2(myDoorX * getVectorScale(), myDoorY * getVectorScale());
			d.enterRadius = 8;
			d.getController().setMaxAngle(120);
			d.getController().setPivotAxis(2);
			room.addChild(d);
			// door stays null until doAddRooms runs.
			door = d;
		}
	}
}
