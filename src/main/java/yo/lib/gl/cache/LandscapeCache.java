/*
 * Checks the id's kind in order: native ids need nothing, local ids are treated as file paths
 * after normalizeId, and any other id is looked up in LandscapeInfoCollection and counts as cached
 * only when its local path exists. A null id, or a remote id that is not in the collection, gives
 * false.
 */
package yo.lib.gl.cache;

import java.io.File;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * Tells whether a landscape can be shown without downloading: native landscapes always, local
 * ones when their file exists, remote ones when their files were downloaded to a local path.
 */
public final class LandscapeCache {
	private LandscapeCache() {
	}

	public static boolean isCached(String landscapeId) {
		if (landscapeId == null) return false;
		if (LandscapeInfo.isNative(landscapeId)) return true;
		if (LandscapeInfo.isLocal(landscapeId)) {
			return new File(LandscapeInfo.normalizeId(landscapeId)).exists();
		}
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		if (info == null) return false;
		String path = info.getLocalPath();
		return path != null && new File(path).exists();
	}
}
