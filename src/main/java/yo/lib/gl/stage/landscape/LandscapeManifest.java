/*
 * Holds a landscape's metadata (type, name, version, format version, publish flag), optional
 * per-orientation pivot and undisclosed size, and a list of view manifests whose first entry is
 * the default view. readJson fills every field from a JSON object and rebuilds the view list, and
 * writeJson writes the fields back. loadJson/saveJson and deserialize/serializeToString wrap these
 * two for streams and strings. Field access from the JSON methods, the orientation getters and
 * setters, type and name is synchronized on the instance. Version, format version, the publish
 * flag and the view list are read without that lock.
 */
package yo.lib.gl.stage.landscape;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

/*
landscape manifest JSON
{
    "type":"",
    "name": "",
    "version":"",
    "formatVersion":"",
    "allowPublish": "",
    // view params per orientation
    "portrait": {
      "pivot": { "x": 0, "y": 0 },
      "undisclosedSize": { "width": 0, "height": 0 }
    },
    "landscape": {
      "pivot": { "x": 0, "y": 0 },
      "undisclosedSize": { "width": 0, "height": 0 }
    },

    "views":[

    ]

}*/

public class LandscapeManifest {
	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
	public static final int CURRENT_FORMAT_VERSION = 2;
	public static final int DEFAULT_VERSION = 1;
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	/**
	 * Null means no view parameters are stored for that orientation; writeJson then leaves the
	 * "portrait" or "landscape" key out.
	 */
	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;
	/**
	 * Index 0 is always the default view: the constructor adds one, and readJson adds the
	 * root-object view before any array entries.
	 */
	private ArrayList<LandscapeViewManifest> myViews = new ArrayList<>();
	private int myVersion = DEFAULT_VERSION;
	/**
	 * New manifests carry the current format, but readJson falls back to 1 when the JSON has no
	 * formatVersion.
	 */
	private int myFormatVersion = CURRENT_FORMAT_VERSION;
	private String myType = null;
	private String myName = null;
	private boolean myAllowPublish;

	public LandscapeManifest () {
		myViews.add(new LandscapeViewManifest(this));
	}

	public void saveJson (OutputStream os) {
		JSONObject o = new JSONObject();
		writeJson(o);
		JsonUtil.writeTo(os, o);
	}

	public static LandscapeManifest loadJson (InputStream is) {
		JSONObject o = JsonUtil.readObject(is);
		LandscapeManifest result = new LandscapeManifest();
		result.readJson(o);
		return result;
	}

	public String serializeToString () {
		JSONObject jo = new JSONObject();
		writeJson(jo);
		return JsonUtil.toText(jo);
	}

	/**
	 * Malformed text is logged and the method returns without touching any field, so the manifest
	 * keeps its previous state.
	 */
	public void deserialize (String text) {
		JSONObject o;
		try {
			o = new JSONObject(text);
		} catch (JSONException e) {
			AppLog.logException(e);
			return;
		}
		readJson(o);
	}

	public synchronized void writeJson (JSONObject o) {
		// The id written here is a fixed literal, not taken from any field.
		JsonUtil.putString(o, "id", "#missing-on-purpose");
		JsonUtil.putBoolean(o, "allowPublish", myAllowPublish);
		JsonUtil.putInt(o, "version", myVersion);
		JsonUtil.putInt(o, "formatVersion", myFormatVersion);
		JsonUtil.putString(o, "type", myType);
		JsonUtil.putString(o, "name", myName);
		if (myPortraitInfo != null) writeOrientationJson(myPortraitInfo, o, "portrait");
		if (myLandscapeInfo != null) writeOrientationJson(myLandscapeInfo, o, "landscape");

		// Only the default view is written, and it is merged into the root object rather than into
		// a "views" array.
		LandscapeViewManifest defaultViewManifest = myViews.get(0);
		defaultViewManifest.writeJson(o);
	}

