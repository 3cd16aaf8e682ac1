/*
 * Sets up and restores the process-wide state that the model tests run against. initEngine swaps
 * in a fresh engine and weather manager and remembers the earlier singletons. tearDown first lets
 * background work end through settle, then puts those singletons back by reflection on each
 * class's ourInstance field. startServer copies the bundled server documents into a folder, starts
 * a StubServer on them and redirects the app's server URLs to it. waitFor, settle and
 * runOffMainThread connect the Robolectric main looper with real threads, so tests call initEngine
 * before startServer or initDatabase, and tearDown after.
 */
package yo.lib.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.stub.server.StubServer;

/**
 * What the model tests share: the engine on the test's application, the server stand-in on a copy
 * of the sample documents (src/test/resources/server) with the app's server URLs pointed at it,
 * and ways to wait for work that finishes on other threads.
 */
public final class ModelTestEnvironment {
	private ModelTestEnvironment() {
	}

	/**
	 * Filled by initEngine and read by tearDown; null when no test in this JVM had made one, in
	 * which case tearDown puts null back.
	 */
	private static WeatherManager ourEarlierWeatherManager;
	private static YoRepository ourEarlierRepository;

	/**
	 * A fresh engine on the test's application, and a fresh weather manager on it: one made by an
	 * earlier test in this JVM would defer its cache saves to that test's main-thread controller,
	 * whose last queued call Robolectric dropped when that test ended. tearDown() puts back the
	 * earlier manager and repositories (the host makes these once a process) for the tests that
	 * follow.
	 */
	static void initEngine() throws ReflectiveOperationException {
		// Cleared so that Engine.init runs for this test's application; tearDown does not restore
		// the earlier engine.
		Engine.instance = null;
		Engine.init(RuntimeEnvironment.getApplication());
		// Read before the field is cleared, so that tearDown can restore it; the field is static,
		// hence the null receiver.
		ourEarlierWeatherManager = (WeatherManager) singleton(WeatherManager.class).get(null);
		singleton(WeatherManager.class).set(null, null);
		// The repository is only remembered here and left in place, unlike the weather manager.
		ourEarlierRepository = YoRepository.geti();
		// Set only when no locale exists yet, so a locale chosen by an earlier test is kept.
		if (LocaleManager.getLocale() == null) {
			LocaleManager.setSystemLocale("en");
			LocaleManager.setLocale("en");
		}
	}

	static void tearDown() throws ReflectiveOperationException {
		// Settling first lets saves started by this test finish before the earlier singletons come
		// back.
		settle();
		singleton(WeatherManager.class).set(null, ourEarlierWeatherManager);
		singleton(YoRepository.class).set(null, ourEarlierRepository);
	}

	/**
	 * The static field that holds the class's one instance.
	 */
	public static Field singleton(Class<?> type) throws NoSuchFieldException {
		// Every class passed in must keep its instance in a static field named ourInstance, or
		// this throws NoSuchFieldException; setAccessible lets private fields be read and written.
		Field field = type.getDeclaredField("ourInstance");
		field.setAccessible(true);
		return field;
	}

	/**
	 * Copies the sample documents into dir, serves them, and points YoServer, the location server
	 * URL, the showcase API and the photo landscapes' files at the server.
	 */
	public static StubServer startServer(File dir) throws Exception {
		// Converting the resource URL to a File works only while test resources are plain files on
		// disk.
		File source = new File(ModelTestEnvironment.class.getResource("/server").toURI());
		// Copied so that tests can rewrite the served documents, as ShowcaseTest and
		// WeatherLoadTest do, without touching the resources.
		copyTree(source.toPath(), dir.toPath());
		StubServer server = StubServer.start(dir);
		pointAppAt(server);
		return server;
	}

	/** Points the app's weather, location, showcase and photo landscape servers at the stand-in. */
	public static void pointAppAt(StubServer server) {
		// The first call in a process creates YoServer with the URL; later calls only change the
		// URL on the existing one.
		if (YoServer.geti() == null) {
			YoServer.instantiate(server.getUrl());
		} else {
			YoServer.geti().setServerUrl(server.getUrl());
		}
		// Set after either branch, since instantiate takes only the main server URL.
		YoServer.geti().locationServerUrl = server.getUrl();
		LandscapeServer.showcaseApiUrl = server.getShowcaseApiUrl();
		LandscapeServer.landscapeBaseUrl = server.getPhotoLandscapeUrl();
	}

	/**
	 * The database lives as long as the process, as in the app; each test starts from empty tables.
	 */
	static void initDatabase() {
		// The database is created once per process and afterwards only emptied.
		if (OptionsDatabase.geti() == null) OptionsDatabase.init();
		runOffMainThread(() -> OptionsDatabase.geti().clearAllTables());
	}

	/**
	 * Lets the main looper run, its clock moving with the real one, until the condition holds;
	 * fails after 20 s.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is in wall-clock time and is checked after each idle step, so a condition
		// that never holds fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Each pass advances the looper clock by 10 ms, running main-thread posts that are
			// due; the 5 ms sleep gives worker threads time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final idle runs whatever was posted as the condition turned true, before the caller
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the main looper run for half a second, so that work the test started in the background
	 * (cache and database saves) ends inside the test that started it.
	 */
	static void settle() {
		// end is captured once, so the condition turns true after about 500 ms; during that time
		// the looper advances about 10 ms per pass.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Runs database work on a thread of its own, as the app does, and rethrows what it threw.
	 */
	static void runOffMainThread(Runnable runnable) {
		// Carries a throwable from the worker thread back to the calling thread.
		AtomicReference<Throwable> error = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			try {
				runnable.run();
			} catch (Throwable t) {
				error.set(t);
			}
		});
		thread.start();
		try {
			thread.join(20000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Wrapped in AssertionError so that JUnit reports a failure, with the original throwable
		// as its cause.
		if (error.get() != null) throw new AssertionError(error.get());
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The relative path is resolved as a string, so the target is built in the
				// destination's file system; the walk root itself maps to to.
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk visits a directory before its contents, so each directory exists
				// before files are copied into it.
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					// REPLACE_EXISTING lets the copy go into a folder that already holds files
					// with the same names.
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
