/*
 * Makes a location current on the stage as one composite task. doInit adds a wrapper that runs on
 * the main thread and either calls loadLocation at once, when the location's info is known, or
 * first downloads that info and calls loadLocation from downloadFinishedListener on success.
 * loadLocation may add a weather load, then does the stage work on this task's thread controller:
 * it starts a landscape load if needed and points the moment model at the location. doStart hides
 * the stage. doFinish shows it again and installs any loaded landscape, unless the task was
 * cancelled.
 */
package yo.host.support;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.WrapperTask;
import rs.lib.task2.LoadTask;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

/**
 Task to select location (set a new current location).
 */
public class SelectLocationTask extends CompositeTask {
    private YoStage stage;
    private String locationId;
    private LocationInfoDownloadTask downloadTask;
    private LandscapeLoadTask loadTask;
    /**
     * Optional override set through setLandscapeId; when it is null, the landscape id comes from
     * the app model for the location.
     */
    private String landscapeId;

    public SelectLocationTask(YoStage stage, String locationId) {
        this.stage = stage;
        this.locationId = locationId;
        setUserCanCancel(true);
        setName("SelectLocationTask, abstractId=" + locationId);
    }

    protected void doInit() {
        super.doInit();

        WrapperTask wrapper = new WrapperTask(Engine.getInstance().mainThreadController, () -> {
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            String id = lm.resolveId(locationId);
            LocationInfo info = LocationInfoCollection.geti().get(id);
            // Known info skips the network; otherwise the resolved id is downloaded, and
            // loadLocation waits for the finish listener.
            if (info != null) {
                loadLocation();
            } else {
                ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
                request.clientItem = "SelectLocationTask";
                downloadTask = new LocationInfoDownloadTask(request, lm);
                downloadTask.setName("LocationInfoDownloadTask from SelectLocationTask");
                downloadTask.getOnFinishSignal().add(this.downloadFinishedListener);
                add(downloadTask, true);
            }
        });
        add(wrapper);
    }

    protected void doStart() {
        stage.setVisible(false);
        super.doStart();
    }

    private void loadLocation() {
        Engine.getInstance().mainThreadController.flush();

        AppConfig model = Host.getInstance().getModel();
        // Weather is fetched only when the network is up, and the 2000 ms timeout limits how long
        // that request may run.
        if (Engine.getInstance().isNetworkAvailable()) {
            WeatherRequest w = model.getLocationManager().createWeatherRequest(locationId, "current");
            w.clientItem = "selectLocationTask";
            WeatherLoadTask task = new WeatherLoadTask(w);
            task.setName(task.getName() + " from onLocationInfoKnown" + ".SelectLocationTask");
            task.setTimeoutMs(2000);

            task.setUserCanRetryAfterError(false);
            add(task, true);
        }

        String landscapeId = this.landscapeId != null ? this.landscapeId : model.resolveLandscapeId(locationId);
        // This task does no work of its own; it is marked done only once the stage work below has
        // run and control is back on the main thread.
        LoadTask glThreadSwitchTask = new LoadTask();
        glThreadSwitchTask.setName("glThreadSwitch");
        add(glThreadSwitchTask);
        getThreadController().callSoon(() -> {
            // If the task is cancelled before this runs, all stage changes are skipped and
            // glThreadSwitch is never marked done.
            if (!isCancelled()) {
                loadTask = null;
                // A landscape is loaded only when its id differs from the one on stage. The old
                // one is closed right after the load task is added, and doFinish installs the new
                // one.
                if (!ObjectUtils.equal(stage.getLandscape().info.getId(), landscapeId)) {
                    loadTask = LandscapeLoadTaskFactory.build(stage, landscapeId);
                    add(loadTask, true);
                    stage.closeLandscape();
                }

                MomentModel momentModel = stage.getModel().momentModel;
                // The moment model gets the given locationId, not the resolved one, before apply
                // runs.
                momentModel.location.setId(locationId);
                momentModel.apply();

                Engine.getInstance().mainThreadController.callSoon(() -> {
                    glThreadSwitchTask.done();
                    return null;
                });
            }
            return null;
        });
    }

    private Listener downloadFinishedListener = new Listener() {
        @Override
        public void onEvent(Object o) {
            onDownloadFinished((Event) o);
        }

        public void onDownloadFinished(Event e) {
            LocationInfoDownloadTask task = downloadTask;
            downloadTask = null;
            // The listener removes itself and clears downloadTask, so doFinish won't try to cancel
            // a download that has already finished.
            task.getOnFinishSignal().remove(this);
            // A cancelled or failed download stops here, so no weather or landscape work is added.
            if (!task.isCancelled() && task.getError() == null) loadLocation();
        }
    };

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // On cancel the stage stays hidden and any download still held is cancelled on the main
        // thread; the check is made again there because the download may have finished in between.
        if (this.isCancelled()) {
            if (downloadTask != null) {
                Engine.getInstance().mainThreadController.callSoon(new Function0() {
                    @Override
                    public Object invoke() {
                        return cancelDownload();
                    }

                    public Unit cancelDownload() {
                        if (downloadTask != null && downloadTask.isRunning()) {
                            downloadTask.cancel();
                        }
                        return null;
                    }
                });
            }
            return;
        }
        stage.setVisible(true);

        // The new landscape is installed only when there is no error. When the ids already
        // matched, loadTask is null and the stage keeps its current landscape.
        if (loadTask != null && getError() == null) {
            stage.setLandscape(loadTask.landscape);
        }
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
    }
}
