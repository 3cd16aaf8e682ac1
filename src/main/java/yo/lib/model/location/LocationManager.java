/*
 * Keeps the app's known locations: an ordered recents list whose favorites form a block at its
 * head, the selected id, a fixed home id, and geo- and IP-based location sources, and it turns the
 * home placeholder id into a concrete location id. Mutators record what changed in one pending
 * LocationManagerDelta through requestDelta(). apply() takes that delta and posts a single
 * onChange dispatch to the main-thread controller, so callers must call apply() after a batch of
 * changes for listeners to hear of it. State is saved to and restored from JSON in two parts:
 * recents, and favorites/home settings. It also picks weather provider ids, builds weather
 * requests and searches visited geo-locations for a usable cached weather record.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.geo.GeoPoint;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.Controller;
import rs.lib.event.DeltaEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Handles location identity life cycle - recents.
 * Resolves which of the known locations is the home location.
 * Does those things:
 * <li>load, save
 * <li>resolve id to one of the known
 * <li>select current
 * <li>keep recents list, favorites
 * <li>keep the state - selection, monitoring
 */
public class LocationManager {
	/**
	 * Upper bound on the recents length. purgeOldRecents trims the tail down to it, and
	 * readRecentLocationsJson reads at most this many entries.
	 */
	public static final int MAX_RECENT_LOCATIONS_COUNT = 70;
	private static final String LOG_TAG = "LocationManager";
	/**
	 * Selected id can be <em>home</em>
	 */
	private String mySelectedId;
	
	/**
	 * Fixed home id can be set explicitly.
	 */
	private String myFixedHomeId;
	/**
	 * Source of the last geo-located id. resolveId uses it for home while geo location is enabled;
	 * dispose sets it to null.
	 */
	private GeoLocationInfo myGeoLocationInfo;
	/**
	 * Must be set through setGeoLocationMonitor before start() or setGeoLocationEnabled(true),
	 * because updateGeoLocationWatching dereferences it without a null check.
	 */
	private IGeoLocationMonitor myGeoLocationMonitor;
	/**
	 * Null until an IP lookup finishes or favorites JSON holds "ipLocation";
	 * startIpLocationDetectTask refuses to run while it is set.
	 */
	private IpLocationInfo myIpLocationInfo;
	/**
	 * Decides whether the geo-located id takes priority when home is resolved; it is read from
	 * favorites JSON with a default of false.
	 */
	private boolean myIsGeoLocationEnabled = false;
	/**
	 * Receives a DeltaEvent carrying the merged delta, dispatched later on the main-thread queue
	 * by apply().
	 */
	public EventDispatcher onChange = new EventDispatcher<>();
	/**
	 * Pending changes since the last apply(); null means nothing is pending. requestDelta creates
	 * it lazily, so several mutations before apply() set flags on the same object.
	 */
	private LocationManagerDelta myDelta;
	/**
	 * Mirrors whether onLastGeoLocationChange is attached to the monitor, so the listener is added
	 * or removed only once.
	 */
	private boolean myIsMonitoringGeoLocation = false;
	private RsTimer myLiveTimer;
	/**
	 * Dispatched synchronously from setFavoriteLocation with the entry's index before and after
	 * the move.
	 */
	public EventDispatcher<RecentMoved> onRecentMoved = new EventDispatcher<>();

	private Context myContext;

	/**
	 * Per-id favorite flag. It must hold exactly the ids in myRecentLocations; profiling builds
	 * check this after inserts.
	 */
	private Map<String, RecentLocation> myRecentLocationMap;

	/**
	 * Display order: favorites first, then non-favorites with the most recently added first.
	 * findLastFavoriteLocationIndex relies on favorites being a prefix.
	 */
	private List<String> myRecentLocations;
	
