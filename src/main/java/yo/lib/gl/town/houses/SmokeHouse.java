/*
 * Builds a house with a smoke part and five classic living rooms from the room factory, putting
 * the door in the room made last and publishing it in the door field.
 */
package yo.lib.gl.town.houses;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import rs.lib.display.Point2;

public class SmokeHouse extends SimpleHousePart {
	public SimpleDoor door;

	public SmokeHouse(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 100f, 5f, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		// w5 is requested before w4, so w4 is the room returned last, and the door joins that
		// room.
		f.livingClassic("w5");
		Room room = f.livingClassic("w4");

		SimpleDoor door = new SimpleDoor(room);
		this.door = door;
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.enterScreenPoint = new Point2(57 * this.getVectorScale(), 1100 * this.getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
	
}
