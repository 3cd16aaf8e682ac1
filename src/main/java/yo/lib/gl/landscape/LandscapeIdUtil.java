/*
 * Holds a single static check on landscape ids.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Rules on landscape ids.
 */
public final class LandscapeIdUtil {
	private LandscapeIdUtil() {
	}

	/**
	 * The id that stands for "the default landscape" (a location that follows the global choice)
	 * rather than one landscape.
	 */
	public static boolean isDefaultId(String landscapeId) {
		// Compares from the constant's side, so a null id returns false instead of throwing.
		return LandscapeInfo.ID_GLOBAL.equals(landscapeId);
	}
}
