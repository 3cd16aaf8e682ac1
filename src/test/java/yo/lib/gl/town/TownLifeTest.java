package yo.lib.gl.town;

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

import rs.lib.gl.actor.Actor;

import yo.lib.gl.holiday.HolidayLandscape;
import yo.lib.gl.landscape.NewYearLandscape;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.stage.StageTestSupport;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;

/**
 * Town life: the town landscape, built on a stage of a place at a time with its season art from
 * the server, fills its streets; cars drive and people walk as the stage ticks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TownLifeTest {
	private StageTestSupport support;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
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
		assertStreetsLive(NativeLandscapeIds.AMERICANA, "/landscape/americana/", "cafeHouse");
	}

	private void assertStreetsLive(String landscapeId, String artPath, String houseName) throws Exception {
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
			System.out.println("ACTORS " + start);
			return start.keySet().stream().anyMatch(a -> a instanceof Car) && start.keySet().stream().anyMatch(a -> a instanceof Man);
		}));
		// and move along them as the stage ticks
		support.waitUntil(() -> support.onGl(() -> moved(start, Car.class) && moved(start, Man.class)));
	}

	private static boolean moved(Map<Actor, Float> start, Class<?> kind) {
		for (Map.Entry<Actor, Float> e : start.entrySet()) {
			if (kind.isInstance(e.getKey()) && !e.getKey().isDisposed() && Math.abs(e.getKey().getWorldX() - e.getValue()) > 1) return true;
		}
		return false;
	}
}
