/*
 * Builds the church part: the constructor attaches a garland child at distance 310, and doAddRooms
 * adds two attic rooms from the room factory plus one room built by hand that holds a window and
 * the door published in the door field.
 */
package yo.lib.gl.americana.house;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;
import rs.lib.display.Point2;

public class ChurchHouse extends SimpleHousePart {

	public SimpleDoor door;

	public ChurchHouse(String landscapeId, float distance) {
		super(landscapeId, distance);
		// The garland is added at construction, so it exists before any rooms are built.
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(310);
		garland.setGlowAlpha(0.6f);
		garland.setStyle(2);
		this.add(garland);

	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.atticClassic("w1");
		f.atticClassic("w2");
		// Constructed directly, not through the factory; the window and the door both go into this
		// one room.
		Room room = new Room(this.myHouse, 1);
		room.addChild(new SimpleWindow(room, "w3"));

		SimpleDoor church_door = new SimpleDoor(room);
		this.door = church_door;
		church_door.openSoundName = "door_open-02";
		church_door.closeSoundName = "door_close-01";
		church_door.enterScreenPoint = new Point2(169 * this.getVectorScale(), 1045 * this.getVectorScale());
		// The entry radius is 8, twice the radius of 4 used by the apartment door.
		church_door.enterRadius = 8;
		church_door.getController().setMaxAngle(120);
		church_door.getController().setPivotAxis(2);
		room.addChild(church_door);
	}

}
