/*
 * Gives each caller its own task for a url, while one shared FileDownloadMasterTask does the
 * actual transfer. doStart looks the url up in DownloadRegistry and joins a pending master or
 * creates one. It then subscribes to the master's progress, error and finish signals and starts
 * the master if it is not running. The listeners mirror the master's outcome onto this task, and
 * doFinish unsubscribes them so the master's later events no longer reach it.
 */
package rs.lib.file;

import android.net.Uri;

import java.io.File;

import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

/**
 * Load file from URL, using a cache directory and an optional fallback directory.
 */
public class FileLoadTask extends Task2 {
	public boolean manual = false;

	protected String url;
	protected final File cacheDir;
	protected File fallbackDir = null;
	public File resultFile;
	private FileDownloadMasterTask masterTask;
	private Uri uri;

	public FileLoadTask(String url, File cacheDir) {
		Engine.getInstance().mainThreadController.flush();
		this.url = url;
		this.cacheDir = cacheDir;
	}

	@Override
	protected void doStart() {
		Engine.getInstance().mainThreadController.flush();
		Uri parsedURI = Uri.parse(this.url);
		// getUri points at the expected cache location, computed before any download, even if the
		// file is later found in the fallback directory.
		this.uri = Uri.parse("file://" + new File(this.cacheDir, parsedURI.getLastPathSegment()).getAbsolutePath());

		this.masterTask = DownloadRegistry.getInstance().findPending(this.url);
		if (this.masterTask == null) {
			this.masterTask = this.createMasterTask();
			// A new master registers itself in DownloadRegistry only once it is started below.
			this.masterTask.manual = this.manual;
		} else {
			// A joined master that already failed has its error event forwarded at once, and the
			// listeners below are still attached afterwards.
			if (this.masterTask.getError() != null) {
				TaskEvent e = this.masterTask.getErrorEvent();
				if (e == null) {
					throw new IllegalStateException("errorEvent is null, error=" + this.getError() + ", task=" + this.masterTask);
				}

				this.retranslateOnError(e);
			} else if (this.masterTask.isFinished()) {
				// A pending master that finished without an error is treated as an invalid state.
				throw new IllegalStateException("myMasterTask is finished, url=" + this.masterTask.getUrl());
			}
		}

		// Sharing is keyed by url only, so every caller of one url must use the same cache
		// directory.
		if (!ObjectUtils.equal(this.masterTask.cacheDir.getAbsolutePath(), this.cacheDir.getAbsolutePath())) {
			throw new IllegalStateException("cache paths mismatch, myUri=" + this.url + ", myDir=" + this.cacheDir + ", myMasterTask.myDir=" + this.masterTask.cacheDir);
		}

		this.masterTask.getOnProgressSignal().add(this.progressListener);
		this.masterTask.getOnErrorSignal().add(this.errorListener);
		this.masterTask.getOnFinishSignal().add(this.finishListener);
		// The master is started only if it is not already running, so callers that join it do not
		// start it a second time.
		if (!this.masterTask.isRunning()) {
			this.masterTask.start();
		}

	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (this.masterTask != null) {
			this.masterTask.getOnProgressSignal().remove(this.progressListener);
			this.masterTask.getOnErrorSignal().remove(this.errorListener);
			this.masterTask.getOnFinishSignal().remove(this.finishListener);
			this.masterTask = null;
		}
	}

	/**
	 * Overridable factory; fallbackDir must be set before start for the master to receive it.
	 */
	protected FileDownloadMasterTask createMasterTask() {
		FileDownloadMasterTask task = new FileDownloadMasterTask(this.url, this.cacheDir);
		task.setFallbackDir(this.fallbackDir);
		return task;
	}

	public Uri getUri() {
		return this.uri;
	}

	private Listener progressListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			this.onProgress((Event) e);
		}

		public void onProgress(Event event) {
			// The master's units and total are copied unchanged.
			FileLoadTask.this.progress(FileLoadTask.this.masterTask.getUnits(), FileLoadTask.this.masterTask.getTotalUnits());
		}
	};
	private Listener errorListener = (e) -> {
		FileLoadTask.this.retranslateOnError((TaskEvent) e);
	};
	private Listener finishListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			this.onFinish((Event) e);
		}

		public void onFinish(Event event) {
			// Cancelling the master cancels this task. Otherwise the master's error is passed on,
			// or on success its resultFile is copied before done.
			if (FileLoadTask.this.masterTask.isCancelled()) {
				FileLoadTask.this.cancel();
			} else {
				TaskError error = FileLoadTask.this.masterTask.getError();
				if (error != null) {
					FileLoadTask.this.errorFinish(error);
				} else {
					FileLoadTask.this.resultFile = FileLoadTask.this.masterTask.resultFile;
					FileLoadTask.this.done();
				}
			}
		}
	};

	public void setFallbackDir(File dir) {
		if (this.fallbackDir != dir) {
			this.fallbackDir = dir;
		}
	}

}