	/**
	 * A null object is ignored. Otherwise every field is overwritten, with absent keys falling
	 * back to defaults rather than keeping old values.
	 */
	public synchronized void readJson (JSONObject jo) {
		if (jo == null) {
			return;
		}

		// A manifest without "type" is treated as a "picture" landscape.
		String type = JsonUtil.getString(jo, "type");
		if (type == null) {
			type = "picture";
		}
		myAllowPublish = JsonUtil.getBoolean(jo, "allowPublish", false);
		myName = JsonUtil.getString(jo, "name");
		myType = type;

		myVersion = JsonUtil.getInt(jo, "version", DEFAULT_VERSION);

		int formatVersion = JsonUtil.getInt(jo, "formatVersion", 1);
		myFormatVersion = formatVersion;

		myPortraitInfo = readOrientationJson(jo, "portrait");
		myLandscapeInfo = readOrientationJson(jo, "landscape");

		// The view list is rebuilt from scratch. The default view is read from the root object
		// itself, so root-level view keys and the "views" array feed different entries.
		myViews.clear();
		LandscapeViewManifest vm = new LandscapeViewManifest(this);
		vm.readJson(jo);
		myViews.add(vm);

		JSONArray array = JsonUtil.getArray(jo, "views");
		int count = array == null ? 0 : array.length();
		// Each array item becomes an extra view after the default one, with its "id" set before
		// its own keys are read.
		for (int i = 0; i < count; i++) {
			JSONObject o = JsonUtil.getObjectItem(array, i);
			vm = new LandscapeViewManifest(this);
			String id = JsonUtil.getString(o, "id");
			vm.setId(id);
			vm.readJson(o);
			myViews.add(vm);
		}

		if (myViews.size() == 0) {
			throw new IllegalStateException("myViews size is 0");
		}
	}

	/**
	 * Pivot and size are stored as rounded integers, so a pivot of (12.6, 40.2) is written as
	 * x=13, y=40.
	 */
	private void writeOrientationJson (OrientationInfo orientationInfo, JSONObject jo, String key) {
		JSONObject jOrientation = JsonUtil.resetObject(jo, key);
		JSONObject jPivot = JsonUtil.resetObject(jOrientation, "pivot");
		JsonUtil.putInt(jPivot, "x", Math.round(orientationInfo.getPivot().getX()));
		JsonUtil.putInt(jPivot, "y", Math.round(orientationInfo.getPivot().getY()));

		rs.lib.display.Point2 undisclosedSize = orientationInfo.getUndisclosedSize();
		// Only the width is checked for NaN; a NaN height would still reach Math.round, which
		// turns NaN into 0.
		if (Float.isNaN(undisclosedSize.x)) {
			throw new RuntimeException("width missing");
		}
		JSONObject jUndisclosedSize = JsonUtil.resetObject(jOrientation, KEY_UNDISCLOSED_SIZE);
		JsonUtil.putInt(jUndisclosedSize, KEY_WIDTH, Math.round(undisclosedSize.x));
		JsonUtil.putInt(jUndisclosedSize, KEY_HEIGHT, Math.round(undisclosedSize.y));
	}

	/**
	 * Returns null when the orientation key is absent, so that orientation simply has no
	 * parameters.
	 */
	private OrientationInfo readOrientationJson (JSONObject jo, String key) {
		JSONObject jOrientation = JsonUtil.getObject(jo, key);
		if (jOrientation == null) return null;
		OrientationInfo orientationInfo = null;
		JSONObject jPivot = JsonUtil.getObject(jOrientation, "pivot");
		orientationInfo = new OrientationInfo();
		orientationInfo.myPivot = new Point2(JsonUtil.getInt(jPivot, "x"), JsonUtil.getInt(jPivot, "y"));

		rs.lib.display.Point2 undisclosedSize = new rs.lib.display.Point2();

		JSONObject jUndisclosedSize = JsonUtil.getObject(jOrientation, KEY_UNDISCLOSED_SIZE);
		// Without an undisclosed width the whole orientation is dropped, even though its pivot was
		// already parsed. The pivot x is reported to analytics.
		if (jUndisclosedSize == null || !jUndisclosedSize.has(KEY_WIDTH)) {
			AppLog.assertFailed("width missing");
			AppLog.logAnalyticsAssert("LandscapeInfo, read undisclosed-width", "pivot.x=" + orientationInfo.myPivot.getX());
			return null;
		}
		// Values are rounded to whole numbers on read. A width of 719.6 becomes 720, and a missing
		// height gives NaN from the reader, which Math.round turns into 0.
		undisclosedSize.x = Math.round(JsonUtil.getFloatOrNaN(jUndisclosedSize, KEY_WIDTH));
		undisclosedSize.y = Math.round(JsonUtil.getFloatOrNaN(jUndisclosedSize, KEY_HEIGHT));
		orientationInfo.setUndisclosedSize(undisclosedSize);
		return orientationInfo;
	}

