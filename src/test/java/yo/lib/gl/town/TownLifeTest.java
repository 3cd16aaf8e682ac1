package yo.lib.gl.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.Actor;

import yo.lib.gl.holiday.HolidayLandscape;
import yo.lib.gl.landscape.NewYearLandscape;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.stage.StageTestSupport;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.motorbike.Motorbike;
import yo.lib.gl.town.street.StreetLife;

/**
 * Town life: the town landscape, built on a stage of a place at a time with its season art from
 * the server, fills its streets; cars drive and people walk as the stage ticks; windows light up
 * in the evening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TownLifeTest {
	private StageTestSupport support;

	@Before
	public void setUp() throws Exception {
		support = new StageTestSupport();
	}

	@After
	public void tearDown() {
		support.stop();
	}

	@Test
	public void carsDriveAndPeopleWalkInTheTown() throws Exception {
		assertStreetsLive(NativeLandscapeIds.TOWN, "/landscape/town/", "shops");
	}

	@Test
	public void carsDriveAndPeopleWalkInAmericana() throws Exception {
		StreetLife life = assertStreetsLive(NativeLandscapeIds.AMERICANA, "/landscape/americana/", "cafeHouse");
		// the pole's flag of the place's country (Oxford: gb) comes from the app data server
		assertEquals(1, support.server.countRequests("/appdata/flag/256/gb.png"));
		// a motorbike that the street sends out carries its driver on it
		support.onGlThread(() -> life.getMotorbikesController().spawn(false));
		assertTrue(support.onGl(() -> life.getActors().stream().anyMatch(a -> a instanceof Motorbike
			&& ((Motorbike) a).getDriver() != null && ((Motorbike) a).getDriver().parent != null)));
	}

	/**
	 * The town's windows light up when it is dark and people are awake: none at noon in January,
	 * the living rooms at six in the evening.
	 */
	@Test
	public void windowsLightUpInTheEvening() throws Exception {
		// 2024-01-15 12:00 UTC, noon in Oxford
		long noon = 1705320000000L;
		YoStage stage = support.buildStage(noon, NativeLandscapeIds.TOWN);
		NewYearLandscape town = support.onGl(() -> (NewYearLandscape) stage.getLandscape());
		assertEquals(0, (int) support.onGl(() -> countLitWindows(town)));
		support.onGlThread(() -> {
			stage.getStageModel().momentModel.moment.setGmt(noon + 6 * 3600 * 1000L);
			stage.getStageModel().momentModel.moment.notifyChanged();
		});
		support.waitUntil(() -> support.onGl(() -> countLitWindows(town)) > 3);
	}

	/** A room whose wake and sleep times are left unset has no sleep: its light goes on in the dark. */
	@Test
	public void roomWithoutWakeAndSleepTimesLightsUpInTheDark() {
		House house = new House(null);
		Room room = new Room(house, Room.TYPE_LIVING);
		DisplayObjectContainer mc = new DisplayObjectContainer();
		DisplayObjectContainer body = new DisplayObjectContainer();
		body.name = "body";
		mc.addChild(body);
		house.attach(mc);
		room.light.timeWake = Float.NaN;
		room.light.timeSleep = Float.NaN;
		float[] ct = {1, 1, 1, 1, 0, 0, 0, 0};
		house.updateLight(ct, ct, 0.2f);
		assertTrue(room.light.on);
	}

	/** Windows of the shops whose lit glass shows. */
	private static int countLitWindows(NewYearLandscape town) {
		int n = 0;
		DisplayObjectContainer shops = (DisplayObjectContainer) town.getStreetLife().getContentContainer().getChildByName("shops");
		for (DisplayObject shop : shops.getChildren()) {
			for (String w : new String[] {"w1", "w2"}) {
				DisplayObject window = ((DisplayObjectContainer) shop).getChildByName(w);
				if (window != null && ((DisplayObjectContainer) window).getChildByName("light").isVisible()) n++;
			}
		}
		return n;
	}

	private StreetLife assertStreetsLive(String landscapeId, String artPath, String houseName) throws Exception {
		YoStage stage = support.buildStage(StageTestSupport.SUMMER_NOON_GMT, landscapeId);
		assertTrue(support.server.countRequests(artPath) > 0);
		StreetLife life = support.onGl(() -> {
			Landscape landscape = stage.getLandscape();
			return landscape instanceof HolidayLandscape ? ((HolidayLandscape) landscape).streetLife : ((NewYearLandscape) landscape).getStreetLife();
		});
		// the street found its houses in the downloaded art
		assertNotNull(support.onGl(() -> life.getContentContainer().getChildByName(houseName)));
		Map<Actor, Float> start = new HashMap<>();
		// cars and people come out on the streets
		support.waitUntil(() -> support.onGl(() -> {
			start.clear();
			for (Actor a : life.getActors()) start.put(a, a.getWorldX());
			return start.keySet().stream().anyMatch(a -> a instanceof Car) && start.keySet().stream().anyMatch(a -> a instanceof Man);
		}));
		// and move along them as the stage ticks
		support.waitUntil(() -> support.onGl(() -> moved(start, Car.class) && moved(start, Man.class)));
		return life;
	}

	private static boolean moved(Map<Actor, Float> start, Class<?> kind) {
		for (Map.Entry<Actor, Float> e : start.entrySet()) {
			if (kind.isInstance(e.getKey()) && !e.getKey().isDisposed() && Math.abs(e.getKey().getWorldX() - e.getValue()) > 1) return true;
		}
		return false;
	}
}
