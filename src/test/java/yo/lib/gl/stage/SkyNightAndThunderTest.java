/*
 * One scenario on a village stage, run in phases. Each phase rewrites the place's current-weather
 * document with the given clouds and thunderstorm, fixes the clock and makes the moment live on
 * the GL thread. It then polls the sky until the stars and moon reach the expected visibility. A
 * listener on the thunder model counts bolt starts, flashes, and flashes seen with the sky's
 * lightning box fully opaque. The counters are read from the test thread, so they are
 * AtomicIntegers.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.display.DisplayObject;
import rs.lib.time.TimeUtils;

import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.thunder.ThunderboltEvent;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.star.StarSheet;

/**
 * The village's sky by the time of day and the weather: under a clear sky at night the stars and
 * the moon show, at noon they don't; a thunderstorm in the place's current weather makes bolts
 * flash, the sky's lightning box brightening with each flash, and none come without it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SkyNightAndThunderTest {
	// 2024-01-25 22:00 UTC: full moon high over Oxford, the sun far below the horizon
	private static final long FULL_MOON_NIGHT_GMT = 1706220000000L;
	// 2024-01-25 12:00 UTC
	private static final long NOON_GMT = 1706184000000L;

	/**
	 * Built fresh in setUp, so each test gets its own GL view, renderer and server.
	 */
	private StageTestSupport t;

	@Before
	public void setUp() throws Exception {
		t = new StageTestSupport();
	}

	@After
	public void tearDown() {
		// The fixed time is static, so 0 is passed back to setFixedNow here even when the test
		// fails midway.
		TimeUtils.setFixedNow(0);
		t.stop();
	}

	@Test
	public void starsAndMoonAtNightAndLightningInAThunderstorm() throws Exception {
		// Fixed before the stage is built, so its first state already uses the night time.
		TimeUtils.setFixedNow(FULL_MOON_NIGHT_GMT);
		YoStage stage = t.buildStage(FULL_MOON_NIGHT_GMT, NativeLandscapeIds.VILLAGE);
		YoStageModel model = stage.getStageModel();
		// The sky view is fetched on the GL thread, where the landscape tree is built and changed.
		ClassicSky sky = t.onGl(() -> stage.getLandscape().getView().getSkyPart().getView());
		AtomicInteger boltStarts = new AtomicInteger();
		AtomicInteger flashes = new AtomicInteger();
		AtomicInteger brightFlashes = new AtomicInteger();
		// Registered on the GL thread, so the listener runs there and its reads of isFlash and the
		// box alpha see the state while the flash event is dispatched.
		t.onGlThread(() -> model.thunder.onBolt.add(e -> {
			if (ThunderboltEvent.START.equals(e.getType())) boltStarts.incrementAndGet();
			if (ThunderboltEvent.FLASH_START.equals(e.getType())) {
				flashes.incrementAndGet();
				// A flash counts as bright only when the model reports a flash and the box alpha
				// is exactly 1; a later check needs every flash to be bright.
				if (model.thunder.isFlash() && sky.lightening.getAlpha() == 1) brightFlashes.incrementAndGet();
			}
		}));

		// a clear night: the stars and the moon show
		setLiveWeather(stage, FULL_MOON_NIGHT_GMT, "clear", false);
		// getMoon may be null until the moon exists, so it is checked before its visibility.
		t.waitUntil(() -> t.onGl(() -> starSheet(sky).isVisible() && sky.moonBox.getMoon() != null
				&& sky.moonBox.getMoon().isVisible()));
		// Once shown, the star sheet must be nearly opaque, with alpha above 0.9.
		t.onGlThread(() -> assertTrue(starSheet(sky).getAlpha() > 0.9f));

		// a clear noon: neither shows
		setLiveWeather(stage, NOON_GMT, "clear", false);
		t.waitUntil(() -> t.onGl(() -> !starSheet(sky).isVisible() && !sky.moonBox.getMoon().isVisible()));

		// an overcast night hides them again
		setLiveWeather(stage, FULL_MOON_NIGHT_GMT, "overcast", false);
		t.waitUntil(() -> t.onGl(() -> !starSheet(sky).isVisible() && !sky.moonBox.getMoon().isVisible()));
		// Checked after the three non-storm phases, so none of them may have started a bolt.
		assertEquals("no bolt without a thunderstorm", 0, boltStarts.get());

		// a thunderstorm: a bolt starts at once and flashes within its interval, lighting the box
		setLiveWeather(stage, FULL_MOON_NIGHT_GMT, "overcast", true);
		// isStorm is read on the GL thread; boltStarts is atomic and can be read from either
		// thread.
		t.waitUntil(() -> t.onGl(() -> model.thunder.isStorm() && boltStarts.get() > 0));
		t.waitUntil(() -> flashes.get() > 0);
		// on the GL thread, between two flashes' events (the listener counts a flash, then its brightness)
		t.onGlThread(() -> assertEquals(flashes.get(), brightFlashes.get()));

		// the storm passes: the bolts stop
		setLiveWeather(stage, FULL_MOON_NIGHT_GMT, "overcast", false);
		t.waitUntil(() -> t.onGl(() -> !model.thunder.isStorm()));
		// Snapshot taken once the storm ends; 500 ms later no flash may be on and the count must
		// be unchanged.
		int starts = boltStarts.get();
		Thread.sleep(500);
		t.onGlThread(() -> assertFalse(model.thunder.isFlash()));
		assertEquals(starts, boltStarts.get());
	}

	/**
	 * The place's current weather (the server document), updated at the time, with the clouds and
	 * the thunderstorm given and no precipitation, shown live at that time.
	 */
	private void setLiveWeather(YoStage stage, long gmt, String clouds, boolean thunderstorm) throws Exception {
		// Read again from resources on each call, so every phase starts from the unmodified
		// document.
		JSONObject current = new JSONObject(StageTestSupport.read("/server/weather/current/gn_2640729.json")).getJSONObject("weather");
		JSONObject skyJson = current.getJSONObject("sky");
		skyJson.getJSONObject("clouds").put("value", clouds);
		// Precipitation is removed so only clouds and thunderstorm differ between phases.
		skyJson.remove("precipitation");
		skyJson.getJSONObject("thunderstorm").put("value", thunderstorm);
		t.onGlThread(() -> {
			TimeUtils.setFixedNow(gmt);
			// Clock, document start time, weather, moment time and goLive all change inside one GL
			// task, so no frame sees a half-applied phase.
			DebugWeatherUtil.adjustCurrentDomStartTime(current, gmt);
			stage.getStageModel().momentModel.location.weather.current.setDebugJson(current);
			stage.getStageModel().moment.setGmt(gmt);
			stage.getStageModel().moment.goLive();
		});
	}

	/** The star box's sheet of stars. */
	private static StarSheet starSheet(ClassicSky sky) {
		// Returns the first StarSheet child; without one the test fails with an AssertionError
		// instead of getting null.
		for (DisplayObject child : sky.starBox.getChildren()) {
			if (child instanceof StarSheet) return (StarSheet) child;
		}
		throw new AssertionError("no star sheet");
	}
}