	/**
	 * Marks home as changed only while geo location is enabled, but always calls apply(), so any
	 * other pending delta is posted as well.
	 */
	private Listener<Event> onLastGeoLocationChange = new Listener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			if (myIsGeoLocationEnabled) {
				myDelta = requestDelta();
				myDelta.home = true;
			}
			apply();
		}
	};

	private LocationInfoDownloadTask myIpLocationDetectTask;
	
	/**
	 * The context is taken from the Engine singleton and later used only to read system location
	 * settings.
	 */
	public LocationManager() {
		myContext = Engine.getInstance().getContext();
		myRecentLocations = new ArrayList<String>();
		myRecentLocationMap = new HashMap<String, RecentLocation>();
		myGeoLocationInfo = new GeoLocationInfo();
	}
	
	/**
	 * The flush runs first so queued main-thread work, such as posted onChange dispatches, is
	 * handled before the listener is detached and the monitor disposed. After this,
	 * myGeoLocationInfo is null, so methods that read it must not be called.
	 */
	public void dispose() {
		Engine.getInstance().mainThreadController.flush();
		if (myIsMonitoringGeoLocation) {
			myGeoLocationMonitor.getLastGeoLocationChangeSignal().remove(onLastGeoLocationChange);
			myIsMonitoringGeoLocation = false;
		}
		if (myGeoLocationMonitor != null) {
			myGeoLocationMonitor.dispose();
			myGeoLocationMonitor = null;
			myGeoLocationInfo = null;
		}
		if (myIpLocationDetectTask != null) {
			myIpLocationDetectTask.cancel();
			myIpLocationDetectTask = null;
		}
		if (myLiveTimer != null) {
			myLiveTimer.stop();
			myLiveTimer = null;
		}
	}
	
	/**
	 * Starts geo watching if the flag is already on, then a live timer with a period of 1 * 60 *
	 * 1000 = 60000 ms, one minute.
	 */
	public void start() {
		updateGeoLocationWatching();
		myLiveTimer = new RsTimer(1 * 60 * 1000);
		myLiveTimer.start();
	}
	
	/**
	 * Acts only when the flag differs from the current watching state, so repeated calls never add
	 * the listener twice or release watching that was never requested.
	 */
	private void updateGeoLocationWatching() {
		boolean isGeoLocationEnabled = myIsGeoLocationEnabled;
		if (myIsMonitoringGeoLocation != isGeoLocationEnabled) {
			myIsMonitoringGeoLocation = isGeoLocationEnabled;
			if (!isGeoLocationEnabled) {
				myGeoLocationMonitor.getLastGeoLocationChangeSignal().remove(onLastGeoLocationChange);
				myGeoLocationMonitor.releaseWatching();
			}
			else {
				myGeoLocationMonitor.getLastGeoLocationChangeSignal().add(onLastGeoLocationChange);
				myGeoLocationMonitor.requestWatching();
			}
		}
	}

	/**
	 * Five decimals with Locale.US, so the separator is always a dot whatever the device locale:
	 * 12.3456789 gives "12.34568".
	 */
	public static String formatEarthCoordinate(double value) {
		return String.format(Locale.US, "%.5f", value);
	}

	/**
	 * Don't call if recents are not empty
	 */
	public synchronized void putToRecents(final List<String> ids) {
		// Bulk-loads ids in the given order, each marked favorite. It neither purges nor records a
		// delta. Duplicates are skipped, or throw in profiling builds, and it throws if either the
		// list or the map already holds entries.
		AppLog.logFormatted(LOG_TAG, "putToRecents: %d", ids.size());
		if (!(myRecentLocations.isEmpty() && myRecentLocationMap.isEmpty())) {
			throw new IllegalStateException("Recents NOT empty");
		}
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			if (myRecentLocations.contains(id)) {
				if (BuildFlags.profilingEnabled) {
					throw new IllegalStateException("Duplicate location " + id);
				}
				continue;
			}
			myRecentLocations.add(id);
			myRecentLocationMap.put(id, new RecentLocation(true));
		}
	}
	
	/**
	 * Removes entries from the tail while the list exceeds the maximum, and stops at the first
	 * favorite found there, so a tail favorite can leave the list above the limit. For example, 72
	 * entries with non-favorites at the end lose the last two.
	 */
	private void purgeOldRecents() {
		while (myRecentLocations.size() > MAX_RECENT_LOCATIONS_COUNT) {
			String id = myRecentLocations.get(myRecentLocations.size() - 1); 
			RecentLocation recent = myRecentLocationMap.get(id);
			if (recent.isFavorite) break;
			
			myRecentLocations.remove(myRecentLocations.size() - 1);
			myRecentLocationMap.remove(id);
			if (BuildFlags.profilingEnabled && myRecentLocations.contains(id)) {
				throw new IllegalStateException("Duplicate location id " + id);
			}
			AppLog.logFormatted(LOG_TAG, "removeOldRecents: removing %s", id);
		}
	}

	/**
	 * Returns the head of the list: the first favorite if any exist, otherwise the most recently
	 * added entry, or null when the list is empty.
	 */
	public synchronized String getRecentLocation() {
		String result = null;
		if (!myRecentLocations.isEmpty()) {
			result = myRecentLocations.get(0);
		}
		return result;
	}
	
	public boolean isFavorite(String locationId) {
		// The id must be in the recents map; otherwise the lookup returns null before the flag is
		// read.
		return myRecentLocationMap.get(locationId).isFavorite;
	}

	/**
	 * Marks everything changed but does not apply; the caller must call apply() to notify
	 * listeners.
	 */
	public synchronized void clearRecents() {
		myRecentLocations.clear();
		myRecentLocationMap.clear();
		invalidate();
	}
	
	public synchronized String getSelectedId() {
		return mySelectedId;
	}

	public synchronized void selectLocation(String id) {
		selectLocation(id, false);
	}
	
	/**
	 * An unchanged id returns with no delta. A non-silent call resolves the id, needs a
	 * LocationInfo for the resolved id (without one it logs and returns, leaving the selection as
	 * it was), and then adds the raw id to recents. The raw id is stored as the selection, so
	 * selecting the home placeholder keeps following whatever home resolves to. Silent calls skip
	 * the recents and info checks.
	 */
	public synchronized void selectLocation(String id, boolean isSilent) {
		AppLog.logFormatted(LOG_TAG, "selectLocation: id=%s, sr=%b", id, isSilent);
		if (ObjectUtils.equal(mySelectedId, id)) return;

		String resolvedId = resolveId(id);
		if (resolvedId != null && !isSilent) {
			if (Location.ID_HOME.equals(id)){
				IllegalStateException e = new IllegalStateException("Home location not allowed in recents");
				if (BuildFlags.profilingEnabled) {
					throw e;
				}
				Crashlytics.logException(e);
			}
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			ObjectUtils.assertNotNull(info, "info missing, id=" + id);
			if (info == null) {
				Crashlytics.logException(new IllegalStateException("info missing, id=" + id));
				return;
			}
			putToRecentsAndPurgeOld(id);
		}
		mySelectedId = id;
		myDelta = requestDelta();
		myDelta.selection = true;
	}
	
	/**
	 * Reports a home-placeholder id, inserts the id, then trims the tail back to
	 * MAX_RECENT_LOCATIONS_COUNT. No delta is recorded here.
	 */
	public synchronized void putToRecentsAndPurgeOld(String id) {
		if (Location.ID_HOME.equals(id)){
			IllegalStateException e = new IllegalStateException("Home location not allowed in recents");
			if (BuildFlags.profilingEnabled) {
				throw e;
			}
			Crashlytics.logException(e);
		}
		putToRecents(id);
		purgeOldRecents();
	}

	/**
	 * Places id just after the favorite block, moving an existing non-favorite there; an existing
	 * favorite stays where it is. Example: [A*, B*, C, D] with D added removes D, finds the last
	 * favorite at 1 and inserts at 2, giving [A*, B*, D, C]. No delta or purge happens here.
	 */
	private synchronized void putToRecents(String id) {
		AppLog.logFormatted(LOG_TAG, "putToRecents: %s", id);
		if (TextUtils.isEmpty(id)) {
			if (BuildFlags.profilingEnabled) {
				throw new RuntimeException("locationId can't be null or empty");
			}
			AppLog.analyticsAssertAction("locationId can't be null or empty");
		}
		if (Location.ID_HOME.equals(id)){
			if (BuildFlags.profilingEnabled) {
				throw new RuntimeException("Home location not allowed in recents");
			}
			AppLog.logAnalyticsAssert("Home location not allowed in recents", ObjectUtils.currentStackTrace());
			// In non-profiling builds the placeholder is replaced by its resolved id, so the list
			// holds a concrete id instead.
			id = resolveId(id);
		}
		boolean hasRecent = myRecentLocationMap.containsKey(id);
		if (hasRecent){
			RecentLocation recent = myRecentLocationMap.get(id);
			if (recent.isFavorite) return;
			myRecentLocations.remove(id);
		}
		// The insertion point is one past the last favorite, or 0 when the head is not a favorite
		// or the list is empty.
		int index = findLastFavoriteLocationIndex();
		if (index >= 0) {
			index ++;
		}
		else {
			index = 0;
		}
		if (BuildFlags.profilingEnabled && myRecentLocations.contains(id)) {
			throw new IllegalStateException("Duplicate location id" + id);
		}
		if (!myRecentLocations.contains(id)) {
			myRecentLocations.add(index, id);
		}
		// An entry that already existed keeps its RecentLocation object; a new one starts as
		// non-favorite.
		if (!hasRecent) {
			myRecentLocationMap.put(id, new RecentLocation());
		}
		if (BuildFlags.profilingEnabled && !(myRecentLocations.contains(id) && myRecentLocationMap.containsKey(id))) {
			throw new IllegalStateException("Inconsistent recent location collection state");
		}
	}
	
	
	/**
	 * Removes the id from both collections and marks recents changed. If copies still remain after
	 * the first remove, the list is rebuilt without them, which replaces the list object that
	 * earlier getRecentLocations views wrap.
	 */
	public synchronized void removeRecent(final String id) {
		AppLog.logFormatted(LOG_TAG, "removeRecent: %s", id);
		myRecentLocations.remove(id);
		if (BuildFlags.profilingEnabled && myRecentLocations.contains(id)) {
			throw new DuplicateRecentLocationException("Location was NOT removed " + id);
		}
		if (myRecentLocations.contains(id)) {
			myRecentLocations = CollectionUtils.filter(myRecentLocations, new CollectionUtils.Predicate<String>() {
				@Override
				protected boolean condition() {
					return !item.equals(id);
				}
			});
		}
		myRecentLocationMap.remove(id);
		myDelta = requestDelta();
		myDelta.recents = true;
	}
	
	/**
	 * Toggling moves the entry to just past the favorite block once it has been removed. Setting
	 * true appends it to the favorites; setting false makes it the first non-favorite. Example:
	 * [A*, B, C] with C set to true goes from index 2, finds the last favorite at 0, inserts at 1
	 * to give [A*, C*, B], and dispatches RecentMoved(2, 1). The home placeholder and ids not in
	 * recents throw.
	 */
	public synchronized void setFavoriteLocation(String id, boolean value) {
		AppLog.logFormatted(LOG_TAG, "setFavoriteLocation: %s, %b", id, value);
		if (Location.ID_HOME.equals(id)){
			throw new RuntimeException("Home location not allowed in favorites");
		}
		String resolvedId = resolveId(id);
		if (TextUtils.isEmpty(resolvedId)) {
			Crashlytics.logException(new IllegalStateException("locationId can't be null or empty"));
		}
		if (!myRecentLocationMap.containsKey(resolvedId)) {
			throw new RuntimeException("unknown location id" + resolvedId);
		}
		RecentLocation l = myRecentLocationMap.get(resolvedId);
		// No change returns early without a move event or delta.
		if (l.isFavorite == value) return;
		
		l.isFavorite = value;
		int fromIndex = myRecentLocations.indexOf(resolvedId);
		myRecentLocations.remove(resolvedId);
		// The entry is removed before the scan, so its new flag cannot affect where the favorite
		// block ends.
		int toIndex = findLastFavoriteLocationIndex();
		if (toIndex >= 0) {
			toIndex ++;
		}
		else {
			toIndex = 0;
		}
		boolean contains = myRecentLocations.contains(id);
		if (BuildFlags.profilingEnabled && contains) {
			throw new IllegalStateException("Duplicate location " + id);
		}
		if (!contains) {
			myRecentLocations.add(toIndex, resolvedId);
		}
		onRecentMoved.dispatch(new RecentMoved(fromIndex, toIndex));
		
		myDelta = requestDelta();
		myDelta.selection = true;
	}


	/**
	 * Walks from the head while entries are favorites and returns the index of the last one, or -1
	 * if the first entry is not a favorite or the list is empty.
	 */
	private int findLastFavoriteLocationIndex() {
		int result = -1;
		for (int i = 0, n = myRecentLocations.size(); i < n; i++) {
			String id = myRecentLocations.get(i);
			RecentLocation rl = myRecentLocationMap.get(id);
			if (!rl.isFavorite) break;
			result = i;
		}
		return result;
	}

	public synchronized void readRecentLocationsJson(JSONObject o) throws JSONException {
		readRecentLocationsJson(o, false);
	}

	/**
	 * Rebuilds recents from the "location" array. Non-object entries are skipped, ids are
	 * normalized, and ids without a LocationInfo are dropped with a report. forceFavorite marks
	 * every restored entry favorite. Records an all-changed delta.
	 */
	public synchronized  void readRecentLocationsJson(JSONObject o, boolean forceFavorite) throws JSONException {
		if (o == null) return;
		
		JSONArray a = JsonUtil.toArray(o.get("location"));
		int n = a.length();
		// The cap applies before skipping, so invalid entries count toward it: an 80-entry array
		// has only its first 70 entries examined.
		n = Math.min(n, MAX_RECENT_LOCATIONS_COUNT);
		// Both the list and the map are replaced, so no favorite flag from earlier state outlives
		// a reload.
		myRecentLocations = new ArrayList<String>();
		myRecentLocationMap = new HashMap<String, RecentLocation>();
		AppLog.logFormatted(LOG_TAG, "readRecentLocationsJson: %d", n);
		for (int i = 0; i < n; i++) {
			Object recentObj = a.get(i);
			if (!(recentObj instanceof JSONObject)) {
				AppLog.logAnalyticsAssert("LocationManager.readRecentLocationsJson()", "ob=" + recentObj);
				continue;
			}
			JSONObject entryObject = a.getJSONObject(i);
			String id = JsonUtil.getString(entryObject, "id");
			
			boolean isFavorite = JsonUtil.getBoolean(entryObject, "isFavorite", false);
			if (forceFavorite) {
				isFavorite = true;
			}
			id = LocationUtil.normalizeId(id);
			LocationInfo recentInfo = LocationInfoCollection.geti().get(id);
			if (recentInfo == null) {
				AppLog.logSevere("LocationManager.readRecentLocationsJson() " + "info missing, location restore skipped");
				Crashlytics.setString("id", id);
				Crashlytics.logException(new IllegalStateException("info missing, location restore skipped"));
			}
			else {
				myRecentLocations.add(id);
				myRecentLocationMap.put(id, new RecentLocation(isFavorite));
			}
		}
		myDelta = requestDelta();
		myDelta.all = true;
	}

	/**
	 * Resets fixed home and selection first, so keys missing from the JSON leave them null. Geo
	 * data is applied only when at least one geo object is present, and the IP info object is
	 * reused if it already exists.
	 */
	public synchronized void readFavoriteLocationsJson(JSONObject o) throws JSONException {
		if (o == null) return;
		myFixedHomeId = null;
		mySelectedId = null;
		JSONObject geoLocationObject = null;
		JSONObject lastGeoLocationObject = null;
		myIsGeoLocationEnabled = JsonUtil.getBoolean(o, "geoLocationEnabled", false);
		if (o.has("geoLocation")) {
			geoLocationObject = o.getJSONObject("geoLocation");
		}
		if (o.has("lastGeoLocation")) {
			lastGeoLocationObject = o.getJSONObject("lastGeoLocation");
		}
		if (geoLocationObject != null || lastGeoLocationObject != null) {
			myGeoLocationInfo.readJson(geoLocationObject, lastGeoLocationObject);
			myGeoLocationInfo.apply();
		}
		if (o.has("ipLocation")) {
			JSONObject object = o.getJSONObject("ipLocation");
			if (myIpLocationInfo == null) {
				myIpLocationInfo = new IpLocationInfo();
			}
			myIpLocationInfo.readJson(object);
		}
		
		String homeId = JsonUtil.getString(o, "homeLocationId");
		if (homeId != null) {
			LocationInfo homeInfo = LocationInfoCollection.geti().get(homeId);
			if (homeInfo != null) {
				try {
					// setFixedHomeId also removes the home id from recents and records a recents
					// delta, so the recents should already be loaded for that removal to have an
					// effect.
					setFixedHomeId(homeId);
				} catch (DuplicateRecentLocationException e) {
					AppLog.logException(e);
					Crashlytics.logException(e);
				}
			}
			else {
				AppLog.logSevere("home not found in LocationInfoCollection, homeId=" + homeId);
			}
		}
		String selectedId = JsonUtil.getString(o, "selectedId");
		if (selectedId != null) {
			// The stored selection can be the home placeholder, so it is checked through its
			// resolved id while the raw id is kept. If the check fails, the selection falls back
			// to the fixed home id, which may be null.
			String resolvedSelectedId = resolveId(selectedId);
			LocationInfo selectedInfo = LocationInfoCollection.geti().get(resolvedSelectedId);
			if (selectedInfo != null) {
				mySelectedId = selectedId;
			}
			else {
				AppLog.logSevere("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId);
				mySelectedId = myFixedHomeId;
			}
		}
		
		myDelta = requestDelta();
		myDelta.all = true;
	}

	/**
	 * Writes entries in list order under "location". Only favorites get an "isFavorite" key, which
	 * the reader treats as false when absent. Ids without a LocationInfo are left out, so the
	 * saved list can be shorter than the in-memory one.
	 */
	public synchronized void writeRecentLocationsJson(JSONObject o){
		AppLog.logFormatted(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
		JSONArray a = new JSONArray();
		JsonUtil.putArray2(o, "location", a);
		for (int i = 0; i < myRecentLocations.size(); i++) {
			String id = myRecentLocations.get(i);
			RecentLocation recent = myRecentLocationMap.get(id);
			LocationInfo li = LocationInfoCollection.geti().get(id);
			if (li == null) {
				Crashlytics.setString("id", id);
				Crashlytics.logException(new IllegalStateException("location info is null, save skipped"));
			}
			else {
				JSONObject entryObject = new JSONObject();
				JsonUtil.putString(entryObject, "id", id);
				if (recent.isFavorite) {
					JsonUtil.putBoolean(entryObject, "isFavorite", true);
				}
				try {
					// Putting at index a.length() appends, keeping the saved order equal to the
					// list order.
					a.put(a.length(), entryObject);
				} catch (JSONException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Counterpart of readFavoriteLocationsJson. "geoLocation" is always written, while
	 * "ipLocation" is written only once IP info is known.
	 */
	public synchronized void writeFavoriteLocationsJson(JSONObject o) {
		JsonUtil.putBoolean(o, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.putString(o, "homeLocationId", myFixedHomeId);
		JsonUtil.putString(o, "selectedId", mySelectedId);
		JSONObject geoLocation = new JSONObject();
		myGeoLocationInfo.writeJson(geoLocation);
		JsonUtil.putObject2(o, "geoLocation", geoLocation);
		if (myIpLocationInfo != null) {
			JSONObject ipLocation = new JSONObject();
			myIpLocationInfo.writeJson(ipLocation);
			JsonUtil.putObject2(o, "ipLocation", ipLocation);
		}
	}

	public synchronized GeoLocationInfo getGeoLocationInfo() {
		return myGeoLocationInfo;
	}
	
	public synchronized IpLocationInfo getIpLocationInfo() {
		return myIpLocationInfo;
	}
	
	/**
	 * Clearing the IP info allows a new startIpLocationDetectTask call, which throws while the
	 * info is set.
	 */
	public synchronized void discardIpLocationInfo() {
		myIpLocationInfo = null;
	}
	
	/**
	 * Home resolution order: the geo-located id if geo is enabled and known, then the fixed home
	 * id, then the IP-detected id (which may be null), then a built-in default id. Any other id is
	 * normalized, and null gives null.
	 */
	public synchronized  String resolveId(String id) {
		String result;
		if (id == null) {
			result = null;
		}
		else if (Location.ID_HOME.equals(id)) {
			if (myIsGeoLocationEnabled) {
				result = myGeoLocationInfo.getLocationId();
				if (result != null) return result;
			}
			if (myFixedHomeId != null) {
				result = myFixedHomeId;
			}
			else {
				if (myIpLocationInfo != null) {
					result = myIpLocationInfo.getLocationId();
				}
				else {
					result = "2640729";
				}
			}
		}
		else {
			result = LocationUtil.normalizeId(id);
		}
		return result;
	}
	
	public synchronized String resolveCityId(String id) {
		// The id is resolved first, so the home placeholder yields the city of whatever home
		// currently is.
		return Location.resolveCityId(resolveId(id));
	}
	
	public synchronized String resolveHomeId() {
		return resolveId(Location.ID_HOME);
	}

	public synchronized  String getFixedHomeId() {
		return myFixedHomeId;
	}
	
	/**
	 * Same id is a no-op. A new non-null home puts the previous home back into recents, without a
	 * purge, and removes the new one, so the fixed home is kept out of recents. Null clears the
	 * home without touching recents. Records home changes, and removeRecent also records a recents
	 * change.
	 */
	public synchronized  void setFixedHomeId(String id) {
		String homeId = id;
		if (ObjectUtils.equal(myFixedHomeId, homeId)) return;
		if (homeId == null) {
			AppLog.logSevere("setFixedHomeId(), myFixedHomeId is null");
		}
		String lastId = myFixedHomeId;
		myFixedHomeId = homeId;
		if (myFixedHomeId != null) {
			if (lastId != null) {
				putToRecents(lastId);
			}
			removeRecent(myFixedHomeId);
		}
		myDelta = requestDelta();
		myDelta.home = true;
	}
	
	public synchronized  String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}
	
	public void setGeoLocationEnabled(boolean isEnabled) {
		// Only the flag and delta change under the lock; monitor listener changes happen after it
		// is released.
		synchronized (this) {
			if (myIsGeoLocationEnabled == isEnabled) return;
			
			myIsGeoLocationEnabled = isEnabled;
			myDelta = requestDelta();
			myDelta.home = true;
		}
		updateGeoLocationWatching();
	}
	
	public synchronized  boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}
	
	/**
	 * Takes and clears the pending delta under the lock, then posts the dispatch with callSoon, so
	 * listeners run later on the main thread with one event per batch. Returns false when nothing
	 * is pending. Changes made after the take go into a fresh delta for the next apply().
	 */
	public boolean apply() {
		Controller queue = Engine.getInstance().mainThreadController;
		LocationManagerDelta d = null;
		synchronized (this) {
			if (myDelta == null) return false;
			d = myDelta;
			myDelta = null;
		}
		final LocationManagerDelta delta = d; 
		queue.callSoon(() -> {
				dispatchOnChange(delta);
				return null;
		});
		return true;
	}
	
	private void dispatchOnChange(LocationManagerDelta delta) {
		DeltaEvent e = new DeltaEvent(Event.Companion.getChange(), delta);
		onChange.dispatch(e);
	}
	
	/**
	 * Marks the info auto-detected. For a district, the landscape is set on its city's info, but
	 * the fixed home id is still the district's own id. The selection becomes the home placeholder
	 * silently, so it does not enter recents. With null info, setFixedHomeId(null) is called.
	 */
	public void addFirstAutoDetectedLocation(LocationInfo info) {
		String id = null;
		if (info != null) {
			info.setIsAutoDetected(true);
			id = info.getId();
			ServerLocationInfo serverInfo = info.getServerInfo();
			if (serverInfo.isDistrict()) {
				String cityId = serverInfo.getCityId();
				info = LocationInfoCollection.geti().get(cityId);
			}
			info.setLandscapeId("com.yowindow.village");
		}
		selectLocation(Location.ID_HOME, true);
		setFixedHomeId(id);
	}
	
	/**
	 * Like addFirstAutoDetectedLocation without touching the info; info must not be null.
	 */
	public void selectHomeLocation(LocationInfo info){
		String id = info.getId();
		selectLocation(Location.ID_HOME, true);
		setFixedHomeId(id);
	}
	
	/**
	 * Lazily creates the pending delta so every mutation before the next apply() sets flags on the
	 * same object.
	 */
	public synchronized  LocationManagerDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LocationManagerDelta();
		}
		return myDelta;
	}
	
	public synchronized void invalidate() {
		LocationManagerDelta d = requestDelta();
		d.all = true;
	}
	
	public void setGeoLocationMonitor(IGeoLocationMonitor value) {
		myGeoLocationMonitor = value;
	}
	
	public IGeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}
	
	public synchronized boolean hasRecent(String id) {
		// Linear search over the ordered list; the map is not consulted.
		int index = myRecentLocations.indexOf(id);
		return index != -1;
	}
	
	/**
	 * Convenience function.
	 * Finds provider id by current configuration of location manager and specified request id.
	 * 
	 * @param locationId location id
	 * @param requestId request id, e.g. "current" or "forecast"
	 * @return provider id, null when can't be determined
	 */
	public String findProviderId(String locationId, String requestId) {
		// Returns null when no LocationInfo exists for the city. For the home placeholder's
		// "current" request with a station, the info's own "current" provider is used. Otherwise
		// the info's provider is used, falling back to WeatherManager when the client dictates the
		// provider. A "nws" forecast outside the USA becomes "yrno" in that branch. The result may
		// still be null.
		String cityId = resolveCityId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(cityId);
		if (info == null) return null;
		String providerId = null;
		if (ObjectUtils.equal(locationId, Location.ID_HOME) && "current".equals(requestId) && info.getStationInfo() != null) {
			// we might have personal station id for home location, check it
			providerId = info.getProviderId("current");
		}
		else {
			providerId = info.getProviderId(requestId);
			if (providerId == null && WeatherManager.geti().isClientDictatesProvider(requestId)) {
				providerId = WeatherManager.geti().resolveProviderId(requestId);
			}
			if ("forecast".equals(requestId) && "nws".equals(providerId)
					&& !info.isUsa()) {
				providerId = "yrno";
			}
		}
		return providerId;
	}

	/**
	 * Fallback chain: findProviderId, then WeatherManager's id for the request, then the server
	 * info, then the USA forecast provider for forecasts in the USA, then WeatherManager's
	 * resolved id. Example: a non-USA forecast that ends at "nws" is switched to "yrno". The city
	 * LocationInfo must exist once findProviderId returns null.
	 */
	public String resolveProviderId(String locationId, String requestId) {
		String cityId = resolveCityId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(cityId);
		String providerId;
		providerId = findProviderId(locationId, requestId);
		if (providerId == null) {
			providerId = WeatherManager.geti().getProviderId(requestId);
		}
		if (providerId == null) {
			providerId = info.getServerInfo().getProviderId(requestId);
		}
		if (providerId == null && "forecast".equals(requestId) && info.isUsa()) {
			providerId = WeatherManager.geti().getUsaForecastProviderId();
		}
		if (providerId == null) {
			providerId = WeatherManager.geti().resolveProviderId(requestId);
		}
		if ("forecast".equals(requestId) && "nws".equals(providerId)
				&& !info.isUsa()) {
			providerId = "yrno";
		}
		return providerId;
	}

	/**
	 * Ignores per-location and client overrides: uses the server info's provider, otherwise
	 * WeatherManager's resolved id.
	 */
	public String resolveDefaultProviderId(String locationId, String requestId) {
		String cityId = resolveCityId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(cityId);
		String providerId = info.getServerInfo().getProviderId(requestId);
		if (providerId == null) {
			providerId = WeatherManager.geti().resolveProviderId(requestId);
		}
		return providerId;
	}

	public WeatherRequest createWeatherRequest(String locationId, String requestId) {
		if (locationId == null) {
			throw new IllegalArgumentException("locationId is null");
		}
		if (requestId == null) {
			throw new IllegalArgumentException("requestId is null");
		}
		// With a null provider the overload uses findProviderId, not resolveProviderId, so the
		// request's provider can be null.
		return createWeatherRequest(locationId, requestId, null);
	}
	
	public WeatherRequest createWeatherRequest(String locationId, String requestId, String providerId) {
		if (locationId == null) {
			throw new IllegalArgumentException("locationId is null");
		}
		if (requestId == null) {
			throw new IllegalArgumentException("requestId is null");
		}
		// Only these three request ids are accepted; any other throws.
		if (!"current".equals(requestId)
				&& !"forecast".equals(requestId) 
				&& !"nowcasting".equals(requestId)) {
			throw new IllegalArgumentException("Unexpected requestId=" + requestId);
		}

		// The request carries the resolved id, but findProviderId gets the raw id so the
		// home-specific station check can apply.
		String resolvedId = resolveId(locationId);
		WeatherRequest req = new WeatherRequest(resolvedId, requestId);
		req.setProviderId(providerId == null ? findProviderId(locationId, requestId) : providerId);
		// Only "current" requests get a params map, holding "icao" when known, plus the station id
		// when a station exists.
		if ("current".equals(requestId)) {
			req.params = new HashMap<String, String>();
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			if (info != null) {
				StationInfo stationInfo = info.getStationInfo();
				req.setStationId(stationInfo != null ? stationInfo.getId() : null);
				String icao = info.getIcao();
				if (icao != null) {
					req.params.put("icao", icao);
				}
			}
		}
		return req;
	}

	public void updateWeatherFromCache(String locationId, String requestId) {
		WeatherRequest req = createWeatherRequest(locationId, requestId);
		// With a null callback the cache request is made without a handler for its result.
		WeatherManager.geti().getCache().asyncRequestRecord(req, null);
	}
	
	/**
	 * With no visited geo-locations, it falls back to the cached record for the resolved home.
	 * Otherwise the search starts at the last visited entry and walks toward index 0.
	 */
	public void findBestTransientWeatherRecord(final boolean forceUpdate, final String requestId, final WeatherCacheRecord.Callback callback) {
		ArrayList<String> locationIds = myGeoLocationMonitor.getVisitedLocationIds();
		int n = locationIds.size();
		if (n == 0) {
			WeatherRequest request = createWeatherRequest(resolveHomeId(), requestId);
			if (AppLog.interstitialLogging) AppLog.log("No geo-locations found, looking for resolved home weather, request...\n" + request);
			WeatherManager.geti().getCache().asyncRequestRecord(request, new WeatherCacheRecord.Callback() {
				
				@Override
				public void run(WeatherCacheRecord record) {
					if (AppLog.interstitialLogging) AppLog.log("resolved home, record...\n" + record);
					callback.run(record);
				}
			});
			return;
		}
		if (AppLog.interstitialLogging) AppLog.log("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...");
		deepFindBestTransientWeatherRecord(forceUpdate, requestId, n - 1, new WeatherCacheRecord.Callback() {

			@Override
			public void run(WeatherCacheRecord record) {
				callback.run(record);
			}
		});
	}
	
	/**
	 * Each step fetches the cached record for one visited location. If that location is not within
	 * the radius of the last geo-location the result is null; a record that is updated is returned
	 * at once. Otherwise the step recurses one index lower and picks, in order: an updated older
	 * record, this record if not expired, an older unexpired record, or this record (possibly
	 * null). Index -1 yields null.
	 */
	private void deepFindBestTransientWeatherRecord(final boolean forceUpdate, final String requestId, final int index, final WeatherCacheRecord.Callback callback) {
		ArrayList<String> locationIds = myGeoLocationMonitor.getVisitedLocationIds();
		if (index == -1) {
			callback.run(null);
			return;
		}
		String id = locationIds.get(index);
		final LocationInfo li = LocationInfoCollection.geti().get(id);
		WeatherRequest request = createWeatherRequest(id, requestId);
		WeatherManager.geti().getCache().asyncRequestRecord(request, new WeatherCacheRecord.Callback() {
			
			@Override
			public void run(WeatherCacheRecord record) {
				GeoPoint p = li.getEarthPosition();
				String lastGeoLocationId = myGeoLocationInfo.getLocationId();
				LocationInfo lastGeoLocationInfo = LocationInfoCollection.geti().get(lastGeoLocationId);
				GeoPoint p2 = lastGeoLocationInfo.getEarthPosition();
				double distance = ObjectUtils.distanceMeters(p.getLatitude(), p.getLongitude(), p2.getLatitude(), p2.getLongitude());
				// Strict comparison: with the default radius, a distance of exactly 15000 m counts
				// as outside.
				boolean isInsideRadius = distance < myTransientWeatherRadiusMeters ? true : false;
				boolean isUpdated = record != null && record.isUpdated() ? true : false;
				if (AppLog.interstitialLogging) AppLog.log("old geo-location, name=" + li.getName() + ", id=" + li.getId()
						+ ", distance=" + distance/1000 + ", insideRadius=" + isInsideRadius 
						+ ", expired=" + (record != null ? record.isExpired() : "null") 
						+ ", updated=" + (record != null ? isUpdated : "null")
						+ ", home name=" + lastGeoLocationInfo.getName()
						);
				if (isInsideRadius == false) {
					callback.run(null);
				}
				else if (isUpdated) {
					callback.run(record);
				}
				else {
					// look further back in the visited locations for a fresher record
					deepFindBestTransientWeatherRecord(forceUpdate, requestId, index - 1, new WeatherCacheRecord.Callback() {

						@Override
						public void run(WeatherCacheRecord oldRecord) {
							if (oldRecord != null && oldRecord.isUpdated()) {
								callback.run(oldRecord);
							}
							else if (record != null && !record.isExpired()) {
								callback.run(record);
							}
							else if (oldRecord != null && !oldRecord.isExpired()) {
								callback.run(oldRecord);
							}
							else {
								callback.run(record);
							}
							
						}
					});
				}
			}
		});
	}


	/**
	 * Throws if IP info is already known. The finish listener is added before start() so the
	 * finish event is not missed.
	 */
	public LocationInfoDownloadTask startIpLocationDetectTask() {
		if (myIpLocationInfo != null) {
			throw new IllegalStateException("myIpLocactionInfo is already known");
		}
		ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
		request.clientItem = "IpLocationDetectTask";
		myIpLocationDetectTask = new LocationInfoDownloadTask(request, this);
		myIpLocationDetectTask.setName("IpLocationDetectTask");
		myIpLocationDetectTask.getOnFinishSignal().add(onIpLocationDetectFinish);
		myIpLocationDetectTask.start();
		return myIpLocationDetectTask;
	}
	
	/**
	 * A cancelled or failed task returns early, leaving the task field and listener in place;
	 * isIpLocationDetectTaskPending then relies on isRunning. On success it stores the IP info,
	 * marks the info auto-detected, then invalidate() and apply() post an all-changed event.
	 */
	private Listener<Event> onIpLocationDetectFinish = new Listener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			LocationInfoDownloadTask task = (LocationInfoDownloadTask)((TaskEvent)event).getTypedTarget();
			if (task.isCancelled()) return;
			if (task.getError() != null) {
				AppLog.logSevere("ipLocationDetect task error...\n" + task.getError());
				return;
			}
			task.getOnFinishSignal().remove(onIpLocationDetectFinish);
			myIpLocationDetectTask = null;
			LocationInfo info = task.getInfo();
			if (myIpLocationInfo != null) {
				// Stored IP info is not expected when the lookup finishes; the exception message
				// carries the recent log.
				throw new IllegalStateException("IpLocation is not null, log...\n" + AppLog.getRecentLog());
			}
			myIpLocationInfo = new IpLocationInfo();
			myIpLocationInfo.setLocationId(info.getServerInfo().getId());
			AppLog.log("ip location detected...\n" + info);
			info.setLandscapeId("com.yowindow.village");
			info.setIsAutoDetected(true);
			info.apply();
			invalidate();
			apply();
		}
	};

	public boolean isIpLocationDetectTaskPending() {
		return myIpLocationDetectTask != null && myIpLocationDetectTask.isRunning();
	}

	/**
	 * Checks if there are new landscapes in given location and returns their short ids
	 */
	public String[] findLandscapesToNotifyAbout(String locationId) {
		// Returns the short ids of the location's landscapes that exist in the local collection
		// and are not yet notified. Landscapes not known locally are skipped. The main-thread
		// controller is flushed before the collections are read.
		if (locationId == null) return new String[0];
		Engine.getInstance().mainThreadController.flush();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo.LandscapeItem[] items = info.getServerInfo().getLandscapeItems();
		if (items == null || items.length == 0) return new String[0];
		ArrayList<String> result = new ArrayList<String>();
		for (ServerLocationInfo.LandscapeItem item : items) {
			String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
			LandscapeInfo li = LandscapeInfoCollection.geti().get(landscapeId);
			if (li == null) continue;
			if (li.isNotified()) continue;
			result.add(item.shortId);
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Marks all landscapes of the location, which are known to local collection, as notified.    
	 */
	public void markAllLandscapesNotified(String locationId) {
		// Sets notified on each locally known landscape that is not yet notified, applying each
		// one, then applies the collection once at the end.
		if (locationId == null) return;
		Engine.getInstance().mainThreadController.flush();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo.LandscapeItem[] items = info.getServerInfo().getLandscapeItems();
		if (items == null || items.length == 0) return;
		for (ServerLocationInfo.LandscapeItem item : items) {
			String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
			LandscapeInfo li = LandscapeInfoCollection.geti().get(landscapeId);
			if (li == null) continue;
			if (li.isNotified()) continue;
			li.setNotified(true);
			li.apply();
		}
		LandscapeInfoCollection.geti().apply();
	}
	
	/**
	 * From KitKat on, it reads LOCATION_MODE; a missing setting leaves 0, which is
	 * LOCATION_MODE_OFF, so location reads as disabled. Older versions count location as enabled
	 * when the allowed-providers string is non-empty.
	 */
	public boolean isAndroidGeoLocationEnabled() {
		int locationMode = 0;
		String locationProviders = "";
		boolean isAvailable = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				locationMode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
		
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			isAvailable = locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}
		else {
			locationProviders = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			isAvailable = !TextUtils.isEmpty(locationProviders);
		}
		
		return isAvailable;
	}
		
	/**
	 * Per-entry state kept in the recents map; the no-argument constructor leaves isFavorite
	 * false.
	 */
	static private class RecentLocation {
		
		boolean isFavorite;
		
		public RecentLocation(boolean value) {
			isFavorite = value;
		}
		
		public RecentLocation() {
		}
		
	}

	public synchronized List<String> getRecentLocations() {
		// A read-only view of the current list object. readRecentLocationsJson and the rebuild in
		// removeRecent replace that object, after which an earlier view no longer follows changes.
		return Collections.unmodifiableList(myRecentLocations);
	}
	
	public LocationInfoDownloadTask getIpLocationDetectTask() {
		return myIpLocationDetectTask;
	}
	
	public void setTransientWeatherRadiusMeters(long value) {
		// Only the stored radius changes; a search already running reads the field again at each
		// step.
		if (myTransientWeatherRadiusMeters == value) return;
		myTransientWeatherRadiusMeters = value;
	}

	/**
	 * Fires every minute.
	 */
	public RsTimer getLiveTimer() {
		return myLiveTimer;
	}

	/**
	 * Radius in meters for the transient weather search; the default 15000 is 15 km.
	 */
	private long myTransientWeatherRadiusMeters = 15000;
	
	/**
	 * from is the index before removal; to is the index in the list after re-insertion.
	 */
	public static class RecentMoved extends Event {
		public int from;
		public int to;

		public RecentMoved(int from, int to) {
			super(Event.Companion.getChange());
			this.from = from;
			this.to = to;
		}
		
	}

}
