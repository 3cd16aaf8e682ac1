/*
 * Groups six shop houses as child parts of one "shops" part, all at the same distance. Each Shop
 * fills its house in doAddRooms: it adds two living-room windows and a shop room. It also adds a
 * door whose entry point lies on a shared street line. Once rooms are added, callers reach the
 * doors through the public door field.
 */
package yo.lib.gl.landscape.town.cafe;

import rs.lib.display.Point2;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The shops along the town's main street (pizza, a house, two cafes, fine foods, shoes), each
 * with a door people go in and out of; cafe is the street cafe of the first cafe.
 */
public class CafeProvider extends LandscapePart {
	public static final float DISTANCE = 400;

	/**
	 * One house of the row: lit rooms and a door at the given vector x.
	 */
	public static class Shop extends SimpleHousePart {
		/**
		 * Null until doAddRooms has run.
		 */
		public SimpleDoor door;
		private final float myDoorVectorX;
		private Room myRoom;

		public Shop(String name, float doorVectorX) {
			super(name, DISTANCE);
			myDoorVectorX = doorVectorX;
		}

		@Override
		protected void doAddRooms() {
			RoomFactory f = myHouse.getRoomFactory();
			// Windows "w1" and "w2" are lit as classic living rooms, apart from the shop room
			// behind the door.
			f.livingClassic("w1");
			f.livingClassic("w2");
			myRoom = new Room(myHouse, Room.TYPE_SHOP);
			SimpleDoor d = new SimpleDoor(myRoom);
			d.openSoundName = "door_open-01";
			d.closeSoundName = "door_close-01";
			float vs = getVectorScale();
			// The x comes from the shop and the y is a fixed 1100, both in vector units times the
			// vector scale. Example: pizza at 80 with vs 0.5 enters at (40, 550).
			d.enterScreenPoint = new Point2(myDoorVectorX * vs, 1100 * vs);
			d.enterRadius = 8;
			d.getController().setMaxAngle(120);
			d.getController().setPivotAxis(2);
			myRoom.addChild(d);
			door = d;
		}

		public Room getRoom() {
			return myRoom;
		}
	}

	/**
	 * The number is the door's vector x along the street.
	 */
	public final Shop pizza = new Shop("pizza", 80);
	public final Shop house2 = new Shop("house2", 250);
	public final Shop cafe1 = new Shop("cafe1", 360);
	public final Shop cafe2 = new Shop("cafe2", 560);
	public final Shop fineFoods = new Shop("fineFoods", 760);
	public final Shop shoes = new Shop("shoes", 960);
	/**
	 * Not assigned anywhere in this class.
	 */
	public Cafe cafe;

	public CafeProvider() {
		super("shops");
		setDistance(DISTANCE);
		add(pizza);
		add(house2);
		add(cafe1);
		add(cafe2);
		add(fineFoods);
		add(shoes);
	}
}
