/*
 * Holds one location's server-side data in a ServerLocationInfo plus user overrides (name, ICAO,
 * landscape, provider ids, season, station), and falls back to the server values when no override
 * is set. Setters record what changed in a pending LocationInfoDelta through requestDelta(), and
 * apply() later sends that delta to onChange listeners and clears it, so callers batch setters and
 * then call apply(). District locations take their landscape and title from their city, which is
 * looked up in the LocationInfoCollection singleton. readJson and writeJson persist the user
 * fields next to a nested "server" object.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.core.event.Event;
import rs.lib.event.BaseItem;
import rs.lib.event.DeltaEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.geo.GeoPoint;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.climate.SeasonMap;

/**
 * Stores location information: the server part (ServerLocationInfo) and the user's settings for the location.
 * A partially initialized object can be returned, that's why check LocationInfo.isComplete()
 */
public class LocationInfo extends BaseItem {

	/**
	 * Pending change set; null means nothing has changed since the last apply(), and
	 * requestDelta() creates it on first use.
	 */
	private LocationInfoDelta myDelta;
	private ServerLocationInfo myServerInfo;
	/**
	 * Receives a DeltaEvent carrying the accumulated LocationInfoDelta each time apply() finds
	 * pending changes.
	 */
	public EventDispatcher onChange = new EventDispatcher<LocationInfoDelta>();

	private boolean myIsAutoDetected;
	private String myName;
	private String myIcao;
	private String myLandscapeId;
	private String myCountryId;
	private boolean myIsDemo = false;
	private String myForecastProviderId;
	private String myCurrentProviderId;
	private String mySeasonId;
	private StationInfo myStationInfo;
	/**
	 * Zero means not yet computed; getTrafficSide() caches 1 or 2 here after the first call.
	 */
	private int myTrafficSide;

