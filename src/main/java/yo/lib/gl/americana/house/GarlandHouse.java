/*
 * Builds a house part that carries a glowing garland, a row of lit rooms with windows and an
 * attic, and one room holding two doors exposed as door1 and door2. doAddRooms creates the rooms
 * through the house's room factory. On weekdays, doRandomiseWakeSleep draws each room light's wake
 * and sleep times from two fixed ranges.
 */
package yo.lib.gl.americana.house;

import rs.lib.FloatRange;
import rs.lib.display.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class GarlandHouse extends SimpleHousePart {

	/**
	 * Read as hours of the day: wake falls between 8 and 8.1 and sleep between 15 and 17, before
	 * the % 24 wrap in doRandomiseWakeSleep.
	 */
	private static FloatRange wakeRange = new FloatRange(8, 8.1f);
	private static FloatRange sleepRange = new FloatRange(15, 17);

	/**
	 * Both stay null until doAddRooms runs.
	 */
	public SimpleDoor door1;
	public SimpleDoor door2;
	
	public GarlandHouse(String name, float vectorScale) {
		super(name, vectorScale);

        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(310);
        garland.setStyle(2);
        garland.period = 5000;
        garland.setGlowAlpha(0.6f);
        add(garland);

	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		Room room = createRoom("w1");

		room.addChild(new SimpleWindow(room, "w2"));
		
		room = createRoom("w3");
		room = createRoom("w4");
		room = createRoom("w5");
		room = createRoom("w6");
		room = createRoom("w7");
		// Passing a room from createRoom gives this window's room the same visited light style as
		// the others, while the attic below is made straight by the factory and gets none.
		factory.windowClassic(createRoom("w8"), "w9");
		room = createRoom("w10");
		room.addChild(new SimpleWindow(room, "w11"));
		room = createRoom("w12");
		room = createRoom("w13");
		factory.atticClassic("w14");

		// One room holds both doors; they differ only in sound names, the x of the enter point and
		// the pivot axis.
		room = new Room(myHouse, 1);
		SimpleDoor door = new SimpleDoor(room, "door1");
		door1 = door;
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-03";
		// The enter point is given in vector units and then scaled, so a vector scale of 0.5 puts
		// it at (399, 520).
		door.enterScreenPoint = new Point2(798*getVectorScale(), 1040*getVectorScale());
	    door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(1);
		room.addChild(door);
		
		door = new SimpleDoor(room, "door2");
		door2 = door;
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.enterScreenPoint = new Point2(834*getVectorScale(), 1040*getVectorScale());
	    door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);

	}

	private Room createRoom(String name) {
		RoomFactory factory = myHouse.getRoomFactory();
		Room room = factory.livingClassic(name);
		room.light.setVisitedStyle(0.9f, 1500000);
		return room;
	}

	@Override
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		// On weekends both times are cleared to NaN and noSleep is false, so nothing is drawn for
		// the room.
		if (stageModel.getDay().isWeekend()) {
			light.timeWake = Float.NaN;
			light.timeSleep = Float.NaN;
			light.noSleep = false;
		} else {
			// Both ranges lie below 24, so the wrap leaves the drawn value unchanged; on weekdays
			// about one room in twenty also gets noSleep.
			light.timeWake = RandomUtil.random(wakeRange) % 24;
			light.timeSleep = RandomUtil.random(sleepRange) % 24;
			light.noSleep = (Math.random() < 0.05f);

		}
	}

}
