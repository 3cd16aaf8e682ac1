/*
 * Builds the cafe house. A garland is attached at construction, and doAddRooms makes one room by
 * hand that holds two windows and the door, with wake and sleep times drawn at random.
 */
package yo.lib.gl.town.houses;

import rs.lib.FloatRange;
import rs.lib.display.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class CafeHouse  extends SimpleHousePart {

	public SimpleDoor door;
	/**
	 * The same room that the door belongs to; it is set in doAddRooms.
	 */
	private Room room;

    /**
     * Ranges for the room's random times; each doAddRooms draws fresh values, so the wake time
     * falls between 6.75 and about 7.17.
     */
    private static FloatRange wakeHour = new FloatRange(6.75f, 7.16666667f);
    private static FloatRange sleepHour = new FloatRange(0f, 0.5f);

	public CafeHouse(String name, float distance) {
		super(name, distance);

		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245);
		garland.period = 2000;
		garland.offPhase = 0.1f;
		garland.frameFraction = 0.5f;
		garland.setStyle(1);
		this.add(garland);


	}

	@Override
	protected void doAddRooms() {
		Room room = new Room(this.myHouse, 2);
		this.room = room;
		room.wakeTime = RandomUtil.random(wakeHour);
		room.sleepTime = RandomUtil.random(sleepHour);
		room.addChild(new SimpleWindow(room, "w1"));
		room.addChild(new SimpleWindow(room, "w2"));

		SimpleDoor cafeDoor = new SimpleDoor(room);
		this.door = cafeDoor;
		cafeDoor.openSoundName = "door_open-01";
		cafeDoor.closeSoundName = "door_close-03";
		// enterRadius is left at the SimpleDoor default here.
		cafeDoor.enterScreenPoint = new Point2(683 * this.getVectorScale(), 1119 * this.getVectorScale());
		cafeDoor.getController().setMaxAngle(120);
		cafeDoor.getController().setPivotAxis(2);
		room.addChild(cafeDoor);
	}
}
