/*
 * Chooses a load task from the landscape id: a class-built task for ids whose info names a class
 * or that are native, and a picture task otherwise.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

/**
 * Picks the task that loads a landscape: landscapes drawn by a class (the native ones)
 * are built from that class; all others are picture landscapes read from their files (for a
 * downloaded one, from its local folder).
 */
public final class LandscapeLoadTaskFactory {
	private LandscapeLoadTaskFactory() {
	}

	public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
		// A null id skips the collection lookup.
		LandscapeInfo info = landscapeId == null ? null : LandscapeInfoCollection.geti().get(landscapeId);
		// && binds tighter than ||, so this reads as (info with a class) or (native id). A native
		// id needs no registered info.
		if (info != null && info.getLandscapeClass() != null || LandscapeInfo.isNative(landscapeId)) {
			return new LandscapeClassLoadTask(stage, landscapeId);
		}
		// Every id that is not chosen above, null included, is treated as a URI string for the
		// picture loader.
		return new PhotoLandscapeLoadTask(stage, Uri.parse(landscapeId));
	}
}
