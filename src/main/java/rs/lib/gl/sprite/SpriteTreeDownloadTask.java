/*
 * Fetches a versioned sprite tree zip from a server directory and loads the unpacked files into a
 * tree. doInit wraps a LoadTask with the main-thread controller. LoadTask waits out a purge
 * timeout, then runs a download-and-unzip client task, and when that succeeds it adds a disk-load
 * task wrapped with the renderer's GL thread controller. When LoadTask succeeds it copies the disk
 * task's tree into the inherited tree field; doRetry builds a fresh LoadTask that can be limited
 * to the cache.
 */
package rs.lib.gl.sprite;

import java.io.File;
import java.util.HashMap;

import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.task2.CallbackTask;
import rs.lib.core.BuildFlags;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskFactory;
import rs.lib.task.WrapperTask;
import rs.lib.event.EventDispatcher;
import rs.lib.file.FilePurgeManager;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.SceneRenderer;
import rs.lib.thread.GlThreadController;
import rs.lib.util.ObjectUtils;

public class SpriteTreeDownloadTask extends SpriteTreeTask {
	/**
	 * Used only in profiling builds and created lazily: maps each zip URL to the task most
	 * recently initialised for it, so that parallel downloads can be spotted.
	 */
	private static HashMap pendingTasks;
	private WrapperTask mainThreadTask;
	public EventDispatcher signal = new EventDispatcher();
	protected File cacheDir = null;
	private File localDir;
	private String baseName;
	private final int version;
	private final String zipUrl;
	private RuntimeException creationStack;
	private String stageName;

	public SpriteTreeDownloadTask(String baseName, int version, SceneRenderer renderer, File localDir, String serverDir) {
		super(renderer);
		AppLog.log("SpriteTreeDownloadTask(), serverDir=" + serverDir + ", fileName=" + baseName);
		renderer.getRenderContext();

		this.localDir = localDir;
		this.baseName = baseName;
		this.version = version;
		// For example, baseName "land" and version 3 give "land_3.zip", fetched from serverDir +
		// "/land_3.zip".
		String zipName = baseName + "_" + version + ".zip";
		zipUrl = serverDir + "/" + zipName;

		setName("SpriteTreeDownloadTask(), zipName=" + zipName);
		if (BuildFlags.profilingEnabled) {
			creationStack = new RuntimeException();
			stageName = renderer.stage.name;
		}

		setUserCanRetryAfterError(true);
	}

	@Override
	protected void doInit() {
		AppLog.log("SpriteTreeDownloadTask.doInit(), myUri=" + zipUrl + ", stage.name=" + renderer.stage.name);

		if (BuildFlags.profilingEnabled) {
			creationStack = new RuntimeException();
			stageName = renderer.stage.name;
			if (pendingTasks == null) {
				pendingTasks = new HashMap();
			}
			// Report a second download of the same zip for the same renderer
			SpriteTreeDownloadTask pending = (SpriteTreeDownloadTask)pendingTasks.get(zipUrl);
			// Renderers are compared by hash code. A match is only reported and does not stop this
			// task, which then replaces the map entry for the URL.
			if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
				Crashlytics.setString("myStageName", stageName);
				Crashlytics.setString("myZipUrl", zipUrl);

				Crashlytics.setBool("pending.finished", pending.isFinished());
				Crashlytics.setBool("pending.cancelled()", pending.isCancelled());
				Crashlytics.setString("pending.error", "" + pending.getError());

				Crashlytics.setInt("renderer.hash", renderer.hashCode());
				Crashlytics.setInt("pending.renderer.hash", pending.renderer.hashCode());

				Crashlytics.setString("pending.stack", ObjectUtils.stackTraceToString(pending.creationStack));
				Crashlytics.logException(new IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"));
			}
			pendingTasks.put(zipUrl, this);
		}

		mainThreadTask = new WrapperTask(Engine.getInstance().mainThreadController, new LoadTaskBuilder());
		mainThreadTask.setOnFinishCallback((TaskEvent e) -> {
			// Passes a cancellation of the wrapped load on to this task; the isCancelled check
			// keeps it from cancelling twice.
			if (!isCancelled() && mainThreadTask.isCancelled()) {
				cancel();
			}
		});
		mainThreadTask.setName("SpriteTreeDownloadTask.myMainThreadTask, myZipUrl=" + zipUrl);
		add(mainThreadTask);
	}

	@Override
	final protected void doRetry(boolean cacheOnly) {
		setError(null);
		// A retry is rejected while the previous wrapped load still runs, because mainThreadTask
		// tracks only one.
		if (mainThreadTask != null && mainThreadTask.isRunning()) {
			throw new IllegalStateException("myMainThreadTask is running.");
		}
		LoadTaskBuilder loadTaskBuilder = new LoadTaskBuilder();
		// cacheOnly ends up as the download client's manual flag.
		loadTaskBuilder.cacheOnly = cacheOnly;
		mainThreadTask = new WrapperTask(Engine.getInstance().mainThreadController, loadTaskBuilder);
		mainThreadTask.setName("SpriteTreeDownloadTask.doRetry().myMainThreadTask, myZipUrl=" + zipUrl);
		add(mainThreadTask);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		AppLog.log("SpriteTreeDownloadTask.doFinish(), myZipUrl=" + zipUrl);
		if (BuildFlags.profilingEnabled) {
			// Drops this URL from the profiling map so that a later task for it is not reported as
			// a parallel download.
			pendingTasks.remove(zipUrl);
		}
		// A cancelled parent that still has its wrapped load running cancels that load; the
		// reference is dropped either way.
		if (isCancelled() && mainThreadTask != null && mainThreadTask.isRunning()) {
			AppLog.log("Before myMainThreadTask.cancel()");
			mainThreadTask.cancel();
		}
		mainThreadTask = null;
	}