	public LocationInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
	}

	public synchronized ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}
	
	public synchronized boolean isComplete() {
		return myServerInfo != null;	
	}

	/**
	 * Needs a non-null server part, as do all the other getters that delegate to myServerInfo;
	 * check isComplete() first.
	 */
	public synchronized String getId () {
		return myServerInfo.getId();
	}
			
	public synchronized void setIsAutoDetected(boolean v) {
		if(myIsAutoDetected == v) return;
		myIsAutoDetected = v;
	}
	
	public synchronized boolean isAutoDetected() {
		return myIsAutoDetected;	
	}
	
	/**
	 * User can rename auto location
	 * @return location display name
	 */
	public synchronized String getName() {
		// A user-set name wins; when none is set, the server name is returned.
		return myName != null ? myName : myServerInfo.getName();
	}
	
	/**
	 * @return true if name is defined by user, if name is auto-detected - return false
	 */
	public synchronized boolean hasName() {
		return myName != null;
	}
	
	public synchronized void setName(String name) {
		myName = name;
		requestDelta().all = true;
	}

	public synchronized void setIcao(String icao) {
		myIcao = icao;
		requestDelta().all = true;
	}

	
	/**
	 * Same override rule as getName(): getIcao() returns only the user value, which may be null,
	 * while this falls back to the server ICAO.
	 */
	public synchronized String getResolvedIcao () {
		return myIcao != null ? myIcao : myServerInfo.getIcao();
	}
	
	public synchronized String getIcao () {
		return myIcao;
	}
	
	public synchronized String getPath() {
		return myServerInfo.getPath();
	}

	public synchronized String getYrnoPath() {
		return myServerInfo.getYrnoPath();
	}

	public synchronized GeoPoint getEarthPosition() {
		return myServerInfo.getEarthPosition();
	}

	public synchronized float getTimeZone() {
		return myServerInfo.getTimeZone();
	}
	
	public synchronized SeasonMap getSeasonMap() {
		return myServerInfo.getSeasonMap();
	}
	
	public synchronized void setLandscapeId(String v) {
		// On special devices the "#global" id is rejected with an assertion and the current
		// landscape is kept unchanged.
		if(DisplayConfig.isSpecialDevice && "#global".equals(v)) {
			AppLog.assertLabeled("#global is not allowed on TVs.");
			return;
		}
		
		// The literal text "null" is logged to Crashlytics and stored as a real null, so writeJson
		// never meets it.
		if("null".equals(v)) {
			Crashlytics.logException(new IllegalStateException("landscape id is null string"));
			v = null;
		}
		// Unchanged values return early so no delta is raised.
		if(ObjectUtils.equal(myLandscapeId, v)) return;
		myLandscapeId = v;
        
		requestDelta().all = true;
	}
	
	public synchronized String getLandscapeId() {
		return myLandscapeId;
	}
	
	/**	
	 * For a district the landscape of its city is used.
	 * @return resolved landscape id (that includes district resolution) 
	 */
	public synchronized String resolveLandscapeId () {
		String landscapeId = myLandscapeId;
		// For a district whose normalized city id differs from its own id, the city's user-chosen
		// landscape replaces this location's own one; a location that is its own city keeps its
		// value.
		if(myServerInfo.isDistrict()) {
			String cityId = LocationUtil.normalizeId(myServerInfo.getCityId());
			if(!ObjectUtils.equal(myServerInfo.getId(), cityId)) {
				LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
				// The city must already be in the collection, otherwise this throws.
				if(cityInfo == null) throw new IllegalStateException("cityInfo is null for cityId=" + cityId + ", regionId=" + myServerInfo.getId());
				landscapeId = cityInfo.getLandscapeId();
			}
		}
		// Falls back to the server's landscape when neither the user nor the city supplied one,
		// e.g. a district whose city has no landscape set.
		if(landscapeId == null) landscapeId = myServerInfo.resolveLandscapeId();
		return landscapeId;
	}
    
	/**
	 * get local time
	 */
	public synchronized long getTime() {
		float timeZone = myServerInfo.getTimeZone();
		// A NaN time zone yields 0 instead of a local time.
		if(Float.isNaN(timeZone)) return 0;
		return TimeUtils.getLocalTimeAt(timeZone);
	}

	/**
	 * Returns country id, the first part of the path, for example USA – 6252001
	 */
	public synchronized String getCountryId() {
		// Only a successful lookup is cached, so a path without a slash is parsed again on every
		// call.
		if(myCountryId != null) return myCountryId;
		int i = getPath() != null ? getPath().indexOf("/") : -1;
		if(i == -1) {
			AppLog.logSevere("LocationInfo.getCountryId(), country id missing");
			return null;
		}
		// The country id is everything before the first slash: a path of "6252001/a/b" gives
		// "6252001".
		myCountryId = getPath().substring(0, i);
		return myCountryId;
	}
	
	public synchronized boolean isUsa() {
		return ObjectUtils.equal(getCountryId(), "6252001");
	}


	public synchronized boolean isCis() {
		String id = getCountryId();
		return ObjectUtils.equal(id, "2017370") || isUkraine() || ObjectUtils.equal(id, "630336") || ObjectUtils.equal(id, "1522867");
	}

	public boolean isUkraine() {
		String id = getCountryId();
		return ObjectUtils.equal(id, "690791");
	}
	
	public synchronized boolean isOrthodoxCountry() {
		// isCis() runs first and calls getCountryId(), which fills the myCountryId cache that the
		// two comparisons here read.
		return isCis() || "3194884".equals(myCountryId) || "6290252".equals(myCountryId);
	}
	
	public synchronized long getIndependenceDate() {
		if("6252001".equals(myCountryId)) {
			return TimeUtils.fromYmd(2000, 7, 4);
		} else if("6251999".equals(myCountryId)) {
			return TimeUtils.fromYmd(2000, 7, 1);
		} else if("2017370".equals(myCountryId)) {
			return TimeUtils.fromYmd(2000, 6, 12);
		}
		// Returns 0 for any country not listed above.
		return 0;
		
	}
	
	/**
	 * Sets id of a provider to be used for the request
	 * @param requestId "current" or "forecast" 
	 */
	public void setProviderId (String requestId, String providerId) {
		// An empty provider id is reported as a non-fatal error and stored as null.
		if("".equals(providerId)) {
			AppLog.recordNonFatal("LocationInfo.setProviderId(), providerId is empty string", "requestId=" + requestId + ", stack...\n" + ObjectUtils.currentStackTrace());
			providerId = null;
		}
		
		// getProviderId throws for an unknown requestId before any field is touched.
		if(ObjectUtils.equal(getProviderId(requestId), providerId)) return;

		if("current".equals(requestId)) {
			myCurrentProviderId = providerId;
		} else if("forecast".equals(requestId)) {
			myForecastProviderId = providerId;
		} else {
			throw new IllegalStateException("Unexpected providerId=" + providerId);	
		}
		
		requestDelta().all = true;
	}
	
	/**
	 * Gets id of provider to be used for the request
	 * @param requestId "current", "forecast" or "nowcasting" 
	 */
	public String getProviderId (String requestId) {
		String providerId = null;
		if("current".equals(requestId)) {
			providerId = myCurrentProviderId;
		} else if ("forecast".equals(requestId)) {
			providerId = myForecastProviderId;
		} else if ("nowcasting".equals(requestId)) {
			// Nowcasting has no stored field; it always returns this fixed id.
			providerId = "foreca-nowcasting";
		} else {
			throw new IllegalStateException("Unexpected requestId=" + requestId);
		}
		return providerId;
	}
	
	public String getSeasonId() {
		return mySeasonId;
	}
	
	public void setSeasonId(String v) {
		if(ObjectUtils.equal(mySeasonId, v)) return;
		mySeasonId = v;
		requestDelta().all = true;
	}
	
	public StationInfo getStationInfo() {
		return myStationInfo;
	}
	
	/**
	 * May be null
	 * @param v
	 */
	public void setStationInfo(StationInfo v) {
		// Compared by reference, so an equal but different StationInfo object still replaces the
		// old one and marks stationInfo in the delta.
		if(myStationInfo == v) return;
		myStationInfo = v;
		requestDelta().stationInfo = true;
	}
	
	/**
	 * @return 1 for left-hand traffic, 2 for right-hand traffic
	 */
	public int getTrafficSide() {
		// Left-hand countries are listed in LocationConstants, and everything else defaults to
		// right-hand (2); the country id has its "gn" prefix stripped before the check.
		if(myTrafficSide != 0) return myTrafficSide;
		
		String id = LocationUtil.stripGn(getCountryId());
		
		myTrafficSide = 2;
		if(Arrays.asList(LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(id)) myTrafficSide = 1;
		
		return myTrafficSide;
	}
	
	public boolean isDemo() {
		return myIsDemo;
	}
	
	public void setDemo(boolean v) {
		if(myIsDemo == v) return;
		myIsDemo = v;
	}
	
	public void apply() {
		// Nothing is dispatched when no setter has run since the last apply().
		if(myDelta == null) return;
		DeltaEvent e;
		// The delta is taken and reset under the lock, so changes made after this point go into a
		// new delta.
		synchronized(this) {
			e = new DeltaEvent(Event.Companion.getChange(), myDelta);
			myDelta = null;
		}
		// Dispatch happens outside the lock, so listeners may call setters again without holding
		// this object's monitor.
		onChange.dispatch(e);
	}
	
	public synchronized LocationInfoDelta requestDelta() {
		if(myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	public synchronized boolean readJson(JSONObject json) {
		// A server part is created when the object was built without one.
		if(myServerInfo == null) {
			myServerInfo = new ServerLocationInfo();
		}
		JSONObject serverJson = (JSONObject)JsonUtil.getValue(json, "server", false);
		boolean isValid = myServerInfo.readJson(serverJson);
		// The user fields are read only when the server part parsed as valid; otherwise they keep
		// their previous values and false is returned.
		if(isValid) {
			myIsAutoDetected = JsonUtil.getBoolean(json, "auto", false);
			myName = JsonUtil.getString(json, "name");
			myIcao = JsonUtil.getString(json, "icao");
			myLandscapeId = JsonUtil.getString(json, "landscape");
			myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
			myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
			// Empty provider strings from storage are turned into null, matching setProviderId.
			if("".equals(myCurrentProviderId)) myCurrentProviderId = null;
			if("".equals(myForecastProviderId)) myForecastProviderId = null;
			mySeasonId = JsonUtil.getString(json, "seasonId");
			myIsDemo = JsonUtil.getBoolean(json, "demo", false);
			myStationInfo = StationInfo.fromJson(JsonUtil.getObject(json, "station"));
			// A full load marks everything changed, so the next apply() notifies listeners.
			requestDelta().all = true;
		}
		
		return isValid;
	}
	
	public synchronized void writeJson(JSONObject json) {
		JSONObject serverJson = (JSONObject)JsonUtil.getValue(json, "server", true);
		myServerInfo.writeJson(serverJson);
		// The "auto" key is written only when true; when false it is left out.
		if(myIsAutoDetected) JsonUtil.putString(json, "auto", "true");
		if("null".equals(myLandscapeId)) throw new IllegalStateException("myLandscapeId is null string");
		JsonUtil.putString(json, "name", myName);
		JsonUtil.putString(json, "icao", myIcao);
		JsonUtil.putString(json, "landscape", myLandscapeId);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
		JsonUtil.putString(json, "seasonId", mySeasonId);
		JsonUtil.putBoolean(json, "demo", myIsDemo);
		// The station object is replaced only when a station exists; with no station the key is
		// not written here.
		if(myStationInfo != null) {
			JSONObject stationJson = JsonUtil.resetObject(json, "station");
			myStationInfo.writeJson(stationJson);
		}
	}
	
	public String formatTitle() {
		String name = getName();
		ServerLocationInfo serverInfo = getServerInfo();
		// A district's title is its city's name; if the city is missing, the error is logged and
		// the location's own name is used.
		if(serverInfo.isDistrict()) {
			String cityId = LocationUtil.normalizeId(getServerInfo().getCityId());
			LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
			if(cityInfo == null) {
				Crashlytics.setString("id", getId());
				Crashlytics.setString("cityId", cityId);
				Crashlytics.logException(new IllegalStateException("cityInfo missing"));
			} else {
				name = cityInfo.getName();
			}
		}
		return name;
	}

	public String formatTitleWithSubtitle () {
		String title = formatTitle();
		String subtitle = formatSubtitle();
		// For a district this gives "CityName, DistrictName"; for other locations it gives just
		// the name.
		if(subtitle != null) title += ", " + subtitle;
		return title;
	}

	public String formatSubtitle() {
		ServerLocationInfo serverInfo = getServerInfo();		
		// Only districts have a subtitle, and it is their own name.
		if(!serverInfo.isDistrict()) return null;
		return getName();
	}
	
	@Override
	public synchronized String toString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		//leave landscapes out of the server part
		JSONObject serverJson = JsonUtil.getObject(json, "server");
		JsonUtil.putString(serverJson, "landscapes", null);
		
		String out = JsonUtil.toPrettyText(json);
		out += "\nresolvedLandscapeId=" + resolveLandscapeId();
		out += "\nisDistrict()=" + myServerInfo.isDistrict();
		out += "\ncityId=" + LocationUtil.normalizeId(myServerInfo.getCityId());
		return out;
	}

	public boolean isGermany() {
		return ObjectUtils.equal(getCountryId(), "2921044");
	}

	public boolean isWeekend(long millis) {
		boolean isWeekend = false;
		// Day numbers come from TimeUtils.getDayOfWeek: countries in the Fri-Sat set treat 6 and 7
		// as the weekend, and all others treat 7 and 1.
		int dow = TimeUtils.getDayOfWeek(millis);
		String countryId = getCountryId();
		boolean isFriSatWeekend = LocationConstants.FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId);
		if(isFriSatWeekend) {
			isWeekend = dow == 6 || dow == 7;
		}
		else {
			isWeekend = dow == 7 || dow == 1;
		}

		return isWeekend;
	}
}
