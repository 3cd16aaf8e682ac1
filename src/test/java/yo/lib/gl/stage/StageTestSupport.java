/*
 * Shared set-up for the stage tests. The constructor resets and initialises the engine's static
 * singletons and registers the location info read from a server JSON resource. It starts a
 * StubServer over the test resource folder and points AppdataServer's landscape and asset URLs at
 * it. It then creates a 480×320 GlView with a GlSceneRenderer and waits up to 5 s for two frames.
 * Stage work goes through onGlThread, which posts to the renderer's context and blocks until the
 * task has run, and waitUntil, which polls while moving the main looper's clock. stop must be
 * called after each test.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.core.BuildFlags;
import rs.lib.core.display.font.FontStyle;
import rs.lib.gl.GlSceneRenderer;
import rs.lib.gl.GlView;
import rs.lib.locale.LocaleManager;
import rs.lib.sound.DebugFactory;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SceneRenderer;

import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;
import yo.stub.server.StubServer;

/**
 * What the landscape tests share: the engine, a GL view
 * with its renderer on its own thread, a stage of Oxford at a time, a native landscape selected
 * on it with its season art served by the server stand-in.
 */
public class StageTestSupport {
	/**
	 * Set as the id of every built stage's location; the resource files for it use the same digits
	 * with "gn_" in front.
	 */
	public static final String OXFORD = "gn:2640729";
	// 2024-07-15 12:00 UTC: the sun is high over Oxford
	public static final long SUMMER_NOON_GMT = 1721044800000L;

	public GlView view;
	public SceneRenderer renderer;
	public StubServer server;
	/**
	 * The landscape URL found before the constructor replaced it, put back by stop.
	 */
	private String landscapeUrl;

