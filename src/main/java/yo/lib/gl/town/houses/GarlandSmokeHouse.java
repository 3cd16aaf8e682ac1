/*
 * Builds a house with smoke and a garland. The constructor attaches both parts, and doAddRooms
 * takes attic and living rooms from the room factory, adds second windows to some of them and
 * hangs the door in the last living room.
 */
package yo.lib.gl.town.houses;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;
import rs.lib.display.Point2;

public class GarlandSmokeHouse extends SimpleHousePart {

	public SimpleDoor door;
	public GarlandSmokeHouse(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 130f, 0f, distance);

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
		RoomFactory f = this.myHouse.getRoomFactory();
		Room room;
		room = f.atticClassic("w1");
		// The first attic room gets its second window added by hand, while later rooms get theirs
		// through windowClassic.
		room.addChild(new SimpleWindow(room, "w2"));
		
		f.atticClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");

		// windowClassic receives the room that livingClassic just returned, so each call adds the
		// second window to that same room.
		f.windowClassic(f.livingClassic("w6"), "w7");
		f.windowClassic(f.livingClassic("w8"), "w9");
		room = f.livingClassic("w10");

		SimpleDoor door = new SimpleDoor(room);
		this.door = door;
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(315 * this.getVectorScale(), 1103 * this.getVectorScale());
		// The entry radius is 0 here, unlike the 8 used by most of the other houses.
		door.enterRadius = 0;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