	public void setCacheDir(File value) {
		if (cacheDir == value) {
			return;
		}

		this.cacheDir = value;
	}

	@Override
	public String toString() {
		return super.toString() + ", myZipUrl=" + zipUrl;
	}

	private class LoadTask extends CompositeTask {

		private WrapperTask diskTask;
		/**
		 * Runs when the download client finishes. On failure it adds no disk load.
		 */
		private Task2.OnFinishListener finishListener = new Task2.OnFinishListener() {
			@Override
			public void onFinish (TaskEvent e) {
				SpriteTreeFileDownloadClientTask downloadTask = (SpriteTreeFileDownloadClientTask)e.getTypedTarget();
				AppLog.log("downloadTask.isSuccess()=" + downloadTask.isSuccess());
				if (!downloadTask.isSuccess()) {
					return;
				}
				// Files are named baseName_version, for example "/land_3"; the disk loader appends
				// .png and .bin to the path.
				String relativePath = "/" + baseName + "_" + version;
				String filePath = localDir.getPath() + relativePath;

				// Fall back to the cache directory when the files are not on disk
				File fileTest = new File(filePath + ".bin");
				// Only the .bin file is probed. If it is absent from localDir and a cacheDir is
				// set, the copy in the cache must exist or the load ends with an error.
				if (cacheDir != null && !fileTest.exists()) {
					filePath = cacheDir.getPath() + relativePath;
					if (!(new File(cacheDir.getPath () + relativePath + ".bin")).exists()) {
						Crashlytics.setString("filePath", filePath);
						Crashlytics.logException(new IllegalStateException("SpriteTree bin file missing even in cache"));
						errorFinish(new TaskError("error", LocaleManager.translate("Error")));
						return;
					}
				}

				if (renderer.isDisposed()) {
					errorFinish(new TaskError("error", "Error"));
					return;
				}
				GlThreadController glThreadController = renderer.getRenderContext();
				// The exception is built up front. In profiling builds a missing controller throws
				// it; otherwise the load ends with a task error.
				IllegalStateException e2 = new IllegalStateException("glThreadController is null");
				if (glThreadController == null) {
					Crashlytics.setBool("disposed", getMyIsDisposed());
					Crashlytics.setBool("cancelled", isCancelled());
					Crashlytics.setBool("myRenderer.isDisposed()", renderer.isDisposed());
					if (BuildFlags.profilingEnabled) {
						throw e2;
					} else {
						errorFinish(new TaskError("error", "Renderer disposed"));
						return;
					}
				}

				AppLog.log("before myDiskLoadTask = new ThreadSwitchTask()");
				// Copied to a local that is never reassigned so the lambda can capture it, since
				// filePath may be reassigned above.
				String path = filePath;
				// The disk load runs with caching disabled, wrapped with the GL thread controller.
				diskTask = new WrapperTask(glThreadController, () -> new SpriteTreeDiskLoadTask(renderer, path, false));
				add(diskTask);
			}
		};
		private final boolean cacheOnly;

		public LoadTask(boolean cacheOnly) {
			this.cacheOnly = cacheOnly;
		}

		@Override
		protected void doInit() {
			setName("LoadTask(), fileName=" + baseName);
			add(createFetchStep());
		}


		@Override
		protected void doStart() {
			AppLog.log("SpriteTreeDownloadTask.doStart()");
			super.doStart();
			// Dispatches an event with no payload each time a load starts, retries included, since
			// every retry builds a new LoadTask.
			signal.dispatch(null);
		}

		private Task2 createFetchStep() {
			// The download only starts in the finish callback of the purge timeout task.
			CallbackTask pause = FilePurgeManager.getInstance().createPurgeTimeout();
			pause.setOnFinishCallback((TaskEvent e) -> {
				startFileDownload();
			});
			return pause;
		}

		private void startFileDownload () {
			FilePurgeManager.getInstance().addWatchedTask(this);
			SpriteTreeFileDownloadClientTask downloadTask = new SpriteTreeFileDownloadClientTask(baseName, version, zipUrl, localDir);
			downloadTask.setFallbackDir(cacheDir);
			downloadTask.manual = cacheOnly;
			downloadTask.setOnFinishCallback(finishListener);
			add(downloadTask);
		}

		@Override
		protected void doFinish(TaskEvent e) {
			super.doFinish(e);

			// Copies the tree from the disk task wrapped in diskTask into the outer task's tree
			// field.
			if (isSuccess()) {
				SpriteTreeDiskLoadTask diskLoad = (SpriteTreeDiskLoadTask)diskTask.getTypedTask();
				tree = diskLoad.getTree();
			}
			diskTask = null;
		}
	}

	private class LoadTaskBuilder implements TaskFactory {
		/**
		 * Set by doRetry; the builder made in doInit leaves it false.
		 */
		public boolean cacheOnly;

		@Override
		public Task2 build () {
			return new LoadTask(cacheOnly);
		}
	}
}
