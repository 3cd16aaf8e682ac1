/*
 * Process-wide holder that creates the three repositories together when init() runs. init() must
 * be called once, before any geti().
 */
package yo.lib.model.repository;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.LocationRepository;

/**
 * The app's repositories, made once by init() at startup and read through geti().
 */
public class YoRepository {
	private static YoRepository ourInstance;

	/**
	 * Built eagerly along with the holder, so init() constructs all three repositories.
	 */
	private final LandscapeShowcaseRepository myShowcaseRepository = new LandscapeShowcaseRepository();
	private final LocationRepository myLocationRepository = new LocationRepository();
	private final AppdataRepository myAppDataRepository = new AppdataRepository();

	private YoRepository() {
	}

	public static void init() {
		// A second init() throws an Error instead of replacing repositories others may already
		// hold.
		if (ourInstance != null) throw new Error("Already initialized");
		ourInstance = new YoRepository();
	}

	/**
	 * Null until init() has been called.
	 */
	public static YoRepository geti() {
		return ourInstance;
	}

	public LandscapeShowcaseRepository getShowcaseRepository() {
		return myShowcaseRepository;
	}

	public LocationRepository getLocationRepository() {
		return myLocationRepository;
	}

	public AppdataRepository getAppDataRepository() {
		return myAppDataRepository;
	}
}
