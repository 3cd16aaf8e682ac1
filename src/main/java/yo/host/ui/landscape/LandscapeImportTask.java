package yo.host.ui.landscape;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.locale.LocaleManager;

import yo.host.Host;
import yo.host.ui.landscape.thumbnail.LandscapeFileInfoReader;
import yo.host.ui.landscape.thumbnail.LandscapeFileInfoReader.FileInfo;
import yo.lib.model.location.database.IOExecutorTask;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.utils.StreamUtils;

public class LandscapeImportTask extends IOExecutorTask {
    private final Uri sourceUri;
    private Context appContext;
    private Uri resultUri;

    public LandscapeImportTask(Uri uri) {
        appContext = Engine.getInstance().getContext();
        this.sourceUri = uri;
        setName("LandscapeImportTask, url=" + uri);
    }
    @Override
    protected void doRun() {
        importLandscape();

    }

    private void importLandscape() {
        String scheme = sourceUri.getScheme();
        if ("content".equals(scheme)) {
            Context c = Engine.getInstance().getContext();
            ContentResolver resolver = c.getContentResolver();
            InputStream is;
            try {
                is = resolver.openInputStream(sourceUri);
                PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(c);
                String filename = "land_" + System.currentTimeMillis();
                FileInfo info = LandscapeFileInfoReader.getInfo(appContext, sourceUri);
                if (info != null) {
                    if (!TextUtils.isEmpty(info.displayName) && info.displayName.endsWith(".yla")) {
                        // replace removes every ".yla" in the name, so "beach.yla" becomes "beach"
                        // and "a.yla.yla" becomes "a".
                        filename = info.displayName.replace(".yla", "");
                    }
                }

                boolean ok;

                // With verbose logging on, the copy goes to the user-chosen storage tree through a
                // DocumentFile. Otherwise it goes to the app cache through a plain File.
                if (AppLog.verboseLogging) {
                    LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
                    androidx.documentfile.provider.DocumentFile dir = storage.getDir("imported");
                    if (dir == null) throw new IOException("Unable to open imported directory");

                    String filenameYla = filename + ".yla";

                    androidx.documentfile.provider.DocumentFile file = dir.findFile(filenameYla);
                    // On a name clash the current millis is appended, so "beach.yla" becomes
                    // "beach_<millis>.yla".
                    if (file != null) {
                        filename = filename + "_" + System.currentTimeMillis();
                        filenameYla = filename + ".yla";
                    }
                    file = dir.createFile("application/yowindow", filenameYla);

                    StreamUtils.copyStream(is, c.getContentResolver().openOutputStream(file.getUri(), "w"));
                    resultUri = file.getUri();

                } else {
                    File file = photoLandscapeHelper.getUniqueFileInCache(filename, 4);
                    // The parent directory is created first because saveToFile is given that
                    // directory and the bare name separately.
                    file.getParentFile().mkdirs();
                    ok = StreamUtils.saveToFile(is, file.getParentFile(), file.getName());
                    AppLog.logFormatted("LandscapeImportTask", "performImport: ok=%b, path=%s", ok, file.getAbsolutePath());
                    if (!ok) {
                        postResult(new TaskError("error", "Problem saving file path=" + sourceUri.getPath()));
                        return;
                    } else {
                        resultUri = Uri.parse("file://" + file.getAbsolutePath());
                    }
                }
            } catch (IOException e) {
                // Every failure path posts its error and returns, so postResult(null) below is
                // reached only after a completed copy. A SecurityException typically means read
                // access to the content URI was not granted.
                postResult(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
                return;
            } catch (SecurityException e) {
                postResult(new TaskError("error", "Permission denied\nurl=" + sourceUri));
                return;
            }

            postResult(null);
        }
        else {
            postResult(new TaskError("error", "Unknown uri scheme " + scheme));
        }
    }

    /**
     * Both outcomes are handed to the thread controller with callSoon, so completion runs there
     * rather than on the IO thread. Success goes through finish, which checks cancellation. Errors
     * call errorFinish directly.
     */
    private void postResult(TaskError error) {
        if (error == null) {
            getThreadController().callSoon(() -> {
                finish(null);
                return null;
            });
        }
        else {
            getThreadController().callSoon(() -> {
                errorFinish(error);
                return null;
            });
        }
    }

    /**
     * A cancelled task returns without calling done. postResult only ever passes null here, so the
     * done branch is the one taken.
     */
    private void finish(TaskError taskError) {
        AppLog.lastLogMillis--;

        if (isCancelled()) return;

        if (taskError != null) {
            errorFinish(taskError);
        }
        else {
            done();
        }
    }

    /**
     * Null until a copy succeeds, and it stays null after any error.
     */
    public Uri getResultUri() {
        return resultUri;
    }
}
