/*
 * Keeps one process-wide map from location id, stored without its "gn:" prefix, to LocationInfo,
 * reached through the lazily created geti() singleton. put() checks that an entry is complete and
 * that a district's city is already present, so cities must be added before their districts.
 * Adding fires onInfoAdded and a change event, removing by object fires onInfoRemoved, and apply()
 * fires onChange for listeners that want a batch signal.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.text.Indenter;
import rs.lib.event.BaseItem;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

/**
 * stores all information about currently available locations in the app in a map
 * partially initialized object can be returned, that's why check LocationInfo.isComplete
 */
public class LocationInfoCollection extends BaseItem {
	/**
	 * Created on first geti() call; the constructor only logs if a second instance is made.
	 */
	private static LocationInfoCollection ourInstance;
	public EventDispatcher onChange = new EventDispatcher();
	public EventDispatcher<LocationInfo> onInfoAdded = new EventDispatcher<LocationInfo>();
	public EventDispatcher<LocationInfo> onInfoRemoved = new EventDispatcher<LocationInfo>();
	/**
	 * Keys are ids with the "gn:" prefix removed, so lookups must strip it the same way.
	 */
	private Map<String, LocationInfo> myMap;
	
	public LocationInfoCollection() {
		if(ourInstance != null) AppLog.logSevere("LocationInfoCollection() called for the second time");
		myMap = new HashMap<String, LocationInfo>();
	}
	
	/**
	 * Put location information. If there is mapping already, it gets overridden
	 * @param info
	 */
	public synchronized void put(LocationInfo info) {
		if(info == null) {
			throw new IllegalStateException("info is null");
		}	
		ServerLocationInfo serverInfo = info.getServerInfo();
		if(serverInfo == null) {
			throw new IllegalStateException("ServerInfo is null");
		}
		String id = info.getId();
		if(id == null) {
			throw new IllegalStateException("id is null, info...\n" + info);
		}
		// The prefix is stripped only when the id starts with "gn:", e.g. "gn:123" becomes key
		// "123".
		if (id.indexOf("gn:") == 0) {
			id = id.substring("gn:".length());
		}		
		// A district is rejected unless its city is already stored, which keeps resolveLandscapeId
		// and formatTitle lookups working.
		if(serverInfo.isDistrict()) {
			String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
			LocationInfo cityInfo = geti().get(cityId);
			if(cityInfo == null) {
				Crashlytics.setString("locationId", info.getId());
				Crashlytics.setString("cityId", cityId);
				throw new IllegalStateException("cityInfo missing");
			}
		}
		// An existing entry with the same key is replaced, and both events still fire.
		myMap.put(id, info);
		onInfoAdded.dispatch(info);
		dispatchEvent(new Event(Event.Companion.getChange()));
	}
	
	public synchronized void remove (LocationInfo info) {
		String id = LocationUtil.stripGn(info.getId());
		// A missing key fails the check, and no removal event is sent.
		boolean success = myMap.remove(id) != null;
		AppLog.logFormatted("LocationInfoCollection", "remove %s success %b", info.getId(), success);
		ObjectUtils.check(success, "No mapping found for " + info.getId());
		if(success) onInfoRemoved.dispatch(info);
	}
	
	public synchronized LocationInfo get(String id) {
		if(id == null) return null;
		
		String key = LocationUtil.stripGn(id);
		return myMap.get(key);
	}

	public synchronized void remove(String id) {
		// Unlike remove(LocationInfo), this variant sends no onInfoRemoved event.
		String k = LocationUtil.stripGn(id);;
		myMap.remove(k);
	}
	
	public synchronized static LocationInfoCollection geti() {
		// Locks on the class rather than the instance, so it does not share the lock used by the
		// instance methods.
		if(ourInstance == null) {
			ourInstance = new LocationInfoCollection();
		}
		return ourInstance;
	}

	public synchronized Set<String> cloneCollectedIds() {
		// Returns a new set of normalized ids; changing it does not affect the map.
		Set<String> r = new HashSet<String>();
		Set<String> set = myMap.keySet();
		for(String id: set) {
			id = LocationUtil.normalizeId(id);
			r.add(id);
		}
		return r;
	}
	
	public void apply() {
		// Sends a null payload; put() does not call this, so callers decide when onChange fires.
		onChange.dispatch(null);
	}

	public synchronized static String getDefaultId() {
		return "5128581";
	}
	
	/**
	 * Returns the map itself, read without the lock.
	 */
	public Map<String, LocationInfo> getMap() {
		return myMap;
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer();
      	Iterator<Map.Entry<String, LocationInfo>> i = LocationInfoCollection.geti().getMap().entrySet().iterator();
        	while(i.hasNext()) {
	       	Map.Entry<String, LocationInfo> e = i.next();
    	   	String k = LocationUtil.normalizeId(e.getKey());
    	   	LocationInfo v = e.getValue();
    	   	b.append(k + ", " + v.getName() + "\n" + Indenter.instance.indent(v.toString()) + "\n\n");
		}
        return b.toString();
	}

}
