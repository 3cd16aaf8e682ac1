/*
 * Holds one location id whose accessors all synchronize on the instance, and reads or writes it
 * under the JSON key locationId.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

public class IpLocationInfo {

	private String myLocationId = null;

	public IpLocationInfo () {
	}
	
	synchronized public void setLocationId(String locationId) {
		if (ObjectUtils.equal(myLocationId, locationId)) return;
		myLocationId = locationId;
	}
	
	synchronized public String getLocationId() {
		return myLocationId;
	}

	/**
	 * Returns false only for a null object; otherwise the id is overwritten with whatever JsonUtil
	 * yields for the key.
	 */
	synchronized public boolean readJson(JSONObject jo) {
		if (jo == null) return false;
		
		myLocationId = JsonUtil.getString(jo, "locationId");
		
		return true;
	}
	
	synchronized public void writeJson(JSONObject jo) {
		JsonUtil.putString(jo, "locationId", myLocationId);
	}
}
