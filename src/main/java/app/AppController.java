/*
 * Runs one app screen from launch to teardown. Preloading gathers the host load, the GL surface,
 * the UI atlas, location resolution and the landscape load into one composite preload task. That
 * task's finish leads through afterPreload, initContent and finishInit, which build the main view,
 * start content and fade out the wait screen. Work hops between the main thread
 * (mainThreadController.callSoon/post) and the GL thread (getThreadController().post), and most
 * posted blocks recheck the disposing flag because dispose can run between posting and running.
 * The stopped, paused and preloading flags gate startContent and stopContent, and each selection
 * task kept in a field is cancelled when a newer request replaces it.
 */
package app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.android.util.DeviceInfo;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.NativeBuffer;
import rs.lib.core.BuildFlags;
import rs.lib.core.DisplayDensity;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.job.JobManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.DeltaEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.TextureNode;
import rs.lib.l.c.host.ViewController;
import rs.lib.sound.DebugFactory;
import rs.lib.task2.LoadTask;
import rs.lib.thread.GlThreadController;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.xml.XmlUtil;

import yo.activity.ActivityInput;
import yo.activity.DelayedTask;
import yo.activity.EmptyController;
import yo.activity.ReadyTask;
import app.controller.AppViewController;
import app.view.AppStageController;
import app.view.AppSurfaceView;
import yo.app.moment.MomentHolder;
import yo.app.tools.AppTools;
import yo.app.view.TimeController;
import yo.app.view.ViewHolder;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.host.DpiUiLoadTask;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.LocationPermissions;
import yo.host.startup.AppConfig;
import yo.host.config.settings.AdsSettings;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.sound.SoundSettings;
import yo.host.config.settings.InterstitialStore;
import yo.host.location.GeoLocationRequestTask;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.skin.SkinLoader;
import yo.host.skin.WaitScreenController;
import yo.host.skin.YoStageController;
import yo.host.support.DeviceTiltSensor;
import yo.host.support.SelectLocationTask;
import yo.lib.gl.GlResources;
import yo.lib.gl.cache.LandscapeCache;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;

