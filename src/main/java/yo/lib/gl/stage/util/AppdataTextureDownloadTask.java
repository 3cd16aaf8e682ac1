/*
 * A texture node that runs its whole load pipeline inside one CompositeTask. A wrapper task on the
 * main thread controller runs a purge timeout and a file download in parallel, and the download's
 * finish callback stores the local file path. If the wrapper succeeds, a bitmap load task is
 * appended to the same composite to read that file into the base texture's pixel buffer. The
 * composite's finish callback reports either errorFinish or done to the node and ignores
 * cancellation. A retry rebuilds the whole pipeline.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.android.util.DeviceInfo;
import rs.lib.bitmap.BitmapRequestLoadTask;
import rs.lib.bitmap.NativeBuffer;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.WrapperTask;
import rs.lib.file.FileLoadTask;
import rs.lib.file.FilePurgeManager;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;
import rs.lib.util.PathUtil;
import yo.lib.model.server.AppdataServer;

/**
 * Downloads the file from the server into app storage,
 * then loads it from disk as a bitmap.
 * If any of the steps fails, the whole task fails.
 */
public class AppdataTextureDownloadTask extends TextureNode {
	/**
	 * Non-null only while a load is in progress; it is cleared by the finish callback and by
	 * doCancel.
	 */
	private CompositeTask myLoadTask;
	private String myServerPath;
	/**
	 * Set by the download's finish callback and read by afterMainFinish to know which file to
	 * decode.
	 */
	private String myBitmapPath;
	
	protected AppdataTextureDownloadTask(Texture baseTexture, String serverPath) {
		super(baseTexture);
		myServerPath = serverPath;
	}
	
	@Override
	protected void doStart() {
		load();
	}

	@Override
	protected void doCancel() {
		if(myLoadTask != null) {
			if(myLoadTask.isRunning()) myLoadTask.cancel();
			myLoadTask = null;
		}
		
	}
	
	@Override
	protected void doRetry(boolean onNetworkEvent) {
		load();
	}
	
	private void load() {
		myLoadTask = new CompositeTask();
		myLoadTask.setName("AppdataTextureDownloadTask.myLoadTask");
		myLoadTask.setOnFinishCallback(e -> {
					// The field is cleared before errorFinish or done runs, so a load() started
					// from within them keeps its new task.
					CompositeTask t = myLoadTask;
					myLoadTask = null;
					TaskError error = t.getError();
					if(t.isCancelled()) return;
					if(error != null) errorFinish(error);
					else done();
				});
		
		// Each load() builds a new inner composite, with the purge timeout and the download added
		// as parallel children.
		WrapperTask mainTask = new WrapperTask(Engine.getInstance().mainThreadController, () -> {
			CompositeTask c = new CompositeTask();
			c.setName("AppdataTextureDownloadTask.c");
			c.add(FilePurgeManager.getInstance().createPurgeTimeout(), false, Task2.Companion.parallel());
			c.add(createDownloadTask(), false, Task2.Companion.parallel());
			return c;
		});
		mainTask.setOnFinishCallback(e -> {
            // The bitmap step is appended only when the main phase succeeded.
            if(mainTask.isSuccess()) {
            	afterMainFinish();
			}
        });

		myLoadTask.add(mainTask);
		
		myLoadTask.start();
	}
	
	private void afterMainFinish() {
		final BitmapRequestLoadTask bitmapLoadTask = new BitmapRequestLoadTask(myBitmapPath, false, myBaseTexture.getTextureManager().getRenderer().name);
		bitmapLoadTask.setOnFinishCallback(e -> {
			NativeBuffer buffer = bitmapLoadTask.getPixelBuffer();
			// Pixels reach the base texture only when the bitmap load succeeded and was not
			// cancelled.
			if(bitmapLoadTask.isCancelled()) return;
			if (bitmapLoadTask.isSuccess()) {
				myBaseTexture.setPixelBuffer(buffer, myBitmapPath, false);
			}
		});
		// This task is added to the running composite instead of being started on its own, so
		// doCancel and the composite's finish callback cover this step too.
		myLoadTask.add(bitmapLoadTask);
	}
	
	private FileLoadTask createDownloadTask() {
		// For serverPath "landscape/a.jpg" the URL is assetsUrl + "/landscape/a.jpg". The local
		// file is the normalized appdata/landscape/a.jpg under the app files dir, and the same
		// relative path under the device storage dir serves as fallback.
		String url = AppdataServer.assetsUrl + "/" + myServerPath;
		String appStoragePath = "appdata/" + myServerPath;
		appStoragePath = PathUtil.normalizePath(appStoragePath);
		Context context = Engine.getInstance().getContext();
		File appDir = new File(context.getFilesDir(), appStoragePath);
		File extDir = new File(DeviceInfo.getStorageDir(context), appStoragePath);
		FileLoadTask downloadTask = new FileLoadTask(url, appDir);
		downloadTask.setFallbackDir(extDir);
		// The download is registered with the purge manager only once it actually starts.
		downloadTask.getOnStartSignal().add(e -> FilePurgeManager.getInstance().addWatchedTask(downloadTask));
		downloadTask.setOnFinishCallback(e -> {
			AppLog.log("downloadTask=" + downloadTask);
			// Only a completed, error-free download records the file path.
			if(downloadTask.isCancelled() || downloadTask.getError() != null) return;
			bitmapReadyOnDisk(downloadTask);
		});
		return downloadTask;
	}

	private void bitmapReadyOnDisk(FileLoadTask downloadTask) {
		myBitmapPath = downloadTask.resultFile.getPath();
	}

	public static class Builder extends TextureNode.Builder {
		private final Texture myTexture;
		private final String myServerPath;

		public Builder(Texture base, String serverPath) {
			myTexture = base;
			myServerPath = serverPath;
		}

		@Override
		public TextureNode create() {
			return new AppdataTextureDownloadTask(myTexture, myServerPath);
		}
	}
}
