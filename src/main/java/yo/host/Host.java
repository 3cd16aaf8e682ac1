/*
 * Holds the single process-wide host that sets build, logging and library flags when constructed
 * and then loads the app model on demand. Callers hand work to requestLoad, which starts one
 * HostLoadTask and runs each runnable once the task has finished; that task's finish callback runs
 * onLoad, which starts weather, location, jobs, widgets and notifications. After loading, the host
 * tracks a busy counter, orientation and language changes, and the ongoing notification service.
 * It also gathers pending save tasks into one watcher and schedules a cache purge after option
 * saves finish.
 */
package yo.host;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.androidnetworking.AndroidNetworking;
import com.squareup.picasso.Picasso;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.Translator;
import rs.lib.android.util.DeviceInfo;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;
import rs.lib.download.HttpLoader;
import rs.lib.download.OfflineState;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.DateNames;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;
import rs.lib.xml.XmlUtil;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.alarm.AlarmHelper;
import yo.alarm.lib.ActivityRegistry;
import yo.alarm.lib.AlarmConfig;
import yo.alarm.lib.AlarmRunner;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.ProviderRegistry;
import app.AppController;
import app.R;
import yo.host.debug.DebugSetup;
import yo.host.location.GoogleFusedLocationMonitor;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.holder.TaskHolder;
import yo.host.job.JobsController;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.host.worker.WeatherCachePurgeWorker;
import yo.host.settings.ForecastFeatures;
import yo.host.settings.GmtCorrectionStore;
import yo.host.startup.AppConfig;
import yo.host.startup.BuildInfo;
import yo.host.startup.HostLoadTask;
import yo.host.startup.LocaleGate;
import yo.host.support.LocationMomentController;
import yo.host.wear.WearWeatherSender;
import yo.host.service.OngoingNotificationService;
import yo.lib.LibraryConfig;
import yo.lib.android.BaseActivity;
import yo.lib.android.BaseFragment;
import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.notification.LandscapeNotificationController;
import yo.notification.RainNotificationController;
import yo.skyeraser.core.SkyEraserConfig;
import yo.wallpaper.WallpaperController;
import yo.widget.WidgetHost;

public class Host {
    /**
     * Set by the constructor before any startup check, so it exists even when startupError is set.
     */
    private static Host instance;
    public String label;
    public MomentWeather momentWeather;
    /** Debug overrides of the main screen: a season id and a weather, or null for the real ones. */
    public String debugSeasonId;
    public MomentWeather debugWeather;
    public AppEventsLogger eventsLogger;
    /**
     * Wall-clock millis at construction, used to log how long init took.
     */
    public static long startTime = 0L;
    public Translator uiRunner;
    /**
     * Dispatched with a null payload each time the ongoing notification is switched on or off.
     */
    public EventDispatcher notificationSignal;
    /**
     * Dispatched on the 0-to-1 and 1-to-0 transitions of busyCount only, not on nested starts or
     * ends.
     */
    public EventDispatcher busySignal;
    /**
     * Non-null when the float sanity check failed; the constructor then stops before any further
     * setup.
     */
    public Exception startupError;
    /**
     * Created lazily by the first requestLoad and kept, so loading starts at most once.
     */
    private HostLoadTask loader;
    private WeatherResponseMonitor updater;
    private ActivityLifecycleTracker lifecycleCallbacks;
    private AppConfig model;
    private WidgetHost widget;
    private FeatureFlags preferences;
    private LandscapeNotificationController notifier;
    private RainNotificationController notificationHelper;
    /**
     * Created on the first finished option save and reused; each later finish restarts it rather
     * than making a new one.
     */
    private RsTimer delayedTimer;
    /**
     * Nesting depth of onBusyStart/onBusyEnd calls; each start must be paired with one end.
     */
    private int busyCount;
    private AlarmHelper alarmHelper;
    private boolean paused;
    private long lastActiveTime;
    private JobsController jobManager;
    /**
     * Last state passed to the notification service, so the service is only started or stopped on
     * a change.
     */
    private boolean notificationShown;
	/**
	 * Locale whose language was last applied; onConfigurationChanged compares only its language,
	 * not its country.
	 */
	private Locale locale;
    private Listener refreshListener;
    private HostEnvironment environment;
	/**
	 * Last seen configuration orientation, so listeners fire only when it actually changes.
	 */
	private int orientation;
    private Listener notificationListener;
    private LocationMomentController helper;
    /**
     * Watcher composite that collects weather-cache and option save tasks; null until onLoad
     * creates it.
     */
    private CompositeTask workWatcher;
    private TaskHolder analytics;
    private WearWeatherSender state;
    private PurgeScheduler dataUpdater;
    private EventLog initializer;
    private YoWindowApplication application;
    private Listener workAddedListener;
    private Listener workStartListener;
    private Listener timerListener;
    /**
     * A set, so adding the same listener twice registers it once.
     */
    private Set<OrientationListener> orientationListeners;
    private Listener noopListener;
    private boolean traceStartup;
    private boolean traceLoad;
    