	public StageTestSupport() throws Exception {
		// Nulling the instance before init gives each test a new Engine instead of one left by an
		// earlier test in the same JVM.
		Engine.instance = null;
		Engine.init(RuntimeEnvironment.getApplication());
		DisplayConfig.init(RuntimeEnvironment.getApplication());
		BuildFlags.profilingEnabled = true;
		// These singletons are created only when absent, so unlike the engine they persist across
		// tests in the JVM.
		if (BitmapManager.getInstance() == null) BitmapManager.init(RuntimeEnvironment.getApplication());
		BitmapLoadTask.pngLoadEnabled = true;
		if (LocaleManager.getLocale() == null) {
			LocaleManager.setSystemLocale("en");
			LocaleManager.setLocale("en");
		}
		JSONObject json = new JSONObject(read("/server/world/id/gn_2640729.json"));
		// Registered in the shared collection before any stage is built, so the id set on the
		// stage's location has info to look up.
		LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(json.getJSONObject("l"))));

		// The server's root is the folder holding the README resource, found through its classpath
		// URL, so the resources must be on disk rather than in a jar.
		File documents = new File(StageTestSupport.class.getResource("/server/README.md").toURI()).getParentFile();
		server = StubServer.start(documents);
		if (OptionsDatabase.geti() == null) OptionsDatabase.init();
		if (YoRepository.geti() == null) YoRepository.init();
		landscapeUrl = AppdataServer.landscapeUrl;
		// Landscape and asset downloads now go to the local server; stop puts back only the
		// landscape URL.
		AppdataServer.landscapeUrl = server.getLandscapeUrl();
		AppdataServer.assetsUrl = server.getAssetsUrl();

		view = new GlView(RuntimeEnvironment.getApplication());
		renderer = new GlSceneRenderer(view, "test");
		view.setRenderer(renderer);
		view.layout(0, 0, 480, 320);
		long end = System.currentTimeMillis() + 5000;
		while (view.getGlThread().getFrameCount() < 2 && System.currentTimeMillis() < end) Thread.sleep(5);
		assertNull(view.getGlThread().getError());
	}

	public void stop() {
		// The GL thread is ended first, so no rendering runs while the static state is changed
		// back.
		view.exitGlThread();
		BuildFlags.profilingEnabled = false;
		AppdataServer.landscapeUrl = landscapeUrl;
		server.stop();
	}

	/**
	 * A stage of Oxford at the time, on the renderer's stage and playing, showing the native
	 * landscape of the id.
	 */
	public YoStage buildStage(long gmt, String landscapeId) throws Exception {
		return buildStage(gmt, landscapeId, null);
	}

	/** The same, with the app's sound manager (its sounds read from the assets' "sound" folder). */
	public YoStage buildStage(long gmt, String landscapeId, DebugFactory soundManager) throws Exception {
		// One-element arrays carry values out of the lambdas, which can only capture effectively
		// final locals.
		YoStage[] stage = new YoStage[1];
		CompositeTask[] textures = new CompositeTask[1];
		onGlThread(() -> {
			LocationManager locationManager = new LocationManager();
			locationManager.start();
			Location location = new Location(locationManager, "test");
			location.setId(OXFORD);
			MomentModel momentModel = new MomentModel(location, "test");
			momentModel.moment.setGmt(gmt);
			// The time is set and announced before the stage is made, so the stage starts at that
			// moment.
			momentModel.moment.notifyChanged();
			stage[0] = new YoStage(momentModel, renderer, soundManager);
			// The texture task is started on the GL thread but awaited from the test thread, so
			// the GL thread is not blocked while it loads.
			textures[0] = stage[0].getTextureController().requestLoadTask();
			textures[0].start();
		});
		waitUntil(() -> textures[0].isFinished());
		assertNull(textures[0].getError());
		onGlThread(() -> {
			// init runs only after the textures finished without error.
			stage[0].init();
			// the skin's fonts, as the host's stage controller gives them (title and caption styles)
			stage[0].mediumFontStyle = new FontStyle("sans-serif", 36);
			stage[0].smallFontStyle = new FontStyle("sans-serif", 30);
			renderer.stage.addChild(stage[0]);
			stage[0].setSize(480, 320);
			// Added to the renderer's stage, sized to match the 480×320 view and set playing, so
			// its ticker runs.
			stage[0].setPlay(true);
		});
		// Called from the test thread; selectLandscape posts its own GL work and waits.
		selectLandscape(stage[0], landscapeId);
		return stage[0];
	}

	/** Selects the native landscape of the id on the stage and waits until it is shown. */
	public void selectLandscape(YoStage stage, String landscapeId) throws Exception {
		if (LandscapeInfoCollection.geti().get(landscapeId) == null) {
			// The native landscape's info is registered once; later selects of the same id reuse
			// it.
			LandscapeInfoCollection.geti().put(NativeLandscapes.create("landscape", NativeLandscapes.find(landscapeId)));
		}
		YoStageLandscapeSelectTask[] select = new YoStageLandscapeSelectTask[1];
		onGlThread(() -> {
			select[0] = new YoStageLandscapeSelectTask(stage, landscapeId);
			select[0].start();
		});
		waitUntil(() -> select[0].isFinished());
		// A finished select task without error means the landscape is set, though its season art
		// may still be loading.
		assertNull(select[0].getError());
		// the selection stops waiting for the season's art after 2 s; the landscape gets it later
		waitUntil(() -> onGl(() -> !stage.getLandscape().isSeasonLoading()));
	}

	/** Runs the supplier on the GL thread and returns its answer. */
	public <T> T onGl(Supplier<T> supplier) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// The supplier runs on the GL thread, and onGlThread's latch wait makes the stored value
		// visible here before get.
		onGlThread(() -> result.set(supplier.get()));
		return result.get();
	}

	public void onGlThread(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Throwable> error = new AtomicReference<>();
		// Any Throwable, assertion errors included, is caught on the GL thread and rethrown here
		// wrapped in an AssertionError, so a failure inside the task fails the test instead of
		// reaching the GL thread.
		renderer.getRenderContext().post(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				error.set(e);
			}
			done.countDown();
		});
		// Fails when the task has not run within 10 s, for example when the GL thread is blocked
		// or has ended.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (error.get() != null) throw new AssertionError(error.get());
	}

	/**
	 * Like Supplier<Boolean> but allowed to throw, so a condition can call onGl.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	public void waitUntil(Condition condition) throws Exception {
		// 20 s limit; each round checks for a GL thread error before checking the time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertNull(view.getGlThread().getError());
			assertTrue("timed out", System.currentTimeMillis() < end);
			// work that ends on the main thread (bitmap decoding answers) runs as the clock moves
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The short sleep leaves the GL thread time to draw between polls.
			Thread.sleep(5);
		}
	}

	public static String read(String resource) {
		InputStream in = StageTestSupport.class.getResourceAsStream(resource);
		assertNotNull(resource, in);
		// The "\\A" delimiter matches only at the start of input, so next returns the whole
		// stream; an empty resource has no token and takes the fallback.
		try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
