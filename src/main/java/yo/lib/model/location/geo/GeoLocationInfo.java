/*
 * Keeps the remembered geo state behind a single lock, since every getter and setter is
 * synchronized. A setter that really changes a value marks a pending LocationInfoDelta instead of
 * firing an event. Callers can run several setters and then call apply(), which takes the delta
 * under the lock and dispatches it after releasing the lock. readJson and writeJson round-trip the
 * same fields, and a read always marks everything as changed.
 */
package yo.lib.model.location.geo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import rs.lib.core.event.Event;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.LocationInfoDelta;

/**
 * What is known about the place the device is in ("#home" when geo location is on): the location
 * id found for it and when, its coordinates, and the user's own choices for it (landscape, season,
 * weather providers). Setters collect the changes; apply() dispatches them once on onChange.
 */
public class GeoLocationInfo {
	/**
	 * Listeners get a DataEvent whose data is the LocationInfoDelta collected since the previous
	 * apply().
	 */
	public EventDispatcher onChange = new EventDispatcher();

	private String myLocationId;
	private long myLocationIdTimestamp;
	/**
	 * NaN means the coordinate is unknown; writeJson leaves it out then.
	 */
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLandscape;
	private String mySeasonId;
	/**
	 * Holds only non-null provider ids, so a missing key means the location's default provider.
	 */
	private Map<String, String> myProviderIds = new HashMap<>();
	/**
	 * Null while nothing has changed. requestDelta() creates it on the first change and apply()
	 * clears it.
	 */
	private LocationInfoDelta myDelta;

	public GeoLocationInfo() {
	}

	public synchronized String getLocationId() {
		return myLocationId;
	}

	/**
	 * A new id also records the time it was found.
	 */
	public synchronized void setLocationId(String id) {
		// An equal id (null-safe comparison) is a no-op, so the timestamp keeps the time the
		// current id was first found.
		if (ObjectUtils.equal(myLocationId, id)) return;
		myLocationId = id;
		myLocationIdTimestamp = TimeUtils.getNow();
		requestDelta().all = true;
	}

	public synchronized long getLocationIdTimestamp() {
		return myLocationIdTimestamp;
	}

	public synchronized double getLatitude() {
		return myLatitude;
	}

	public synchronized double getLongitude() {
		return myLongitude;
	}

	public synchronized void setCoordinates(double latitude, double longitude) {
		// Compares exactly. NaN never equals NaN, so passing NaN coordinates marks a change every
		// time.
		if (myLatitude == latitude && myLongitude == longitude) return;
		myLatitude = latitude;
		myLongitude = longitude;
		requestDelta().all = true;
	}

	public synchronized String getLandscape() {
		return myLandscape;
	}

	public synchronized void setLandscape(String landscapeId) {
		// Only a landscape change sets the narrower landscape flag; every other setter marks all.
		if (ObjectUtils.equal(myLandscape, landscapeId)) return;
		myLandscape = landscapeId;
		requestDelta().landscape = true;
	}

	public synchronized String getSeasonId() {
		return mySeasonId;
	}

	public synchronized void setSeasonId(String seasonId) {
		if (ObjectUtils.equal(mySeasonId, seasonId)) return;
		mySeasonId = seasonId;
		requestDelta().all = true;
	}

	/**
	 * @param requestId "current" or "forecast"
	 * @return the provider chosen for the request here, null for the location's default
	 */
	public synchronized String getProviderId(String requestId) {
		return myProviderIds.get(requestId);
	}

	public synchronized void setProviderId(String requestId, String providerId) {
		// A null providerId removes the entry. Resetting a request that has no entry matches null
		// here and does nothing.
		if (ObjectUtils.equal(myProviderIds.get(requestId), providerId)) return;
		if (providerId == null) {
			myProviderIds.remove(requestId);
		} else {
			myProviderIds.put(requestId, providerId);
		}
		requestDelta().all = true;
	}

	/**
	 * Created lazily so that several setters before one apply() share a single delta. Callers
	 * already hold the lock.
	 */
	private LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Dispatches the collected changes, if any, outside the lock.
	 */
	public void apply() {
		DataEvent e;
		synchronized (this) {
			// Nothing pending, so no event is sent.
			if (myDelta == null) return;
			e = new DataEvent(Event.Companion.getChange(), myDelta);
			// Cleared under the lock, so any change made after this point goes into a new delta
			// and a later event.
			myDelta = null;
		}
		// The lock is not held while listeners run.
		onChange.dispatch(e);
	}

	/**
	 * Reads the stored state. lastGeoLocation is the older form that held only the last found
	 * place; it is read when geoLocation is missing.
	 */
	public synchronized void readJson(JSONObject geoLocation, JSONObject lastGeoLocation) {
		// geoLocation wins whenever it is present, even if lastGeoLocation also exists. When both
		// are null the current state is kept and no change is marked.
		JSONObject json = geoLocation != null ? geoLocation : lastGeoLocation;
		if (json == null) return;
		myLocationId = JsonUtil.getString(json, "locationId");
		String timestamp = JsonUtil.getString(json, "locationIdTimestamp");
		// A missing timestamp reads as 0. writeJson skips a 0 timestamp, so the absence survives a
		// round trip.
		myLocationIdTimestamp = timestamp == null ? 0 : TimeUtils.parseDateTime(timestamp);
		myLatitude = JsonUtil.getDouble(json, "latitude");
		myLongitude = JsonUtil.getDouble(json, "longitude");
		myLandscape = JsonUtil.getString(json, "landscape");
		mySeasonId = JsonUtil.getString(json, "seasonId");
		// Providers are replaced, not merged: entries absent from the JSON are dropped.
		myProviderIds.clear();
		JSONObject providers = JsonUtil.getObject(json, "providers", false);
		if (providers != null) {
			Iterator<String> keys = providers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = JsonUtil.getString(providers, key);
				// Null values are skipped, so the map never holds null.
				if (value != null) myProviderIds.put(key, value);
			}
		}
		// A read always reports a full change, even when the values equal the previous ones. The
		// event is sent only on the next apply().
		requestDelta().all = true;
	}

	public synchronized void writeJson(JSONObject json) {
		JsonUtil.putString(json, "locationId", myLocationId);
		if (myLocationIdTimestamp != 0) {
			JsonUtil.putString(json, "locationIdTimestamp", TimeUtils.formatDateTime(myLocationIdTimestamp));
		}
		if (!Double.isNaN(myLatitude)) JsonUtil.putDouble(json, "latitude", myLatitude);
		if (!Double.isNaN(myLongitude)) JsonUtil.putDouble(json, "longitude", myLongitude);
		JsonUtil.putString(json, "landscape", myLandscape);
		JsonUtil.putString(json, "seasonId", mySeasonId);
		// Writes the providers object only when it is non-empty. readJson treats a missing object
		// as "no providers".
		if (!myProviderIds.isEmpty()) {
			JSONObject providers = new JSONObject();
			for (Map.Entry<String, String> entry : myProviderIds.entrySet()) {
				JsonUtil.putString(providers, entry.getKey(), entry.getValue());
			}
			JsonUtil.putObject(json, "providers", providers);
		}
	}

	@Override
	public synchronized String toString() {
		return "GeoLocationInfo{locationId=" + myLocationId + ", latitude=" + myLatitude + ", longitude=" + myLongitude
				+ ", landscape=" + myLandscape + ", seasonId=" + mySeasonId + ", providers=" + myProviderIds + "}";
	}
}
