/*
 * Static helpers that read and write values in org.json trees without checked exceptions: most
 * lookups log a JSONException through AppLog and return null, NaN or a caller default, and most
 * puts skip a null target. Reads go through getValue, which walks slash-separated paths and can
 * create missing objects along the way. getArray, getObject, getKeys and resetObject build on it.
 * Stream and asset readers parse a whole document into a JSONObject, and toText/toPrettyText turn
 * one back into text.
 */
package rs.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.util.ObjectUtils;
import rs.lib.util.PathUtil;

public class JsonUtil {

	public static JSONArray getArray(JSONObject parent, String name) {
		return getArray(parent, name, false);
	}

	/**
	 * A single object stored under name becomes a one-element array that is written back to
	 * parent, so later reads see an array. A string or number there throws with a dump of parent.
	 * When nothing is found, create stores and returns a new empty array; otherwise the result is
	 * null.
	 */
	public static JSONArray getArray(JSONObject parent, String name, boolean create) {
		JSONArray a = null;
		Object node = getValue(parent, name);
		if (node instanceof JSONObject) {
			a = new JSONArray();
			a.put(node);
			try {
				parent.put(name, a);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		} else if (node instanceof JSONArray) {
			a = (JSONArray) node;
		} else if (node != null) {
			throw new RuntimeException("unexpected, name=" + name + ", parent...\n" + toText(parent));
		} else if (create) {
			a = new JSONArray();
			try {
				parent.put(name, a);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}

		return a;
	}

	public static JSONObject getObject(JSONObject parent, String name) {
		return getObject(parent, name, false);
	}

	/**
	 * A missing value gives null, or a new empty object when create is set. A value of another
	 * type is logged as severe; debug builds then throw, other builds return null.
	 */
	public static JSONObject getObject(JSONObject parent, String name, boolean create) {
		JSONObject json = null;
		Object value = getValue(parent, name, create);
		if (value == null) {
			json = null;
		} else if (value instanceof JSONObject) {
			json = (JSONObject) value;
		} else {
			String message = "child is not a JSONObject, path=" + name + ", parent...\n" + toText(parent);
			AppLog.logSevere(message);
			if (BuildFlags.debugMode) {
				throw new IllegalArgumentException(message);
			}
		}

		return json;
	}

	public static Object getValue(JSONObject parent, String path) {
		return getValue(parent, path, false);
	}

	/**
	 * A null parent gives null and a null path gives parent itself. A path like "a/b/c" is walked
	 * one segment at a time. Each intermediate value must be a JSONObject or the walk logs and
	 * returns null, while the last value is returned whatever its type. With create, each missing
	 * segment gets a new empty object, so on {} the path "a/b" leaves {"a":{"b":{}}} and returns
	 * the inner object.
	 */
	public static Object getValue(JSONObject parent, String path, boolean create) {
		if (parent == null) {
			return null;
		} else if (path == null) {
			return parent;
		}

		JSONObject json = parent;
		try {
			if (path.indexOf("/") != -1) {
				String[] segments = path.split("/");
				Object value = null;
				for (int i = 0; i < segments.length; i++) {
					String segment = segments[i];
					value = json.has(segment) ? json.get(segment) : null;
					if (value == null && create) {
						value = new JSONObject();
						json.put(segment, value);
					}
					// Only reached without create: a missing segment ends the walk and null is
					// returned.
					if (value == null) {
						json = null;
						break;
					}
					if (i != segments.length - 1) {
						if (!(value instanceof JSONObject)) {
							json = null;
							AppLog.logSevere("node is not JSONObject, path=" + segment);
							return null;
						}
						json = (JSONObject) value;
					}
				}

				return value;
			} else {
				Object value = json.has(path) ? json.get(path) : null;
				if (value == null && create) {
					value = new JSONObject();
					json.put(path, value);
				}
				return value;
			}
		} catch (JSONException exception) {
			String stackTrace = ObjectUtils.stackTraceToString(exception);
			AppLog.logSevere(stackTrace);
			json = null;
			return null;
		}
	}

	/**
	 * Needs a non-null parent; true when it holds at least one key.
	 */
	public static Boolean hasKeys(JSONObject parent) {
		Iterator<?> i = parent.keys();
		return i.hasNext() ? true : false;
	}

	public static String getString(JSONObject json, String name) {
		return getStringOrDefault(json, name, null);
	}

	/**
	 * A null json or an absent key yields default1. A present value that getString rejects is
	 * logged and also leaves default1.
	 */
	public static String getStringOrDefault(JSONObject json, String name, String default1) {
		String value = default1;
		if (json != null && json.has(name)) {
			try {
				value = json.getString(name);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}

		return value;
	}

	public static Object getStringOrNull(JSONObject json, String name) {
		return getStringOrDefault(json, name, null);
	}
	
	public static float getFloatOrNaN(JSONObject json, String name) {
		return getFloat(json, name, Float.NaN);
	}
	
	/**
	 * The value is read as a string and converted by ObjectUtils.parseFloat. An absent key gives
	 * defaultValue, but a JSONException returns NaN whatever the default.
	 */
	public static float getFloat(JSONObject json, String name, float defaultValue) {
		float value = defaultValue;
		try {
			if (json != null && json.has(name)) {
				value = ObjectUtils.parseFloat(json.getString(name));
			}
		} catch (JSONException e) {
			AppLog.logException(e);
			return Float.NaN;
		}

		return value;
	}

	/**
	 * NaN marks an absent or unreadable value, which matches putDouble removing the key for NaN.
	 */
	public static double getDouble(JSONObject json, String name) {
		double value = Double.NaN;
		if (json != null && json.has(name)) {
			try {
				value = json.getDouble(name);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}

		return value;
	}

	public static final int getInt(JSONObject json, String name) {
		return getInt(json, name, -1);
	}

	/**
	 * Reads the value as a string and parses it as a decimal int. "12" gives 12, while "1.5" fails
	 * to parse, is reported through AppLog.assertFailed and leaves defaultValue. The two-argument
	 * form uses -1 as its default.
	 */
	public static final int getInt(JSONObject json, String name, int defaultValue) {
		int value = defaultValue;
		String s = getString(json, name);
		if (s != null) {
			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				AppLog.assertFailed("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + name + ", value=" + s);
			}
		}

		return value;
	}

	/**
	 * Same string-then-parse approach as getInt, using Long.parseLong.
	 */
	public static long getLong(JSONObject json, String name, long defaultValue) {
		long value = defaultValue;
		String s = getString(json, name);
		if (s != null) {
			try {
				value = Long.parseLong(s);
			} catch (NumberFormatException e) {
				AppLog.assertFailed("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + name + ", value=" + s);
			}
		}

		return value;
	}

	/**
	 * An absent key, or a value getBoolean rejects, leaves initialValue.
	 */
	public static boolean getBoolean(JSONObject json, String name, boolean initialValue) {
		boolean value = initialValue;
		if (json != null && json.has(name)) {
			try {
				value = json.getBoolean(name);
			} catch (JSONException e) {
				AppLog.logException(e);
			}

		}

		return value;
	}

	/**
	 * Like the put helpers below it, ignores a null json and logs a JSONException from put instead
	 * of throwing it.
	 */
	public static void putString(JSONObject json, String name, String value) {
		if (json == null) {
			return;
		}

		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	public static void putInt(JSONObject json, String name, int value) {
		if (json == null) {
			return;
		}

		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	public static void putLong(JSONObject json, String name, long value) {
		if (json == null) {
			return;
		}

		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	public static void putDouble(JSONObject json, String name, double value) {
		if (json == null) {
			return;
		}

		// org.json rejects NaN as a number, so NaN removes the key instead; getDouble then reads
		// it back as NaN.
		if (Double.isNaN(value)) {
			json.remove(name);
			return;
		}

		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	public static void putBoolean(JSONObject json, String name, boolean value) {
		if (json == null) {
			return;
		}

		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	public static void putArray(JSONObject json, String name, JSONArray value) {
		if (json == null) {
			return;
		}

		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	public static void putObject(JSONObject json, String name, JSONObject value) {
		if (json == null) {
			return;
		}

		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Unlike putObject this has no null check, so a null json throws NullPointerException.
	 */
	public static void putObject2(JSONObject json, String name, JSONObject value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	public static void putArray2(JSONObject json, String name, JSONArray value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Writes compact JSON through a PrintWriter using the platform default charset. The writer is
	 * flushed but not closed, so stream stays open for the caller. A null json writes nothing.
	 */
	public static void writeTo(OutputStream stream, JSONObject json) {
		if (json == null) {
			return;
		}

		PrintWriter w = new PrintWriter(stream);
		w.write(json.toString());
		w.flush();
	}

	/**
	 * Reads the whole stream in 8096-char chunks with the default charset, then parses it. An
	 * empty stream returns null, and the stream is not closed here.
	 */
	public static JSONObject readObject(InputStream stream) {
		String str;
		InputStreamReader reader = new InputStreamReader(stream);

		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8096];
		int readChars = 0;
		try {
		while ((readChars = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, readChars);
		}
		str = builder.toString();
		return "".equals(str) ? null : new JSONObject(str);
		} catch (IOException | JSONException e) {
			// Read and parse failures are rethrown unchecked, as before.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens the file through the Engine's assets, sizes the buffer from available() and decodes it
	 * as UTF-8 before parsing. The stream is closed once parsing succeeds, and read or parse
	 * errors propagate as checked exceptions.
	 */
	public static JSONObject readAssetObject(String path) throws IOException, JSONException {
		InputStream is = null;
		is = Engine.getInstance().getAssets().open(path);
		int size = is.available();

		byte[] buffer = new byte[size];

		is.read(buffer);

		String json = new String(buffer, "UTF-8");
		JSONObject result = new JSONObject(json);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String toText(JSONObject o) {
		if (o == null) {
			return null;
		}

		return o.toString();
	}

	/**
	 * Indents by four spaces; a null object or a formatting failure gives null.
	 */
	public static String toPrettyText(JSONObject o) {
		if (o == null) {
			return null;
		}
		try {
			return o.toString(4);
		} catch (JSONException e) {
			AppLog.logException(e);
		}

		return null;
	}

	/**
	 * A JSONArray is returned as is; any other value becomes the only element of a new array.
	 */
	public static JSONArray toArray(Object value) {
		JSONArray array;
		if (value instanceof JSONArray) {
			array = (JSONArray) value;
		} else {
			array = new JSONArray();
			array.put(value);
		}

		return array;
	}

	/**
	 * Any existing value is first removed with removePath. getValue with create then stores and
	 * returns a new empty JSONObject, creating missing parents along the way.
	 */
	public static JSONObject resetObject(JSONObject json, String path) {
		if (getValue(json, path, false) != null) {
			removePath(json, path);
		}

		JSONObject result = (JSONObject) getValue(json, path, true);

		return result;
	}

	/**
	 * The parent of path, found through PathUtil and getValue, must be an existing JSONObject;
	 * otherwise the cast or the remove call throws.
	 */
	public static void removePath(JSONObject json, String path) {
		((JSONObject) getValue(json, PathUtil.getParentPath(path))).remove(PathUtil.getLastSegment(path));
	}

	/**
	 * An index outside the array makes get throw a JSONException, which is logged and turned into
	 * null.
	 */
	public static Object getItem(JSONArray array, int index) {
		Object result = null;
		try {
			result = array.get(index);
		} catch (JSONException e) {
			AppLog.logException(e);
		}
		return result;
	}

	/**
	 * An item that is not a JSONObject throws ClassCastException; a failed lookup gives null.
	 */
	public static JSONObject getObjectItem(JSONArray array, int index) {
		return (JSONObject) getItem(array, index);
	}

	/**
	 * names() supplies the child's keys and toJSONArray maps them to their values, so the result
	 * holds values in key order. A child {"a":1,"b":2} yields the values 1 and 2. An empty child
	 * gives an empty array, and a missing child gives null unless create makes an empty one.
	 */
	public static JSONArray getKeys(JSONObject parent, String name, boolean create) {
		JSONArray result;
		JSONObject o = getObject(parent, name, create);
		if (o == null) {
			result = null;
		} else {
			result = o.names();
			if (result == null) {
				result = new JSONArray();
			} else {
				try {
					result = o.toJSONArray(result);
				} catch (JSONException e) {
					AppLog.logException(e);
					result = new JSONArray();
				}
			}
		}

		return result;
	}

	/**
	 * Null text gives null; malformed text is logged and also gives null.
	 */
	public static JSONObject parseObject(String text) {
		JSONObject result = null;
		if (text == null) return result;
		try {
			result = new JSONObject(text);
		} catch (JSONException e) {
			AppLog.logException(e);
		}

		return result;
	}
}
