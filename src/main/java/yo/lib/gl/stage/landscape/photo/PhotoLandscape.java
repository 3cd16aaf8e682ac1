/*
 * Turns a photo landscape, identified by a URI, into loaded landscape info and views. Its preload
 * work goes into a parent composite task as a wrapper whose main task is built on the main thread:
 * the main task first removes local files when a reload is pending, then loads the landscape
 * manifest. A successful manifest load moves the file expiration of remote landscapes a week
 * ahead, may start a server version check at most once a day, and applies the info collection.
 * When the wrapped main task succeeds, the landscape takes the collection's info and local path,
 * and passes the preload task to its views controller. Disposal cancels an unfinished preload
 * task.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task.WrapperTask;
import rs.lib.time.TimeUtils;
import rs.lib.task2.CallbackTask;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscape extends Landscape {
    /**
     * The string form is the key for LandscapeInfoCollection lookups, and its second path segment
     * names the local landscape folder.
     */
    private Uri myUrl;
    private PhotoViewsController myViewsController;
    private boolean myIsManifestLoaded;
    /**
     * Kept so doDispose can cancel it and so the views controller receives it once the manifest
     * has loaded.
     */
    private CompositeTask myPreloadTask;

    public PhotoLandscape(Uri url) {
        super();
        myUrl = url;
        // The controller is attached to the root part at construction, so it is in place before
        // doInit calls its init.
        myViewsController = new PhotoViewsController();
        myRootPart.add(myViewsController);

    }

    @Override
    protected void doDispose() {
        if (myPreloadTask != null) {
            // Only a task that has not finished is cancelled; either way the reference is dropped
            // so a disposed landscape holds no task.
            if (!myPreloadTask.isFinished()) myPreloadTask.cancel();
            myPreloadTask = null;
        }

        super.doDispose();
    }

    @Override
    protected void doInit() {
        myViewsController.init();
    }

    @Override
    protected void doContributePreloadTask(CompositeTask parentTask, YoStage stage) {
        myPreloadTask = new CompositeTask();
        // The supplier runs through the main thread controller when the wrapper starts, so the
        // info lookup and reload decision use the collection's state at that time, not at
        // contribution time.
        WrapperTask wrapTask = new WrapperTask(Engine.getInstance().mainThreadController, () -> createMainPreloadTask());
        // Fires after the whole main task ends, covering both the optional file removal and the
        // manifest load.
        wrapTask.setOnFinishCallback(glAfterMainTaskFinish);

        myPreloadTask.add(wrapTask);
        myPreloadTask.setName("PhotoLandscape.myLoadTask, myUri=" + myUrl);
        myPreloadTask.getOnStartSignal().addOnce(event -> contentLoadTaskStart(myPreloadTask));

        parentTask.add(new CallbackTask(2000L, myPreloadTask) ,false, Task2.Companion.parallel());
        myPreloadTask.setName("PhotoLandscape.myPreloadTask, myUri=" + myUrl);
    }

    private CompositeTask createMainPreloadTask() {
        Engine engine = Engine.getInstance();
        engine.mainThreadController.flush();

        CompositeTask mainTask = new CompositeTask();
        mainTask.setName("PhotoLandscape.mainTask()");
        String url = myUrl.toString();
        final LandscapeInfo info = LandscapeInfoCollection.geti().get(url);

        // The reload flag is cleared only if the landscape folder is absent or its removal
        // succeeds, so a failed removal leaves the flag set for the next preload.
        if (info != null && info.isReloadPending()) {
            // reload if required
            File landscapeDir = LandscapeServer.resolveFile("landscape/" + parseShortId(url));
            if (landscapeDir.exists()){
                final RemoveLandscapeFilesTask task = new RemoveLandscapeFilesTask(url);
                mainTask.add(task, false,Task2.Companion.parallel());
                task.getOnFinishSignal().addOnce(event -> {
                    boolean isOk = task.isSuccess();
                    if (isOk){
                        info.setReloadPending(false);
                        info.apply();
                        LandscapeInfoCollection.geti().apply();
                    }
                });
            }
            else {
                info.setReloadPending(false);
                info.apply();
                LandscapeInfoCollection.geti().apply();

            }
        }

        LandscapeManifestLoadTask loadTask = new LandscapeManifestLoadTask(myUrl.toString());

        loadTask.setOnFinishCallback(onLandscapeManifestLoad);
        mainTask.add(loadTask, false, Task2.Companion.successive());

        return mainTask;
    }

    private Task2.OnFinishListener onLandscapeManifestLoad = new Task2.OnFinishListener() {
        @Override
        public void onFinish(TaskEvent event) {
            // A cancelled or failed manifest load changes no info.
            LandscapeManifestLoadTask loadTask = (LandscapeManifestLoadTask)event.getTypedTarget();
            boolean isOk = !loadTask.isCancelled() && loadTask.getError() == null;
            if (!isOk) return;

            // The landscape can be disposed while the manifest loads, and then nothing is written.
            if (isDisposed()) return;

            LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
            LandscapeInfo info = infoCollection.get(loadTask.getLandscapeId());
            // A missing info or manifest after a successful load is recorded as a non-fatal
            // report, and processing stops.
            if (info == null) {
                AppLog.recordNonFatal("info is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
                return;
            }

            if (info.getManifest() == null) {
                AppLog.recordNonFatal("info.manifest is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId() );
                return;
            }

            // update expiration timestamp for remote landscapes
            if (LandscapeInfo.isRemote(info.getId())) {
                // Both updates change only the info object; the two apply calls that follow store
                // them together.
                updateLandscapeFileTimestamp(info);
                startCheckVersionTaskIfRequired(info);
                info.apply();
                infoCollection.apply();
            }
        }
    };

    private Task2.OnFinishListener glAfterMainTaskFinish = new Task2.OnFinishListener() {

        @Override
        public void onFinish(TaskEvent event) {
            // On failure myIsManifestLoaded stays false and info and assetsDir stay unset.
            if (!event.getTypedTarget().isSuccess())
                return;
            myIsManifestLoaded = true;

            String url = myUrl.toString();
            LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
            // Uses the same URL string key that createMainPreloadTask used for its lookup.
            LandscapeInfo info = infoCollection.get(url);

            PhotoLandscape.this.info = info;
            assetsDir = info.getLocalPath();
                myViewsController.afterManifestLoad(myPreloadTask);
        }
    };

    private void updateLandscapeFileTimestamp(LandscapeInfo info) {
        // The previous expiration is only logged; a zero value prints as "?".
        long lastUsed = info.getFilesExpirationGmt();
        String id = info.getId();

        AppLog.log("PhotoLandscape.onManifestLoad(), id=" + id + ", lastUsed=" + (TimeUtils.isZero(lastUsed) ? "?" : TimeUtils.formatDateTime(lastUsed) + " GMT"));

        // files expire a week from now
        info.setFilesExpirationGmt(TimeUtils.getNow() + 604800000L);
    }

    private void startCheckVersionTaskIfRequired(LandscapeInfo info) {
        String id = info.getId();
        long now = TimeUtils.getNow();
        long timestamp = info.getServerVersionCheckTimestamp();
        // check at most once a day
        if (LandscapeInfo.isRemote(id) && (TimeUtils.isZero(timestamp) || now > timestamp + 86400000L)) {
            AppLog.log("CheckLandscapeServerVersion for " + id);
            // The timestamp is set before the task starts, so a failed check is not retried until
            // the day has passed.
            info.setServerVersionCheckTimestamp(now);
            CheckLandscapeServerVersionTask task = new CheckLandscapeServerVersionTask(id);
            // The check task is started on its own rather than added to the preload task, so the
            // preload does not wait for it.
            task.start();
        }
    }

    public static String parseShortId(String url){
        return parseShortId(Uri.parse(url));
    }

    /**
     * Returns the second path segment of the url.
     */
    public static String parseShortId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        // Fewer than two segments throws, which stops any caller building landscape paths from
        // such a URI.
        if (pathSegments.size() < 2) {
            throw new RuntimeException("pathSegments.size() is less than 2, url: " + uri);
        }
        return pathSegments.get(1);
    }

    public void setUrl(Uri url) {
        // Only the field changes; later preloads and lookups use the new URI.
        myUrl = url;
    }

    public Uri getUrl() {
        return myUrl;
    }

    @Override
    public String toString() {
        String result;
        // The manifest name is preferred, then the URI, then the default string.
        if (info != null && info.getManifest().getName() != null) {
            result = info.getManifest().getName();
        }
        else if (myUrl != null) {
            result = myUrl.toString();
        }
        else {
            result = super.toString();
        }
        return result;
    }

    public boolean isManifestLoaded() {
        // True only after the wrapped main task has finished successfully.
        return myIsManifestLoaded;
    }


}
