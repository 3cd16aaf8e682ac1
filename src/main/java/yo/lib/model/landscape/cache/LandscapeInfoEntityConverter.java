/*
 * Room type converters that turn landscape entity fields into text columns and back. An
 * orientation transform becomes a JSON object with a scale and a pan object holding integer x and
 * y. A String-to-Long map is stored as its Gson JSON form.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.json.JsonUtil;
import rs.lib.display.Point2;

import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.GsonUtils;

public class LandscapeInfoEntityConverter {
	public LandscapeInfoEntityConverter() {

	}


	@TypeConverter
	public static LandscapeViewInfo.OrientationInfo orientationInfoFromString(String s) {
		LandscapeViewInfo.OrientationInfo info = new LandscapeViewInfo.OrientationInfo();
		// Null or empty input gives a fresh info with no transform, never null.
		if (TextUtils.isEmpty(s)) return info;
		try {
			JSONObject obj = new JSONObject(s);

			LandscapeTransform tr = new LandscapeTransform();
			info.transform = tr;

			JSONObject panObj = JsonUtil.getObject(obj, "pan");

			info = new LandscapeViewInfo.OrientationInfo();
			// Pan coordinates are read as ints because the writer rounds them before storing.
			tr.pan = new Point2(JsonUtil.getInt(panObj, "x"), JsonUtil.getInt(panObj, "y"));
			tr.scale = JsonUtil.getFloatOrNaN(obj, "scale");
			info.transform = tr;
		} catch (JSONException e) {
			AppLog.logException(e);
		}
		return info;
	}

	@TypeConverter
	public static String stringFromOrientationInfo(LandscapeViewInfo.OrientationInfo info) {
		LandscapeTransform tr = info.transform;
		JSONObject obj = new JSONObject();
		// A missing transform is stored as a NULL column.
		if (tr == null) return null;
		JsonUtil.putDouble(obj, "scale", tr.scale);
		JSONObject panObj = JsonUtil.resetObject(obj, "pan");
		// Math.round stores the nearest integer, e.g. a pan x of 12.6 is saved as 13.
		JsonUtil.putInt(panObj, "x", Math.round(tr.pan.getX()));
		JsonUtil.putInt(panObj, "y", Math.round(tr.pan.getY()));
		return obj.toString();
	}

	@TypeConverter
	public static Map<String, Long> timestampMapToFromString(String string) {
		// Empty input, or JSON that Gson parses to null, gives a new empty HashMap that callers
		// can modify.
		if (TextUtils.isEmpty(string)) return new HashMap<>();
		Map<String, Long> map = GsonUtils.fromJson(string, new TypeToken<HashMap<String, Long>>(){});
		if (map == null) return new HashMap<>();
		return map;
	}

	@TypeConverter
	public static String stringFromTimestampMap(Map<String, Long> map) {
		Gson gson = new Gson();
		return gson.toJson(map, new TypeToken<HashMap<String, Long>>() {}.getType());
	}
}
