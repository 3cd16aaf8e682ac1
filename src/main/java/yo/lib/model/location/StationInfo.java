/*
 * Parses and writes a weather station record: id, name and optional position, with a flag for
 * personal weather stations. Instances come only from fromJson, which returns null when given no
 * JSON. writeJson emits the id in its prefixed form and no type, so a later read finds the prefix
 * and sets the flag again.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.event.BaseItem;
import rs.lib.geo.GeoPoint;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

public class StationInfo extends BaseItem {
	public static final String PWS_PREFIX = "pws:";
	
	/**
	 * Station type marking a personal weather station
	 */
	public static final String TYPE_PWS = "pws";
	
	private String myId;
	private String myCleanId = null;
	private String myName;
	private GeoPoint myEarthPosition;
	private boolean myIsPws = false;
	
	private StationInfo() {
		
	}
	
	public static StationInfo fromJson (JSONObject json) {
		StationInfo result = new StationInfo();
		return result.readJson(json)  ? result : null;
	}
	
	public synchronized String getName() {
		return myName;
	}
	
	public synchronized void setName(String name) {
		myName = name;
	}
	
	/**
	 * The flag is set when pws: appears in the id or when the type is pws. With id ABC and type
	 * pws, myId becomes pws:ABC and myCleanId ABC; id pws:ABC with no type gives the same result.
	 * A null id while myId is still null returns at the equality check.
	 */
	private synchronized void setId(String id, String type) {
		if(ObjectUtils.equal(myId, id))return;
		myId = id;
		int i = myId.indexOf(PWS_PREFIX);
		myCleanId = myId;
		if(i != -1){
			myCleanId = myId.substring(PWS_PREFIX.length());
			myIsPws = true;
		}
		
		if(ObjectUtils.equal(type, TYPE_PWS)){
			myIsPws = true;
			myId = PWS_PREFIX + myId;
		}
	}
	
	public synchronized String getId() {
		return myId;
	}
	
	public synchronized String getCleanId() {
		return myCleanId;
	}
	
	public synchronized GeoPoint getEarthPosition() {
		return myEarthPosition;
	}

	/**
	 * Returns false only for a null object. Missing coordinates leave the position null rather
	 * than failing the read.
	 */
	public synchronized boolean readJson(JSONObject json) {
		boolean isOk = false;
		if(json == null)return false;
		isOk = true;
		setId(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "type"));
		myName = JsonUtil.getString(json, "name");
		float lat = JsonUtil.getFloatOrNaN(json, "latitude");
		float lon = JsonUtil.getFloatOrNaN(json, "longitude");
		if(!(Float.isNaN(lat) || Float.isNaN(lon))){
			myEarthPosition = new GeoPoint(lat, lon); 
		}
		
		return isOk;
	}
	
	public synchronized void writeJson (JSONObject o) {
		JsonUtil.putString(o, "id", myId);
		JsonUtil.putString(o, "name", myName);
		GeoPoint p = myEarthPosition;
		if(p != null){
			JsonUtil.putString(o, "latitude", Double.toString(p.getLatitude()));
			JsonUtil.putString(o, "longitude", Double.toString(p.getLongitude()));
		}
	}
	
	public synchronized boolean isPws() {
		return myIsPws;
	}
	
	@Override
	public String toString(){
		return "id=" + myId + ", name=" + myName;
	}
}
