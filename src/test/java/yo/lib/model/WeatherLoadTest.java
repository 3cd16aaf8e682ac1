/*
 * Weather loading and caching are tested against a local StubServer. The Engine is initialised and
 * the server's forecast is shifted to the current day before any request. Each test starts a
 * WeatherLoadTask, blocks until it finishes and then inspects the record in WeatherManager's
 * shared cache and the server's request count. Freshness decides the path: a fresh record in
 * memory or in its cache file causes no new request, while a stale or failed record does. The
 * forecast tests check how intervals chain up to the record's finish and how intervals marked
 * unknown are handled.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnvironment.waitFor;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.Engine;
import rs.lib.time.TimeUtils;

import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;
import yo.stub.server.StubServer;

/**
 * Weather for a place comes from the server, then from the memory cache and the disk cache while
 * it is fresh; a stale record or an error answer sends the app back to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherLoadTest {
	/**
	 * The place id both for requests and for the server documents named gn_2640729.json.
	 */
	private static final String OXFORD = "gn:2640729";
	/**
	 * The error test expects the server to answer a current-weather request for this id with an
	 * error.
	 */
	private static final String NOWHERE = "gn:1";

	/**
	 * Each test gets a fresh folder, so edits to the server's forecast document made by one test
	 * do not reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		ModelTestEnvironment.initEngine();
		server = ModelTestEnvironment.startServer(tmp.newFolder("server"));
		// the sample forecast is moved to today, as the app's debug screens do, so it is never stale
		File forecast = new File(server.getDocumentRoot(), "weather/forecast/gn_2640729.json");
		// The forecast JSON is rewritten on disk before any request, so the server only ever
		// serves the shifted version.
		JSONObject forecastJson = new JSONObject(new String(Files.readAllBytes(forecast.toPath()), StandardCharsets.UTF_8));
		DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, 0);
		Files.write(forecast.toPath(), forecastJson.toString().getBytes(StandardCharsets.UTF_8));
		// fresh infos each test, so no provider learnt by an earlier test decides the cache key
		for (String id : new String[]{OXFORD, NOWHERE}) {
			// Both ids get the same place document with only the id replaced, so NOWHERE is a
			// known place although its weather request fails.
			JSONObject json = new JSONObject(new String(Files.readAllBytes(
					new File(server.getDocumentRoot(), "world/id/gn_2640729.json").toPath()), StandardCharsets.UTF_8));
			JSONObject node = json.getJSONObject("l");
			node.put("id", id);
			LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
		}
	}

	@After
	public void tearDown() throws Exception {
		ModelTestEnvironment.tearDown();
		server.stop();
		// a place nothing refers to is not left for the tests that follow
		LocationInfoCollection.geti().remove(NOWHERE);
	}

	/**
	 * Every request carries the client item "app"; a fresh request object is built for each
	 * lookup.
	 */
	private static WeatherRequest request(String locationId, String requestId) {
		WeatherRequest request = new WeatherRequest(locationId, requestId);
		request.clientItem = "app";
		return request;
	}

	/**
	 * Blocks the test thread until the task reports finished, so callers can read the cache and
	 * request counts right away.
	 */
	private static WeatherLoadTask load(WeatherRequest request) {
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.start();
		waitFor(task::isFinished);
		return task;
	}

	/**
	 * A file that exists but does not yet parse as a non-empty object counts as not ready.
	 */
	private static boolean isWholeJson(File file) {
		try {
			return file.isFile() && new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).length() > 0;
		} catch (Exception e) {
			return false; // being written
		}
	}

	private static WeatherCache cache() {
		return WeatherManager.geti().getCache();
	}

	@Test
	public void currentWeatherComesFromServerThenFromMemoryAndDisk() {
		WeatherLoadTask task = load(request(OXFORD, "current"));
		assertNull(task.getError());
		// The count matches request URLs containing this query fragment, so exactly one download
		// happened.
		assertEquals(1, server.countRequests("request=current&location=" + OXFORD));

		CurrentWeatherRecord record = (CurrentWeatherRecord) cache().getRecord(request(OXFORD, "current"), false);
		assertNotNull(record);
		// Right after the download the record counts as fresh.
		assertTrue(record.isUpdated());
		assertEquals(4.5f, record.weather.temperature.getValue(), 0.001f);
		assertTrue(record.weather.sky.precipitation.isRain());
		assertEquals("light", record.weather.sky.precipitation.intensity);
		assertEquals(1016f, record.weather.pressure.valueSea, 0.001f);
		assertEquals("metar", record.getProviderId());

		// fresh in memory: no second request
		load(request(OXFORD, "current"));
		assertEquals(1, server.countRequests("request=current&location=" + OXFORD));

		// fresh on disk: dropped from memory, read back from the cache file, still no request
		File file = new File(WeatherCache.getCacheDir(Engine.getInstance().getContext()), WeatherCache.createCacheFileName(record));
		// The record is dropped from memory only once its file is complete; otherwise the next
		// load could find no usable disk copy and download again.
		waitFor(() -> isWholeJson(file));
		cache().removeRecord(record);
		assertNull(cache().getRecord(request(OXFORD, "current"), false));
		// With nothing in memory, this load has to be satisfied from the cache file for the count
		// to stay at one.
		load(request(OXFORD, "current"));
		assertEquals(1, server.countRequests("request=current&location=" + OXFORD));
		CurrentWeatherRecord fromDisk = (CurrentWeatherRecord) cache().getRecord(request(OXFORD, "current"), false);
		assertEquals(4.5f, fromDisk.weather.temperature.getValue(), 0.001f);
	}

	@Test
	public void serverFeelsLikeIsReadBackFromDisk() {
		load(request(OXFORD, "current"));
		CurrentWeatherRecord record = (CurrentWeatherRecord) cache().getRecord(request(OXFORD, "current"), false);
		File file = new File(WeatherCache.getCacheDir(Engine.getInstance().getContext()), WeatherCache.createCacheFileName(record));
		waitFor(() -> isWholeJson(file));
		cache().removeRecord(record);
		load(request(OXFORD, "current"));
		CurrentWeatherRecord fromDisk = (CurrentWeatherRecord) cache().getRecord(request(OXFORD, "current"), false);
		// apply() runs on the record read from disk before feels-like is read, and the value 1.5
		// must survive the round trip through the file.
		fromDisk.weather.apply();
		assertEquals(1.5f, fromDisk.weather.feelsLikeTemperature.getValue(), 0.001f);
	}

	@Test
	public void staleRecordIsDownloadedAgain() {
		load(request(OXFORD, "current"));
		// Counts are taken relative to this point, so the first download does not matter for the
		// assertion below.
		int before = server.countRequests("request=current&location=" + OXFORD);
		WeatherCacheRecord record = cache().getRecord(request(OXFORD, "current"), false);
		// downloaded two hours ago with a max age of 30 minutes
		record.setSuccessfulDownloadTime(TimeUtils.getNow() - 2 * 60 * 60 * 1000L);
		// Moving the download time back alone makes the record stale.
		assertFalse(record.isUpdated());

		load(request(OXFORD, "current"));
		// The stale record caused exactly one new download.
		assertEquals(before + 1, server.countRequests("request=current&location=" + OXFORD));
		assertTrue(cache().getRecord(request(OXFORD, "current"), false).isUpdated());
	}

	@Test
	public void errorAnswerIsKeptOnTheRecordAndAskedAgain() {
		WeatherLoadTask task = load(request(NOWHERE, "current"));
		assertNotNull(task.getError());
		WeatherCacheRecord record = cache().getRecord(request(NOWHERE, "current"), false);
		// The failed answer is stored on the cache record itself.
		assertNotNull(record.getError());
		// A record holding an error is not fresh, which is why the second load below goes back to
		// the server.
		assertFalse(record.isUpdated());

		load(request(NOWHERE, "current"));
		// Two requests in total: one per load, since the failed record was not reused.
		assertEquals(2, server.countRequests("request=current&location=" + NOWHERE));
	}

	@Test
	public void forecastIntervalsFollowEachOtherUpToTheFinish() {
		WeatherLoadTask task = load(request(OXFORD, "forecast"));
		assertNull(task.getError());
		ForecastWeatherRecord record = (ForecastWeatherRecord) cache().getRecord(request(OXFORD, "forecast"), false);
		assertEquals(4, record.intervals.size());
		// Four intervals give three neighbouring pairs; each interval must start exactly where the
		// one before it ends.
		for (int i = 0; i < 3; i++) {
			assertEquals(record.intervals.get(i + 1).getStart(), record.intervals.get(i).getEnd());
		}
		// the last interval ends at the finish, 12 hours after the first start
		WeatherInterval last = record.intervals.get(3);
		// The last end is the first start plus 12 × 3,600,000 = 43,200,000 ms.
		assertEquals(record.intervals.get(0).getStart() + 12 * 60 * 60 * 1000L, last.getEnd());
		assertEquals(record.finish, last.getEnd());
		// a rain amount without an intensity gives the intensity
		WeatherInterval first = record.intervals.get(0);
		assertEquals("light", first.getWeather().sky.precipitation.intensity);
		// The intensity "light" is derived from this rate of 0.6 because the interval names no
		// intensity of its own.
		assertEquals(0.6f, first.getWeather().sky.precipitation.rate, 0.001f);
		assertEquals("mostlyCloudy", record.intervals.get(1).getWeather().sky.clouds.getValue());
	}

	@Test
	public void forecastOfUnknownIntervalsOnlyLoadsNoIntervals() throws Exception {
		File forecast = new File(server.getDocumentRoot(), "weather/forecast/gn_2640729.json");
		JSONObject forecastJson = new JSONObject(new String(Files.readAllBytes(forecast.toPath()), StandardCharsets.UTF_8));
		// Every interval in the served forecast is marked unknown before the load.
		JSONArray intervals = forecastJson.getJSONObject("weather").getJSONObject("intervals").getJSONArray("interval");
		for (int i = 0; i < intervals.length(); i++) {
			intervals.getJSONObject(i).put("unknown", "true");
		}
		Files.write(forecast.toPath(), forecastJson.toString().getBytes(StandardCharsets.UTF_8));

		WeatherLoadTask task = load(request(OXFORD, "forecast"));
		assertNull(task.getError());
		ForecastWeatherRecord record = (ForecastWeatherRecord) cache().getRecord(request(OXFORD, "forecast"), false);
		// The load succeeds without error, yet no interval is kept.
		assertEquals(0, record.intervals.size());
	}
}