    /**
     * Creates the singleton on the first call; later calls only rebind it to the new Application
     * object.
     */
    public static void init(YoWindowApplication application) {
        // One host a process, like the Engine: a later Application in the same process (a test
        // runner makes one a test) keeps the host and its model, and the host moves to it.
        if (instance != null) {
            // Keeps the existing model and lifecycle tracker rather than constructing a second
            // host.
            instance.moveToApplication(application);
            return;
        }
        new Host(application);
    }

    /**
     * Moves the activity lifecycle tracker from the old Application to the new one before swapping
     * the reference.
     */
    private void moveToApplication(YoWindowApplication application) {
        // Null when the constructor returned early on a float-check failure, in which case nothing
        // was registered.
        if (this.lifecycleCallbacks != null) {
            this.application.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
            application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
        this.application = application;
    }

    /**
     * Builds the shared listeners first, sets the instance, derives build flags, then configures
     * Engine, logging, lifecycle tracking and alarm hooks; loading itself waits for requestLoad.
     */
    private Host(YoWindowApplication application) {
        // Re-reads weather settings whenever the feature flags dispatch a change.
        refreshListener = (event) -> {
            applyWeatherSettings();
        };

        this.notificationListener = event -> updateOngoingNotification();

        // Attached to the weather cache's save-task launch; only adds each task to the watcher so
        // runWhenWorkFinished waits for it.
        workAddedListener = new rs.lib.core.event.Listener() {
            @Override
            public void onEvent(Object event) {
                handleEvent((Event)event);
            }

            public void handleEvent(Event event) {
                Task2 task = ((TaskEvent) event).getTypedTarget();
                workWatcher.add(task);
            }
        };

        // Attached to option save-task launches; besides watching the task, it arms the purge
        // timer once the task finishes.
        workStartListener = new rs.lib.core.event.Listener() {
            @Override
            public void onEvent(Object event) {
                handleEvent((Event) event);
            }

            public void handleEvent(Event event) {
                Task2 task = ((TaskEvent) event).getTypedTarget();
                workWatcher.add(task);
                task.getOnFinishSignal().addOnce(timerListener);
            }
        };

        // Each finished save task restarts the timer; the purge runs once it ticks
        timerListener = new rs.lib.core.event.Listener() {
            @Override
            public void onEvent(Object event) {
                handleEvent((Event) event);
            }

            public void handleEvent(Event event) {
                // The tick handler is attached only once, when the timer is first built, so purge
                // is not registered repeatedly.
                if (Host.this.delayedTimer == null) {
                    Host.this.delayedTimer = new RsTimer(20000L, 1);
                    Host.this.delayedTimer.getTickSignal().add((tickEvent) -> {
                        Host.this.dataUpdater.purge();
                    });
                }
                // Dispose then start restarts the countdown, so a burst of finished saves leads to
                // a single purge after the last one.
                Host.this.delayedTimer.dispose();
                Host.this.delayedTimer.start();
            }
        };

        noopListener = event -> { };

        // Exposes the host's loading to code that only knows Translator: whenReady defers through
        // requestLoad and isReady mirrors isLoaded.
        uiRunner = new Translator() {
            @Override
            public void whenReady(Runnable r) {
                Host.getInstance().requestLoad(r);
            }

            @Override
            public boolean isReady() {
                return Host.getInstance().isLoaded();
            }
        };
        notificationSignal = new EventDispatcher();
        busySignal = new EventDispatcher();
        busyCount = 0;
        paused = false;
        lastActiveTime = 0L;
        notificationShown = false;
        orientationListeners = new HashSet();

        traceStartup = false;
        traceLoad = false;

        // Assigned before the startup checks so getInstance works even if the constructor stops
        // early.
        instance = this;
        this.application = application;

        // Edition and store are picked by comparing string constants; here "unlimited" is not
        // "free", so the edition is UNLIMITED.
        AppConfig.edition = "unlimited".equals("free") ? AppConfig.Edition.FREE : AppConfig.Edition.UNLIMITED;
        BuildInfo.release = "release".equals("release");
        BuildInfo.store = AppConfig.Store.PLAY_STORE;
        // "beta" is not "development", so logging stays disabled.
        BuildFlags.loggingEnabled = "beta".equals("development");
        // The chain stops at the first match; with "beta" the second branch matches and the store
        // becomes BETA, so the later branches never run.
        if ("beta".equals("development")) {
            BuildInfo.store = AppConfig.Store.BETA;
        }
        else
        if ("beta".equals("beta")) {
            BuildInfo.store = AppConfig.Store.BETA;
        }
        else
        if ("beta".equals("samsung")) {
            BuildInfo.store = AppConfig.Store.SAMSUNG_APPS;
        }
        else
        if ("beta".equals("amazon")) {
            BuildInfo.store = AppConfig.Store.AMAZON;
        }
        else
        if ("beta".equals("appland")) {
            BuildInfo.store = AppConfig.Store.APPLAND;
            AppConfig.useWebsiteLinks = true;
        }
        else
        if ("beta".equals("xiaomi")) {
            BuildInfo.store = AppConfig.Store.XIAOMI;
        }
        else
        if ("beta".equals("huawei")) {
            BuildInfo.store = AppConfig.Store.HUAWEI;
            AppConfig.useWebsiteLinks = true;
        }

        Host.startTime = System.currentTimeMillis();
        if (this.traceStartup) {
            // The second argument is the trace buffer size in bytes.
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        // Stops the constructor if NaN is not recognised, since later setup would rely on normal
        // float behaviour.
        this.startupError = this.checkFloatMath();
        if (this.startupError != null) {
            return;
        }

        this.orientation = this.application.getResources().getConfiguration().orientation;
        this.locale = Locale.getDefault();
        // With release set to true above, debugMode is false and applyDevFlags is skipped.
        BuildFlags.debugMode = !BuildInfo.release;
        // True for the BETA store or for a non-release build; with store BETA here it is true, so
        // logs are buffered and the showcase hook below runs.
        BuildFlags.profilingEnabled = BuildInfo.store == AppConfig.Store.BETA || !BuildInfo.release ? true : false;
        MainFragment.DEBUG = true;
        BaseActivity.debugLogging = true;
        BaseFragment.debug = true;
        WallpaperController.debug = true;
        AlarmConfig.debug = true;
        SkyEraserConfig.debug = true;
        if (BuildFlags.debugMode) {
            this.applyDevFlags();
        }

        if (BuildFlags.profilingEnabled) {
            AppLog.bufferLogs = true;
        }

        String androidId = Settings.Secure.getString(this.application.getContentResolver(), "android_id");
        // Verbose logging is on for Android Q and newer, or in debug mode on one particular device
        // id.
        AppLog.verboseLogging = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || (BuildFlags.debugMode && "866d1704505fc53e".equals(androidId)) ? true : false;
        AppLog.touchLogging = true;
        GoogleGeoLocationMonitor.debug = true;
        GoogleFusedLocationMonitor.debug = true;
        if (BuildFlags.profilingEnabled) {
            this.disableShowcase();
        }

        AppLog.getEventBus().add(noopListener);
        CheckShowcaseVersionTask.ourShowcaseIntroductionVersionCode = 644;
        LandscapeShowcaseRepository.sIsEnabled = true;
        // Engine must be initialised before its firebaseAnalytics field is set on the next line.
        Engine.init(this.application);
        Engine.getInstance().firebaseAnalytics = FirebaseAnalytics.getInstance(this.application);
        LocaleManager.translator = new LocaleGate();
        AppLog.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB");
        this.lifecycleCallbacks = new ActivityLifecycleTracker();
        this.application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        this.environment = new HostEnvironment();
        this.environment.init();
        // Every alarm component runs its work through requestLoad, so alarm code waits until the
        // host model has loaded.
        final AlarmRunner alarmRunner = new AlarmRunner() {
            @Override
            public void run(Runnable runnable) {
                Host.this.requestLoad(runnable);
            }
        };
        AlarmService.debugMode = BuildFlags.debugMode;
        AlarmService.runner = alarmRunner;
        AlarmInitReceiver.runner = alarmRunner;
        AlarmStateManager.runner = alarmRunner;
        AlarmStateManager.debugMode = BuildFlags.debugMode;
        // Forwards alarm events to Firebase as action and label parameters, skipped while
        // analytics is unavailable.
        AlarmStateManager.logger = (event, action, label) -> {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            if (Engine.getInstance().firebaseAnalytics != null) {
                Engine.getInstance().firebaseAnalytics.logEvent(event, params);
            }
        };
        ActivityRegistry.register(MainActivity.class);
        ProviderRegistry.register("yo.app.deskclock.provider");
        if (traceStartup) {
            Debug.stopMethodTracing();
        }
        YoRepository.init();

        // A missing resource does not stop startup; it is stored on Engine so later steps, such as
        // the ongoing notification, can skip work.
        String resourceError = checkResources();
        if (resourceError != null) {
            Engine.resourceError = resourceError;
            Crashlytics.setString("criticalResourceError", resourceError);
            Crashlytics.logException(new RuntimeException("Resource NOT found error"));
            AppLog.logTagged("Host", "init: failedToLoadResources!");
        }

        AppLog.log("Host.init(), ms=" + (System.currentTimeMillis() - Host.startTime));
    }

    /**
     * Returns the name of the first critical resource that could not be found, or null.
     */
    private String checkResources() {
        // Updated before each probe so that if a lookup throws, the name returned is the one being
        // checked at that moment.
        String resourceName = "settings";
        try {
            if (ContextCompat.getDrawable(this.application, R.drawable.ic_settings_grey600_24dp) == null) return resourceName;
            resourceName = "ic_yowindow";
            if (ContextCompat.getDrawable(this.application, R.drawable.ic_yowindow) == null) return resourceName;
            resourceName = "weatherIcon";
            if (ContextCompat.getDrawable(this.application, R.drawable.weather_icons_color_large_01) == null) return resourceName;
            resourceName = "temperatureIcon";
            if (ContextCompat.getDrawable(this.application, R.drawable.t0) == null) return resourceName;
        } catch (Exception exception) {
            return resourceName;
        }
        // getIdentifier returns 0 when no raw resource of that name exists.
        if (this.getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", this.getContext().getPackageName()) == 0) return "uiAtlas";

        return null;
    }

    /**
     * Can be set only once; a second call throws, and onLoad throws if it was never set.
     */
    public void setModel(AppConfig model) {
        if (this.model != null) {
            throw new IllegalStateException("myModel is already assigned");
        }
        this.model = model;
    }

    /**
     * Must run on the main thread with the model already assigned, and only once, since a second
     * BitmapManager init throws below.
     */
    private void onLoad() {
        AppLog.log("Host.onLoad()");
        ObjectUtils.assertMainThread();
        if (this.model == null) {
            throw new IllegalStateException("myModel is null");
        }
        if (this.traceLoad) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        System.currentTimeMillis();
        // Applies the stored GMT offset before any time-dependent service starts.
        TimeUtils2.setOffset(GmtCorrectionStore.getGmtOffset());
        int versionCode = DeviceInfo.getVersionCode(this.application);
        int lastVersionCode = GmtCorrectionStore.getInt("last_version_code", -1);
        // A -1 version code is skipped; otherwise an upgrade, for example stored 100 and installed
        // 101, stores 101 and resets the timestamp to 0.
        if (versionCode != -1) {
            if (versionCode != lastVersionCode) {
                GmtCorrectionStore.putInt("last_version_code", versionCode);
                GmtCorrectionStore.setTimestamp(0L);
            }
        }
        // Created before any save listeners are attached, since those listeners add tasks to it.
        this.workWatcher = new CompositeTask();
        this.workWatcher.setWatcher(true);
        // The server reads the client id through a supplier, so the id assigned later in this
        // method is picked up.
        LocationServer.init(this.application.getApplicationContext(), () -> GmtCorrectionStore.getClientId());
        AndroidNetworking.initialize(this.application.getApplicationContext(), HttpLoader.getSharedClient());
        if (BuildFlags.debugMode) {
            DebugSetup.install(this.application);
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                if (!task.isSuccessful() && !DeviceInfo.isTestDevice()) {
                    AppLog.logExceptionWithMessage("Firebase.getInstanceId failed", task.getException());
                }
                else {
                    AppLog.log("Firebase token: " + task.getResult().getToken());
                }
            });
        }

        try {
            // Failure to report this property is logged and does not stop loading.
            Engine.getInstance().firebaseAnalytics.setUserProperty("subscription_powered", XmlUtil.formatBoolean(this.getModel().getDataCache().isSubscriptionPowered()));
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

        FacebookSdk.sdkInitialize(this.application);
        AppEventsLogger.activateApp(this.application);
        this.eventsLogger = AppEventsLogger.newLogger(this.application);

        // Guards against loading twice in one process.
        if (BitmapManager.getInstance() != null) {
            throw new IllegalStateException("BitmapManager already initialized");
        }
        BitmapManager.init(this.application);
        BitmapLoadTask.pngLoadEnabled = true;

        this.preferences = new FeatureFlags();
        this.preferences.load();
        this.preferences.signal.add(this.refreshListener);
        // Applies the current flags immediately; later flag changes reach it through
        // refreshListener.
        this.applyWeatherSettings();

        if (AppConfig.isFreeEdition()) {
            this.analytics = new TaskHolder();
            this.analytics.reset();
        }
        
        if (BuildFlags.loggingEnabled) {
        }

        this.initializer = new EventLog();
        this.initializer.subscribe();
        this.model.getDataCache().start();
        // Save tasks from the weather cache and from options both feed workWatcher; only option
        // saves also schedule the purge.
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(this.workAddedListener);
        this.dataUpdater = new PurgeScheduler();
        this.updater = new WeatherResponseMonitor();
        this.updater.register();
        Options.getRead().onChange.add(this.notificationListener);
        Options.getRead().onSaveTaskLaunch.add(this.workStartListener);

        LocationManager locationManager = this.model.getLocationManager();
        locationManager.setGeoLocationMonitor(new GoogleFusedLocationMonitor(locationManager, this.application));

        // No selected location is treated as the first launch of this install.
        boolean isFirstLaunch = locationManager.getSelectedId() == null;
        String clientId = GmtCorrectionStore.getClientId();
        if (clientId == null) {
            // Generated once from the current time in lowercase hex, for example 255 millis gives
            // "ff", and then persisted.
            clientId = Long.toHexString(System.currentTimeMillis()).toLowerCase();
            GmtCorrectionStore.setClientId(clientId);
        }
        YoServer.geti().getParams().put("cid", clientId);
        if (isFirstLaunch) {
            if (versionCode != -1) {
                GmtCorrectionStore.setInstallVersion(versionCode);
                CheckShowcaseVersionTask.ourInstallVersionCode = versionCode;
            }
            // On first launch the default unit system is selected and options are invalidated so
            // they are written again.
            this.refreshOptions();
        }
		
        if (isFirstLaunch) {
            Bundle params = new Bundle();
            params.putString("action", "firstLaunch");
            Engine.getInstance().firebaseAnalytics.logEvent("onboarding", params);
        }

        // Reported as displayed only when the forecast feature is enabled and available and the
        // system allows notifications.
        boolean isNotificationEnabled = ForecastFeatures.isEnabled() && ForecastFeatures.isAvailable() && NotificationManagerCompat.from(Engine.getInstance().getContext()).areNotificationsEnabled();
        Bundle params = new Bundle();
        params.putString("displayed", XmlUtil.formatBoolean(isNotificationEnabled));
        Engine.getInstance().firebaseAnalytics.logEvent("temperature_notification", params);

        // When a location is selected, Home is reselected before the manager starts.
        if (locationManager.getSelectedId() != null) {
            locationManager.selectLocation(Location.ID_HOME, true);
        }
        locationManager.start();

        if (DeviceInfo.jobsSupported) {
            this.jobManager = new JobsController();
            // Jobs start only when a scheduler is actually available, otherwise jobManager stays
            // created but idle.
            if (this.jobManager.getJobScheduler() != null) {
                this.jobManager.start();
            }

        }
        WeatherCachePurgeWorker.enqueue(this.application);
        CheckShowcaseVersionWorker.enqueue(this.application);
        if (BuildFlags.debugMode ) {
            this.initWeatherState();
        }
        if (BuildFlags.debugMode) {
        }

        this.helper = new LocationMomentController();
        this.getWidget().start();

        Picasso.Builder builder = new Picasso.Builder(this.application);
        if (BuildFlags.debugMode) {
            builder.listener((picasso, url, exception) -> {
                AppLog.logFormatted("Host", "onImageLoadFailed: %s", url);
            });
            builder.indicatorsEnabled(true);
        }
        Picasso.setSingletonInstance(builder.build());
        LibraryConfig.getInstance().storeUrl = AppConfig.buildStoreUrl();

        this.notifier = new LandscapeNotificationController(this.application);
        this.notifier.start();
        this.alarmHelper = new AlarmHelper();
        notificationHelper = new RainNotificationController(this.application);
        notificationHelper.start();

        // Deferred to a later main-thread pass, and skipped entirely when a resource check failed
        // at startup.
        Engine.getInstance().mainThreadController.callSoon(() -> {
            if (Engine.resourceError == null) {
                this.updateOngoingNotification();
            }
            return null;
        });

        if (this.traceLoad) {
            Debug.stopMethodTracing();
        }
    }

    /**
     * True only after requestLoad has created the loader and it has finished.
     */
    public boolean isLoaded() {
        return this.loader != null && this.loader.isFinished();
    }

    /**
     * Must run on the main thread: the first call creates and starts the loader, and the runnable
     * runs at once if loading is done, otherwise once when it finishes.
     */
    public void requestLoad(final Runnable runnable) {
        AppLog.log("Host.requestLoad()");
        ObjectUtils.assertMainThread();
        if (this.loader == null) {
            this.loader = new HostLoadTask();
            this.loader.setOnFinishCallback(task -> Host.this.onLoad());
            this.loader.start();
        }
        if (this.loader.isFinished()) {
            runnable.run();
        }
        else {
            this.loader.getOnFinishSignal().addOnce(event -> runnable.run());
            // Starts the loader if it exists but has not been started, so a queued runnable is
            // never left waiting.
            if (!this.loader.isStarted()) {
                this.loader.start();
            }
        }
    }

    /**
     * Re-applies translations only when the language changes, and notifies orientation listeners
     * with true for portrait.
     */
    public void onConfigurationChanged(Configuration configuration) {
        Locale locale = configuration.locale;
        if (!ObjectUtils.equal(locale.getLanguage(), this.locale.getLanguage())) {
            applyLocale(locale);
        }
        if (configuration.orientation != this.orientation) {
            this.orientation = configuration.orientation;
            Set<OrientationListener> listeners = this.orientationListeners;
            for ( OrientationListener listener : listeners) {
                listener.onOrientationChanged(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Falls back to "en" when the normalised tag is not in AppConfig.supportedLanguages, but still
     * records the requested locale so the same language is not re-applied.
     */
    private void applyLocale(Locale locale) {
        String nativeLocale = LocaleManager.toLocaleTag(locale);
        String languageTag = LocaleManager.normalizeLocale(nativeLocale);
        List<String> languages = new ArrayList<>(Arrays.asList(AppConfig.supportedLanguages));
        int index = languages.indexOf(languageTag);
        if (index == -1) {
            nativeLocale = "en";
        }
        LocaleManager.setSystemLocale(nativeLocale);
        LocaleManager.setLocale(nativeLocale);
        LocaleManager.loadTranslations(Engine.getInstance().getContext().getResources().openRawResource(R.raw.locale), nativeLocale);
        this.locale = locale;
        // Cached date names are cleared so they are rebuilt in the new language.
        DateNames.clearCache();
    }

    /**
     * Reads flags written by FeatureFlags and pushes them into the location manager, offline state
     * and weather manager; requires onLoad to have set preferences and model.
     */
    private void applyWeatherSettings() {
        this.model.getLocationManager().setTransientWeatherRadiusMeters(this.preferences.getInt("transient_weather_radius_meters"));
        OfflineState.setOffline(this.preferences.isOffline());
        WeatherManager.geti().firstHomeProviderIsDefault = this.preferences.getBoolean("first_home_weather_provider_is_default");
    }

    private Exception checkFloatMath() {
        return !Float.isNaN(Float.NaN) ? new RuntimeException("NaN test failed") : null;
    }

    /**
     * The notification is wanted when the device is not special, the feature is enabled and no
     * resource error occurred; before Lollipop it must also be available.
     */
    private void updateOngoingNotification() {
        boolean on;
        boolean useTv = DisplayConfig.isSpecialDevice;
        boolean enabled = ForecastFeatures.isEnabled();
        if (!useTv && enabled && Engine.resourceError == null) {
            on = true;
        }
        else {
            on = false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            on = on && ForecastFeatures.isAvailable();
        }
        if (this.notificationShown != on) {
            this.notificationShown = on;
            Context context = this.application;
            Intent service = new Intent(context, OngoingNotificationService.class);
            if (on) {
                // Android O and newer require startForegroundService for a background start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(service);
                }
            }
            else {
                context.stopService(service);
            }
            this.notificationSignal.dispatch(null);
        }
    }

    private void refreshOptions() {
        String unitPreset = UnitFormatter.getInstance().getDefaultId();
        UnitFormatter.getInstance().selectUnitSystem(unitPreset);
        Options.getWrite().invalidate();
    }

    /**
     * Posts a check to the main thread and then posts the callback either at once or after the
     * watcher's next finish; workWatcher must already exist from onLoad.
     */
    public void runWhenWorkFinished(final Function0<Unit> callback) {
        Engine.getInstance().mainThreadController.callSoon(() -> {
            AppLog.log("myWorkWatcher.isFinished()=" + workWatcher.isFinished());
            if (Host.this.workWatcher.isFinished()) {
                Engine.getInstance().mainThreadController.callSoon(callback);
            } else {
                Host.this.workWatcher.getOnFinishSignal().addOnce(finished -> {
                    AppLog.log("myWorkWatcher.onFinishSignal()");
                    Engine.getInstance().mainThreadController.callSoon(callback);
                });
            }
            return null;
        });
    }

    private void initWeatherState() {
        this.createMomentWeather();
    }

    private void createMomentWeather() {
        this.momentWeather = new MomentWeather();
    }

    public void resume() {
        if (this.paused) {
            this.paused = false;
        }
    }

    public void pause() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    /**
     * Only the first nested start dispatches; for example start, start, end, end dispatches on the
     * first start and the last end.
     */
    public void onBusyStart() {
        busyCount++;
        if (busyCount == 1) {
            busySignal.dispatch(null);
        }
    }

    /**
     * Records the current time as last active only when the caller marks the busy period as
     * active.
     */
    public void onBusyEnd(boolean active) {
        if (active) {
            this.lastActiveTime = TimeUtils.getNow();
        }
        busyCount--;
        if (busyCount == 0) {
            busySignal.dispatch(null);
        }
    }

    public boolean isBusy() {
        return busyCount != 0;
    }

    /**
     * Uses the job manager when jobs are supported and the environment is ready; otherwise runs a
     * forced download task directly.
     */
    public void downloadLocationInfo(String locationId, String clientItem) {
        if (DeviceInfo.jobsSupported && environment.isReady()) {
            getInstance().getJobManager().downloadLocationInfo2(locationId, clientItem);
            return;
        }
        // A missing client item is reported but the download still proceeds with it null.
        if (clientItem == null) {
            Crashlytics.logException(new IllegalStateException("clientItem missing"));
        }
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.setForceUpdate(true);
        request.clientItem = clientItem;
        LocationManager locationManager = this.model.getLocationManager();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, locationManager);
        task.setName("Host.downloadLocationInfo()");
        task.start();
    }

    public AppConfig getModel() {
        return this.model;
    }

    /**
     * Created on first access, which onLoad triggers by starting the widget.
     */
    public WidgetHost getWidget() {
        if (this.widget == null) {
            this.widget = new WidgetHost(this.application);
        }
        return this.widget;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public long getLastActiveTime() {
        return this.lastActiveTime;
    }

    public FeatureFlags getPreferences() {
        return this.preferences;
    }

    public ActivityLifecycleTracker getLifecycleCallbacks() {
        return this.lifecycleCallbacks;
    }

    public HostEnvironment getEnvironment() {
        return this.environment;
    }

    public JobsController getJobManager() {
        return this.jobManager;
    }

    /** Whether this app's live wallpaper is the one on the home screen. */
    public boolean isWallpaperActive() {
        // A device without the wallpaper service has no manager.
        android.app.WallpaperManager manager = android.app.WallpaperManager.getInstance(this.application);
        // A null manager or null info means no live wallpaper of this package is active.
        android.app.WallpaperInfo info = manager == null ? null : manager.getWallpaperInfo();
        return info != null && this.application.getPackageName().equals(info.getPackageName());
    }

    public boolean isNotificationShown() {
        return this.notificationShown;
    }

    public LocationMomentController getHelper() {
        return this.helper;
    }

    public void addOrientationListener(OrientationListener listener) {
        this.orientationListeners.add(listener);
    }

    public void removeOrientationListener(OrientationListener listener) {
        this.orientationListeners.remove(listener);
    }

    public TaskHolder getAnalytics() {
        return this.analytics;
    }

    public WearWeatherSender getState() {
        return this.state;
    }

    /**
     * Throws until init has constructed the host.
     */
    public static Host getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ourInstance is null");
        }
       return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Runs only in debug mode and turns analytics verbosity, log muting, the debug overlay and
     * feature flags off.
     */
    private void applyDevFlags() {
        AppLog.verboseAnalytics = false;
        AppLog.muteLogs = false;
        AppLog.debugOverlay = false;
        FeatureFlags.enabled = false;
        if (!BuildInfo.release) {
        }
    }

    private void disableShowcase() {
        AppController.debug = false;
    }

    public Context getContext() {
        return this.application;
    }

    public RainNotificationController getNotificationHelper() {
        return this.notificationHelper;
    }

    public AlarmHelper getAlarmHelper() {
        return this.alarmHelper;
    }

    /**
     * Notified with true for portrait and false for any other orientation.
     */
    public interface OrientationListener {
        void onOrientationChanged(boolean portrait);
    }
}
