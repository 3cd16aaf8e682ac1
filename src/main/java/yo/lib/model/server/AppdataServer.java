/*
 * Locates landscape resources. There is one root folder on the device, the server base URLs are
 * mutable statics, and a helper maps a native landscape id to its folder.
 */
package yo.lib.model.server;

/**
 * Paths of the app data (landscape resources downloaded on demand) on the server and on the device.
 */
public class AppdataServer {
	public static final String LANDSCAPE_ROOT = "appdata/landscape";
	/**
	 * The server folder of the landscape resources, without a trailing slash; settable so a run can
	 * point it at another server.
	 */
	public static String landscapeUrl = "http://appdata.example/landscape";
	/** The server of the other app data files (e.g. flag/256/us.png), settable as landscapeUrl. */
	public static String assetsUrl = "http://assets.example";

	/**
	 * The device path, relative to the files dir, of a landscape resource, e.g. "village/summer"
	 * gives "appdata/landscape/village/summer".
	 */
	public static String buildRelativePathForLandscapeResource(String path) {
		// Joins with a plain "/" and does no separator cleanup, so a path that already starts with
		// "/" yields a double slash.
		return LANDSCAPE_ROOT + "/" + path;
	}

	/**
	 * The server folder of a native landscape: the last part of its id, e.g. "com.yowindow.village"
	 * gives "village".
	 */
	public static String resolveNativeLandscapePath(String landscapeId) {
		// lastIndexOf takes the final segment, so "a.b.c" gives "c". An id with no dot is returned
		// whole.
		int index = landscapeId.lastIndexOf('.');
		return index == -1 ? landscapeId : landscapeId.substring(index + 1);
	}
}
