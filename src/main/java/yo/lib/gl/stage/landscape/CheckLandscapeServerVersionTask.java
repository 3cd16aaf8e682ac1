/*
 * Checks whether a remote landscape has a newer manifest on the server and, if so, flags its local
 * info for reload. doInit rejects ids that are not remote, then adds a JSON download of the
 * server's landscape.ywlj file as a child task. When that download succeeds, the server's version
 * is compared with the version of the locally stored manifest.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class CheckLandscapeServerVersionTask extends CompositeTask {
	private String landscapeId;

	public CheckLandscapeServerVersionTask(String id) {
		landscapeId = id;
	}

	@Override
	protected void doInit() {
		super.doInit();
		// Throwing here stops the task before any download starts; the id is attached to the crash
		// report first so the failing landscape can be identified.
		if (!LandscapeInfo.isRemote(landscapeId)) {
			Crashlytics.setString("landscapeId", landscapeId);
			throw new IllegalStateException("Only remote landscapes expected");
		}
		loadManifest();
	}

	private void loadManifest () {

		String postFile = LandscapeServer.resolvePhotoFileUrl(PhotoLandscape.parseShortId(landscapeId), "landscape.ywlj");
		final JsonDownloadTask task = new JsonDownloadTask(postFile);
		task.setOnFinishCallback(task1 -> {
			if (task.isSuccess()) {
				onManifestJsonReady(task.getJson());
			}
		});
		add(task, false, Task2.Companion.parallel());
	}

	private void onManifestJsonReady(JSONObject jsonObject) {
		// A manifest without a version key counts as version 1. For example, local version 2 and
		// server version 3 set reload pending, while equal versions change nothing.
		int serverVersion = JsonUtil.getInt(jsonObject, "version", 1);
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		LandscapeManifest manifest = info.getManifest();
		if (manifest == null && info.getManifest() == null) {
			Crashlytics.setString("landscapeId", landscapeId);
			Crashlytics.logException(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
		} else if (manifest.getVersion() < serverVersion) {
			info.setReloadPending(true);
			info.apply();
		}
	}

	public String getLandscapeId() {
		return landscapeId;
	}
}
