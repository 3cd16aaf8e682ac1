/*
 * Describes one request for server location info: a location id, optional coordinates, and
 * force-update and background flags. The constructor strips a leading gn prefix and rejects the
 * home id, so a request can never carry the home id.
 */
package yo.lib.model.location;

import rs.lib.AppLog;

public class ServerLocationInfoRequest {
	private String myId;
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private boolean myIsValid = false;
	private boolean myIsForceUpdate = false;
	
	public boolean background;
	public String clientItem;

	/**
	 * For example, gn 123 becomes 123, and the home-id check runs after stripping. The request is
	 * marked valid even for a null id.
	 */
	public ServerLocationInfoRequest(String id) {
		if(id != null){
			if(id.indexOf("gn ") == 0){
				id = id.substring("gn ".length());
			}
			
		}
		
		if(Location.ID_HOME.equals(id))throw new RuntimeException("Unexpected locationId: " + id); 
		myId  = id;
		myIsValid = true;
	}
	
	public String getId() {
		return myId;
	}
	
	/**
	 * A NaN in either coordinate is logged and ignored, leaving any earlier pair in place.
	 */
	public void setCoordinates (float lat, float lon) {
		if(Float.isNaN(lat) || Float.isNaN(lon)){
			AppLog.logSevere("setCoordinates(), unexpected params, lat=" + (lat) + ", lon=" + (lon));
			return;
		}
		myLatitude = lat;
		myLongitude = lon;
		myIsValid = true;
	}
	
	public boolean haveCoordinates () {
		// Float fields start at NaN, so this is false until setCoordinates is called.
		return !(Float.isNaN(myLatitude) || Float.isNaN(myLongitude));
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}
	
	public boolean isValid () {
		return myIsValid;
	}
	
	public void setForceUpdate (boolean isForceUpdate) {
		myIsForceUpdate = isForceUpdate;
	}
	
	public boolean isForceUpdate () {
		return myIsForceUpdate;
	}
	
	private boolean myIsBackground;
	
	/**
	 * Uses its own field, independent of the public background field.
	 */
	public void setBackground(boolean value) {
		myIsBackground = value;
	}
	
	public boolean isBackground() {
		return myIsBackground;
	}
	
	public static final String AUTO = "auto";

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		if(myId != null){
			sb.append("id  \"").append(myId).append("\"");
		}
		else if(!(Float.isNaN(myLatitude) && Float.isNaN(myLongitude))){
			sb.append("lat=").append(myLatitude).append(", lon=").append(myLongitude);
		}
		else {
			sb.append("valid=").append(myIsValid);
		}
		return sb.toString();
	}
	

}
