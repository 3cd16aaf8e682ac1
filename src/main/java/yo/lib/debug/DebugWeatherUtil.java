/*
 * Both entry points find the weather node, which is a "weather" child if one is present and
 * otherwise the root, and write the update time there. The forecast variant then shifts every
 * interval's start and finish, and the intervals' own finish, by a single whole-day amount. Times
 * of day therefore stay the same and only the dates move.
 */
package yo.lib.debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

/**
 * Moves the times of a saved weather document (as the server sends it) so that it reads as fresh:
 * debug and promo screens show stored weather as if it had just arrived.
 */
public class DebugWeatherUtil {
	private static final long HOUR_MS = 60 * 60 * 1000L;
	private static final long DAY_MS = 24 * HOUR_MS;

	/**
	 * Sets the current weather's update time to now.
	 */
	public static void adjustCurrentDomStartTime(JSONObject json, long now) {
		JSONObject weather = weatherNode(json);
		JsonUtil.putString(JsonUtil.getObject(weather, "updateTime", true), "value", TimeUtils.formatDateTime(now));
	}

	/**
	 * Shifts every forecast time by whole days so that the first interval falls on today at the
	 * place (timeZone in hours), and sets the update time to now.
	 */
	public static void adjustForecastDomStartTime(JSONObject json, float timeZone) {
		JSONObject weather = weatherNode(json);
		JSONObject intervals = JsonUtil.getObject(weather, "intervals", false);
		JSONArray list = JsonUtil.getArray(intervals, "interval", false);
		long now = TimeUtils.getNow();
		JsonUtil.putString(JsonUtil.getObject(weather, "updateTime", true), "value", TimeUtils.formatDateTime(now));
		// The update time is written before this check, so a document with no intervals still
		// reads as just updated.
		if (list == null || list.length() == 0) return;
		long first = 0;
		try {
			first = TimeUtils.parseDateTime(list.getJSONObject(0).getString("start"));
		} catch (JSONException e) {
			return;
		}
		// A 0 from parseDateTime is taken as an unreadable time and leaves the intervals as they
		// are.
		if (first == 0) return;
		long zoneMs = (long) (timeZone * HOUR_MS);
		// Days are counted in the place's local time by adding the offset first; floorDiv keeps
		// the count right for times before the epoch. Example: timeZone 3 gives zoneMs 10,800,000;
		// if the first interval starts two local days before today, shift is 2 × 86,400,000 ms and
		// every time moves forward two days.
		long todayLocal = Math.floorDiv(now + zoneMs, DAY_MS);
		long firstLocal = Math.floorDiv(first + zoneMs, DAY_MS);
		long shift = (todayLocal - firstLocal) * DAY_MS;
		if (shift == 0) return;
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			// Entries that are not objects are skipped.
			if (item == null) continue;
			shiftTime(item, "start", shift);
			shiftTime(item, "finish", shift);
		}
		shiftTime(intervals, "finish", shift);
	}

	private static JSONObject weatherNode(JSONObject json) {
		JSONObject weather = JsonUtil.getObject(json, "weather", false);
		return weather != null ? weather : json;
	}

	private static void shiftTime(JSONObject json, String key, long shift) {
		String s = JsonUtil.getString(json, key);
		if (s == null) return;
		long t = TimeUtils.parseDateTime(s);
		// Times that cannot be read are kept as they are rather than written back shifted.
		if (t == 0) return;
		JsonUtil.putString(json, key, TimeUtils.formatDateTime(t + shift));
	}
}
