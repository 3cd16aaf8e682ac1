/*
 * Builds the town hall house: four lit living-room windows and two doors. Each door gets its own
 * new living room. Both entry points lie on vector y 1040, at x 480 and 560, and are scaled by the
 * vector scale.
 */
package yo.lib.gl.landscape.town.townhall;

import rs.lib.display.Point2;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The town hall of the town landscape: lit rooms and two doors people go in and out of.
 */
public class TownHall extends SimpleHousePart {
	public static final float DISTANCE = 310;
	public SimpleDoor door1;
	public SimpleDoor door2;

	public TownHall(String name) {
		super(name, DISTANCE);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		float vs = getVectorScale();
		// Each door opens into a separate Room, so the two entrances are handled independently.
		door1 = addDoor(new Room(myHouse, Room.TYPE_LIVING), "door1", new Point2(480 * vs, 1040 * vs));
		door2 = addDoor(new Room(myHouse, Room.TYPE_LIVING), "door2", new Point2(560 * vs, 1040 * vs));
	}

	/**
	 * Fills in the door's sounds, entry circle of radius 8 and 120-degree swing, adds it to the
	 * room, and returns it so doAddRooms can keep it.
	 */
	private SimpleDoor addDoor(Room room, String clipName, Point2 enterPoint) {
		SimpleDoor door = new SimpleDoor(room, clipName);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.enterScreenPoint = enterPoint;
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
		return door;
	}
}
