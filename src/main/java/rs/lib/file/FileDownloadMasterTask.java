/*
 * Downloads one url into a cache directory, or finishes at once when the file already exists there
 * or in an optional fallback directory. doStart registers the task in DownloadRegistry so
 * FileLoadTask callers can share it, then checks for an existing file and otherwise calls
 * downloadFile. downloadFile streams into a ".download" temporary file and renames it to the final
 * name on success. doFinish unregisters the task and tears down any network request. doRetry
 * clears the error and repeats only the download step.
 */
package rs.lib.file;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.download.DownloadsMonitor;
import rs.lib.download.HttpLoader;
import rs.lib.download.OfflineState;
import rs.lib.locale.LocaleManager;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

public class FileDownloadMasterTask extends Task2 {
    protected String url;
    protected final File cacheDir;
    protected File fallbackDir = null;
    public File resultFile;
    public boolean manual;
    private ANRequest downloadRequest;
    /**
     * Captured at construction so the profiling duplicate report can show where each competing
     * task was created.
     */
    private final Exception createStack;
    /**
     * Filled only when profiling is enabled, to detect two master tasks started for the same url;
     * this map is separate from DownloadRegistry's.
     */
    private static HashMap<String, FileDownloadMasterTask> pendingByUrl = new HashMap();

    protected FileDownloadMasterTask(String url, File cacheDir) {
        Engine.getInstance().mainThreadController.flush();
        this.url = url;
        this.cacheDir = cacheDir;
        this.createStack = new Exception();
        this.setUserCanRetryAfterError(true);
        this.setName("FileDownloadMasterTask, url=" + url);
    }

    protected void doStart() {
        Engine.getInstance().mainThreadController.flush();
        DownloadRegistry.getInstance().registerTask(this);
        // A hit sets resultFile and finishes without any network request.
        boolean isReady = this.checkExistingFile();
        if (isReady) {
            this.done();
        } else {
            FileDownloadMasterTask task;
            String key;
            if (BuildFlags.profilingEnabled) {
                // Report a second master task downloading the same url
                key = this.url.toString();
                task = (FileDownloadMasterTask)pendingByUrl.get(key);
                if (task != null) {
                    AppLog.logAnalyticsAssert("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", "url=" + key + ", myCreateTrace...\n" + ObjectUtils.stackTraceToString(this.createStack) + ", pendingTask.myCreateTrace...\n" + ObjectUtils.stackTraceToString(task.createStack));
                }

                // The newest task replaces any earlier entry for the url.
                pendingByUrl.put(key, this);
            }

            this.downloadFile(this.manual);
        }

    }

    /**
     * The local name is the url's last path segment: a url ending in /data/x.zip is looked for as
     * cacheDir/x.zip and then as fallbackDir/x.zip. resultFile is set only when one of them
     * exists.
     */
    protected boolean checkExistingFile() {
        Uri parsedURI = Uri.parse(this.url);
        File checkFile = new File(this.cacheDir, parsedURI.getLastPathSegment());
        boolean exists = checkFile.exists();
        if (exists) {
            this.resultFile = checkFile;
        } else {
            if (this.fallbackDir != null) {
                File checkFallbackFile = new File(this.fallbackDir, parsedURI.getLastPathSegment());
                exists = checkFallbackFile.exists();
                if (exists) {
                    this.resultFile = checkFallbackFile;
                }
            }

            return exists;
        }

        return exists;
    }

    protected void doFinish(TaskEvent e) {
        DownloadRegistry.getInstance().unregisterTask(this);
        if (BuildFlags.profilingEnabled) {
            String key = this.url.toString();
            pendingByUrl.remove(key);
        }

        // The progress listener is detached before the request is cancelled, then the request is
        // destroyed and cleared, so a later retry starts with no request.
        if (this.downloadRequest != null) {
            this.downloadRequest.setDownloadProgressListener((DownloadProgressListener)null);
            this.downloadRequest.cancel(true);
            if (this.downloadRequest != null) {
                this.downloadRequest.destroy();
                this.downloadRequest = null;
            }
        }

    }

    protected final void doRetry(boolean manual) {
        Engine.getInstance().mainThreadController.flush();
        // Clearing the error means the retried task no longer reports the earlier failure through
        // getError.
        this.setError((TaskError)null);
        this.retryDownload(manual);
    }

    protected void retryDownload(boolean manual) {
        if (this.downloadRequest != null) {
            // onError and a failed rename both clear the request, so one still present here is
            // only logged; downloadFile then replaces it.
            AppLog.logSevere("doRetryDownload(), myDownloadRequest != null");
        }

        this.downloadFile(manual);
    }

