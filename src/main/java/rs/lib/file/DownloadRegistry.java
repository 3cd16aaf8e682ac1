/*
 * Keeps one map from url string to the FileDownloadMasterTask currently handling that url, so
 * FileLoadTask can join a download already in progress instead of starting another. Master tasks
 * add themselves when they start and remove themselves when they finish. Each public method is
 * synchronized and first calls the main thread controller's flush.
 */
package rs.lib.file;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Engine;

public class DownloadRegistry {
	private Map<String, FileDownloadMasterTask> pendingTasks = new HashMap();
	private static DownloadRegistry instance;

	public synchronized FileDownloadMasterTask findPending(String url) {
		Engine.getInstance().mainThreadController.flush();
		FileDownloadMasterTask task = this.pendingTasks.get(url);
		this.log("findPendingMasterTask: %s, pending=%b", new Object[]{url, task != null});
		return task;
	}

	public synchronized void registerTask(FileDownloadMasterTask task) {
		Engine.getInstance().mainThreadController.flush();
		String url = task.getUrl().toString();
		this.log("onDownloadTaskStarted: %s", new Object[]{url});
		// A second registration for the same url replaces the earlier entry.
		this.pendingTasks.put(url, task);
	}

	public synchronized void unregisterTask(FileDownloadMasterTask task) {
		Engine.getInstance().mainThreadController.flush();
		String url = task.getUrl().toString();
		this.log("onDownloadTaskFinish: %s, success=%b", new Object[]{url, task.isSuccess()});
		// Removal is by url, so whatever task is mapped to that url at this moment is dropped.
		this.pendingTasks.remove(url);
	}

	private void log(String s, Object... args) {
	}

	/**
	 * The instance is created lazily on the first call.
	 */
	public static DownloadRegistry getInstance() {
		if (instance == null) {
			instance = new DownloadRegistry();
		}

		return instance;
	}
}
