package yo.lib.model.location.database;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;

import yo.lib.model.location.LocationInfo;

/**
 * Type Converters help to use custom data types configured by the Room persistence library.
 * We will need to convert our LocationInfo data source type into a String type for storage in
 * the Location table.
 */
public class EntityTypeConverter {

    /**
     * Returns null when the string is not valid JSON, so callers must handle a missing
     * LocationInfo.
     */
    public static LocationInfo locationInfoFromString(String string) {
        LocationInfo locationInfo = null;
        try {
            JSONObject json = new JSONObject(string);
            locationInfo = new LocationInfo(null);
            locationInfo.readJson(json);
        } catch (JSONException e) {
            AppLog.logException(e);
            locationInfo = null;
        }
        return locationInfo;
    }

    public static String stringFromLocationInfo(LocationInfo locationInfo) {
        // locationInfo must be non-null; the result is always a JSON object string and is never
        // null.
        JSONObject json = new JSONObject();
        locationInfo.writeJson(json);
        return json.toString();
    }

}
