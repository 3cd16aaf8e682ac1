package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.gl.GlSceneRenderer;
import rs.lib.gl.GlView;
import rs.lib.locale.LocaleManager;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SceneRenderer;

import yo.lib.gl.landscape2.MainLandscape;
import yo.lib.gl.mediterranean.MediterraneanLandscape;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.cover.rain.RainSheet;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;
import yo.stub.server.StubServer;

/**
 * The main screen's job: a stage built on the GL thread from a model of a place (Oxford), a time
 * and a weather loads the village landscape, shows it and keeps ticking it; the light follows
 * the sun and the weather cover follows the precipitation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YoStageLandscapeTest {
	private static final String OXFORD = "gn:2640729";
	// 2024-07-15 12:00 UTC: the sun is high over Oxford
	private static final long SUMMER_NOON_GMT = 1721044800000L;
	// 2024-01-15 12:00 UTC
	private static final long JANUARY_NOON_GMT = 1705320000000L;

	private GlView view;
	private SceneRenderer renderer;

	@Before
	public void setUp() throws Exception {
		Engine.instance = null;
		Engine.init(RuntimeEnvironment.getApplication());
		// the screen's size and density, as the activity reads them on start
		DisplayConfig.init(RuntimeEnvironment.getApplication());
		// errors in deferred work are thrown, not only logged
		BuildFlags.profilingEnabled = true;
		// as the host does on start: the textures read their pictures through the bitmap manager
		if (BitmapManager.getInstance() == null) BitmapManager.init(RuntimeEnvironment.getApplication());
		BitmapLoadTask.pngLoadEnabled = true;
		if (LocaleManager.getLocale() == null) {
			LocaleManager.setSystemLocale("en");
			LocaleManager.setLocale("en");
		}
		JSONObject json = new JSONObject(read("/server/world/id/gn_2640729.json"));
		LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(json.getJSONObject("l"))));
		for (String id : new String[] {NativeLandscapeIds.VILLAGE, NativeLandscapeIds.SEASIDE}) {
			if (LandscapeInfoCollection.geti().get(id) == null) {
				LandscapeInfoCollection.geti().put(NativeLandscapes.create("landscape", NativeLandscapes.find(id)));
			}
		}

		view = new GlView(RuntimeEnvironment.getApplication());
		renderer = new GlSceneRenderer(view, "test");
		view.setRenderer(renderer);
		view.layout(0, 0, 480, 320);
		long end = System.currentTimeMillis() + 5000;
		while (view.getGlThread().getFrameCount() < 2 && System.currentTimeMillis() < end) Thread.sleep(5);
		assertNull(view.getGlThread().getError());
	}

	@After
	public void tearDown() {
		view.exitGlThread();
		BuildFlags.profilingEnabled = false;
	}

	@Test
	public void villageIsBuiltAndTicksFromPlaceTimeAndWeather() throws Exception {
		YoStage[] stage = new YoStage[] {buildStage(SUMMER_NOON_GMT)};
		Location[] location = new Location[] {stage[0].getStageModel().momentModel.location};

		YoStageLandscapeSelectTask[] select = new YoStageLandscapeSelectTask[1];
		onGlThread(() -> {
			select[0] = new YoStageLandscapeSelectTask(stage[0], NativeLandscapeIds.VILLAGE);
			select[0].start();
		});
		waitUntil(() -> select[0].isFinished());
		assertNull(select[0].getError());

		AtomicInteger ticks = new AtomicInteger();
		AtomicReference<Landscape> landscape = new AtomicReference<>();
		onGlThread(() -> {
			landscape.set(stage[0].getLandscape());
			stage[0].getStageModel().ticker.tickEvent.add(e -> ticks.incrementAndGet());
		});
		assertTrue(landscape.get() instanceof MainLandscape);
		assertSame(stage[0], landscape.get().parent.parent);
		assertEquals(NativeLandscapeIds.VILLAGE, landscape.get().info.getId());

		// the stage keeps ticking while it plays
		waitUntil(() -> ticks.get() >= 5);

		// sun high at noon in July: light enough to see by
		onGlThread(() -> {
			YoStageModel model = stage[0].getStageModel();
			assertTrue(model.momentModel.astro.sunMoonState.sunPosition.elevation > 45);
			assertFalse(model.light.isDarkForHuman());
			// midnight: the light turns dark
			model.momentModel.moment.setGmt(SUMMER_NOON_GMT + 12 * 3600 * 1000L);
			model.momentModel.moment.notifyChanged();
		});
		waitUntil(() -> onGl(() -> stage[0].getStageModel().light.isDarkForHuman()));

		// the season the village shows follows the place's seasons: summer in July, winter in
		// January, when the season's art is loaded anew
		AtomicInteger seasonLoads = new AtomicInteger();
		onGlThread(() -> {
			YoStageModel model = stage[0].getStageModel();
			assertEquals(SeasonMap.SEASON_SUMMER, model.getDay().getSeasonId());
			landscape.get().onSeasonLoadFinish.add(e -> seasonLoads.incrementAndGet());
			model.momentModel.moment.setGmt(JANUARY_NOON_GMT);
			model.momentModel.moment.notifyChanged();
		});
		waitUntil(() -> seasonLoads.get() > 0);
		onGlThread(() -> assertEquals(SeasonMap.SEASON_WINTER, stage[0].getStageModel().getDay().getSeasonId()));

		// the place's current weather says rain: the rain cover falls, the snow cover stays away
		JSONObject current = new JSONObject(read("/server/weather/current/gn_2640729.json")).getJSONObject("weather");
		DebugWeatherUtil.adjustCurrentDomStartTime(current, System.currentTimeMillis());
		onGlThread(() -> {
			location[0].weather.current.setDebugJson(current);
			stage[0].getStageModel().momentModel.moment.goLive();
		});
		waitUntil(() -> onGl(() -> {
			PrecipiBox precipi = (PrecipiBox) landscape.get().getChildByName("precipi");
			RainSheet rain = precipi.getRainBox().getSheet();
			return rain != null && rain.isVisible() && !precipi.getSnowBox().isVisible();
		}));
		onGlThread(() -> assertTrue(stage[0].getStageModel().getWeather().sky.precipitation.isRain()));
	}

	/**
	 * The seaside's season art is not in the app: it is downloaded from the app data server (here
	 * the stand-in serving the test documents), unpacked, and the landscape is built and ticks.
	 */
	@Test
	public void seasideIsBuiltFromTheSeasonArtOfTheServer() throws Exception {
		File documents = new File(YoStageLandscapeTest.class.getResource("/server/README.md").toURI()).getParentFile();
		StubServer server = StubServer.start(documents);
		// the downloaded files are recorded in the app data table, for the purge
		if (OptionsDatabase.geti() == null) OptionsDatabase.init();
		if (YoRepository.geti() == null) YoRepository.init();
		String landscapeUrl = AppdataServer.landscapeUrl;
		AppdataServer.landscapeUrl = server.getLandscapeUrl();
		try {
			YoStage stage = buildStage(SUMMER_NOON_GMT);
			YoStageLandscapeSelectTask[] select = new YoStageLandscapeSelectTask[1];
			onGlThread(() -> {
				select[0] = new YoStageLandscapeSelectTask(stage, NativeLandscapeIds.SEASIDE);
				select[0].start();
			});
			waitUntil(() -> select[0].isFinished());
			assertNull(select[0].getError());
			assertTrue(server.countRequests("/landscape/seaside/") > 0);

			AtomicInteger ticks = new AtomicInteger();
			AtomicReference<Landscape> landscape = new AtomicReference<>();
			onGlThread(() -> {
				landscape.set(stage.getLandscape());
				stage.getStageModel().ticker.tickEvent.add(e -> ticks.incrementAndGet());
			});
			assertTrue(landscape.get() instanceof MediterraneanLandscape);
			// the sea found its water in the downloaded art
			onGlThread(() -> assertNotNull(((MediterraneanLandscape) landscape.get()).seaPart.getContentContainer().getChildByName("water_mc")));
			waitUntil(() -> ticks.get() >= 5);
		} finally {
			AppdataServer.landscapeUrl = landscapeUrl;
			server.stop();
		}
	}

	/**
	 * A stage of Oxford at the time, with its textures loaded, on the renderer's stage and playing.
	 */
	private YoStage buildStage(long gmt) throws Exception {
		YoStage[] stage = new YoStage[1];
		CompositeTask[] textures = new CompositeTask[1];
		onGlThread(() -> {
			LocationManager locationManager = new LocationManager();
			locationManager.start();
			Location location = new Location(locationManager, "test");
			location.setId(OXFORD);
			MomentModel momentModel = new MomentModel(location, "test");
			momentModel.moment.setGmt(gmt);
			momentModel.moment.notifyChanged();
			stage[0] = new YoStage(momentModel, renderer, null);
			textures[0] = stage[0].getTextureController().requestLoadTask();
			textures[0].start();
		});
		waitUntil(() -> textures[0].isFinished());
		assertNull(textures[0].getError());
		onGlThread(() -> {
			stage[0].init();
			renderer.stage.addChild(stage[0]);
			stage[0].setSize(480, 320);
			stage[0].setPlay(true);
		});
		return stage[0];
	}

	/**
	 * Runs the supplier on the GL thread and returns its answer.
	 */
	private <T> T onGl(java.util.function.Supplier<T> supplier) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		onGlThread(() -> result.set(supplier.get()));
		return result.get();
	}

	private void onGlThread(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Throwable> error = new AtomicReference<>();
		renderer.getRenderContext().post(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				error.set(e);
			}
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (error.get() != null) throw new AssertionError(error.get());
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertNull(view.getGlThread().getError());
			assertTrue("timed out", System.currentTimeMillis() < end);
			// work that ends on the main thread (bitmap decoding answers) runs as the clock moves
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}

	private static String read(String resource) {
		InputStream in = YoStageLandscapeTest.class.getResourceAsStream(resource);
		assertNotNull(resource, in);
		try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
