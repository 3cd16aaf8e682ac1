/*
 * Deletes, on a worker thread, the local directory "landscape/" plus the short id that
 * PhotoLandscape parses from the landscape id, resolved by LandscapeServer. A failed delete is
 * reported to Crashlytics with the directory path and does not fail the task.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;

import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.task.TaskEvent;
import rs.lib.task2.ThreadTask;
import rs.lib.util.FileUtils;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class RemoveLandscapeFilesTask extends ThreadTask<Object> {
	private final String myLandscapeId;

	public RemoveLandscapeFilesTask(String landscapeId) {
		myLandscapeId = landscapeId;
	}

	@Override
	protected void doRun() {
		File dir = LandscapeServer.resolveFile("landscape/" + PhotoLandscape.parseShortId(myLandscapeId));
		if (!FileUtils.delete(dir)) {
			Crashlytics.setString("downloadDir", dir.getAbsolutePath());
			Crashlytics.logException(new IllegalStateException("landscape delete failed"));
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {

	}

	@Override
	protected void log(String s, Object... params) {
		// Sends each log line to AppLog under this class's tag, and also to the base task log.
		AppLog.logFormatted("RemoveLandscapeFilesTask", super.toString() + "::" + s, params);
		super.log(s, params);
	}
}
