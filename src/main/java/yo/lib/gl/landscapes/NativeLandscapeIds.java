/*
 * Lists the native landscape ids, each the shared native prefix plus a short name, and tests
 * whether an id is one of them.
 */
package yo.lib.gl.landscapes;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Ids of the landscapes built into the app (drawn by their own classes, not loaded from files).
 */
public final class NativeLandscapeIds {
	public static final String VILLAGE = LandscapeInfo.NATIVE_ID_PREFIX + "village";
	public static final String TOWN = LandscapeInfo.NATIVE_ID_PREFIX + "town";
	public static final String AMERICANA = LandscapeInfo.NATIVE_ID_PREFIX + "americana";
	public static final String SEASIDE = LandscapeInfo.NATIVE_ID_PREFIX + "seaside";

	/**
	 * In the order the landscape list shows them.
	 */
	public static final String[] IDS = new String[] {VILLAGE, TOWN, AMERICANA, SEASIDE};

	private NativeLandscapeIds() {
	}

	public static boolean isNative(String id) {
		// Null is never native. Otherwise the id must equal one entry exactly, so case or extra
		// text does not match.
		if (id == null) return false;
		for (String nativeId : IDS) {
			if (nativeId.equals(id)) return true;
		}
		return false;
	}
}
