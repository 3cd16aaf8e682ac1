/*
 * Holds the server's description of one location and converts it to and from JSON and XML
 * elements. The data covers id, name, coordinates, time zone, season map, airport code, digests,
 * landscape list, weather provider ids and an optional station. Both parsing constructors fill
 * fields through readServerNode, readJson adds provider ids and the station, and writeJson uses
 * the key names the JSON readers look up. discardDigest, setProviderId and setStationInfo raise an
 * invalid flag that stays up until apply() is called. Most members are synchronized on the
 * instance, so their reads and writes from different threads take turns.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.AppLog;
import rs.lib.geo.GeoPoint;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils2;
import rs.lib.util.ObjectUtils;
import rs.lib.xml.XmlUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.server.LandscapeServer;

public class ServerLocationInfo {
	private String myId;
	private String myName;
	private String myPath;
	private String myCityId;
	
	
	
	private String myCityDigest;
	private SeasonMap mySeasonMap;
	
	/**
	 * ICAO airport code
	 */
	private String myIcao;
	
	
	
	private String myYrnoPath;
	
	/**
	 * Set to an empty string by discardDigest, which also marks the object invalid.
	 */
	private String myDigest;
	
	private String myFeatureCode;
	
	/**
	 * Short id of the landscape whose geoname id matches this location
	 */
	private String myLandscapeId;
	/**
	 * Filled only by the JSON reader from the landscapes object; stays null when that object has
	 * no l entry or when any item in it fails to parse.
	 */
	private LandscapeItem[] myLandscapeItems;
	
	private StationInfo myStationInfo;
	
	
	/**
	 * Provider ids for the 'current' and 'forecast' requests
	 */
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private GeoPoint myEarthPosition;
	/**
	 * Raised by discardDigest, setProviderId and setStationInfo when they change something, and
	 * lowered only by apply(); setIcao and setTimeZone leave it alone.
	 */
	private boolean myIsInvalid;
	/**
	 * Starts at 0, not NaN. The readers overwrite it only when a zone string parses, so a missing
	 * zone keeps the earlier value.
	 */
	private float myTimeZone;
	
	public ServerLocationInfo () {
		// Delegates with a null object, so no field is read; with no position or season map,
		// isComplete() returns false.
		this((JSONObject)null);
	}

	public ServerLocationInfo(JSONObject json) {
		// The boolean from readServerNode is dropped, so an object without coordinates still
		// yields an instance, filled only up to the point where reading stopped.
		if(json != null)readServerNode(json);
		
	}
	
	public ServerLocationInfo (Element el) {
		if(el != null)readServerNode(el);
	}



	public synchronized String getId() {
		return myId;
	}

	
	public synchronized String getName() {
		return myName;
	}
	
	public synchronized String getPath () {
		return myPath;
	}

	public synchronized String getCityId() {
		return myCityId;
	}



	public synchronized String getCityDigest() {
		return myCityDigest;
	}

	/**
	 * Only the JSON reader drops a city id that matches the location's own id; a city id read from
	 * XML is kept as is and counts here.
	 */
	public synchronized boolean isDistrict () {
		return myCityId != null;
	}

	public synchronized String getIcao() {
		return myIcao;
	}

	/**
	 * Unlike the provider and station setters, changing the code does not raise the invalid flag.
	 */
	public synchronized void setIcao(String icao) {
		if(myIcao == icao) return;
		myIcao = icao;
	}

	public synchronized String getYrnoPath() {
		return myYrnoPath;
	}

	/**
	 * The point can be null if not specified
	 */
	public synchronized GeoPoint getEarthPosition() {
		return myEarthPosition;
	}


	public synchronized float getTimeZone() {
		return myTimeZone;
	}
	
	public synchronized void setTimeZone(float value) {
		myTimeZone = value;
	}

	public synchronized String getDigest() {
		return myDigest;
	}
	
	public synchronized void discardDigest () {
		myDigest = "";
		myIsInvalid = true;
	}

	public synchronized String getFeatureCode() {
		return myFeatureCode;
	}

	public synchronized SeasonMap getSeasonMap() {
		return mySeasonMap;
	}

	public synchronized boolean isComplete () {
		// Holds when a time zone value is set and name, position and season map are present.
		return !Float.isNaN(getTimeZone()) && getName() != null && getEarthPosition() != null && getSeasonMap() != null;
	}

	/**
	 * Fields are assigned in order, and a missing latitude or longitude returns false at that
	 * point. The id, name, path and city fields are then already replaced, while time zone, season
	 * map, airport code, digest, feature code and landscapes keep values from any earlier read.
	 * Coordinates must come before the season map because the default map depends on the latitude.
	 */
	public synchronized boolean readServerNode(JSONObject o) {
		boolean isOk = false;
		myId = JsonUtil.getString(o, "id");
		// Normalized first because the city check and the landscape lookup below both compare
		// normalized ids.
		myId = LocationUtil.normalizeId(myId);
		
		

		myName = JsonUtil.getString(o, "name");
		
		myPath = JsonUtil.getString(o, "path");
		
		
		myCityId = JsonUtil.getString(o, "city");
		// A location whose city id normalizes to its own id is not treated as a district: the
		// clash is reported through Crashlytics and the city id is dropped, so isDistrict() returns false.
		if(ObjectUtils.equal(LocationUtil.normalizeId(myId), LocationUtil.normalizeId(myCityId))){
			Crashlytics.setString("cityId", myCityId);
			Crashlytics.logException(new IllegalStateException("cityId matches regionId"));
			myCityId = null;
		}
		
		myCityDigest = JsonUtil.getString(o, "e_city_digest");
		
		
		float lat = JsonUtil.getFloatOrNaN(o, "latitude");
		float lon = JsonUtil.getFloatOrNaN(o, "longitude");
		if(Float.isNaN(lat) || Float.isNaN(lon))return false;
		myEarthPosition = new GeoPoint(lat, lon);
		
		// A zone that does not parse leaves myTimeZone unchanged instead of writing NaN.
		float timeZone = TimeUtils2.parseHours(JsonUtil.getString(o, "e_time_zone"));
		if(!Float.isNaN(timeZone))myTimeZone = timeZone;
		
		String smText = JsonUtil.getString(o, "season_map");
		
		// The default reads the latitude, so this works only because myEarthPosition was set
		// above.
		if(smText == null)smText = getDefaultSeasonMapText();
			
		
		mySeasonMap = new SeasonMap(smText);
		
		myIcao = JsonUtil.getString(o, "icao_id");
		// icao_id takes priority, and icao is read only when icao_id is absent.
		if(myIcao == null)myIcao = JsonUtil.getString(o, "icao");
		
		
		myYrnoPath = JsonUtil.getString(o, "yrno_path");
		
		myDigest = JsonUtil.getString(o, "e_digest");
		
		myFeatureCode = JsonUtil.getString(o, "feature_code");
		
		
		
		// Takes the first landscape whose normalized geoname id equals this location's id. If none
		// matches or the list is null, myLandscapeId keeps its previous value.
		myLandscapeItems = readJsonLandscapes(JsonUtil.getObject(o, "landscapes"));
		if(myLandscapeItems != null){
			int n = myLandscapeItems.length;
			for(int i = 0; i < n; i++){
				LandscapeItem item = myLandscapeItems[i];
				if(ObjectUtils.equal(item.geonameId, myId)){
					myLandscapeId = item.shortId;
					break;
				}
			}
		}

		isOk = true;
		return isOk;
	}

	/**
	 * Reads the same attributes as the JSON reader and also accepts alternates (lat/lon, timeZone,
	 * seasonMap, digest), each consulted only when the primary one is missing. Landscapes are not
	 * read here, and the city id is not compared with the location id.
	 */
	public synchronized boolean readServerNode(Element loccationEl) {
		boolean isOk = false;
		myId = XmlUtil.getAttributeOrNull(loccationEl, "id");
		myId = LocationUtil.normalizeId(myId);
		
		myName = XmlUtil.getAttributeOrNull(loccationEl, "name");
		
		myPath = XmlUtil.getAttributeOrNull(loccationEl, "path");
		
		
		myCityId = XmlUtil.getAttributeOrNull(loccationEl, "city");
		
		
		myCityDigest = XmlUtil.getAttributeOrNull(loccationEl, "e_city_digest");
		
		
		float lat = XmlUtil.getFloatAttribute(loccationEl, "latitude");
		float lon = XmlUtil.getFloatAttribute(loccationEl, "longitude");
		// The lat/lon pair replaces both values when either latitude or longitude is missing, and
		// then both of that pair must parse.
		if(Float.isNaN(lat) || Float.isNaN(lon)){
			lat = XmlUtil.getFloatAttribute(loccationEl, "lat");
			lon = XmlUtil.getFloatAttribute(loccationEl, "lon");
		}
		if(Float.isNaN(lat) || Float.isNaN(lon))return false;
		myEarthPosition = new GeoPoint(lat, lon);
		
		float timeZone = TimeUtils2.parseHours(XmlUtil.getAttributeOrNull(loccationEl, "e_time_zone"));
		if(Float.isNaN(timeZone)){
			timeZone = TimeUtils2.parseHours(XmlUtil.getAttributeOrNull(loccationEl, "timeZone"));
		}
		if(!Float.isNaN(timeZone))myTimeZone = timeZone;
		
		String smText = XmlUtil.getAttributeOrNull(loccationEl, "season_map");
		if(smText == null)smText = XmlUtil.getAttributeOrNull(loccationEl, "seasonMap");
		
		if(smText == null)smText = getDefaultSeasonMapText();
			
		
		mySeasonMap = new SeasonMap(smText);
		
		if(mySeasonMap == null){
			Crashlytics.setString("smText", smText);
			Crashlytics.logException(new IllegalStateException("mySeasonMap is null"));
		}
		
		myIcao = XmlUtil.getAttributeOrNull(loccationEl, "icao_id");
		
		myYrnoPath = XmlUtil.getAttributeOrNull(loccationEl, "yrno_path");
		
		
		
		if(myIcao == null)myIcao = XmlUtil.getAttributeOrNull(loccationEl, "icao");
		
		
		myDigest = XmlUtil.getAttributeOrNull(loccationEl, "e_digest");
		if(myDigest == null)myDigest = XmlUtil.getAttributeOrNull(loccationEl, "digest");
		
		myFeatureCode = XmlUtil.getAttributeOrNull(loccationEl, "feature_code");
		
		isOk = true;
		return isOk;
	}
	
	/**
	 * Provider ids and the station are read even when readServerNode returns false, so they can
	 * still be restored from a partial object; the returned flag reflects only the location part.
	 */
	public synchronized boolean readJson(JSONObject o) {
		boolean isOk = false;
		isOk = readServerNode(o);
		myCurrentProviderId = JsonUtil.getString(o, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(o, "forecastProviderId");
		// fromJson returns null for a null object, which replaces any earlier station.
		myStationInfo = StationInfo.fromJson(JsonUtil.getObject(o, "station"));
		return isOk;
	}	
	
	
	/**
	 * Writes coordinates as decimal strings and the time zone through formatHoursMinutes. The
	 * station goes into a nested object obtained through resetObject, and the landscapes are
	 * appended last under landscapes.l, the keys readJson and readJsonLandscapes look up.
	 */
	public synchronized void writeJson (JSONObject o) {
		JsonUtil.putString(o, "id", myId);
		
		JsonUtil.putString(o, "name", myName);
		
		JsonUtil.putString(o, "path", myPath);
		
		JsonUtil.putString(o, "city", myCityId);
		
		JsonUtil.putString(o, "e_city_digest", myCityDigest);
		
		GeoPoint p = myEarthPosition;
		if(p != null){
			JsonUtil.putString(o, "latitude", Double.toString(p.getLatitude()));
			JsonUtil.putString(o, "longitude", Double.toString(p.getLongitude()));
		}
		
		JsonUtil.putString(o, "e_time_zone", TimeUtils2.formatHoursMinutes(getTimeZone()));
		if(mySeasonMap == null){
			AppLog.logSevere("mySeasonMap is null");
		}
		// No season map is written if none was ever read, for example after the
		// default constructor or a read that stopped on missing coordinates.
		else {
			String text = mySeasonMap.toString();
			JsonUtil.putString(o, "season_map", text);
		}
		
		JsonUtil.putString(o, "icao_id", myIcao);
		
		JsonUtil.putString(o, "e_digest", myDigest);
		
		JsonUtil.putString(o, "feature_code", myFeatureCode);
		
		JsonUtil.putString(o, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(o, "forecastProviderId", myForecastProviderId);
		if(myStationInfo != null){
			JSONObject stationJson = JsonUtil.resetObject(o, "station");
			myStationInfo.writeJson(stationJson);
		}
		
		writeJsonLandscapes(o);
	}

	
	/**
	 * The l value may be an array or a single object; a single object is wrapped in a one-element
	 * array so both shapes share the loop. A JSONException on any item is logged and discards the
	 * whole list, returning null rather than a partial array. A missing v gives the default
	 * version 1.
	 */
	private LandscapeItem[] readJsonLandscapes(JSONObject o) {
		Object value = JsonUtil.getValue(o, "l");
		if(value == null)return null;
		JSONArray itemsJson = null;
		if(value instanceof JSONArray){
			itemsJson = (JSONArray)value;
		}
		else {
			itemsJson = new JSONArray();
			itemsJson.put((JSONObject)value);
		}
		ArrayList<LandscapeItem> items = new ArrayList<LandscapeItem>();
		
		int n = itemsJson.length();
		for(int i = 0; i < n; i++){
			JSONObject itemJson = null;
			
			try {
				itemJson = itemsJson.getJSONObject(i);
				LandscapeItem item = new LandscapeItem();
				item.shortId = JsonUtil.getString(itemJson, "id");
				item.name = JsonUtil.getString(itemJson, "name");
				item.geonameId = LocationUtil.normalizeId(JsonUtil.getString(itemJson, "geoname_id"));
				item.version = JsonUtil.getInt(itemJson, "v", 1);
				JSONArray viewsJson = JsonUtil.getArray(itemJson, "views");
				if(viewsJson != null){
					String[] view = new String[viewsJson.length()];
					for(int j = 0; j < view.length; j++){
						view[j] = viewsJson.getString(j);
					}
					item.views = view;
				}
				items.add(item);
			} catch (JSONException e) {
				AppLog.logException(e);
				return null;
			}
		}
		return items.toArray(new LandscapeItem[items.size()]);
	}
	
	/**
	 * An item that throws while being built is logged and skipped while the rest are still added,
	 * so the written list can be shorter than myLandscapeItems.
	 */
	private void writeJsonLandscapes(JSONObject o) {
		if(myLandscapeItems == null)return;
		JSONObject landscapesJson = JsonUtil.getObject(o, "landscapes", true);
		JSONArray json = JsonUtil.getArray(landscapesJson, "l", true);
		int n = myLandscapeItems.length;
		for(int i = 0; i < n; i++){
			LandscapeItem item = myLandscapeItems[i];
			try {
				JSONObject itemJson = new JSONObject();
				JsonUtil.putString(itemJson, "id", item.shortId);
				JsonUtil.putString(itemJson, "name", item.name);
				JsonUtil.putString(itemJson, "geoname_id", item.geonameId);
				JsonUtil.putInt(itemJson, "v", item.version);
				if(item.views != null){
					JSONArray viewsJson = new JSONArray();
					for(int j = 0; j < item.views.length; j++)viewsJson.put(item.views[j]);
					JsonUtil.putArray(itemJson, "views", viewsJson);
				}
				json.put(itemJson);
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Latitude 0 counts as northern; latitude -33.9, for example, selects the second text. Needs
	 * myEarthPosition to be non-null, and both readers call this only after setting it.
	 */
	private String getDefaultSeasonMapText() {
		boolean isNorthern = getEarthPosition().getLatitude() >= 0;
		
		return isNorthern ? "03.10 spring/06.01 summer/10.01 autumn/11.05 winter" :  "03.10 autumn/06.01 spring/08.01 autumn/11.05 summer" ;
	}
	
	/**
	 * The equality check calls getProviderId first, so an unknown request id already throws there.
	 * Only nowcasting reaches the throw below: it is a no-op when providerId equals
	 * foreca-nowcasting and an IllegalArgumentException otherwise, since that id has no stored
	 * field. A real change raises the invalid flag.
	 */
	public synchronized void setProviderId(String requestId, String providerId) {
		if(ObjectUtils.equal(getProviderId(requestId), providerId))return;
		if("current".equals(requestId))myCurrentProviderId = providerId;
		else if("forecast".equals(requestId))myForecastProviderId = providerId;
		else {
			Crashlytics.setString("requestId", requestId);
			throw new IllegalArgumentException("requestId unexpected");
		}
		
		myIsInvalid = true;
	}
	
	/**
	 * current and forecast return the stored ids, which may be null; nowcasting returns a fixed
	 * provider whatever the state; anything else, null included, records the id in Crashlytics and
	 * throws.
	 */
	public synchronized String getProviderId(String requestId) {
		String result = null;
		if("current".equals(requestId))result = myCurrentProviderId;
		else if("forecast".equals(requestId))result = myForecastProviderId;
		else if("nowcasting".equals(requestId))return "foreca-nowcasting";
		else {
			Crashlytics.setString("requestId", requestId);
			throw new IllegalArgumentException("requestId unexpected");
		}		
		return result;
	}
	
	public synchronized StationInfo getStationInfo() {
		return myStationInfo;
	}


	/**
	 * Stations with equal ids count as unchanged, so a new instance with the same id is not stored
	 * and the flag stays down. Changing to or from null does store the value and raise the flag.
	 */
	public synchronized void setStationInfo(StationInfo value) {
		if(myStationInfo == value)return;
		if(myStationInfo != null && value != null){
			if(ObjectUtils.equal(myStationInfo.getId(), value.getId()))return;
		}
		myStationInfo = value;
		myIsInvalid = true;
	}

	public static final String FEATURE_CODE_AIRP = "AIRP";
	public static final String FEATURE_CODE_ADM = "ADM";
	public static final String FEATURE_CODE_PPLX = "PPLX";
	
	
	public synchronized String getLandscapeId() {
		return myLandscapeId;
	}
	
	/**
	 * Without a matched landscape, only airport locations get a fixed landscape id and all others
	 * get null. A matched short id is passed to LandscapeServer.resolvePhotoLandscapeUrl.
	 */
	public String resolveLandscapeId() {
		if(myLandscapeId == null) {
			if(FEATURE_CODE_AIRP.equals(myFeatureCode)) return "com.yowindow.airport";
			return null;
		}
		return LandscapeServer.resolvePhotoLandscapeUrl(myLandscapeId);
	}
	
	public synchronized LandscapeItem[] getLandscapeItems() {
		return myLandscapeItems;
	}
	
	public synchronized boolean isInvalid() {
		return myIsInvalid;
	}

	public synchronized void apply() {
		myIsInvalid = false;
	}
	

	/**
	 * Equality and hashing use shortId alone, so items with the same short id but different names
	 * or views are equal. An item whose shortId is null is equal only to itself.
	 */
	public static class LandscapeItem {
		public String shortId;
		public String name;
		public String geonameId;
		public String[] views;
		public int version = 1;
		
		
		@Override
		public int hashCode () {
			return shortId.hashCode();
		}
		
		@Override
		public boolean equals (Object o) {
			if(o == null)return false;
			if(this == o)return true;
			LandscapeItem other = (LandscapeItem)o;
			if(shortId == null || other.shortId == null)return false;
			return shortId.equals(other.shortId);
		}
	}

}
