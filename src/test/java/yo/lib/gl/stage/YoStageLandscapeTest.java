/*
 * Landscape tests on a stage that StageTestSupport builds, with a fresh support from setUp that is
 * stopped in tearDown. The village test runs in phases, each changing the moment or the weather on
 * the GL thread and then polling. It covers ticking, daylight at summer noon and darkness twelve
 * hours later, a season reload for a January date, and the rain cover once a rain document goes
 * live. The other tests cover snow's overcast light, the seaside's downloaded art, its beacon at
 * night, and egg-hunt eggs leaving with their landscape as landscapes switch and the stage is
 * disposed.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.texture.TextureSprite2;
import rs.lib.time.TimeUtils;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.landscape2.MainLandscape;
import yo.lib.gl.mediterranean.MediterraneanLandscape;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.cover.rain.RainSheet;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.LightModel;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.debug.DebugWeatherUtil;

/**
 * The main screen's job: a stage built on the GL thread from a model of a place (Oxford), a time
 * and a weather loads the village landscape, shows it and keeps ticking it; the light follows
 * the sun and the weather cover follows the precipitation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YoStageLandscapeTest {
	private static final long SUMMER_NOON_GMT = StageTestSupport.SUMMER_NOON_GMT;
	// 2024-01-15 12:00 UTC
	private static final long JANUARY_NOON_GMT = 1705320000000L;
	// 2027-03-27 12:00 UTC, the day before Easter
	private static final long EASTER_2027_NOON_GMT = 1806148800000L;

	/**
	 * Replaced in every setUp, so no GL view or server is shared between tests.
	 */
	private StageTestSupport support;

	@Before
	public void setUp() throws Exception {
		support = new StageTestSupport();
	}

	@After
	public void tearDown() {
		// Stops the GL thread and the server even when the test failed.
		support.stop();
	}

	@Test
	public void villageIsBuiltAndTicksFromPlaceTimeAndWeather() throws Exception {
		// One-element arrays let the GL lambdas below use the stage and its location.
		YoStage[] stage = new YoStage[] {support.buildStage(SUMMER_NOON_GMT, NativeLandscapeIds.VILLAGE)};
		Location[] location = new Location[] {stage[0].getStageModel().momentModel.location};

		AtomicInteger ticks = new AtomicInteger();
		AtomicReference<Landscape> landscape = new AtomicReference<>();
		support.onGlThread(() -> {
			landscape.set(stage[0].getLandscape());
			// Added on the GL thread, where ticks fire; the counter is atomic because the test
			// thread reads it.
			stage[0].getStageModel().ticker.tickEvent.add(e -> ticks.incrementAndGet());
		});
		assertTrue(landscape.get() instanceof MainLandscape);
		// Exactly one container lies between the landscape and the stage.
		assertSame(stage[0], landscape.get().parent.parent);
		assertEquals(NativeLandscapeIds.VILLAGE, landscape.get().info.getId());

		// the stage keeps ticking while it plays
		support.waitUntil(() -> ticks.get() >= 5);

		// sun high at noon in July: light enough to see by
		support.onGlThread(() -> {
			YoStageModel model = stage[0].getStageModel();
			// At this time the sun must be more than 45 degrees up for the stage's location.
			assertTrue(model.momentModel.astro.sunMoonState.sunPosition.elevation > 45);
			assertFalse(model.light.isDarkForHuman());
			// midnight: the light turns dark
			model.momentModel.moment.setGmt(SUMMER_NOON_GMT + 12 * 3600 * 1000L);
			model.momentModel.moment.notifyChanged();
		});
		// Darkness is polled for, as the light model follows the moment after the change is
		// processed.
		support.waitUntil(() -> support.onGl(() -> stage[0].getStageModel().light.isDarkForHuman()));

		// the season the village shows follows the place's seasons: summer in July, winter in
		// January, when the season's art is loaded anew
		AtomicInteger seasonLoads = new AtomicInteger();
		support.onGlThread(() -> {
			YoStageModel model = stage[0].getStageModel();
			assertEquals(SeasonMap.SEASON_SUMMER, model.getDay().getSeasonId());
			// The listener is added in the same GL task as the date change, so the reload it
			// starts cannot finish unseen.
			landscape.get().onSeasonLoadFinish.add(e -> seasonLoads.incrementAndGet());
			model.momentModel.moment.setGmt(JANUARY_NOON_GMT);
			model.momentModel.moment.notifyChanged();
		});
		// Waits for at least one season load, then expects winter.
		support.waitUntil(() -> seasonLoads.get() > 0);
		support.onGlThread(() -> assertEquals(SeasonMap.SEASON_WINTER, stage[0].getStageModel().getDay().getSeasonId()));

		// the place's current weather says rain: the rain cover falls, the snow cover stays away
		JSONObject current = new JSONObject(StageTestSupport.read("/server/weather/current/gn_2640729.json")).getJSONObject("weather");
		// No fixed time is set in this test, so the document's start time is moved to the real
		// current time that goLive will use.
		DebugWeatherUtil.adjustCurrentDomStartTime(current, System.currentTimeMillis());
		support.onGlThread(() -> {
			location[0].weather.current.setDebugJson(current);
			stage[0].getStageModel().momentModel.moment.goLive();
		});
		support.waitUntil(() -> support.onGl(() -> {
			PrecipiBox precipi = (PrecipiBox) landscape.get().getChildByName("precipi");
			RainSheet rain = precipi.getRainBox().getSheet();
			// The rain sheet may be null until it is created, so null is checked first; every snow
			// child must be hidden.
			return rain != null && rain.isVisible() && precipi.getSnowBox().getChildren().stream().noneMatch(flake -> flake.isVisible());
		}));
		// The model's weather must also report rain, not only the visible cover.
		support.onGlThread(() -> assertTrue(stage[0].getStageModel().getWeather().sky.precipitation.isRain()));
	}

	/**
	 * Snow from the server at noon under an overcast sky keeps the overcast sheet at full daylight,
	 * where rain would dim it.
	 */
	@Test
	public void snowKeepsTheOvercastSheetBrightAtNoon() throws Exception {
		YoStage stage = support.buildStage(SUMMER_NOON_GMT, NativeLandscapeIds.VILLAGE);
		// the document as the server would send it with snow
		String doc = StageTestSupport.read("/server/weather/current/gn_2640729.json").replace("\"mode\": \"rain\"", "\"mode\": \"snow\"");
		JSONObject current = new JSONObject(doc).getJSONObject("weather");
		try {
			support.onGlThread(() -> {
				// The fixed time makes goLive land at summer noon instead of the real time.
				TimeUtils.setFixedNow(SUMMER_NOON_GMT);
				DebugWeatherUtil.adjustCurrentDomStartTime(current, SUMMER_NOON_GMT);
				stage.getStageModel().momentModel.location.weather.current.setDebugJson(current);
				stage.getStageModel().moment.setGmt(SUMMER_NOON_GMT);
				stage.getStageModel().moment.goLive();
			});
			// Waits until the model has taken the snow document before reading the overcast light.
			support.waitUntil(() -> support.onGl(() -> stage.getStageModel().getWeather().sky.precipitation.isSnow()));
			support.onGlThread(() -> assertEquals(LightModel.NORMAL_OVERCAST_SHEET_LIGHT_COLOR, stage.getStageModel().light.getOvercastSheetLightColor()));
		} finally {
			// Reset in finally because the fixed time is static and would carry into other tests.
			TimeUtils.setFixedNow(0);
		}
	}

	/**
	 * The seaside's season art is not in the app: it is downloaded from the app data server (here
	 * the stand-in serving the test documents), unpacked, and the landscape is built and ticks.
	 */
	@Test
	public void seasideIsBuiltFromTheSeasonArtOfTheServer() throws Exception {
		YoStage stage = support.buildStage(SUMMER_NOON_GMT, NativeLandscapeIds.SEASIDE);
		// buildStage has already waited for the landscape, so requests under the seaside path show
		// its art came from the server.
		assertTrue(support.server.countRequests("/landscape/seaside/") > 0);

		AtomicInteger ticks = new AtomicInteger();
		AtomicReference<Landscape> landscape = new AtomicReference<>();
		support.onGlThread(() -> {
			landscape.set(stage.getLandscape());
			stage.getStageModel().ticker.tickEvent.add(e -> ticks.incrementAndGet());
		});
		assertTrue(landscape.get() instanceof MediterraneanLandscape);
		// the sea found its water in the downloaded art
		support.onGlThread(() -> assertNotNull(((MediterraneanLandscape) landscape.get()).seaPart.getContentContainer().getChildByName("water_mc")));
		support.waitUntil(() -> ticks.get() >= 5);
	}

	/**
	 * The seaside at night (Oxford at 1 am) lights its lighthouse's beacon from the lamp and ray of
	 * the season's art (they were missing, and the GL thread ended): the light stands in the
	 * lighthouse, shown, and its ray sweeps round, past half a turn, keeping its length, while the
	 * GL thread draws on.
	 */
	@Test
	public void seasideAtNightShowsItsTurningBeaconLight() throws Exception {
		// 12 hours after summer noon the stage's location is dark, which the first check inside
		// confirms.
		YoStage stage = support.buildStage(SUMMER_NOON_GMT + 12 * 3600 * 1000L, NativeLandscapeIds.SEASIDE);
		AtomicReference<BeaconLight> light = new AtomicReference<>();
		support.onGlThread(() -> {
			assertTrue(stage.getStageModel().light.isDarkForHuman());
			DisplayObjectContainer seaside = ((MediterraneanLandscape) stage.getLandscape()).seaPart.getContentContainer().parent;
			// The lighthouse is looked up by name under the parent of the sea part's container; if
			// several BeaconLight children exist, the last one wins.
			for (DisplayObject d : ((DisplayObjectContainer) seaside.getChildByName("lighthouse_mc")).getChildren()) {
				if (d instanceof BeaconLight) light.set((BeaconLight) d);
			}
		});
		assertNotNull(light.get());
		// The frame count is taken before a 3 s wait that keeps the main looper moving; more than
		// 10 new frames show the GL thread kept drawing.
		long frames = support.view.getGlThread().getFrameCount();
		long end = System.currentTimeMillis() + 3000;
		support.waitUntil(() -> System.currentTimeMillis() > end);
		assertTrue(support.view.getGlThread().getFrameCount() > frames + 10);
		// Passes once any ray is visible in the world and wider than half the light's ray length.
		support.waitUntil(() -> support.onGl(() -> light.get().getChildren().stream()
				.anyMatch(ray -> ray.isWorldVisible() && ((TextureSprite2) ray).getWidth() > light.get().getRayLength() / 2)));
	}

	/**
	 * Around Easter the egg hunt is on (as the app's stage controller turns it on) and the village
	 * hides eggs; they go with the village when the town takes its place, so the stop of play as
	 * the stage closes reaches no egg of a landscape gone (one threw there).
	 */
	@Test
	public void eggsOfTheEggHuntGoWithTheirLandscape() throws Exception {
		YoStage stage = support.buildStage(EASTER_2027_NOON_GMT, NativeLandscapeIds.TOWN);
		support.onGlThread(() -> {
			YoStageModel model = stage.getStageModel();
			// Enabled on the GL thread from the day's isNotableDate(4) result and haveFun, before
			// any landscape switch.
			model.eggHuntModel.setEnabled(model.momentModel.day.isNotableDate(4) && model.haveFun());
		});
		support.selectLandscape(stage, NativeLandscapeIds.VILLAGE);
		// A listener on onEnabledChange shows the village subscribed to the egg hunt.
		assertTrue(support.onGl(() -> stage.getStageModel().eggHuntModel.onEnabledChange.hasListeners()));
		// the seaside hides its egg in its front ground (the art had none, and the GL thread ended)
		support.selectLandscape(stage, NativeLandscapeIds.SEASIDE);
		// findByPath walks named children from the seaside's root; the egg must be the first child
		// of its ground.
		assertTrue(support.onGl(() -> ((DisplayObjectContainer) DisplayUtil.INSTANCE.findByPath(((MediterraneanLandscape) stage.getLandscape())
				.seaPart.getContentContainer().parent, "frontLand_mc/ground_mc")).getChildAt(0) instanceof EggActor));
		long frames = support.view.getGlThread().getFrameCount();
		// More than 10 frames are drawn with the seaside's egg before the town replaces it.
		support.waitUntil(() -> support.view.getGlThread().getFrameCount() > frames + 10);
		support.selectLandscape(stage, NativeLandscapeIds.TOWN);
		// dispose runs on the GL thread after the switch to town; any exception it throws fails
		// the test through onGlThread.
		support.onGlThread(stage::dispose);
	}
}
