/*
 * Makes cache purges wait for file tasks. Running file tasks are added to one watcher composite,
 * and a scheduled purge starts at once when that group is not running, or otherwise once the group
 * next finishes. Only the most recently scheduled purge is kept, because scheduling a new one
 * cancels the previous one.
 */
package rs.lib.file;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task2.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;

/**
 * Coordinate cache purge tasks with the running file tasks.
 */
public class FilePurgeManager {
	private static FilePurgeManager instance;
	private Task2 currentTask;
	/**
	 * Watcher group of file tasks; addWatchedTask accepts only tasks that are already running.
	 */
	private CompositeTask taskGroup = new CompositeTask();

	private FilePurgeManager() {
		this.taskGroup.setWatcher(true);
	}

	public void schedulePurge(Task2 task) {
		if (this.currentTask != null) {
			this.currentTask.cancel();
		}

		this.currentTask = task;
		if (!this.taskGroup.isRunning()) {
			this.purge();
		} else {
			// When the group finishes, the deferred purge runs only if it is still the current
			// one, so a later schedulePurge turns earlier callbacks into no-ops.
			this.taskGroup.getOnFinishSignal().addOnce(e -> {
				if (this.currentTask == task) {
					this.purge();
				}
			});
		}

	}

	private void purge() {
		AppLog.log("FilePurgeManager.purge()");
		// The purge task must be fresh: one that is running or finished makes purge throw.
		if (this.currentTask.isRunning()) {
			throw new IllegalStateException("purge task running");
		}

		if (this.currentTask.isFinished()) {
			throw new IllegalStateException("purge task finished");
		}

		// Clearing currentTask on finish means the next schedulePurge has nothing to cancel.
		this.currentTask.getOnFinishSignal().addOnce(e -> {
			AppLog.log("FilePurgeManager, purge finished");
			this.currentTask = null;
		});
		this.currentTask.start();
	}

	public void addWatchedTask(Task2 task) {
		if (!task.isRunning()) {
			Crashlytics.setString("task", task.toString());
			throw new IllegalStateException("Task is not running");
		}

		this.taskGroup.add(task);
	}

	private final Listener timeoutListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			this.onTimeout((Event) e);
		}

		public void onTimeout(Event event) {
			// The group's state is recorded before the timeout is reported; the exception is
			// thrown only in profiling builds and is logged otherwise.
			Crashlytics.setString("tasks", FilePurgeManager.this.taskGroup.toString());
			IllegalStateException e = new IllegalStateException("File tasks timeout");
			if (BuildFlags.profilingEnabled) {
				throw e;
			} else {
				Crashlytics.logException(e);
			}
		}
	};

	public CallbackTask createPurgeTimeout() {
		Task2 target = getInstance().getCurrentTask();
		// The timeout task targets the current purge task, and its result signal reports "File
		// purge timeout", thrown only in profiling builds and logged otherwise.
		CallbackTask t = new CallbackTask(5000L, target);
		t.reportTimeout = true;
		t.resultSignal.addOnce((e) -> {
			IllegalStateException purgeException = new IllegalStateException("File purge timeout");
			if (BuildFlags.profilingEnabled) {
				throw purgeException;
			} else {
				Crashlytics.logException(purgeException);
			}
		});
		return t;
	}

	public CompositeTask getTaskGroup() {
		return this.taskGroup;
	}

	public Task2 getCurrentTask() {
		return this.currentTask;
	}

	public static FilePurgeManager getInstance() {
		if (instance == null) {
			instance = new FilePurgeManager();
		}

		return instance;
	}
}
