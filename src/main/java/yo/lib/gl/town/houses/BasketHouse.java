/*
 * Builds a house with smoke, a blinking garland and a basket. The constructor attaches the smoke
 * and garland parts. doAddRooms fills the house from the room factory, hangs the door in the room
 * made for w4 and adds the basket as a static part at distance 245.
 */
package yo.lib.gl.town.houses;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import rs.lib.display.Point2;

public class BasketHouse extends SimpleHousePart {

	public SimpleDoor door;
	public BasketHouse(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 15, 17, distance);

		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245);
		// These garland timing values are the same as those in CafeHouse and GarlandSmokeHouse.
		garland.period = 2000;
		garland.offPhase = 0.1f;
		garland.frameFraction = 0.5f;
		garland.setStyle(1);
		this.add(garland);

	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		
		f.livingEmpty("w1");
		f.livingEmpty("w2");
		f.livingClassic("w3");
		Room room = f.livingClassic("w4");
		SimpleDoor door = new SimpleDoor(room);
		this.door = door;
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(897 * this.getVectorScale(), 1105 * this.getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);

		f.atticClassic("w5");
		
		// The basket is added inside doAddRooms, so the part is created when rooms are added
		// rather than at construction.
		this.add(new StaticObjectPart("basket", 245));
		
	}
}