	public synchronized void resetDisplayModeParams () {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}

	/**
	 * Orientation 1 is portrait and 2 is landscape; any other value throws.
	 */
	public synchronized OrientationInfo getOrientationInfo (int orientation) {
		if (orientation == 1) {
			return myPortraitInfo;
		} else if (orientation == 2) {
			return myLandscapeInfo;
		} else {
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public synchronized void setOrientationInfo (int orientation, OrientationInfo orientationInfo) {
		if (orientation == 1) {
			myPortraitInfo = orientationInfo;
		} else if (orientation == 2) {
			myLandscapeInfo = orientationInfo;
		} else {
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public synchronized String getType () {
		return myType;
	}

	public synchronized void setType (String type) {
		if (!ObjectUtils.equal(myType, type)) {
			myType = type;
		}
	}

	public synchronized String getName () {
		return myName;
	}

	public synchronized void setName (String name) {
		if (!ObjectUtils.equal(myName, name)) {
			myName = name;
		}
	}

	public int getVersion () {
		return myVersion;
	}

	public int getFormatVersion () {
		return myFormatVersion;
	}

	public boolean isAllowPublish () {
		return myAllowPublish;
	}

	public void setAllowPublish (boolean allowPublish) {
		myAllowPublish = allowPublish;
	}

	public ArrayList<LandscapeViewManifest> getViews () {
		return myViews;
	}

	public LandscapeViewManifest getDefaultView () {
		return myViews.get(0);
	}

	@Override
	public synchronized String toString () {
		return String.format("name=%s, type=%s", myName, myType);
	}

	/**
	 * Pivot and undisclosed size for one screen orientation. equals and toString both expect the
	 * pivot, and equals also the size, to be set.
	 */
	public static class OrientationInfo implements Cloneable {
		private rs.lib.display.Point2 myUndisclosedSize;
		private Point2 myPivot;

		@Override
		protected Object clone () throws CloneNotSupportedException {
			return super.clone();
		}

		/**
		 * Object.clone copies field references, so the copy shares the same Point2 instances with
		 * the original. Because the class implements Cloneable, clone does not throw here and the
		 * result is non-null.
		 */
		public OrientationInfo copy () {
			OrientationInfo result = null;
			try {
				result = (OrientationInfo)clone();
			} catch (CloneNotSupportedException e) {
			}
			return result;
		}

		public Point2 getPivot () {
			return myPivot;
		}

		public void setPivot (Point2 value) {
			myPivot = value;
		}

		@Override
		public String toString () {
			// Locale.US keeps the decimal separator a dot whatever the device locale.
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.getX(), myPivot.getY());
		}

		public rs.lib.display.Point2 getUndisclosedSize () {
			return myUndisclosedSize;
		}

		public void setUndisclosedSize (rs.lib.display.Point2 undisclosedSize) {
			myUndisclosedSize = undisclosedSize;
		}

		/**
		 * Compares rounded coordinates, so pivot x values 10.4 and 10.49 count as equal while 10.4
		 * and 10.6 do not. Both objects need pivot and size set, or a NullPointerException
		 * follows.
		 */
		@Override
		public boolean equals (Object o) {
			boolean equalsCondition = false;
			do {

				if (!(o instanceof OrientationInfo)) break;
				if (this == o) return true;
				OrientationInfo oi = (OrientationInfo)o;
				equalsCondition = Math.round(myPivot.getX()) == Math.round(oi.myPivot.getX())
					&& Math.round(myPivot.getY()) == Math.round(oi.myPivot.getY())
					&& Math.round(myUndisclosedSize.y) == Math.round(oi.myUndisclosedSize.y)
					&& Math.round(myUndisclosedSize.x) == Math.round(oi.myUndisclosedSize.x);

			} while (false);
			return equalsCondition;
		}

	}

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public static class LandscapeFormatException extends RuntimeException {
		public LandscapeFormatException (String message) {
			super(message);
		}
	}

}