    protected void downloadFile(boolean manual) {
        // Data is written under a temporary name, so a partial download never appears under the
        // final name that checkExistingFile looks for. A temporary file left by an earlier attempt
        // is deleted first.
        this.cacheDir.mkdirs();
        Uri parsedURI = Uri.parse(this.url);
        final File outFile = new File(this.cacheDir, parsedURI.getLastPathSegment());
        final File outFileTmp = new File(this.cacheDir, outFile.getName() + ".download");
        if (outFileTmp.exists()) {
            outFileTmp.delete();
        }

        Bundle b = new Bundle();
        b.putString("name", outFile.getName());
        Engine.getInstance().firebaseAnalytics.logEvent("download_file", b);
        DownloadsMonitor.getInstance().notifyStart(this.url, this.getConstructionStack(), this.getName(), manual);
        // When offline, the task fails with state "internetAccessLocked" before any request is
        // built, but after the analytics event and the monitor notification.
        if (OfflineState.isOffline()) {
            TaskError error = new TaskError("internetAccessLocked", LocaleManager.translate("Update error"));
            error.setDetails("InternetLock activated");
            this.errorFinish(error);
        } else {
            // The url also serves as the request tag. The response is not cached, and the shared
            // OkHttp client from HttpLoader carries the request.
            ANRequest.DownloadBuilder builder = AndroidNetworking.download(this.url, outFileTmp.getParent(), outFileTmp.getName()).setTag(this.url).setOkHttpClient(HttpLoader.getSharedClient()).doNotCacheResponse().setPriority(Priority.MEDIUM);
            if (manual) {
                // Manual downloads carry a "manual: true" request header.
                builder.addHeaders("manual", "true");
            }

            this.downloadRequest = builder.build();
            this.downloadRequest.setDownloadProgressListener((DownloadProgressListener) (receivedBytes, totalBytes) -> {
                // Progress is reported as a percentage out of 100; for example, 250 of 1000 bytes
                // gives 25. Nothing is reported when the total size is unknown (0 or less) or the
                // task has already finished.
                if (totalBytes > 0L && !this.isFinished()) {
                    this.progress(Math.round(receivedBytes * 100.0F / totalBytes), 100);
                }

            });
            this.downloadRequest.startDownload(new DownloadListener() {
                public void onDownloadComplete() {
                    FileDownloadMasterTask.this.downloadRequest.setDownloadProgressListener((DownloadProgressListener)null);
                    AppLog.log("onDownloadComplete(), myUri=" + FileDownloadMasterTask.this.url);
                    // If the task was cancelled in the meantime, the temporary file stays and
                    // nothing finishes the task here.
                    if (!FileDownloadMasterTask.this.isCancelled()) {
                        boolean success = outFileTmp.renameTo(outFile);
                        // resultFile is set even when the rename fails, but in that case the task
                        // then ends with an error.
                        FileDownloadMasterTask.this.resultFile = outFile;
                        if (success) {
                            // finishDownload is a hook subclasses can override; the base version
                            // just calls done.
                            FileDownloadMasterTask.this.finishDownload();
                        } else {
                            FileDownloadMasterTask.this.log("downloadFile: ERROR renaming %s to %s", new Object[]{outFileTmp.getAbsolutePath(), outFile.getAbsolutePath()});
                            FileDownloadMasterTask.this.downloadRequest = null;
                            TaskError error = new TaskError("error", LocaleManager.translate("Error"), "Error saving download file");
                            FileDownloadMasterTask.this.errorFinish(error);
                        }
                    }

                }

                public void onError(ANError error) {
                    FileDownloadMasterTask.this.downloadRequest.setDownloadProgressListener((DownloadProgressListener)null);
                    // The error response is closed before the error is reported.
                    if (error.getResponse() != null) {
                        error.getResponse().close();
                    }

                    AppLog.log("onDownloadError(), error=" + error + ", myUri=" + FileDownloadMasterTask.this.url);
                    String state = "loadError";
                    String errorText = LocaleManager.translate("Network error");
                    // Only the library's "connectionError" detail maps to the "noConnection"
                    // state; every other failure becomes "loadError" with a generic network
                    // message.
                    if ("connectionError".equals(error.getErrorDetail())) {
                        state = "noConnection";
                        errorText = LocaleManager.translate("No connection");
                    }

                    TaskError taskError = new TaskError(state, error, errorText);
                    taskError.setDetails("url=" + FileDownloadMasterTask.this.url);
                    // The request is cleared before errorFinish, so a later retryDownload starts
                    // without a stale request.
                    FileDownloadMasterTask.this.downloadRequest = null;
                    FileDownloadMasterTask.this.errorFinish(taskError);
                }
            });
        }
    }

    protected void finishDownload() {
        this.done();
    }

    public String getUrl() {
        return this.url;
    }

    public void setFallbackDir(File dir) {
        if (this.fallbackDir != dir) {
            this.fallbackDir = dir;
        }
    }

    /**
     * Image urls are shortened to their file name, so ".../icons/sun.png" becomes "sun.png"; other
     * urls are shown whole.
     */
    public String toString() {
        String s = this.url;
        if (s.endsWith(".png") || s.endsWith(".jpg")) {
            s = s.substring(s.lastIndexOf("/") + 1);
        }

        return super.toString() + ", resource=" + s;
    }

    /**
     * Messages go both to the app log, tagged with the task's base toString, and to the base task
     * log.
     */
    protected void log(String message, Object... args) {
        AppLog.logFormatted("FileDownloadMasterTask", super.toString() + "::" + message, args);

        super.log(message, args);
    }
}
