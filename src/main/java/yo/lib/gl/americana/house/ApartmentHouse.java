/*
 * Builds an eight-room apartment house part: doAddRooms asks the house's room factory for eight
 * classic living rooms, gives the last one an extra window and a door, and publishes that door in
 * the door field.
 */
package yo.lib.gl.americana.house;

import rs.lib.display.Point2;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

public class ApartmentHouse extends SimpleHousePart {

	/**
	 * Set by doAddRooms; null until rooms have been added.
	 */
	public SimpleDoor door;

	public ApartmentHouse(String name, float distance) {
		super(name, distance);

	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");
		f.livingClassic("w6");
		f.livingClassic("w7");
		Room livingRoom = f.livingClassic("w8");
		
		f.windowClassic(livingRoom, "w9");		
		SimpleDoor door = new SimpleDoor(livingRoom);
		this.door = door;

		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		// The entry point is given in vector coordinates and multiplied by the vector scale, so at
		// scale 0.5 it becomes (512.5, 524.5).
		door.enterScreenPoint = new Point2(1025 * this.getVectorScale(), 1049 * this.getVectorScale());
		door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);

		livingRoom.addChild(door);
		
	}
}
