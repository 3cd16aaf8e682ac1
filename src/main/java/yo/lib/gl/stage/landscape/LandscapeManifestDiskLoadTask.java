/*
 * Reads a landscape manifest from a file path or a content URI on a worker thread, then reports
 * the outcome back on the task's own thread. A content URI and a plain file are opened as zip
 * archives, and the first entry whose name ends in "ywlj" is parsed. A directory path instead
 * reads its landscape.ywlj as plain JSON. Each failure type becomes a TaskError with its own code.
 * The parsed manifest is kept in myResult and is meant to be read through getResult after the task
 * finishes successfully.
 */
package yo.lib.gl.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.task.Task2;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import yo.lib.utils.IoUtils;

public class LandscapeManifestDiskLoadTask extends Task2 {
	private LandscapeManifest myResult;
	/**
	 * Taken from the engine when the task is created; it is needed to resolve content URIs and to
	 * check whether a document exists.
	 */
	private Context myContext = Engine.getInstance().getContext();
	private final Uri myUrl;

	/**
	 * @param url - path or content URI
	 */
	public LandscapeManifestDiskLoadTask (Uri url) {
		if (url == null) throw new RuntimeException("url is null");
		myUrl = url;
	}

	@Override
	protected void doStart () {
		final Uri url = myUrl;
		log("doStart: %s", url);
		// lastLogMillis goes up here and down in onLoadFinish, so it tracks loads in flight, while
		// lastFlushMillis only grows. Both values feed the out-of-memory message below.
		AppLog.lastFlushMillis++;
		AppLog.lastLogMillis++;
		try {
			// Each load gets its own thread. If that thread cannot be created, the
			// OutOfMemoryError is rethrown with the counters attached.
			new Thread(() -> {
				load();
			}).start();
		} catch (OutOfMemoryError e) {
			throw new RuntimeException(
				"Looks like too many download threads, running=" + AppLog.lastLogMillis + ", total=" + AppLog.lastFlushMillis + "\n" +
					"caused by " + ObjectUtils.stackTraceToString(e));
		}
	}

	private void load () {
		InputStream is = null;
		String scheme = myUrl.getScheme();
		final boolean isFile = "file".equals(scheme);
		final boolean isContent = "content".equals(scheme);
		try {
			if (isFile || isContent) {
				LandscapeManifest result = null;
				try {
					// Everything except a directory is treated as a zip archive, including every
					// content URI.
					boolean isZip = true;
					if (isContent) {
						is = myContext.getContentResolver().openInputStream(myUrl);
					} else {
						File file;
						String path = myUrl.getPath();
						file = new File(path);
						if (file.isDirectory()) {
							// a directory holds the manifest as a plain JSON file
							file = new File(path, "landscape.ywlj");
							isZip = false;
						}
						is = new FileInputStream(file);
					}

					if (isZip) {
						// try open as zip
						ZipInputStream zip = new ZipInputStream(is);
						// Entries are scanned in order and non-matching ones are skipped. Parsing
						// stops at the first match, so later "ywlj" entries are ignored.
						for (; ; ) {
							ZipEntry ze = zip.getNextEntry();
							if (ze == null) break;
							if (ze.getName().endsWith("ywlj")) {
								result = LandscapeManifest.loadJson(zip);
								break;
							} else {
								zip.closeEntry();
							}
						}
						// An archive that holds no matching entry ends with an error, not an empty
						// result.
						if (result == null) {
							loadFinished(new TaskError("error", "Missing info zip entry"));
							return;
						}
					} else {
						result = LandscapeManifest.loadJson(is);
					}
				} catch (IllegalArgumentException e) {
					// For a content URI, an argument error on a document that no longer exists is
					// reported as a translated load error. That case is not sent to analytics.
					if (isContent && !androidx.documentfile.provider.DocumentFile.fromSingleUri(myContext, myUrl).exists()) {
						loadFinished(new TaskError("loadError", LocaleManager.translate("Landscape load error")));
						return;
					}

					AppLog.logAnalyticsAssert("LandscapeManifestDiskLoadTask.zip.IllegalArgumentException", "myUrl=" + myUrl);
					loadFinished(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
					return;
				} catch (SecurityException e) {
					TaskError taskError;
					// A message starting with "Permission Denial" gets its own error code so
					// callers can tell lost storage access apart from other failures.
					if (e.getMessage().startsWith("Permission Denial")) {
						taskError = new TaskError("storageAccessDenied", LocaleManager.translate("Storage access denied"));
						taskError.setDetails(e.getMessage());
					} else {
						taskError = new TaskError("error", LocaleManager.translate("Error"), e.getMessage());
					}
					loadFinished(taskError);
					return;
				} catch (IOException e) {
					loadFinished(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
					return;
				} catch (Exception e) {
					// JSONException is not declared by the JSON reader, so it is caught here
					if (!(e instanceof JSONException)) {
						// Anything other than a JSON parse error propagates to the thread
						// unchanged.
						throw e;
					}
					// After a JSON error in a directory, the bad landscape.ywlj is deleted so a
					// later load does not parse it again. Zip archives are left in place.
					String path = myUrl.getPath();
					File file = new File(path);
					if (file.isDirectory()) {
						File file2 = new File(path, "landscape.ywlj");
						removeBadFile(file2);
					}
					loadFinished(new TaskError("error", LocaleManager.translate("Manifest JSON error")));
					return;
				}

				myResult = result;
				loadFinished(null);
			} else {
				loadFinished(new TaskError("error", "Unexpected scheme \"" + scheme + "\"\nurl: \"" + myUrl + "\""));
			}
		} finally {
			// Runs on every path, including early returns, so the opened stream is always closed.
			IoUtils.closeSilently(is);
		}
	}

	private void removeBadFile (File file) {
		if (file.exists()) {
			AppLog.logFormatted("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
			file.delete();
		}
	}

	/**
	 * Moves the outcome onto the task's thread controller. A task that has already finished in the
	 * meantime is not finished again.
	 */
	private void loadFinished (final TaskError taskError) {
		getThreadController().callSoon(() -> {
			if (!isFinished()) {
				onLoadFinish(taskError);
			}
			return null;
		});
	}

	private void onLoadFinish (TaskError taskError) {
		// The in-flight counter is decremented before the cancel check, so cancelled loads also
		// reduce it.
		AppLog.lastLogMillis--;
		log("onLoadFinish: %s, ok=%b", myUrl, myResult != null);
		if (isCancelled()) {
			return;
		}

		if (taskError != null) {
			errorFinish(taskError);
		}
		else {
			done();
		}
	}

	public LandscapeManifest getResult () {
		return myResult;
	}

	public Uri getUrl () {
		return myUrl;
	}
}
