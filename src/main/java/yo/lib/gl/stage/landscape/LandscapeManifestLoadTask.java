/*
 * Gets the manifest for one landscape id and records it in the shared LandscapeInfoCollection.
 * Local paths and content URLs are read directly by a disk-load child task. Any other id is first
 * downloaded as landscape.ywlj into a per-landscape directory, and that directory is then read the
 * same way. Each child is added to this composite task.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;

import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.file.FileLoadTask;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class LandscapeManifestLoadTask extends CompositeTask {
	private String landscapeId;

	public LandscapeManifestLoadTask(String landscapeId) {
		setUserCanRetryAfterError(true);
		this.landscapeId = landscapeId;
	}

	@Override
	protected void doInit() {
		super.doInit();
		load(false);
	}

	@Override
	protected void doRetry(boolean manual) {
		// Tries to delete the landscape's download directory before loading again.
		File dir = new File(composeLandscapeDirUrl().getPath());
		if (dir.exists()) {
			dir.delete();
		}
		load(manual);
	}

	private void load(boolean manual) {
		// Local and content ids are parsed as URIs as they stand; every other id goes through the
		// download path.
		if (LandscapeInfo.isLocal(landscapeId)) {
			addDiskLoadTask(Uri.parse(landscapeId));
		} else if (LandscapeInfo.isContentUrl(landscapeId)) {
			addDiskLoadTask(Uri.parse(landscapeId));
		} else {
			// The server URL and the target directory are both derived from the short id, so
			// download and disk load agree on the folder.
			String shortId = PhotoLandscape.parseShortId(landscapeId);
			String url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj");
			File dirFile = LandscapeServer.resolveFile("landscape/" + shortId);
			final FileLoadTask task = new FileLoadTask(url, dirFile);
			task.manual = manual;
			// The disk load is added only after a successful download.
			task.setOnFinishCallback(task1 -> {
				if (task.isSuccess()) afterDownload();
			});
			add(task, false, Task2.Companion.parallel());
		}

	}

	private void afterDownload() {
		addDiskLoadTask(composeLandscapeDirUrl());
	}

	private Uri composeLandscapeDirUrl() {
		String id = PhotoLandscape.parseShortId(landscapeId);
		return Uri.parse("file://" + LandscapeServer.resolveFile("landscape/" + id).getAbsolutePath());
	}

	private void addDiskLoadTask(Uri uri) {
		LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(uri);
		task.getOnFinishSignal().add(e -> {
			LandscapeManifestDiskLoadTask diskLoadTask = (LandscapeManifestDiskLoadTask)((TaskEvent) e).getTypedTarget();
			if (diskLoadTask.isSuccess()) {
				onManifestLoaded(diskLoadTask.getResult(), diskLoadTask.getUrl());
			}
		});
		add(task, false, Task2.Companion.parallel());
	}

	/**
	 * Creates the collection entry if the id is not known yet, so a manifest is never dropped for
	 * lack of an entry.
	 */
	private void onManifestLoaded(LandscapeManifest result, Uri url) {
		LandscapeInfoCollection coln = LandscapeInfoCollection.geti();
		LandscapeInfo info = coln.get(landscapeId);
		if (info == null) {
			info = new LandscapeInfo(landscapeId);
			coln.put(info);
		}
		info.setManifest(result);

		if (!"content".equalsIgnoreCase(url.getScheme())) {
			info.setLocalPath(url.toString().replace("file://", ""));
		}
	}

	public String getLandscapeId() {
		return landscapeId;
	}
}
