/*
 * Each test gets a fresh engine, a stub server serving from a temporary folder, and a database.
 * London is removed from the singleton LocationInfoCollection both before and after each test,
 * because that collection outlives a single test. download runs a LocationInfoDownloadTask to
 * completion. Results show up in the collection, in the server's request count and, through the
 * location dao read off the main thread, in the database. The remaining tests store and re-read
 * locations through LocationRepository, and round-trip recents, favourites and the geo location
 * through the JSON of a new LocationManager.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnvironment.runOffMainThread;
import static yo.lib.model.ModelTestEnvironment.waitFor;

import android.app.Application;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.YoRepository;
import yo.stub.server.StubServer;

/**
 * Location info comes from the server and is kept in the database; the lists of recent and
 * favourite locations and the geo location are kept through the options JSON between runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationInfoDownloadTest {
	/**
	 * The id that several tests download and then clean up.
	 */
	private static final String LONDON = "gn:2643743";

	/**
	 * JUnit creates the folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The engine comes first, then the server on its own folder, then the database.
		ModelTestEnvironment.initEngine();
		server = ModelTestEnvironment.startServer(tmp.newFolder("server"));
		ModelTestEnvironment.initDatabase();
		// Initialised only when no instance exists yet, so later tests in the process reuse it.
		if (YoRepository.geti() == null) YoRepository.init();
		// Removed here as well, so each test starts without London in the shared collection.
		LocationInfoCollection.geti().remove(LONDON);
	}

	@After
	public void tearDown() throws Exception {
		ModelTestEnvironment.tearDown();
		server.stop();
		// a place nothing refers to is not left for the tests that follow
		LocationInfoCollection.geti().remove(LONDON);
	}

	private LocationInfoDownloadTask download(ServerLocationInfoRequest request) {
		// clientItem is set on every request before the task is built.
		request.clientItem = "app";
		LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, new LocationManager());
		task.start();
		// Waits until the task is finished, whether it succeeded or failed; callers check
		// getError.
		waitFor(task::isFinished);
		return task;
	}

	@Test
	public void locationInfoIsDownloadedAndStoredInTheDatabase() {
		LocationInfoDownloadTask task = download(new ServerLocationInfoRequest(LONDON));
		assertNull(task.getError());
		// Exactly one request whose path contains request=world.
		assertEquals(1, server.countRequests("request=world"));
		LocationInfo info = LocationInfoCollection.geti().get(LONDON);
		assertNotNull(info);
		assertEquals("London", info.getName());
		assertEquals(51.50853, info.getEarthPosition().getLatitude(), 0.0001);
		assertEquals("EGLL", info.getResolvedIcao());

		AtomicReference<LocationEntity> stored = new AtomicReference<>();
		waitFor(() -> {
			// The dao is queried off the main thread and polled, since the entity can appear only
			// after the task finishes.
			runOffMainThread(() -> stored.set(OptionsDatabase.geti().locationDao().getEntity(LONDON)));
			return stored.get() != null;
		});
		assertEquals("London", stored.get().locationInfo.getName());
		// The season maps are compared through their string forms.
		assertEquals(info.getSeasonMap().toString(), stored.get().locationInfo.getSeasonMap().toString());
	}

	@Test
	public void placeIsFoundByCoordinates() {
		// No id, only coordinates; the server resolves them to a place.
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
		request.setCoordinates(51.5086f, -0.1257f);
		LocationInfoDownloadTask task = download(request);
		assertNull(task.getError());
		assertEquals(LONDON, task.getInfo().getId());
	}

	@Test
	public void unknownPlaceIsAnError() {
		LocationInfoDownloadTask task = download(new ServerLocationInfoRequest("gn:424242"));
		assertNotNull(task.getError());
		// A failed download leaves nothing in the collection under that id.
		assertNull(LocationInfoCollection.geti().get("gn:424242"));
	}

	@Test
	public void storedLocationsAreReadBackInANewRun() {
		download(new ServerLocationInfoRequest(LONDON));
		LocationRepository repository = new LocationRepository();
		// The collection is stored first and then London is removed, so the read that follows can
		// only find it in the database.
		runOffMainThread(repository::storeLocationInfosToDb);
		LocationInfoCollection.geti().remove(LONDON);
		assertNull(LocationInfoCollection.geti().get(LONDON));

		LocationRepository nextRun = new LocationRepository();
		// A new repository stands for the next run of the app.
		runOffMainThread(nextRun::readFromDatabase);
		LocationInfo info = LocationInfoCollection.geti().get(LONDON);
		assertNotNull(info);
		assertEquals("London", info.getName());
		assertEquals(0f, info.getTimeZone(), 0.001f);
	}

	@Test
	public void placeWithoutCoordinatesIsStored() throws Exception {
		String id = "gn:424243";
		LocationInfo info = new LocationInfo(null);
		info.readJson(new JSONObject("{server: {id: \"" + id + "\", name: \"Nowhere\"}}"));
		// Put into the collection only for the store; the finally removes it even if storing
		// throws, so it does not reach later tests.
		LocationInfoCollection.geti().put(info);
		try {
			runOffMainThread(new LocationRepository()::storeLocationInfosToDb);
		} finally {
			LocationInfoCollection.geti().remove(id);
		}
		AtomicReference<LocationEntity> stored = new AtomicReference<>();
		runOffMainThread(() -> stored.set(OptionsDatabase.geti().locationDao().getEntity(id)));
		assertEquals(id, stored.get().locationInfo.getId());
	}

	@Test
	public void recentFavouriteAndGeoLocationsSurviveARestart() throws Exception {
		download(new ServerLocationInfoRequest(LONDON));
		download(new ServerLocationInfoRequest("gn:2640729"));
		LocationManager manager = new LocationManager();
		manager.putToRecents(Arrays.asList(LONDON, "gn:2640729"));
		manager.setFavoriteLocation("gn:2640729", false);
		GeoLocationInfo geo = manager.getGeoLocationInfo();
		geo.setCoordinates(51.5, -0.12);
		geo.setLocationId(LONDON);
		geo.setLandscape("com.yowindow.village");
		geo.setProviderId("current", "metar");
		geo.apply();
		JSONObject recents = new JSONObject();
		manager.writeRecentLocationsJson(recents);
		JSONObject favorites = new JSONObject();
		manager.writeFavoriteLocationsJson(favorites);

		LocationManager next = new LocationManager();
		// The JSON is reparsed from its string form, as it would be read back in a new run.
		next.readRecentLocationsJson(new JSONObject(recents.toString()));
		next.readFavoriteLocationsJson(new JSONObject(favorites.toString()));
		assertEquals(manager.getRecentLocations(), next.getRecentLocations());
		assertTrue(next.isFavorite(LONDON));
		assertFalse(next.isFavorite("gn:2640729"));
		GeoLocationInfo nextGeo = next.getGeoLocationInfo();
		assertEquals(LONDON, nextGeo.getLocationId());
		// Compared in whole seconds: for example, 12345678 ms and 12345999 ms both give 12345.
		assertEquals(geo.getLocationIdTimestamp() / 1000, nextGeo.getLocationIdTimestamp() / 1000);
		assertEquals(51.5, nextGeo.getLatitude(), 0.00001);
		assertEquals(-0.12, nextGeo.getLongitude(), 0.00001);
		assertEquals("com.yowindow.village", nextGeo.getLandscape());
		assertEquals("metar", nextGeo.getProviderId("current"));
		// Only the current provider was set, so the forecast provider stays null.
		assertNull(nextGeo.getProviderId("forecast"));
	}
}