@SuppressLint("RtlHardcoded")
public abstract class AppController {
    /**
     * Static switch that only turns on extra log lines across every instance.
     */
    public static boolean debug = false;
    /**
     * When set, the first reloadWeather call also starts a loop that reloads current weather and
     * reschedules itself on the GL thread every 5000 ms for as long as the thread controller runs
     * it.
     */
    public static boolean periodicReload = false;
    /**
     * Holds the loop from reloadWeather so a second call does not start a second loop; it is never
     * cleared, so the loop starts at most once per instance.
     */
    private Runnable periodicReloadRunnable;
    private MomentHolder model;
    private ViewHolder view;
    private ViewGroup container;
    /**
     * The composite that collects every launch step; its finish runs preloadFinishCallback. It is
     * nulled in afterPreload and in dispose, so code that adds to it afterwards would fail.
     */
    private CompositeTask preloadTask;
    /**
     * GL-side launch steps: the location-known gate, the UI atlas, the stage textures and the
     * first landscape load. It is created in the surface-created handler and added into
     * preloadTask.
     */
    private CompositeTask glPreloadTask;
    private BannerController bannerController;
    private InterstitialController interstitialController;
    private InterstitialOwner interstitialOwner;
    /**
     * Exists only when a consent controller was created; its finish callback starts the ads and
     * hands the task to that controller as listener.
     */
    private ReadyTask splashTask;
    private DpiUiLoadTask uiPreloadTask;
    /**
     * Gate held open until the host load callback has run onHostReady, so tasks added there join
     * preloadTask before it can finish.
     */
    private LoadTask hostReadyTask;
    /**
     * Gate done when the landscape chosen for the launch location finishes loading; it keeps
     * preloadTask open until then and is nulled once done.
     */
    private LoadTask landscapeLoadWatcher;
    /**
     * Gate done from the permission callback, so the geo auto-detect composite waits for the
     * permission answer.
     */
    private LoadTask locationPermissionTask;
    /**
     * Gate done only in glOnLocationKnown, so glPreloadTask cannot finish before the stage
     * textures and landscape load have been added to it.
     */
    private LoadTask locationKnownTask;
    private GlResources glThreadController;
    /**
     * Non-null from onHostReady until the surface-created handler completes it on the main thread;
     * null inside that handler means it already ran once.
     */
    private Task2 surfaceTask;
    /**
     * The last id passed to onLocationIdKnown; read later on the GL thread by glOnLocationKnown
     * and by the wait screen progress page.
     */
    private String locationId;
    private AppViewController controller;
    private YoStageController stageController;
    private TimeController viewController;
    private DeviceTiltSensor locationQueue;
    private AppSupport support;
    private AppTools tools;
    /**
     * The landscape load started by loadLandscape; afterPreload hands its landscape to the
     * controller and clears it, and later selections cancel it.
     */
    private LandscapeLoadTask landscapeLoadTask;
    /**
     * The running landscape switch; glSelectLandscape reuses it for the same id and cancels it for
     * a different one.
     */
    private YoStageLandscapeSelectTask landscapeSelectTask;
    /**
     * The running location switch; its finish callback clears the field only if no newer task has
     * replaced it.
     */
    private SelectLocationTask locationSelectTask;
    /**
     * Each tick posts a view controller update to the GL thread; startContent stops it and
     * startContentTimer restarts it.
     */
    private RsTimer contentTimer;
    /**
     * Each tick dispatches resetToHomeSignal and selects the home location; stopped in
     * startContent and restarted by startSleepTimer.
     */
    private RsTimer sleepTimer;
    private DebugFactory soundManager;
    private EmptyController gdprController;
    protected Fragment fragment;
    public TextureAtlasLoadTask tutorialTask;
    protected DelayedTask interstitialTask;
    /**
     * Logs how long the consent step took in seconds, e.g. started 1500 ms earlier gives
     * gdprTaskSec=1.5, then starts ads. The null check covers a dispose that cleared the
     * controller before this callback ran.
     */
    private Task2.OnFinishListener gdprFinishCallback = new Task2.OnFinishListener() {
        @Override
        public void onFinish(TaskEvent e) {
            if (gdprController == null) {
                return;
            }

            AppLog.log("gdprTaskSec=" + (TimeUtils.getNow() - splashTask.getStartMs())/1000.f);
            startAds();
            gdprController.setListener(splashTask);
        }
    };
    /**
     * Final step of the launch chain: nothing happens on cancel or dispose; a missing UI atlas
     * ends the launch with uiAtlasError set; otherwise afterPreload is posted to the GL thread.
     */
    private Task2.OnFinishListener preloadFinishCallback = new Task2.OnFinishListener() {
        @Override
        public void onFinish(TaskEvent event) {
            if (debug) {
                AppLog.log("App.onPreloadFinish()");
            }
            if (event.getTypedTarget().isCancelled()) {
                if (debug) {
                    AppLog.log("App.onPreloadFinish(), cancelled");
                }
                return;
            }
            if (disposing) return;
            // glOnUiPreloadFinish clears uiPreloadTask after a successful load, so a task still
            // here with no atlas means the atlas load failed.
            if (uiPreloadTask != null && uiPreloadTask.getView().getAtlas() == null) {
                TaskError error = uiPreloadTask.getView().getError();
                if ("outOfMemory".equals(error.getId())) {
                    Crashlytics.setString("source", "UiAtlas load error");
                    // The density bucket name is stored before rethrowing so the crash report
                    // carries the chosen UI density.
                    Crashlytics.setString("uiDpiId", DisplayDensity.instance.getBucketNames()[DisplayConfig.uiDpiId]);
                    // The out-of-memory error is rethrown as its original cause rather than
                    // wrapped, so the crash report shows where memory ran out.
                    throw (OutOfMemoryError) error.getCause();
                }
                // Records the failure with the dpi id as message, e.g. dpiId 2 gives id "error"
                // and message "2", plus the underlying error in the details.
                uiAtlasError = new TaskError("error", "" + uiPreloadTask.dpiId);
                uiAtlasError.setDetails("uiAtlas load error, error=" + error + ", dpiId=" + uiPreloadTask.dpiId);
                // afterPreloadSignal fires even on failure so listeners can read uiAtlasError;
                // afterPreload is skipped and initialized stays false.
                afterPreloadSignal.dispatch(null);
                return;
            }
            // afterPreload touches the stage and textures, so it runs on the GL thread; the second
            // disposing check covers a dispose that lands while the post waits.
            getThreadController().post(() -> {
                if(disposing) return;
                afterPreload();
            });
        }
    };
    /**
     * Runs on the first surface resize event; GlResources.create records the current thread inside
     * it, tying GL resources to the thread that fires that event.
     */
    private Listener surfaceCreatedListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            handleEvent((Event) data);
        }

        public void handleEvent(Event e) {
            if (debug) {
                AppLog.log("App.onGLSurfaceCreated()");
            }
            // Removing itself first means later resizes do not rebuild the model or preload tasks.
            view.component.resizeEvent.remove(surfaceCreatedListener);
            glPreloadTask = new CompositeTask();
            glPreloadTask.setName("App.myGlPreloadTask");
            // Started right away and left open so glPreloadTask waits for a known location,
            // whichever of this handler or onLocationIdKnown comes first.
            locationKnownTask = new LoadTask();
            locationKnownTask.setName("App.myLocationKnownTask");
            glPreloadTask.add(locationKnownTask);
            locationKnownTask.start();
            // glPreloadTask joins preloadTask while surfaceTask is still pending, so the outer
            // task cannot finish before the GL steps are in it.
            preloadTask.add(glPreloadTask);
            if (surfaceTask == null) {
                AppLog.logSevere("App.onGLSurfaceCreated() called for the second time");
            } else {
                // The model must be created exactly once per instance; a second build is treated
                // as a fatal error.
                if (model != null) {
                    throw new RuntimeException("myModel is already created");
                }
                model = new MomentHolder(id);
                model.getMoment().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
                model.getMoment().weatherController.setDebugWeather(Host.getInstance().debugWeather);
                model.setEnabled(true);
                viewController = new TimeController(AppController.this);
                glThreadController = GlResources.create(Thread.currentThread());
                ViewController stageViewController = view.getStage().getViewController();
                // The suggested UI density is stored globally and also set as the stage level;
                // preloadFinishCallback later reads the same value for its crash details.
                DisplayConfig.uiDpiId = DisplayConfig.suggestUiDpiId(context);
                stageViewController.setLevel(DisplayConfig.uiDpiId);
                WaitScreenController waitScreenController = new WaitScreenController(getView().getRenderer());
                waitScreenController.name = "WaitScreenController.App";
                // The wait screen controller acts as the host view until afterPreload creates the
                // main view.
                controller.setHostView(waitScreenController);
                WaitScreen screen = waitScreenController.getScreen();
                Stage stage = getView().getStage();
                stage.name = "App stage";
                stage.addChild(screen);
                screen.setVisible(true);
                view.waitScreen = screen;
                waitScreenController.start();
                // Needs the renderer from getView(), so it can only be built after the surface
                // exists.
                uiPreloadTask = createUiPreloadTask();
                uiPreloadTask.setOnFinishCallback(uiPreloadFinishCallback);
                // The UI atlas loads alongside the other GL steps; its own finish callback runs
                // glOnUiPreloadFinish as soon as it is ready.
                glPreloadTask.add(uiPreloadTask, true, Task2.Companion.parallel());
                stage.setBackgroundColor(1146545);
                // onLocationIdKnown skips its GL post while the model is null, so if the location
                // became known before the surface, this handler catches up here.
                if (locationId != null) {
                    glOnLocationKnown();
                }
                // surfaceTask is completed later on the main thread, keeping changes to
                // preloadTask on that thread; the repeated null check reports a second run instead
                // of completing twice.
                Engine.getInstance().mainThreadController.callSoon(() -> {
                    if (surfaceTask == null) {
                        AppLog.logSevere("App.onGLSurfaceCreated() called for the second time");
                    } else if (!disposing) {
                        surfaceTask.done();
                        surfaceTask = null;
                    }
                    return null;
                });
            }
        }
    };
    /**
     * Passed to the interstitial so the wait screen fades only after the interstitial has run.
     */
    private Runnable hideWaitScreenRunnable = () -> hideWaitScreen();
    /**
     * Handles the download of a launch location that was not in the local collection. On success
     * the downloaded id is selected; on failure or cancel the manager's current selection is used,
     * and no selection at all is fatal.
     */
    private Listener inputLocationListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            handleEvent((Event) data);
        }

        public void handleEvent(Event e) {
            LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) e).getTypedTarget();
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            // The listener removes itself so a reused task cannot call it twice.
            task.getOnFinishSignal().remove(this);
            if (!task.isCancelled() && task.getError() == null) {
                String id = task.getInfo().getId();
                manager.selectLocation(id);
                onLocationIdKnown(id);
            } else {
                String selectedId = manager.getSelectedId();
                if (selectedId == null) {
                    throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error="
                            + task.getError() + ", cancelled=" + task.isCancelled());
                }
                onLocationIdKnown(selectedId);
            }
        }
    };
    /**
     * Geo auto-detect result: a successful request also turns on geo location in the manager, and
     * either way the result moves on to onFirstLocationKnown.
     */
    Listener geoLocationAutoDetectListener = (Listener<Event>) event -> {
        GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTypedTarget();
        AppLog.log("onGeoLocationAutoDetectFinish()");
        if (task.isSuccess()) {
            Host.getInstance().getModel().getLocationManager().setGeoLocationEnabled(true);
        }
        onFirstLocationKnown(task.locationInfo);
    };
    /**
     * IP detection result, passed straight to onFirstLocationKnown.
     */
    Listener ipLocationDetectListener = (Listener<Event>) event ->
            onFirstLocationKnown(((LocationInfoDownloadTask) ((TaskEvent) event).getTypedTarget()).getInfo());
    /**
     * The atlas is only installed when the app is alive, the surface thread exists and the load
     * neither failed nor was cancelled; failures are left to preloadFinishCallback.
     */
    private Task2.OnFinishListener uiPreloadFinishCallback = event -> {
        Task2 task = event.getTypedTarget();
        if (!isDisposing() && getThreadController() != null && !task.isCancelled() && task.getError() == null) {
            glOnUiPreloadFinish();
        }
    };
    /**
     * Reacts to model location changes that touch home or info; while a location switch is
     * running, its own finish applies the selection, so nothing is resolved here.
     */
    private Listener locationDeltaListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            handleEvent((Event) data);
        }

        public void handleEvent(Event e) {
            if (!disposing) {
                LocationDelta delta = (LocationDelta) ((DeltaEvent) e).delta;
                if ((delta.home || delta.info) && locationSelectTask == null) {
                    resolveCurrentLocationAndLandscape(false);
                }
            }
        }
    };
    /**
     * Options changes reapply the shake setting and the sound volume.
     */
    private Listener optionsListener = (Listener<Event>) event -> {
        updateShakeDetection();
        updateVolume();
    };
    private WaitScreen.FinishCallback waitScreenFinishCallback = finished -> onWaitScreenHidden();
    private Listener dataCacheChangeListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            handleEvent((Event) data);
        }

        public void handleEvent(Event e) {
            if (!disposing) {
                onDataCacheChange();
            }
        }
    };
    /**
     * Commits a finished location switch: the id is selected in the manager, marked as home when
     * it equals ID_HOME, applied, and a render is requested.
     */
    private Task2.OnFinishListener locationSelectFinishCallback = new Task2.OnFinishListener() {
        @Override
        public void onFinish(TaskEvent e) {
            SelectLocationTask task = (SelectLocationTask) e.getTypedTarget();
            // A newer switch may already have replaced this task, so the field is cleared only
            // when it still points to it.
            if (task == locationSelectTask) {
                locationSelectTask = null;
            }
            if (!task.isCancelled() && task.getError() == null) {
                String selectedId = task.getLocationId();
                LocationManager manager = Host.getInstance().getModel().getLocationManager();
                manager.selectLocation(selectedId, Location.ID_HOME.equals(selectedId));
                manager.apply();
                getThreadController().requestRender();
            }
        }
    };
    private Listener shakeListener = (Listener<Event>) event -> {
        AppLog.log("onShake()");
        getThreadController().post(() -> {
            if (isDisposing()) {
            }
        });
    };
    /**
     * Each content timer tick posts a view controller update to the GL thread; ticks before the
     * surface exists are dropped.
     */
    private Listener contentTickListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            handleEvent((Event) data);
        }

        public void handleEvent(Event e) {
            if (getThreadController() != null) {
                getThreadController().post(() -> {
                    viewController.update();
                });
            }
        }
    };
    /**
     * A sleep timer tick dispatches resetToHomeSignal first, then switches to the home location on
     * the GL thread without the immediate flag.
     */
    private Listener resetToHomeListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            handleEvent((Event) data);
        }

        public void handleEvent(Event e) {
            AppLog.log("onResetToHomeTick");
            resetToHomeSignal.dispatch(null);
            if (getThreadController() != null) {
                getThreadController().post(() -> {
                    atomicSelectLocation(Location.ID_HOME, false);
                });
            }
        }
    };
    private Listener invalidateListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            handleEvent((Event) data);
        }

        public void handleEvent(Event e) {
            if (!disposing) {
                getThreadController().post(() -> {
                    getView().mainView.invalidate();
                });
            }
        }
    };
    /**
     * These signals are dispatched with null data, so listeners rely only on which signal fired.
     */
    public EventDispatcher uiReadySignal = new EventDispatcher<>();
    public EventDispatcher hostReadySignal = new EventDispatcher<>();
    public EventDispatcher waitScreenHiddenSignal = new EventDispatcher<>();
    public EventDispatcher afterPreloadSignal = new EventDispatcher<>();
    public EventDispatcher startSignal = new EventDispatcher<>();
    public EventDispatcher stopSignal = new EventDispatcher<>();
    public EventDispatcher resumeSignal = new EventDispatcher<>();
    public EventDispatcher pauseSignal = new EventDispatcher<>();
    public EventDispatcher nativeWindowOpenSignal = new EventDispatcher<>();
    public EventDispatcher nativeWindowClosedSignal = new EventDispatcher<>();
    public EventDispatcher auxSignal = new EventDispatcher<>();
    public EventDispatcher actionSignal = new EventDispatcher<>();
    /**
     * Launch input: locationId and interstitialAllowed are read in onHostReady, date and time in
     * initContent, where zero means not set.
     */
    public ActivityInput launchState = new ActivityInput();
    /**
     * Set only when the UI atlas fails to load, before afterPreloadSignal is dispatched.
     */
    public TaskError uiAtlasError = null;
    /**
     * Role 1 is the only one that allows interstitials, role 2 forces the home location at launch,
     * and role 3 allows the IP fallback in location auto-detect.
     */
    private int role = 1;
    private boolean initialized = false;
    private boolean disposing = false;
    private boolean preloading = false;
    private boolean locationKnownHandled = false;
    /**
     * stopped and paused start true so the first onStart and resume are not logged as duplicates.
     */
    protected boolean stopped = true;
    protected boolean paused = true;
    /**
     * Count of open native windows; each open requests a GL sleep and each close a wake-up.
     */
    protected int nativeWindowCounter = 0;
    /**
     * True while the first location is being auto-detected; onStart then leaves the launch timer
     * alone.
     */
    private boolean locationMissing = false;
    public EventDispatcher resetToHomeSignal = new EventDispatcher<>();
    /**
     * Passed to the MomentHolder built in the surface-created handler.
     */
    private final String id;
    /**
     * Reports a stuck launch; stopped and nulled in initContent once the launch completes, and
     * also stopped on dispose.
     */
    private RsTimer launchTimer;
    protected Context context;
    private long launchTimeMs;

    /**
     * The launch timer starts in the constructor, so the stuck-launch report covers everything
     * from construction on unless the timer is stopped or restarted.
     */
    public AppController(Context context, String id) {
        this.id = id;
        launchTimer = new RsTimer(60000L, 1);
        // reports a launch that is still not finished after the timer ticks
        launchTimer.getTickSignal().add(new Listener() {
            @Override
            public void onEvent(Object data) {
                handleEvent((Event) data);
            }

            public void handleEvent(Event e) {
                // The listener removes itself, so it reports at most once.
                launchTimer.getTickSignal().remove(this);
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                // Two device identifiers and debug builds are left out of the report.
                boolean excludedDevice = "TrendMicro".equals(manufacturer) || "vivo X9".equals(model);
                if (!excludedDevice && !BuildFlags.debugMode) {
                    Crashlytics.setLong("launch count", GmtCorrectionStore.getLaunchCount());
                    // The GL preload task is described in the report to show which launch step is
                    // still pending.
                    Crashlytics.setString("myGlPreloadTask",
                            AppController.this.glPreloadTask != null ? AppController.this.glPreloadTask.toString() : "null");
                    Crashlytics.logException(new IllegalStateException("Launch stuck"));
                }
            }
        });
        launchTimer.start();
        this.context = context;
        this.launchTimeMs = System.currentTimeMillis();
    }

    /**
     * Tears down in a fixed order: disposing is set first so posted blocks bail out, then tasks
     * are cancelled, timers, controllers and listeners are released, GL resources freed, and
     * finally the view and model disposed.
     */
    public void dispose() {
        if(debug) {
            AppLog.log("App.dispose(), this=" + this);
        }
        disposing = true;
        if(launchTimer != null){
            launchTimer.stop();
            launchTimer = null;
        }
        // startPreload builds the view together with the timers, sensor and controller, so without
        // a view none of those exist and there is nothing else to release.
        if (this.view == null) {
            return;
        }
        AppSurfaceView surfaceView = this.view.component;
        GlThreadController threadController = surfaceView != null ? surfaceView.getThreadController() : null;
        if (threadController != null) {
            // The GL thread is told it is stopping before tasks are cancelled.
            threadController.setStopping(true);
        }
        if (preloadTask != null) {
            preloadTask.cancel();
            preloadTask = null;
        }
        // The timers are assumed non-null here because startPreload always creates them along with
        // the view.
        contentTimer.getTickSignal().remove(contentTickListener);
        contentTimer.stop();
        contentTimer = null;
        sleepTimer.getTickSignal().remove(resetToHomeListener);
        sleepTimer.stop();
        sleepTimer = null;
        if (locationSelectTask != null) {
            locationSelectTask.cancel();
            locationSelectTask = null;
        }
        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
            landscapeLoadTask = null;
        }
        if (landscapeSelectTask != null) {
            landscapeSelectTask.cancel();
            landscapeSelectTask = null;
        }
        if(gdprController != null){
            gdprController.onDestroy();
            gdprController = null;
        }
        if(bannerController != null){
            bannerController.dispose();
            bannerController = null;
        }
        if(interstitialController != null){
            interstitialController.dispose();
            interstitialController = null;
        }
        if(interstitialOwner != null){
            interstitialOwner.dispose();
            interstitialOwner = null;
        }

        locationQueue.shakeSignal.remove(shakeListener);
        locationQueue.setEnabled(false);
        locationQueue = null;
        Host.getInstance().getModel().getDataCache().onChange.remove(dataCacheChangeListener);
        if (Options.getRead().onChange.has(optionsListener)) {
            Options.getRead().onChange.remove(optionsListener);
        }
        // controller is assumed set for the same reason.
        this.controller.dispose();
        if (soundManager != null) {
            soundManager.dispose();
            soundManager = null;
        }
        // The stage holder installed in glOnUiPreloadFinish is reset and detached before GL
        // resources are freed.
        if (this.view.getStage() != null) {
            ViewController vc = this.view.getStage().getViewController();
            if (vc.getStageHolder() != null) {
                vc.getStageHolder().reset();
                vc.setStageHolder(null);
            }
        }
        if (this.tutorialTask != null) {
            SpriteAtlas atlas = this.tutorialTask.getAtlas();
            if (atlas != null) {
                atlas.dispose();
            }
            this.tutorialTask = null;
        }
        if (glThreadController != null) {
            glThreadController.dispose();
            glThreadController = null;
        }
        // The stage is disposed here only when the main view was never created; otherwise the
        // stage is not disposed here.
        if(stageController != null){
            YoStage stage = stageController.getStageRef();
            stageController.onStop();
            stageController = null;
            if(view.mainView == null){
                stage.dispose();
            }
        }
        this.view.waitScreen = null;
        this.view.dispose();
        this.view = null;
        // The model exists only if the surface-created handler ran, and the view controller was
        // created in the same place.
        if (model != null) {
            model.getLocation().onChange.remove(locationDeltaListener);
            this.viewController.dispose();
            this.viewController = null;
            this.model.dispose();
            this.model = null;
        }
        this.controller = null;
        // The leak check runs on a later main-thread turn so pending disposals finish first; only
        // debug builds check it, and only when the host is not busy.
        Engine.getInstance().mainThreadController.callSoon(()->{
            if (BuildFlags.debugMode && !Host.getInstance().isBusy()) {
                if (BitmapManager.getInstance().hasEntries()) {
                    AppLog.log("BitmapManager...\n" + BitmapManager.getInstance().describe());
                    Crashlytics.setString("items", BitmapManager.getInstance().describe());
                    AppLog.logSevere("App.dispose() Items left in BitmapManager");
                }
                if (NativeBuffer.getAllocCount() > 0L) {
                    AppLog.log("PixelBuffer.keys...\n" + NativeBuffer.getAllocTraces());
                    Crashlytics.setString("buffers", NativeBuffer.getAllocTraces());
                    AppLog.logSevere("App.dispose() Pixel buffers left in memory.");
                }
            }
            return null;
        });

        // The context is released last because earlier steps may still need it.
        context = null;
    }

    public void onCreate() {
        if(debug) {
            AppLog.log("App.onCreate()");
        }
    }

    /**
     * Nested posts onto the main queue push the preload start back by three queue turns, so work already
     * queued there runs first; preloading is flagged at once so onStart and onStop skip starting
     * or stopping content until afterPreload clears it.
     */
    public void preload(ViewGroup container) {
        this.preloading = true;
        Engine.getInstance().mainThreadController.callSoon(() -> {
            Engine.getInstance().mainThreadController.callSoon(() -> {
                Engine.getInstance().mainThreadController.callSoon(() -> {
                    this.startPreload(container);
                    return null;
                });
                return null;
            });
            return null;
        });
    }

    /**
     * Builds the view holder, controller, sensor, timers and sound factory before anything can
     * reference them, then starts preloadTask with the host gate as its first member.
     */
    private void startPreload(ViewGroup container) {
        if(debug) {
            AppLog.log("App.startPreload(), role=" + this.role);
        }
        AppLog.log(AppLog.memoryInfo());
        this.view = new ViewHolder(this);
        controller = new AppViewController(this);
        locationQueue = new DeviceTiltSensor();
        contentTimer = new RsTimer(60000L, 1);
        contentTimer.getTickSignal().add(contentTickListener);
        sleepTimer = new RsTimer(60000L, 1);
        sleepTimer.getTickSignal().add(resetToHomeListener);
        soundManager = new DebugFactory(this.context, "sound");
        onStartPreload();

        this.container = container;
        preloadTask = new CompositeTask();
        preloadTask.setName("MainActivity.preload task");
        hostReadyTask = new LoadTask();
        hostReadyTask.start();
        preloadTask.add(hostReadyTask);
        // onHostReady runs before hostReadyTask.done(), so the tasks it adds join preloadTask
        // while the gate still holds it open.
        Host.getInstance().requestLoad(()->{
            onHostReady();
            hostReadyTask.done();
        });

        // The finish callback is attached before start so an immediate finish is not missed.
        preloadTask.setOnFinishCallback(preloadFinishCallback);
        preloadTask.start();
    }

    protected void onStartPreload() {
    }

    /**
     * After the host load: applies volume, sets up consent and ads, may queue a post-splash
     * interstitial, creates the GL surface, and starts resolving the launch location.
     */
    private void onHostReady() {
        if(debug){
            AppLog.log("App.onHostReady()");
        }

        if(disposing){
            return;
        }
        // the options are read once the host has loaded
        updateVolume();

        FeatureFlags preferences = Host.getInstance().getPreferences();
        // A consent controller is only made for the free edition with the support_gdpr preference
        // on.
        if (AppConfig.isFreeEdition() && preferences.isEnabled("support_gdpr")){
            gdprController = new EmptyController(this);
        }

        // Ads and the interstitial start only when the data cache is ready and no file logging,
        // profiling or test mode is active.
        if (Host.getInstance().getModel().getDataCache().isReady()
                && !AppLog.fileLogging
                && !AppLog.profiling
                && !AppConfig.testMode
                && !DisplayConfig.testLaunch) {
            // With a consent controller, ads wait for the splash task's finish; without one they
            // start at once.
            if(gdprController != null){
                gdprController.onStart();
                splashTask = new ReadyTask(getContext());
                splashTask.setOnFinishCallback(gdprFinishCallback);
                splashTask.start();
            } else {
                startAds();
            }

            boolean enabled = preferences.isEnabled("post_splash_interstitial");
            long launchCount = GmtCorrectionStore.getLaunchCount();
            long minimalLaunchCount = preferences.getLong("psi_minimal_launch_count");

            // The post-splash interstitial needs role 1, the preference on, enough launches,
            // permission from launchState and an interstitial reported ready, e.g. minimal count 3
            // allows it from the third launch on.
            if(role == 1 && enabled && launchCount >= minimalLaunchCount
                    && launchState.interstitialAllowed
                    && Engine.getInstance().isInterstitialReady()) {
                long now = TimeUtils.getNow();
                long displayTimeoutSec = preferences.getLong("psi_display_timeout_sec");
                long loadTimeoutSec = preferences.getLong("psi_load_timeout_sec");
                long lastDisplayTimeMs = InterstitialStore.getLastShownMs();
                // Zero means never shown; otherwise the timeout must have passed, e.g.
                // displayTimeoutSec 3600 and last shown at 1000000 ms allow it only once now
                // passes 4600000 ms.
                boolean lastDisplayTimeoutExpired = TimeUtils.isZero(lastDisplayTimeMs) || now > lastDisplayTimeMs + displayTimeoutSec*1000L;
                if(lastDisplayTimeoutExpired){
                    interstitialTask = new DelayedTask(this);
                    // The load timeout becomes the task delay, e.g. 5 seconds gives 5000 ms.
                    interstitialTask.delay = 1000L * loadTimeoutSec;
                    preloadTask.add(interstitialTask, true);
                }
            }
        }

        hostReadySignal.dispatch(null);
        AppSurfaceView surfaceView = new AppSurfaceView(this);
        view.component = surfaceView;
        // -1 for both sides is MATCH_PARENT; the AppLog overrides replace either side when not -1.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        if (AppLog.widthOverride != -1) {
            params.width = AppLog.widthOverride;
        }
        if (AppLog.heightOverride != -1) {
            params.height = AppLog.heightOverride;
        }
        container.addView(surfaceView, params);
        // Gate completed by the surface-created handler, so preloadTask waits for the GL surface.
        surfaceTask = new LoadTask();
        surfaceTask.setName("Surface Created");
        surfaceTask.start();
        // The surface-created handler is registered on the resize event of the new surface view.
        surfaceView.resizeEvent.add(surfaceCreatedListener);
        if (BuildFlags.debugMode) {
            surfaceView.renderer.setDebugFactory(soundManager);
            surfaceView.setDebugFlags(3);
        }
        if (surfaceTask != null) {
            preloadTask.add(surfaceTask);
        }

        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // In role 2, an existing selection is replaced by the home location.
        if (manager.getSelectedId() != null && ObjectUtils.equal(role, 2)) {
            manager.selectLocation(Location.ID_HOME, true);
        }
        // A launch location is selected and applied at once; if its info is already in the local
        // collection it is used directly, otherwise its info is downloaded and
        // inputLocationListener picks up the result.
        if (launchState.locationId != null) {
            String resolvedId = manager.resolveId(launchState.locationId);
            boolean isHome = Location.ID_HOME.equals(launchState.locationId);
            manager.selectLocation(launchState.locationId, isHome);
            manager.apply();
            if (LocationInfoCollection.geti().get(resolvedId) != null) {
                onLocationIdKnown(launchState.locationId);
            } else {
                ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
                request.clientItem = "app";
                Task2 task = new LocationInfoDownloadTask(request, manager);
                task.getOnFinishSignal().add(inputLocationListener);
                preloadTask.add(task, true);
            }
        } else {
            String selectedId = manager.getSelectedId();
            // With no selection, or home selected while no fixed home id exists, the location must
            // be auto-detected.
            if (selectedId == null || Location.ID_HOME.equals(selectedId) && manager.getFixedHomeId() == null) {
                onFirstLocationMissing();
            } else {
                long lastPauseMs = GmtCorrectionStore.getLastPauseMs();
                // Returning after more than two minutes away switches to home, e.g. a pause 180000
                // ms ago exceeds 120000; a stored zero means no pause was recorded and is skipped.
                if (lastPauseMs != 0L && TimeUtils.getNow() - lastPauseMs > 120000L) {
                    selectedId = Location.ID_HOME;
                    manager.selectLocation(selectedId, true);
                    manager.apply();
                }
                // This geo update is started on its own, outside preloadTask, so the launch does
                // not wait for it.
                if (manager.isGeoLocationEnabled()) {
                    GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor) manager.getGeoLocationMonitor();
                    GeoLocationRequestTask geoTask = new GeoLocationRequestTask(geoLocationMonitor);
                    geoTask.getOnFinishSignal().add(event -> {
                        if (debug) {
                            AppLog.log("geo-location update task finished");
                        }
                    });
                    geoTask.start();
                }
                onLocationIdKnown(selectedId);
            }
        }
    }

    /**
     * Ensures an IP detection is running for the role 3 fallback, flags the missing location, and
     * either queues the auto-detect task or proceeds at once with no location when none can be
     * made.
     */
    private void onFirstLocationMissing() {
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        AppLog.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + manager.getIpLocationInfo());
        if (manager.getIpLocationInfo() == null && !manager.isIpLocationDetectTaskPending()) {
            manager.startIpLocationDetectTask();
        }
        locationMissing = true;
        Task2 task = createLocationAutodetectTask();
        if (task == null) {
            onFirstLocationKnown((LocationInfo) null);
        } else {
            preloadTask.add(task, true);
        }
    }

    /**
     * Null until onHostReady creates the surface view; the view holder itself must already exist.
     */
    public GlThreadController getThreadController() {
        return view.component == null ? null : view.component.getThreadController();
    }

    private void startAds() {
        startBanner();
    }

    private void startBanner() {
        bannerController = new BannerController(this);
        bannerController.start();
    }

    /**
     * Runs on the GL thread after the whole preload: clears preloading, releases preloadTask,
     * checks that the sky atlas, overcast texture and landscape are present, builds the main view
     * and hands the landscape to the controller.
     */
    private void afterPreload() {
        if (disposing) {
            launchTimer.stop();
        } else {
            // preloading is cleared first; onStart and onStop have skipped content start and stop
            // until now.
            preloading = false;
            boolean cancelled = preloadTask.isCancelled();
            preloadTask.setOnFinishCallback(null);
            preloadTask.dispose();
            preloadTask = null;
            if (cancelled) {
                if (debug) {
                    AppLog.log("App.afterPreload(), isPreloadCancelled");
                }
            } else {
                // An onStop during preload skipped stopContent, so a stopped app is put to sleep
                // here.
                if (stopped) {
                    stopContent();
                }
                TextureAtlasLoadTask skyAtlasTask = stageController.getStageRef().getTextureController().skyAtlasTask;
                if (skyAtlasTask.getAtlas() == null) {
                    throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError()
                            + ", skyAtlasTask.cancelled=" + skyAtlasTask.isCancelled());
                }
                view.createMainView();
                view.mainView.yoStage = stageController.getStageRef();
                // The HUD holds the landscape stage; controller.start() below initialises it.
                view.showView();
                view.currentView.stage = view.mainView.yoStage;
                TextureNode overcastTextureTask = stageController.getStageRef().getTextureController().overcastTextureTask;
                if (overcastTextureTask.getTexture() == null) {
                    throw new RuntimeException("Overcast texture missing, error=" + overcastTextureTask.getError());
                }
                AppConfig config = Host.getInstance().getModel();
                updateLimitedDaysCount();
                config.getDataCache().onChange.add(dataCacheChangeListener);
                stageController.onStart();
                // The landscape watcher kept preloadTask open until this load finished, so a
                // still-running or empty load at this point is fatal.
                if (landscapeLoadTask.isRunning()) {
                    throw new IllegalStateException("landscapeTask is still running");
                }
                if (landscapeLoadTask.landscape == null) {
                    throw new RuntimeException("landscape missing, landscapeId=" + landscapeLoadTask.landscapeId);
                }
                Landscape landscape = landscapeLoadTask.landscape;
                if (landscape.info == null) {
                    throw new IllegalStateException("landscape.info is null, landscape=" + landscape
                            + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()="
                            + landscape.isInitialised());
                }
                // The landscape now belongs to the controller; the task is disposed and cleared so
                // later cancel paths do not touch it.
                landscapeLoadTask.dispose();
                landscapeLoadTask = null;
                controller.start(landscape);
                initContent();
            }
        }
    }

    /**
     * Calls the subclass hook, ends the stuck-launch report, applies the launch date and time,
     * starts tracking location changes and the job queue, then finishes on the next main-thread
     * turn.
     */
    private void initContent() {
        onPreloadComplete();
        if (launchTimer != null) {
            launchTimer.stop();
            launchTimer = null;
        }
        Moment moment = model.getMoment().moment;
        long localDay = launchState.date;
        long localTime = launchState.time;
        // Zero date or time from launchState keeps the moment's current value, e.g. only time set
        // changes the time but keeps the day.
        if (localDay != 0L) {
            moment.setLocalDay(localDay);
        }
        if (localTime != 0L) {
            moment.setLocalTime(localTime);
        }
        moment.notifyChanged();
        getModel().getLocation().onChange.add(locationDeltaListener);
        // Called after preloading was cleared in afterPreload, because this method throws while
        // preloading.
        resolveCurrentLocationAndLandscape(false);
        JobManager.instance.getDefault().getQueue().start();
        Engine.getInstance().mainThreadController.callSoon(() -> {
            finishInit();
            return null;
        });
    }

    /**
     * Final launch step on the main thread: enables the sensor, runs one-off data upgrades, starts
     * the interstitial controller, then hides the wait screen directly or after an interstitial.
     */
    private void finishInit() {
        if (BuildFlags.debugMode) {
        }
        if (!disposing) {
            // The sensor is switched on while the shake listener is added, then set to the stored
            // shake preference.
            locationQueue.setEnabled(true);
            locationQueue.shakeSignal.add(shakeListener);
            locationQueue.setEnabled(GmtCorrectionStore.isShakeEnabled());
            initialized = true;
            afterPreloadSignal.dispatch(null);
            // Each upgrade runs at most once, guarded by a flag stored before the digests are
            // discarded; a stored version code below both thresholds runs both, discarding digests
            // twice.
            if (GmtCorrectionStore.getLastVersionCode() < 461 && !GmtCorrectionStore.isDigestsUpgraded()) {
                GmtCorrectionStore.setDigestsUpgraded();
                discardDigestsForAllLocations();
            }
            if (GmtCorrectionStore.getLastVersionCode() < 535 && !GmtCorrectionStore.isRegionsUpgraded()) {
                AppLog.log("Upgrading regions");
                GmtCorrectionStore.setRegionsUpgraded();
                discardDigestsForAllLocations();
            }
            updateShakeDetection();
            Options.getRead().onChange.add(optionsListener);
            if (role == 1 && !AdsSettings.isAdsDisabled()) {
                interstitialController = new InterstitialController(this, getInterstitialOwner());
                interstitialController.start();
            }
            // The interstitial is shown only while started and resumed; the shown time is stored
            // first, so the display timeout counts from now, and the wait screen hides after it.
            if (interstitialTask != null && !stopped && !paused) {
                InterstitialStore.markShown();
                if (interstitialTask.isReady()) {
                    interstitialTask.runNow(hideWaitScreenRunnable);
                } else {
                    interstitialController.showYoInterstitial(hideWaitScreenRunnable);
                }
            } else {
                hideWaitScreen();
            }
        }
    }

    /**
     * Hides the wait screen in three hops, from the GL thread post to a renderer deferred runnable
     * to the fade, checking disposing at each hop since a dispose can arrive between them.
     */
    private void hideWaitScreen() {
        if (!disposing) {
            getThreadController().post(() -> {
                if (!disposing) {
                    getView().getRenderer().deferredRunnables.add((Runnable) () -> {
                        if (!disposing) {
                            getView().waitScreen.fadeOut(waitScreenFinishCallback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the UI atlas task on the current renderer; the tutorial atlas is added when any
     * tutorial step is not done or logging, profiling or debug mode is on, and never during a test
     * launch.
     */
    private DpiUiLoadTask createUiPreloadTask() {
        SceneRenderer renderer = getView().getRenderer();
        if (renderer == null) {
            throw new RuntimeException("PixiRenderer is null");
        }
        DpiUiLoadTask task = new DpiUiLoadTask(renderer);
        task.setName("App.myUiPreloadTask");
        if (!DisplayConfig.testLaunch && (!GmtCorrectionStore.isFirstTutorialStepDone()
                || !GmtCorrectionStore.isSecondTutorialStepDone()
                || !GmtCorrectionStore.isFourthTutorialStepDone()
                || !GmtCorrectionStore.isThirdTutorialStepDone()
                || AppLog.fileLogging || AppLog.profiling || BuildFlags.debugMode)) {
            TextureAtlasLoadTask atlasTask = new TextureAtlasLoadTask(renderer, "tutorial");
            atlasTask.filtering = 1;
            tutorialTask = atlasTask;
            task.add(atlasTask);
        }
        return task;
    }

    /**
     * Chooses how to detect the first location: geo detection when the availability code is 0
     * (success) or 2 (update required), location is enabled and a monitor exists; otherwise IP
     * detection in role 3, and null in other roles.
     */
    private Task2 createLocationAutodetectTask() {
        Bundle bundle = new Bundle();
        Engine.getInstance().firebaseAnalytics.logEvent("create_location_autodetect_task", bundle);
        GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        Task2 task;
        if (googlePlayServicesAvailable != 0 && googlePlayServicesAvailable != 2 || !DeviceInfo.isLocationEnabled(getContext())
                || geoLocationMonitor == null) {
            if (role == 3) {
                task = createIpLocationDetectTask();
            } else {
                Bundle unavailableBundle = new Bundle();
                Engine.getInstance().firebaseAnalytics.logEvent("location_detection_unavailable", unavailableBundle);
                task = null;
            }
        } else {
            Bundle availableBundle = new Bundle();
            Engine.getInstance().firebaseAnalytics.logEvent("location_detection_available", availableBundle);
            task = createGeoLocationDetectTask();
        }
        return task;
    }

    /**
     * Runs a permission gate and a fresh geo request together; the request does not use a cached
     * location and times out after 10000 ms, and on older systems the gate is left out.
     */
    private Task2 createGeoLocationDetectTask() {
        CompositeTask task = new CompositeTask();
        task.setName("GeoLocation auto-detect composite");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationPermissionTask = new LoadTask();
            locationPermissionTask.setName("App.myFirstLocationPermissionTask");
            task.add(locationPermissionTask);
        }
        GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        if (geoLocationMonitor == null) {
            throw new RuntimeException("locationMonitor is null");
        }
        GeoLocationRequestTask geoTask = new GeoLocationRequestTask(geoLocationMonitor);
        geoTask.useCachedLocation = false;
        geoTask.getOnFinishSignal().add(geoLocationAutoDetectListener);
        geoTask.timeoutMillis = 10000L;
        task.add(geoTask, false, Task2.Companion.parallel());
        // The permission request is sent only after both tasks are in the composite, so the
        // callback's done() always finds the gate in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationPermissionTask.start();
            String[] permissions = LocationPermissions.getPermissions();
            // the permission dialog may take long, so the stuck-launch report is stopped
            launchTimer.stop();
            requestPermissions(permissions, new PermissionCallback() {
                @Override
                public void onPermissionResult(int[] grantResults) {
                    locationPermissionTask.done();
                }
            });
        }
        return task;
    }

    /**
     * With IP info already known, the first location is reported at once and an empty placeholder
     * task is returned; otherwise the manager's pending IP task is returned, or null when none
     * exists.
     */
    private Task2 createIpLocationDetectTask() {
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        IpLocationInfo ipLocationInfo = manager.getIpLocationInfo();
        Task2 task;
        if (ipLocationInfo != null) {
            onFirstLocationKnown(LocationInfoCollection.geti().get(ipLocationInfo.getLocationId()));
            task = new Task2();
            task.setName("App.createIpLocationDetectTask()");
        } else {
            LocationInfoDownloadTask ipLocationDetectTask = manager.getIpLocationDetectTask();
            task = ipLocationDetectTask;
            if (ipLocationDetectTask != null) {
                ipLocationDetectTask.getOnFinishSignal().add(ipLocationDetectListener);
            }
        }
        return task;
    }

    /**
     * Records the first auto-detected location, which may be null, logs analytics about the result
     * and location readiness, then continues as if the home location had been chosen.
     */
    private void onFirstLocationKnown(LocationInfo info) {
        if (!disposing) {
            locationMissing = false;
            // A launch timer stopped for the permission dialog is restarted here, but only while
            // the app is started.
            if (!launchTimer.isRunning() && !stopped) {
                launchTimer.stop();
                launchTimer.start();
            }
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            AppLog.log("onFirstLocationKnown(), "
                    + (info == null ? "info=null"
                    : "location: " + info.formatTitleWithSubtitle() + ", id=" + info.getId()));
            manager.addFirstAutoDetectedLocation(info);
            manager.apply();
            Engine.getInstance().firebaseAnalytics.logEvent("on_first_location_known", null);
            Bundle bundle = new Bundle();
            Engine.getInstance().firebaseAnalytics
                    .logEvent(manager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found",
                    bundle);
            Bundle resultBundle = new Bundle();
            resultBundle.putString("found", XmlUtil.formatBoolean(manager.getFixedHomeId() != null));
            Engine.getInstance().firebaseAnalytics.logEvent("geo_location_result", resultBundle);
            // Only availability code 0 counts here, stricter than createLocationAutodetectTask; on
            // newer systems a granted fine-location permission (0) is also needed.
            boolean locationServicesReady = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == 0
                    && DeviceInfo.isLocationEnabled(getContext());
            boolean geoLocationEnabled;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                geoLocationEnabled = locationServicesReady
                        && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
            } else {
                geoLocationEnabled = locationServicesReady;
            }
            Bundle enabledBundle = new Bundle();
            enabledBundle.putString("result", XmlUtil.formatBoolean(geoLocationEnabled));
            Engine.getInstance().firebaseAnalytics.logEvent("geo_location_enabled", enabledBundle);
            onLocationIdKnown(Location.ID_HOME);
        }
    }

    /**
     * Stores the id and adds a new landscape watcher gate to preloadTask, so preloadTask must
     * still exist; with strict checks on, its absence throws.
     */
    private void onLocationIdKnown(String locationId) {
        this.locationId = locationId;
        landscapeLoadWatcher = new LoadTask();
        landscapeLoadWatcher.setName("Load Landscape watcher");
        if (preloadTask == null && AppLog.strictChecks) {
            throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + disposing);
        }
        preloadTask.add(landscapeLoadWatcher);
        landscapeLoadWatcher.start();
        if (getThreadController() != null) {
            getThreadController().post(() -> {
                // Before the surface-created handler has made the model, that handler catches up
                // on the location itself.
                if (!disposing && model != null) {
                    glOnLocationKnown();
                }
            });
        }
    }

    /**
     * Runs once: binds the model to the location, creates the stage controller, adds its texture
     * load to glPreloadTask, starts the landscape load, and only then completes the location gate.
     */
    private void glOnLocationKnown() {
        if (locationKnownHandled) {
            AppLog.log("glOnLocationKnown() is already called");
        } else {
            locationKnownHandled = true;
            model.getLocation().setId(locationId);
            // The location id must resolve to known info at this point; otherwise the launch
            // cannot build a stage.
            if (model.getLocation().getInfo() == null) {
                throw new RuntimeException("LocationInfo is null, locationId=" + model.getLocation().getId() + ", resolvedLocationId="
                        + model.getLocation().getResolvedId());
            }
            stageController = new AppStageController(this);
            stageController.getStage();
            CompositeTask textureTask = stageController.getStageRef().getTextureController().requestLoadTask();
            glPreloadTask.add(textureTask);
            loadLocationLandscape();
            locationKnownTask.done();
        }
    }

    /**
     * Installs the loaded UI atlas globally and in the font manager, sets up skin fonts for the
     * wait screen and shows its progress page, then signals UI readiness.
     */
    private void glOnUiPreloadFinish() {
        WaitScreen waitScreen = getView().waitScreen;
        if (debug) {
            AppLog.log("glOnUiPreloadFinish, myUiPreloadTask.isCancelled()=" + uiPreloadTask.isCancelled());
        }
        if (!uiPreloadTask.isCancelled()) {
            GlResources.get().uiAtlas = uiPreloadTask.getView().getAtlas();
            SpriteAtlas atlas = uiPreloadTask.getView().getAtlas();
            getView().getStage().getFontManager().initialize(atlas);
            if (BuildFlags.debugMode) {
            }
            uiPreloadTask.clear();
            uiPreloadTask = null;
            ViewController stageViewController = view.getStage().getViewController();
            SkinLoader fonts = new SkinLoader(stageViewController);
            stageViewController.setStageHolder(fonts);
            waitScreen.mediumFontStyle = fonts.getMediumFontStyle();
            waitScreen.smallFontStyle = fonts.getSmallFontStyle();
            waitScreen.temperatureFontStyle = fonts.getTemperatureFontStyle();
            ProgressWaitPage page = waitScreen.requestProgressPage();
            page.setLocationId(locationId);
            waitScreen.setPage(page);
            getView().getStage().setBackgroundColor(0);
            // uiReadySignal fires from the main thread after the renderer runs its deferred
            // runnables, and not if dispose came first.
            getView().getRenderer().deferredRunnables.add((Runnable) () -> Engine.getInstance().mainThreadController.callSoon(() -> {
                if (!disposing) {
                    uiReadySignal.dispatch(null);
                }
                return null;
            }));
        }
    }

    private void loadLocationLandscape() {
        loadLandscape(Host.getInstance().getModel().resolveLandscapeId(locationId), false);
    }

    /**
     * Flushes pending GL work, then loads the landscape; the finish marks a preview only on
     * success and completes the landscape watcher on the main thread. During preload the task
     * joins glPreloadTask; after it, the task starts alone.
     */
    public void loadLandscape(String landscapeId, boolean preview) {
        getThreadController().flush();
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stageController.getStageRef(), landscapeId);
        task.setOnFinishCallback(event -> {
            boolean success = event.getTypedTarget().isSuccess();
            stageController.getStageRef().landscapePreview = preview && success;
            Engine.getInstance().mainThreadController.callSoon(() -> {
                if (!disposing && landscapeLoadWatcher != null) {
                    landscapeLoadWatcher.done();
                    landscapeLoadWatcher = null;
                }
                return null;
            });
        });
        landscapeLoadTask = task;
        if (!glPreloadTask.isFinished()) {
            glPreloadTask.add(task);
        } else {
            task.start();
        }
        ProgressWaitPage progressPage = getView().waitScreen.getProgressPage();
        if (progressPage != null) {
            progressPage.setLocationId(locationId);
        }
    }

    /**
     * Discards the stored digest of every location, then applies the collection once.
     */
    private void discardDigestsForAllLocations() {
        AppLog.log("App.discardDigestsForAllLocations()...");
        for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.geti().getMap().entrySet()) {
            ServerLocationInfo serverInfo = entry.getValue().getServerInfo();
            AppLog.log("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
            serverInfo.discardDigest();
        }
        LocationInfoCollection.geti().apply();
    }

    private void updateShakeDetection() {
        locationQueue.setEnabled(GmtCorrectionStore.isShakeEnabled());
    }

    private void updateVolume() {
        soundManager.setVolume(SoundSettings.getVolume());
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Logs a duplicate start, restarts the launch timer unless the first location is still being
     * detected, and starts content only after preload and before dispose.
     */
    public void onStart() {
        if (debug) {
            AppLog.log("App.onStart()");
        }
        if (!stopped) {
            AppLog.logSevere("App.onStart(), already started");
        }
        stopped = false;
        startSignal.dispatch(null);
        if (launchTimer != null && !locationMissing) {
            launchTimer.stop();
            launchTimer.start();
        }
        if (!preloading && !disposing) {
            startContent();
        }
    }

    /**
     * Stops the launch timer and puts content to sleep, again only outside preload and dispose.
     */
    public void onStop() {
        if (debug) {
            AppLog.log("App.onStop()");
        }
        if (stopped) {
            AppLog.logSevere("App.onStop(), already stopped");
        }
        stopped = true;
        stopSignal.dispatch(null);
        if (launchTimer != null) {
            launchTimer.stop();
        }
        if (!preloading && !disposing) {
            stopContent();
        }
    }

    public void resume() {
        if (debug) {
            AppLog.log("App.resume()");
        }
        if (!paused) {
            AppLog.logSevere("App.resume(), already resumed");
        }
        paused = false;
        resumeSignal.dispatch(null);
    }

    public void pause() {
        if (debug) {
            AppLog.log("App.pause()");
        }
        if (paused) {
            AppLog.logSevere("App.pause(), already paused");
        }
        paused = true;
        pauseSignal.dispatch(null);
    }

    /**
     * Runs on the main thread and stops both timers; the GL wake-up and model enable follow on the
     * GL thread.
     */
    private void startContent() {
        if (debug) {
            AppLog.log("App.startContent()");
        }
        locationQueue.setEnabled(true);
        stopContentTimer();
        stopSleepTimer();
        ((SceneRenderer) getView().mainView.getStage().getRenderer()).resume();
        getView().component.onResume();
        getThreadController().post(() -> {
            if (!disposing) {
                controller.requestWakeUp();
                model.setEnabled(true);
            }
        });
    }

    /**
     * Sleep is requested on the GL thread; the surface and renderer pause back on the main thread
     * only if the app is still paused, so a quick resume leaves them running.
     */
    private void stopContent() {
        if (debug) {
            AppLog.log("App.stopContent()");
        }
        locationQueue.setEnabled(false);
        getThreadController().post(() -> {
            if (!disposing) {
                if (debug) {
                    AppLog.log("App.stopContent(), before myController.requestSleep()");
                }
                controller.requestSleep();
                model.setEnabled(false);
                Engine.getInstance().mainThreadController.post(() -> {
                    if (!disposing && paused) {
                        getView().component.onPause();
                        ((SceneRenderer) getView().mainView.getStage().getRenderer()).pause();
                    }
                });
            }
        });
    }

    private void onWaitScreenHidden() {
        Engine.getInstance().mainThreadController.callSoon(() -> {
            if (!disposing) {
                waitScreenHiddenSignal.dispatch(null);
            }
            return null;
        });
    }

    public void dispatchAction() {
        actionSignal.dispatch(null);
    }

    /**
     * The forecast day limit comes from the host data cache; it is refreshed after preload and on
     * each cache change.
     */
    private void updateLimitedDaysCount() {
        MomentHolder holder = getModel();
        AppConfig config = Host.getInstance().getModel();
        holder.getMoment().weatherController.setLimitedDaysCount(config.getDataCache().getForecastDaysLimit());
    }

    private void onDataCacheChange() {
        updateLimitedDaysCount();
        getThreadController().post(() -> {
            if (!disposing) {
                getView().mainView.invalidate();
            }
        });
    }

    /**
     * Compares the target location, the in-flight switch's resolved id or else the model's id,
     * with the manager's selection and switches on a mismatch; if they match and no switch runs,
     * it compares normalized landscape ids instead.
     */
    public void resolveCurrentLocationAndLandscape(boolean immediate) {
        if (!disposing) {
            if (preloading) {
                throw new IllegalStateException("still preloading");
            }
            AppConfig config = Host.getInstance().getModel();
            LocationManager manager = config.getLocationManager();
            String selectedId = manager.getSelectedId();
            if (selectedId == null) {
                AppLog.logSevere("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
            } else {
                String currentId = getModel().getLocation().getId();
                if (!ObjectUtils.equal(locationSelectTask != null ? manager.resolveId(locationSelectTask.getLocationId()) : currentId, selectedId)) {
                    atomicSelectLocation(selectedId, immediate);
                } else if (locationSelectTask == null) {
                    String currentLandscapeId = getView().mainView.yoStage.getLandscape().info.getId();
                    String landscapeId = landscapeSelectTask != null ? landscapeSelectTask.getLandscapeId() : currentLandscapeId;
                    String locationLandscapeId = config.resolveLandscapeId(selectedId);
                    if (!ObjectUtils.equal(LandscapeInfo.normalizeId(landscapeId), LandscapeInfo.normalizeId(locationLandscapeId))) {
                        glSelectLandscape(locationLandscapeId, immediate);
                    }
                }
            }
        }
    }

    /**
     * Flushes GL work and cancels any landscape load, then does nothing for a null or unchanged
     * id. Otherwise it cancels the older switch, runs the new one, and shows the id on the
     * progress page only if its info is known locally.
     */
    public void atomicSelectLocation(String locationId, boolean immediate) {
        getThreadController().flush();
        if (preloading) {
            throw new IllegalStateException("still preloading");
        }
        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
            landscapeLoadTask = null;
        }
        if (locationId == null) {
            AppLog.logSevere("atomicSelectLocation(), locationId=null, skipped");
        } else if (!ObjectUtils.equal(locationId, getModel().getLocation().getId())) {
            ViewHolder viewHolder = getView();
            YoStage stage = viewHolder.mainView.yoStage;
            SelectLocationTask task = new SelectLocationTask(stage, locationId);
            if (locationSelectTask != null) {
                locationSelectTask.cancel();
            }
            locationSelectTask = task;
            task.setOnFinishCallback(locationSelectFinishCallback);
            controller.getTaskRunner().run(task, immediate);
            String resolvedId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
            getThreadController().post(() -> {
                viewHolder.waitScreen.requestProgressPage().setLocationId(LocationInfoCollection.geti().get(resolvedId) == null ? null : locationId);
            });
        }
    }

    public void selectLandscape(String landscapeId, boolean immediate) {
        selectLandscape(landscapeId, immediate, false);
    }

    /**
     * Must run on the main thread after preload. A geo location using the #global landscape stores
     * the choice on its geo info, any other location on its city info; an unchanged id returns
     * early unless force is set.
     */
    public void selectLandscape(String landscapeId, boolean immediate, boolean force) {
        ObjectUtils.assertMainThread();
        if (preloading) {
            throw new IllegalStateException("still preloading");
        }
        if (landscapeId != null) {
            if (!AppLog.contentLandscapesAllowed && landscapeId.startsWith("content")) {
                throw new IllegalArgumentException("content landscape is NOT supported at this level");
            }
            Location location = getModel().getLocation();
            LocationManager manager = location.getManager();
            LocationInfo info = location.resolveCityInfo();
            if (location.isGeoLocation() && "#global".equals(info.resolveLandscapeId())) {
                GeoLocationInfo geoLocationInfo = location.getGeoLocationInfo();
                if (ObjectUtils.equal(geoLocationInfo.getLandscape(), landscapeId) && !force) {
                    return;
                }
                info.setLandscapeId("#global");
                geoLocationInfo.setLandscape(landscapeId);
            } else {
                if (ObjectUtils.equal(info.getLandscapeId(), landscapeId) && !force) {
                    return;
                }
                info.setLandscapeId(landscapeId);
            }
            info.apply();
            manager.invalidate();
            manager.apply();
            // Only landscapes already in the cache are remembered.
            if (LandscapeCache.isCached(landscapeId)) {
                GmtCorrectionStore.rememberLandscape(landscapeId);
            }
            getThreadController().post(() -> {
                if (!disposing) {
                    glSelectLandscape(landscapeId, immediate);
                }
            });
        }
    }

    /**
     * Cancels the landscape load; a switch already heading to the same id is returned as is, a
     * different one is cancelled. The finish disposes the task and clears the field only if it was
     * not replaced.
     */
    public YoStageLandscapeSelectTask glSelectLandscape(String landscapeId, boolean immediate) {
        if (preloading) {
            throw new IllegalStateException("still preloading");
        }
        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
            landscapeLoadTask = null;
        }
        if (landscapeSelectTask != null) {
            if (ObjectUtils.equal(landscapeSelectTask.getLandscapeId(), landscapeId)) {
                return landscapeSelectTask;
            }
            landscapeSelectTask.cancel();
        }
        YoStage stage = view.mainView.yoStage;
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeId);
        landscapeSelectTask = task;
        landscapeSelectTask.setOnFinishCallback(event -> {
            task.dispose();
            if (landscapeSelectTask == task) {
                landscapeSelectTask = null;
            }
        });
        controller.getTaskRunner().run(landscapeSelectTask, immediate);
        return landscapeSelectTask;
    }

    /**
     * Requires an initialized location and force-reloads both current weather and forecast.
     */
    public void reloadWeather() {
        Location location = getModel().getLocation();
        if (location.getId() == null) {
            throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing);
        }
        LocationWeather weather = location.weather;
        weather.current.reload(true);
        weather.forecast.reload(true);
        if (periodicReload && periodicReloadRunnable == null) {
            periodicReloadRunnable = new Runnable() {
                @Override
                public void run() {
                    weather.current.reload(true);
                    getThreadController().callWithDelay(() -> {
                        run();
                        return null;
                    }, 5000L);
                }
            };
            periodicReloadRunnable.run();
        }
    }

    /**
     * Stop before start restarts the timer from zero.
     */
    public void startContentTimer() {
        contentTimer.stop();
        contentTimer.start();
    }

    public void stopContentTimer() {
        contentTimer.stop();
    }

    public void startSleepTimer() {
        sleepTimer.stop();
        sleepTimer.start();
    }

    public void stopSleepTimer() {
        sleepTimer.stop();
    }

    /**
     * Counts nested opens, e.g. two opens and one close leave 1, still open.
     */
    public boolean isNativeWindowOpen() {
        return nativeWindowCounter > 0;
    }

    public void beforeNativeWindowOpen() {
        if (debug) {
            AppLog.log("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter);
        }
        // Pending main-thread work is flushed before the counter changes and the signal fires.
        Engine.getInstance().mainThreadController.flush();
        nativeWindowCounter++;
        nativeWindowOpenSignal.dispatch(null);
        getThreadController().post(() -> {
            if (debug) {
                AppLog.log("App.beforeNativeWindowOpen(), before controller.requestSleep()");
            }
            if (!disposing) {
                getController().requestSleep();
            }
        });
    }

    /**
     * Restores a saved count only onto a zero counter and requests one sleep per window, e.g. 3
     * gives three requestSleep calls to match three opens.
     */
    public void restoreNativeWindowCounter(int count) {
        if (this.nativeWindowCounter != 0) {
            Crashlytics.setLong("myNativeWindowCounter", this.nativeWindowCounter);
            throw new IllegalStateException("myNativeWindowCounter is not 0");
        }
        this.nativeWindowCounter = count;
        nativeWindowOpenSignal.dispatch(null);
        getThreadController().post(() -> {
            AppLog.log("requesting sleep, count=" + count);
            for (int i = 0; i < count; i++) {
                getController().requestSleep();
            }
        });
    }

    public void afterNativeWindowClosed() {
        if (debug) {
            AppLog.log("App.afterNativeWindowClosed(), myNativeWindowCounter=" + nativeWindowCounter);
        }
        Engine.getInstance().mainThreadController.flush();
        nativeWindowCounter--;
        // A close without a matching open is reported and the counter clamped to 0.
        if (nativeWindowCounter < 0) {
            Crashlytics.setInt("myNativeWindowCounter", nativeWindowCounter);
            Crashlytics.logException(new IllegalStateException("myNativeWindowCounter < 0"));
            nativeWindowCounter = 0;
        }
        nativeWindowClosedSignal.dispatch(null);
        // The wake-up is skipped when no surface exists yet.
        if (getThreadController() != null) {
            getThreadController().post(() -> {
                getController().requestWakeUp();
            });
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Activity getActivity() {
        return fragment == null ? null : fragment.getActivity();
    }

    public InterstitialController getInterstitialController() {
        return interstitialController;
    }

    /**
     * Created on first request and disposed in dispose.
     */
    public InterstitialOwner getInterstitialOwner() {
        if (interstitialOwner == null) {
            interstitialOwner = new InterstitialOwner(this);
        }
        return interstitialOwner;
    }

    public AppViewController getController() {
        return controller;
    }

    public TimeController getViewController() {
        return viewController;
    }

    public DeviceTiltSensor getLocationQueue() {
        return locationQueue;
    }

    public DebugFactory getSoundManager() {
        return soundManager;
    }

    public MomentHolder getModel() {
        return model;
    }

    public ViewHolder getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }

    public boolean isPreloading() {
        return preloading;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /** Role 2 is the preview role (home forced, no menu button). */
    public boolean isPreview() {
        return role == 2;
    }

    public int getRole() {
        return role;
    }

    /**
     * Created lazily on first request.
     */
    public AppSupport getSupport() {
        if (support == null) {
            support = new AppSupport(this);
        }
        return support;
    }

    /**
     * Created lazily on first request.
     */
    public AppTools getTools() {
        if (tools == null) {
            tools = new AppTools(this);
        }
        return tools;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDisposing() {
        return disposing;
    }

    public int getNativeWindowCounter() {
        return nativeWindowCounter;
    }

    public YoStageController getStageController() {
        return stageController;
    }

    public EmptyController getGdprController() {
        return gdprController;
    }

    public abstract void handleCommand(int command);

    /**
     * Implemented by the host screen to check permissions and report through the callback.
     */
    public abstract void checkPermissions(PermissionCallback callback);

    /**
     * Used by createGeoLocationDetectTask; the callback must fire for the permission gate to
     * complete.
     */
    public abstract void requestPermissions(String[] permissions, PermissionCallback callback);

    /**
     * Called at the start of initContent, after the main view and landscape are ready.
     */
    protected abstract void onPreloadComplete();
}
