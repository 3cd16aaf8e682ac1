/*
 * Builds a second-line house that has chimney smoke and five lit rooms. Four of the rooms come
 * from the house's room factory. The fifth is assembled by hand, with its own randomly drawn wake
 * and sleep hours.
 */
package yo.lib.gl.town.secondline;

import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class SmokingHouse extends SimpleHousePart {
	/**
	 * These ranges are static, so every SmokingHouse draws from the same bounds in hours.
	 */
	private static FloatRange wakeTimeRange = new FloatRange(8.5f, 11);
	private static FloatRange sleepTimeRange = new FloatRange(20, 23);
	public SmokingHouse(String name, float distance) {
		super(name, distance);
		// The trailing 310 matches the depth that SecondLinePart passes in as distance.
		Landscape.addHouseSmokePart(this, 70, 5, 310);
	}
	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.windowClassic(roomFactory.livingClassic(), "w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w4");
		// This room skips the factory. Each house picks its own wake time between 8.5 and 11 and
		// its own sleep time between 20 and 23.
		Room room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.random(wakeTimeRange);
		room.sleepTime = RandomUtil.random(sleepTimeRange);
		SimpleWindow window = new SimpleWindow(room, "w5");
		room.addChild(window);
	}
}
