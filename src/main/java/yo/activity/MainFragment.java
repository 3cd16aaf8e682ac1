/*
 * Hosts the main scene screen. It inflates the root layout, builds a set of helper controllers and
 * drives a RewardedVideoController through the fragment lifecycle while the scene preloads. Work
 * that arrives before preload finishes is parked in fields and replayed by afterAppReady: launch
 * intents, activity results, landscape organizer results and a busy count. afterAppReady also sets
 * appReady and adds listeners that onDestroyView later removes. A busy counter tracks screens and
 * panels opened from here, so onPause does not pause or save the stage while one is in front.
 * Scene changes are posted to the view controller's thread controller, and each posted body
 * rechecks finishing because the fragment may be torn down first.
 */
package yo.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import codec.base64.Base64Decoder;

import com.android.deskclock.AlarmInitReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ResolvableApiException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.file.UriPermissionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.WrapperTask;
import rs.lib.timer.RsTimer;
import rs.lib.event.DataEvent;
import rs.lib.file.FilePurgeManager;
import rs.lib.geo.GeoPoint;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.FileUtils;
import rs.lib.util.ObjectUtils;

import yo.AppCenterSetup;
import yo.activity.guide.Guide;
import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.alarm.AlarmHelper;
import yo.alarm.lib.provider.AlarmRecord;
import app.ActivityResultController;
import app.PermissionCallback;
import app.PermissionRequester;
import app.R;
import yo.app.moment.MomentHolder;
import app.view.AppSurfaceView;
import yo.app.hud.HeaderSlidingPanel;
import yo.app.view.FpsOverlay;
import yo.app.view.ViewHolder;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.BackgroundLocationPermission;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.host.StoragePermissionWizard;
import yo.host.startup.AppConfig;
import yo.host.config.options.ScreenSettings;
import yo.host.config.options.SkyEraserParams;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.migration.MoveLandscapesTask;
import yo.host.ui.FiveStarDialog;
import yo.host.ui.StoreLauncher;
import yo.host.ui.billing.SubscriptionController;
import yo.host.ui.help.HelpController;
import yo.host.ui.landscape.LandscapeImportTask;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.thumbnail.LandscapeFileInfoReader;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.result.LandscapeOrganizerResult;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.event.LandscapeResultEvent;
import yo.host.ui.location.organizer.event.LocationPropertiesEvent;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.radar.RadarActivity;
import yo.radar.tile.geo.TileUrlBuilder;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.view.ProgressView;

public class MainFragment extends BaseFragment {
    /**
     * When true, lifecycle and intent steps write trace and timing lines through AppLog; no other
     * behaviour depends on it.
     */
    public static boolean DEBUG = false;
    private static boolean IMMERSIVE = false;
    /**
     * Static guard checked by most lifecycle overrides. While it is true they only call super, and
     * onCreateView returns the bare inflated layout without building any controller.
     */
    private static boolean FINISHING = false;
    /**
     * Set at the start of onDestroyView and onDestroy. Runnables posted to other threads check it
     * before touching viewController, which onDestroyView sets to null.
     */
    private boolean finishing;
    /**
     * Seeded from MainActivity in onCreate, then set by onPause and onResume. updateBrightness
     * forces brightness to 0 while it is true, and afterAppReady uses it to choose between pausing
     * the stage and resuming billing.
     */
    private boolean paused;
    private RelativeLayout mContentLayout;
    /**
     * True only when onCreate received no saved state. The launch intent is handled only then, so
     * a recreated fragment does not handle the same intent a second time.
     */
    private boolean firstCreate;
    /**
     * Saved state kept from onCreate so that initLocationOrganizer, which runs much later in
     * afterAppReady, can still restore the location organizer.
     */
    private Bundle myBundle;
    /**
     * Input parsed from the latest new intent. onResumeBilling hands it to applyPendingInput,
     * which clears it first, so each input is applied once.
     */
    private ActivityInput myInput;
    /**
     * Launch intent stored when it arrives before appReady. afterAppReady passes it to
     * handleNewIntent2 and then clears it.
     */
    private Intent myIntent;
    /**
     * Holds a single activity result that came before appReady. A second early result replaces it
     * and is logged as severe.
     */
    private PendingActivityResult myAppReadyActivityResult;
    private GuideController myGuideManager;
    private NotificationHandler myPushHandler;
    private OverflowMenuController clockController;
    private ShareController weatherController;
    /**
     * When true, the next onResume reloads weather once and clears the flag.
     */
    private boolean myPendingResume;
    private FiveStarDialog widgetController;
    private PhotoController photoController;
    private UpdateTestController myOverlayController;
    private FpsOverlay infoController;
    private AppIndexer menuController;
    private AlarmController alarmHandler;
    private AnalyticsTracker intentHandler;
    private HelpController helpController;
    private SubscriptionController subscriptionController;
    private LocationSearchController locationOrganizer;
    private BackStackController myLandscapeController;
    private ExitAdController exitAd;
    private ActivityHelper billingController;
    private AppUpdateController appUpdateController;
    private PermissionRequester permissionManager;
    private BackgroundLocationPermission locationPermissionWizard;
    private AppCenterSetup appCenterSetup;
    private ActivityResultController intentLauncher;
    /**
     * Restored from saved state in onCreate. The next startMenu reopens the location organizer and
     * clears it.
     */
    private boolean searchOpened;
    /**
     * Its tick re-applies system UI flags. It is created in onCreateView, started in afterAppReady
     * and restarted on each surface pause.
     */
    private RsTimer idleTimer;
    /**
     * Cached info for the current location, refreshed by location change events and in
     * onDestroyView. openRadar falls back to its earth position when the location is not a geo
     * location.
     */
    private LocationInfo currentLocationInfo;
    /**
     * Organizer result received before appReady. afterAppReady replays it, and onLandscapeSelected
     * clears it once handled.
     */
    private LandscapeOrganizerResult myPendingLandscapeResult;
    private ProgressView myProgressView;
    /**
     * Central controller for the rendered scene. It stays null when onCreateView stopped on an
     * error and again after onDestroyView, which is why lifecycle methods test it before use.
     */
    protected RewardedVideoController viewController;

    /**
     * Added in onStart and removed in onStop, so alarm start events reach this fragment only while
     * it is started.
     */
    private Listener<AlarmRecord> myAlarmListener = new Listener() {
        @Override
        public void onEvent(Object evt) {
            onAlarmStarted((AlarmRecord) evt);
        }

        public void onAlarmStarted(AlarmRecord alarmRecord) {
            AppLog.log("MainFragment.onAlarmStarted id=" + alarmRecord.id);
            // initFragment runs only when showUnsupportedDialog returns false; the alarm is handed
            // to the alarm controller in both cases.
            if (!getMainActivity().showUnsupportedDialog()) {
                getMainActivity().initFragment();
            }

            MainFragment.this.alarmHandler.handleAlarm(alarmRecord);
        }
    };
    /**
     * Hides the splash view with View.GONE once the view controller reports the wait screen
     * hidden.
     */
    private Listener myOnSplashFinish = (Listener<Event>) event -> hideSplash();
    /**
     * Runs when the host reports ready. refreshLocation applies brightness before the scene is
     * usable.
     */
    private Listener myStartupListener = (Listener<Event>) event -> refreshLocation();
    /**
     * Fired by afterPreloadSignal; this is the only caller of afterAppReady shown here.
     */
    private Listener myAfterAppReadyListener = (Listener<Event>) event -> afterAppReady();
    /**
     * Results coming back through the location organizer take the same path as landscape organizer
     * results, handleActivityResultEvent, with the event's result code used as the request code.
     */
    private Listener myLocationOrganizerListener = (Listener<Event>) evt -> {
        LandscapeResultEvent e = (LandscapeResultEvent) evt;
        handleActivityResultEvent(e.resultCode, e.data);
    };
    private Listener<Event> myOrganizerActionListener = evt -> openLocationProperties((LocationPropertiesEvent) evt);
    /**
     * The search result carries the selected location id, whether it is the home entry and whether
     * the recent list changed; all three go to onLocationOrganizerFinish.
     */
    private Listener<Event> organizerListener = e -> {
        LocationSearchController.SearchResult sr = (LocationSearchController.SearchResult) e;
        onLocationOrganizerFinish(sr.locationId, sr.isHome, sr.recentsChanged);
    };
    /**
     * Registered on uiReadySignal in onCreateView and removed in onDestroyView; its body is empty.
     */
    private Listener noopListener = (Listener<Event>) e -> {
    };
    /**
     * Added to MainActivity's configurationChanged in onCreateView. It forwards configuration
     * changes to the view controller, and to the location organizer only while that organizer is
     * visible.
     */
    private Listener configurationListener = new Listener() {
        @Override
        public void onEvent(Object evt) {
            onConfigurationSignal((Event) evt);
        }

        public void onConfigurationSignal(Event event) {
            MainFragment.this.viewController.onConfigurationChanged();
            if (MainFragment.this.locationOrganizer != null && MainFragment.this.locationOrganizer.isVisible()) {
                MainFragment.this.locationOrganizer.onConfigurationChanged();
            }
        }
    };
    /**
     * Added to the surface's onPause in afterAppReady and removed in onDestroyView.
     */
    private Listener myAfterAppReadyPauseListener = new Listener() {
        @Override
        public void onEvent(Object evt) {
            onProjectorPause((Event) evt);
        }

        public void onProjectorPause(Event event) {
            // Stopping and then starting the idle timer restarts its countdown, so system UI flags
            // are applied again after each surface pause.
            if (MainFragment.this.appReady) {
                MainFragment.this.idleTimer.stop();
                MainFragment.this.idleTimer.start();
            }

            // Recorded on every surface pause and exposed through getLastPauseTime.
            MainFragment.this.lastPauseTime = System.currentTimeMillis();
        }
    };
    /**
     * Registered on Options read changes in afterAppReady; it re-applies brightness and system UI
     * whenever options change.
     */
    private Listener onOptionsChange = (Listener<Event>) event -> updateAppearance();
    private Observer<LandscapeOrganizerResult> landscapeObserver = result -> onLandscapeSelected(result);
    /**
     * The organizer's dispose event removes the fragment when it carries true; false is ignored.
     */
    private Observer<Boolean> organizerObserver = pending -> {
        if (pending) {
            removeLandscapeOrganizer();
        }
    };
    private Listener systemUiListener = (Listener<Event>) evt -> updateSystemUi();
    /**
     * The forecast header's search button fires this. The open is deferred through callSoon on the
     * main thread controller and is skipped if the fragment started finishing in between; the null
     * return fits the callable shape callSoon expects.
     */
    private Listener locationButtonListener = (Listener<Event>) evt -> Engine.getInstance().mainThreadController.callSoon(() -> {
        if (!finishing) {
            openLocationOrganizer();
        }
        return null;
    });
    /**
     * One-shot result listener for the background location wizard. It clears the field so
     * requestLocationPermission can start another wizard, and records in GmtCorrectionStore that
     * the wizard is done.
     */
    private Listener permissionWizardListener = new Listener() {
        @Override
        public void onEvent(Object evt) {
            MainFragment.this.locationPermissionWizard = null;
            GmtCorrectionStore.setPermissionWizardDone();
        }
    };
    /**
     * Both file task listeners are registered only when BuildFlags.loggingEnabled is set, and they
     * only log the purge task group's start and finish.
     */
    private Listener fileTasksStartListener = (Listener<Event>) evt -> AppLog.log("FilePurgeManager.runningFileTasks.start");
    private Listener fileTasksFinishListener = (Listener<Event>) evt -> AppLog.log("FilePurgeManager.runningFileTasks.finish");
    private Listener locationChangeListener = new Listener() {
        @Override
        public void onEvent(Object evt) {
            onLocationChanged((Event) evt);
        }

        public void onLocationChanged(Event event) {
            LocationDelta delta = (LocationDelta) ((DataEvent) event).data;
            // Only deltas that mark everything or the info as changed refresh the cached info;
            // other deltas leave the cache unchanged.
            if (delta.all || delta.info) {
                MainFragment.this.currentLocationInfo = MainFragment.this.viewController.getModel().getLocation().getInfo();
            }
        }
    };
    /**
     * Installed on the geo location monitor in afterAppReady and cleared in onDestroyView when
     * appReady.
     */
    private GoogleGeoLocationMonitor.MonitorListener geoLocationListener = new MainGeoLocationListener(this);
    /**
     * Bound to the looper of the thread that creates the fragment; used for the delayed post in
     * onSearchClosed.
     */
    private Handler handler = new Handler();
    private boolean hasWindowFocus = false;
    private boolean started = false;
    private boolean appReady = false;
    private boolean locationListening = false;
    private boolean resumed = false;
    /**
     * -1 means nothing is parked. Any other value is an action code from deferActivityResult that
     * waits for handlePostResume.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;
    /**
     * Number of open screens and panels that called beginBusy without a matching endBusy. While it
     * is nonzero, onPause and afterAppReady skip onApplicationPause, so the stage is neither
     * paused nor saved while, for example, settings is open.
     */
    private int myBusyCount = 0;
    /**
     * Counts view creations that got past the error checks; a value above 1 is logged as severe.
     */
    private int viewCreatedCounter = 0;
    private long lastPauseTime = 0L;
    /**
     * True shows the landscape organizer as a child fragment; false starts
     * LandscapeOrganizerActivity instead.
     */
    private boolean useInlineOrganizer = true;

    /**
     * Runs before onCreateView. Captures the saved state, whether the activity is paused and the
     * saved search flag, and configures AppCenterSetup against the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!FINISHING) {
            this.myBundle = savedInstanceState;
            this.firstCreate = savedInstanceState == null;
            this.paused = ((MainActivity) this.getActivity()).isPaused();
            if (!this.firstCreate) {
                // key_search_opened is written by onSaveInstanceState only when a location
                // organizer existed at save time; a missing key reads as false.
                this.searchOpened = savedInstanceState.getBoolean("key_search_opened", false);
            }

            this.appCenterSetup = new AppCenterSetup();
            this.appCenterSetup.configure(this.getActivity());
        }
    }

    /**
     * Inflates the layout, then stops early on a startup error, a native library load failure or a
     * missing resource. Each of these shows a dialog and returns the layout without a view
     * controller, so the null viewController makes later lifecycle methods fall through to super.
     * Otherwise it builds the helper controllers and then the view controller, whose signals drive
     * hideSplash, refreshLocation and afterAppReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) {
            AppLog.log("MainFragment.onCreate(), action=" + this.getActivity().getIntent().getAction());
        }

        Intent intent = this.getActivity().getIntent();
        long t1 = System.currentTimeMillis();
        this.rootView = inflater.inflate(R.layout.mobile_root_fragment, container, false);
        if (FINISHING) {
            return this.rootView;
        } else {
            // Reset here, before any controller that reads DisplayConfig is built.
            DisplayConfig.isSpecialDevice = false;
            this.getActivity().getWindow().setBackgroundDrawable(null);
            if (Host.getInstance().startupError != null) {
                this.showStartupError(Host.getInstance().startupError);
                return this.rootView;
            } else if (Engine.libLoadFailed) {
                StoreLauncher.showIncompatibleDialog(this.getActivity(), "rslib");
                Crashlytics.logException(new RuntimeException("Rslib load error reported"));
                return this.rootView;
            } else if (Engine.resourceError != null) {
                StoreLauncher.showIncompatibleDialog(this.getActivity(), Engine.resourceError);
                Crashlytics.logException(new RuntimeException("Resource NOT found dialog shown"));
                return this.rootView;
            } else {
                // Counted only after the error checks, so error returns never trigger the severe
                // log.
                ++this.viewCreatedCounter;
                if (this.viewCreatedCounter > 1) {
                    AppLog.logSevere("MainFragment.onCreate() called more than 1 time, count=" + this.viewCreatedCounter);
                }

                this.myProgressView = (ProgressView) this.rootView.findViewById(R.id.progress_view);
                this.myGuideManager = new GuideController(this);
                this.helpController = new HelpController(this);
                this.myPushHandler = new NotificationHandler(this);
                this.clockController = new OverflowMenuController(this);
                this.weatherController = new ShareController(this);
                this.widgetController = new FiveStarDialog(this);
                this.menuController = new AppIndexer(this);
                this.alarmHandler = new AlarmController(this);
                this.intentHandler = new AnalyticsTracker(this);
                this.exitAd = new ExitAdController(this);
                this.photoController = new PhotoController(this);
                this.myOverlayController = new UpdateTestController(this);
                this.permissionManager = new PermissionRequester(this);
                this.intentLauncher = new ActivityResultController();
                this.appUpdateController = new AppUpdateController(this);
                this.mContentLayout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);
                // Only on first creation; on recreation the activity's intent was already handled
                // before the state was saved.
                if (this.firstCreate) {
                    this.handleLaunchIntent(intent);
                }

                // A parse failure shows a short toast but keeps the partly filled input, which
                // still becomes the launch state of the view controller.
                ActivityInput input = new ActivityInput();

                try {
                    input.parseIntent(intent);
                } catch (UriOpenException e) {
                    Toast.makeText(this.getActivity(), LocaleManager.translate("Landscape load error"), 0).show();
                }

                this.viewController = new RewardedVideoController(this);
                this.viewController.launchState = input;
                // Listeners are attached before onCreate and preload start, so the preload signals
                // that lead to hideSplash and afterAppReady have a receiver.
                this.viewController.waitScreenHiddenSignal.add(this.myOnSplashFinish);
                this.viewController.hostReadySignal.add(this.myStartupListener);
                this.viewController.afterPreloadSignal.add(this.myAfterAppReadyListener);
                this.viewController.uiReadySignal.add(this.noopListener);
                this.viewController.onCreate();
                // Preload renders into the main content layout; afterPreloadSignal later calls
                // afterAppReady.
                this.viewController.preload(this.mContentLayout);
                ((MainActivity) this.viewController.getFragment().getActivity()).configurationChanged.add(this.configurationListener);
                // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
                // while this screen is shown.
                this.getActivity().setVolumeControlStream(3);
                // Built with 5000 ms and 1; its tick runs updateSystemUi, and it does not start
                // until afterAppReady.
                this.idleTimer = new RsTimer(5000L, 1);
                this.idleTimer.getTickSignal().add(this.systemUiListener);
                this.myLandscapeController = new BackStackController(this.viewController, this);
                // A location id from the launch intent becomes the root entry of the back stack
                // controller.
                if (input.locationId != null) {
                    this.myLandscapeController.setRootLocation(input.locationId);
                }

                long t2 = System.currentTimeMillis();
                // After recreation the child fragment manager may still hold the organizer
                // fragment. Its LiveData observers are attached again, and if it is still shown,
                // beginBusy balances the endBusy that closing it will call.
                if (savedInstanceState != null && this.getLandscapeOrganizer() != null) {
                    LandscapeOrganizerFragment fragment = this.getLandscapeOrganizer();
                    this.observeLandscapeOrganizer(fragment);
                    if (!fragment.isHidden()) {
                        // Length 1 is Toast.LENGTH_LONG.
                        Toast.makeText(this.getActivity(), "Landscape organizer restored and visible", 1).show();
                        this.beginBusy();
                    }
                }

                if (DEBUG) {
                    AppLog.log("MainFragment.onCreateView(), ms=" + (t2 - t1));
                }

                return this.rootView;
            }
        }
    }

    /**
     * Undoes onCreateView and afterAppReady, and is skipped entirely when the view controller was
     * never made. The geo listener, location organizer and options listener are removed only when
     * appReady, and the location listeners only when startLocationListening ran, so every removal
     * matches an earlier add.
     */
    @Override
    public void onDestroyView() {
        if (!FINISHING && this.viewController != null) {
            // Set first, so runnables already posted to other threads see it and skip work on
            // objects that are about to be nulled.
            this.finishing = true;
            if (DEBUG) {
                AppLog.log("MainFragment.onDestroyView()");
            }

            this.viewController.waitScreenHiddenSignal.remove(this.myOnSplashFinish);
            this.viewController.hostReadySignal.remove(this.myStartupListener);
            this.viewController.uiReadySignal.remove(this.noopListener);
            this.viewController.afterPreloadSignal.remove(this.myAfterAppReadyListener);
            this.mContentLayout = null;
            // The exit time is stored on every teardown that passes the guard.
            GmtCorrectionStore.setLastExitTime(TimeUtils.getNow());
            if (this.helpController != null) {
                this.helpController.release();
            }

            this.myPushHandler.dispose();
            this.myPushHandler = null;
            if (this.myGuideManager != null) {
                this.myGuideManager.suspend();
                this.myGuideManager = null;
            }

            if (this.subscriptionController != null) {
                this.subscriptionController.dispose();
                this.subscriptionController = null;
            }

            this.idleTimer.getTickSignal().remove(this.systemUiListener);
            this.idleTimer = null;
            this.clockController.release();
            this.clockController = null;
            this.weatherController.release();
            this.weatherController = null;
            this.widgetController.reset();
            this.widgetController = null;
            this.menuController.stopTracking();
            this.menuController = null;
            this.alarmHandler.dispose();
            this.alarmHandler = null;
            this.permissionManager.release();
            this.permissionManager = null;
            this.intentLauncher.dispose();
            this.intentLauncher = null;
            this.photoController = null;
            this.myOverlayController = null;
            this.intentHandler.dispose();
            this.intentHandler = null;
            if (this.infoController != null) {
                this.infoController.stop();
                this.infoController = null;
            }

            this.exitAd.dispose();
            this.exitAd = null;
            if (this.billingController != null) {
                this.billingController.stop();
                this.billingController = null;
            }

            this.appUpdateController.dispose();
            this.appUpdateController = null;
            // The surface's pause listener is dropped and the surface is detached from the content
            // layout before the view controller is disposed.
            ViewHolder viewHolder = this.viewController.getView();
            if (viewHolder != null) {
                AppSurfaceView surface = viewHolder.component;
                if (surface != null) {
                    RelativeLayout contentLayout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);
                    surface.onPause.remove(this.myAfterAppReadyPauseListener);
                    contentLayout.removeView(surface);
                }
            }

            if (this.appReady) {
                ((GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor()).setListener((GoogleGeoLocationMonitor.MonitorListener) null);
                this.disposeLocationOrganizer();
                Options.getRead().onChange.remove(this.onOptionsChange);
            }

            if (this.locationListening) {
                Location location = this.viewController.getModel().getLocation();
                this.currentLocationInfo = location.getInfo();
                location.onChange.remove(this.locationChangeListener);
                viewHolder.mainView.getHud().getForecastHolder().getHeaderPanel().onSearch.remove(this.locationButtonListener);
            }

            if (BuildFlags.loggingEnabled) {
                CompositeTask fileTasks = FilePurgeManager.getInstance().getTaskGroup();
                fileTasks.getOnStartSignal().remove(this.fileTasksStartListener);
                fileTasks.getOnFinishSignal().remove(this.fileTasksFinishListener);
            }

            ((MainActivity) this.viewController.getFragment().getActivity()).configurationChanged.remove(this.configurationListener);
            // Disposed only after every listener on it and on its view has been removed, because
            // those removals reach them through the view controller.
            this.viewController.dispose();
            this.viewController = null;
            this.rootView = null;
            this.myLandscapeController.dispose();
            this.unobserveLandscapeOrganizer();
            super.onDestroyView();
        } else {
            super.onDestroyView();
        }

    }

    /**
     * Only sets finishing before calling super; all real cleanup is in onDestroyView.
     */
    @Override
    public void onDestroy() {
        if (!FINISHING && this.viewController != null) {
            this.finishing = true;
            if (DEBUG) {
                AppLog.log("MainFragment.onDestroy()");
            }

            super.onDestroy();
        } else {
            super.onDestroy();
        }

    }

    /**
     * Handles intents delivered to the already running activity. The parsed input goes to myInput
     * and is applied on the next resume once ready, through onResumeBilling. The intent itself
     * goes through handleLaunchIntent, which handles it now or stores it until the app is ready.
     */
    @Override
    public void handleNewIntent(Intent intent) {
        if (!FINISHING) {
            long t1 = System.currentTimeMillis();
            if (DEBUG) {
                AppLog.log("MainFragment.onNewIntent(), action=" + (intent != null ? intent.getAction() : (String) null));
            }

            if (this.getActivity() != null) {
                // setIntent makes later getIntent calls return this intent rather than the
                // original launch intent.
                this.getActivity().setIntent(intent);
            }

            ActivityInput input = new ActivityInput();

            try {
                input.parseIntent(intent);
            } catch (UriOpenException e) {
                Toast.makeText(this.getActivity(), LocaleManager.translate("Landscape load error"), 0).show();
            }

            this.myInput = input;
            this.handleLaunchIntent(intent);
            long t2 = System.currentTimeMillis();
            if (DEBUG) {
                AppLog.log("MainFragment.onCreateView(), ms=" + (t2 - t1));
            }
        }

    }

    /**
     * Saves whether the location organizer is visible, and saves the organizer's own state only
     * when it is visible; onCreate reads the flag back into searchOpened.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!FINISHING && this.locationOrganizer != null) {
            boolean isOpened = this.locationOrganizer.isVisible();
            outState.putBoolean("key_search_opened", isOpened);
            if (isOpened) {
                this.locationOrganizer.saveState(outState);
            }

        }
    }

    /**
     * The alarm listener is added and the alarm helper unpaused even in the finishing or error
     * state; onStop mirrors both steps the same way.
     */
    @Override
    public void onStart() {
        AlarmHelper alarmHelper = Host.getInstance().getAlarmHelper();
        alarmHelper.onAlarmStarted.add(this.myAlarmListener);
        alarmHelper.setPaused(false);
        if (!FINISHING && this.viewController != null) {
            long t1 = System.currentTimeMillis();
            super.onStart();
            this.started = true;
            if (DEBUG) {
                AppLog.log("MainFragment.onStart()");
            }

            this.viewController.onStart();
            // If preload finished before the start, startMenu runs here; otherwise afterAppReady
            // runs it when it sees started set.
            if (this.appReady) {
                this.startMenu();
            }

            long t2 = System.currentTimeMillis();
            if (DEBUG) {
                AppLog.log("MainFragment.onStart(), ms=" + (t2 - t1));
            }

        } else {
            super.onStart();
        }
    }

    @Override
    public void onStop() {
        AlarmHelper alarmHelper = Host.getInstance().getAlarmHelper();
        alarmHelper.onAlarmStarted.remove(this.myAlarmListener);
        alarmHelper.setPaused(true);
        if (!FINISHING && this.viewController != null) {
            if (DEBUG) {
                AppLog.log("MainFragment.onStop()");
            }

            this.started = false;
            if (this.appReady) {
                this.stopMenu();
            }

            this.viewController.onStop();
            // The alarm controller is paused here on every stop, in addition to the call in
            // onPause once the app is ready.
            this.alarmHandler.onPause();
            super.onStop();
        } else {
            super.onStop();
        }
    }

    /**
     * Pauses rendering first. Once ready it also pauses alarms and dims to brightness 0 (paused is
     * already true). It pauses and saves the stage only when nothing busy is open, and flushes the
     * HTTP cache.
     */
    @Override
    public void onPause() {
        if (!FINISHING && this.viewController != null) {
            if (DEBUG) {
                AppLog.log("MainFragment.onPause()");
            }

            super.onPause();
            this.paused = true;
            this.resumed = false;
            this.viewController.pause();
            if (this.appReady) {
                this.alarmHandler.onPause();
                this.updateBrightness();
                // With settings open, myBusyCount is 1, so this pause keeps the stage running; a
                // later pause with a count of 0 pauses and saves it.
                if (this.myBusyCount == 0) {
                    this.onApplicationPause();
                }

                this.flushHttpCache();
            }
        } else {
            super.onPause();
        }

    }

    /**
     * The update controller resumes even before the app is ready. Brightness, system UI and
     * billing wait for appReady because they rely on objects created in afterAppReady.
     */
    @Override
    public void onResume() {
        if (!FINISHING && this.viewController != null) {
            if (DEBUG) {
                AppLog.log("MainFragment.onResume()");
            }

            super.onResume();
            this.paused = false;
            this.viewController.resume();
            this.appUpdateController.resumeUpdate();
            if (this.appReady) {
                this.updateBrightness();
                this.updateSystemUi();
                this.onResumeBilling();
            }

            if (this.myPendingResume) {
                this.myPendingResume = false;
                this.viewController.reloadWeather();
            }

        } else {
            super.onResume();
        }
    }

    @Override
    public void handleWindowFocus(boolean hasFocus) {
        if (DEBUG) {
            AppLog.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
        }

        this.hasWindowFocus = hasFocus;
    }

    /**
     * Once ready, results are handled at once with immediate true. Before that, only the latest
     * result is kept, and afterAppReady replays it with immediate false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) {
            AppLog.log("onActivityResult(), requestCode=" + requestCode);
        }

        if (this.appReady) {
            this.handleActivityResult(requestCode, resultCode, data, true);
        } else {
            if (this.myAppReadyActivityResult != null) {
                AppLog.logSevere("onActivityResult(), myAppReadyActivityResult is not null, overwritten");
            }

            this.myAppReadyActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Marks the fragment resumed and runs any action code that deferActivityResult parked while it
     * was not resumed, then resets the field to -1.
     */
    @Override
    public void handlePostResume() {
        if (DEBUG) {
            AppLog.log("MainFragment.onPostResume()");
        }

        this.resumed = true;
        if (this.pendingRequestCode != -1) {
            this.handleRequestCode(this.pendingRequestCode);
            this.pendingRequestCode = -1;
        }

    }

    /**
     * Forwards to PermissionRequester, which dispatches the result to the callback registered for
     * that request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true when the back press is consumed. The checks run in order: file-logging builds
     * toggle the debug overlay on the GL thread, and profiling builds swallow the press. Then come
     * the location organizer, a visible landscape organizer fragment, the landscape controller,
     * the back stack and finally an exit ad. Returning false lets the activity handle back.
     */
    @Override
    public boolean handleBackPress() {
        if (DEBUG) {
            AppLog.log("MainFragment.onBackPressed()");
        }

        if (!FINISHING && this.appReady) {
            if (AppLog.fileLogging) {
                this.viewController.getThreadController().post(() -> {
                    this.viewController.getDebugController().toggle();
                });
                return true;
            } else if (AppLog.profiling) {
                return true;
            } else if (this.locationOrganizer.handleBack()) {
                return true;
            } else {
                LandscapeOrganizerFragment fragment = this.getLandscapeOrganizer();
                if (fragment != null && fragment.isVisible()) {
                    LiveData<LandscapeOrganizerResult> resultLiveData = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class).getResultEvent();
                    ObjectUtils.check(resultLiveData.hasActiveObservers(), "No result observers active!");
                    // If no observer would receive the organizer's result, or the fragment does
                    // not consume back itself, the organizer is hidden and removed here and its
                    // busy count is ended.
                    if (resultLiveData.hasActiveObservers() && fragment.consumeBackPressed()) {
                        return true;
                    } else {
                        this.closeLandscapeOrganizer();
                        this.removeLandscapeOrganizer();
                        this.endBusy();
                        return true;
                    }
                } else if (this.viewController.getLandscapeController().onBackPressed()) {
                    return true;
                } else if (this.myLandscapeController.popBackStack()) {
                    return true;
                } else {
                    int orientation = this.viewController.getContext().getResources().getConfiguration().orientation;
                    long launchCount = Host.getInstance().getPreferences().getLong("exit_ad_minimal_launch_count");
                    // The exit ad needs all of these: a locked license, exit ads enabled, portrait
                    // (orientation 1) or a non-phone display, and a launch count at or above the
                    // stored minimum unless logging is enabled. For example, a locked phone in
                    // portrait with 3 launches against a minimum of 5 returns false when logging
                    // is off.
                    if (Host.getInstance().getModel().getLicenseManager().isLocked() && GmtCorrectionStore.isExitAdEnabled() && (orientation == 1 || !DisplayConfig.isPhone) && (GmtCorrectionStore.getLaunchCount() >= launchCount || BuildFlags.loggingEnabled)) {
                        this.exitAd.openDialog();
                        return true;
                    }
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Sorts a launch or new intent into exclusive branches. A required update starts the update
     * flow, and an installed second edition shows a warning. A shared image opens the sky eraser.
     * Anything else is handled now if ready, or stored in myIntent for afterAppReady. Because the
     * branches exclude each other, a required update means a shared image is not opened.
     */
    private void handleLaunchIntent(Intent intent) {
        if (DEBUG) {
            AppLog.log("MainFragment.handleIntent()");
        }

        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            String action = intent.getAction();
            Uri data = intent.getData();
            if (Host.getInstance().getPreferences().isUpdateRequired()) {
                // The in-app update session needs Lollipop or later; older systems go straight to
                // completeUpdate. With a session, completeUpdate runs only when the callback
                // receives a non-null code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.appUpdateController.startUpdateSession2(1, (code) -> {
                        if (code != null) {
                            this.appUpdateController.completeUpdate();
                        }

                    });
                } else {
                    this.appUpdateController.completeUpdate();
                }
            } else if (!BuildFlags.profilingEnabled && (AppConfig.edition == AppConfig.Edition.UNLIMITED && DeviceInfo.isPackageInstalled((Context) activity, "yo.app.free") || AppConfig.edition == AppConfig.Edition.FREE && DeviceInfo.isPackageInstalled((Context) activity, "yo.app"))) {
                // Shown when the other edition's package is installed next to this one; profiling
                // builds skip the check.
                StoreLauncher.showDuplicateEditionWarning(activity);
            } else if ("android.intent.action.SEND".equals(action) && FileUtils.isImageMime(intent.getType())) {
                // For SEND the image arrives as the EXTRA_STREAM parcelable extra, not as the
                // intent's data.
                data = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                this.openSkyEraser(data);
            } else {
                // An alarm trigger makes sure the activity's fragment is initialised, unless the
                // unsupported dialog is shown, before the intent is handled or stored.
                if (intent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction()) && !this.getMainActivity().showUnsupportedDialog()) {
                    this.getMainActivity().initFragment();
                }

                if (this.appReady) {
                    this.handleNewIntent2(intent);
                } else {
                    this.myIntent = intent;
                }
            }
        }

    }

    public PhotoController getPhotoController() {
        return this.photoController;
    }

    private void hideSplash() {
        this.rootView.findViewById(R.id.splash_view).setVisibility(8);
    }

    /**
     * Applies brightness as soon as the host is ready, before afterAppReady runs.
     */
    private void refreshLocation() {
        this.updateBrightness();
        Host.getInstance().getModel().getLocationManager();
    }

    /**
     * Runs once preload finishes. A UI atlas error is reported, shows the incompatible dialog and
     * leaves appReady false. Otherwise it sets appReady (a second call throws), hands over the
     * busy count gathered so far and starts the helpers that need a ready scene. It then replays
     * parked work: the stored intent, a geo resolution error, the first guide, an activity result
     * and a landscape result. Location listening is posted last.
     */
    public void afterAppReady() {
        AppLog.logFormattedIfDebug("MainFragment", "afterAppReady");
        if (!this.finishing) {
            if (this.viewController.uiAtlasError != null) {
                Crashlytics.setString("preloadError", "" + this.viewController.uiAtlasError.getId());
                Crashlytics.logException(new RuntimeException("App.preloadError reported"));
                StoreLauncher.showIncompatibleDialog(this.getActivity(), "app.preload " + this.viewController.uiAtlasError.getDetails());
            } else {
                if (this.appReady) {
                    throw new IllegalStateException("App already started");
                }

                this.appReady = true;
                // beginBusy forwards to the view controller only once the app is ready, so counts
                // taken before this point are handed over in a single call.
                if (this.myBusyCount != 0) {
                    this.viewController.setBusyCount(this.myBusyCount);
                }

                this.intentHandler.init();
                this.applyFullscreen();
                AlarmInitReceiver.a(this.getActivity());
                // The launch count goes up here, so it counts successful starts rather than
                // activity creations; for example, a stored 4 becomes 5 and is also set as the
                // launch_count user property.
                long launchCount = GmtCorrectionStore.getLaunchCount() + 1L;
                GmtCorrectionStore.setLaunchCount(launchCount);
                Engine.getInstance().firebaseAnalytics.setUserProperty("launch_count", "" + launchCount);
                Host.getInstance().eventsLogger.logEvent("main_activity_launch");
                this.initLocationOrganizer();
                this.clockController.attach();
                this.infoController = new FpsOverlay(this);
                this.infoController.start();
                this.idleTimer.start();
                this.exitAd.start();
                this.viewController.getView().component.onPause.add(this.myAfterAppReadyPauseListener);
                if (AppConfig.isBillingEnabled()) {
                    this.billingController = new ActivityHelper(this);
                    this.billingController.start();
                }

                // Covers the case where onStart ran before preload finished; if preload finished
                // first, onStart calls startMenu itself.
                if (this.started) {
                    this.startMenu();
                }

                // If the activity paused during preload, the stage is paused and saved now unless
                // a busy screen is open; otherwise billing resumes and any pending input is
                // applied.
                if (this.paused) {
                    if (this.myBusyCount == 0) {
                        this.onApplicationPause();
                    }
                } else {
                    this.onResumeBilling();
                }

                this.updateAppearance();
                Options.getRead().onChange.add(this.onOptionsChange);
                // True only when a stored intent existed and handleNewIntent2 handled it; in that
                // case the first guide is not started.
                boolean pendingIntentHandled;
                if (this.myIntent != null) {
                    pendingIntentHandled = this.handleNewIntent2(this.myIntent);
                    this.myIntent = null;
                } else {
                    pendingIntentHandled = false;
                }

                GoogleGeoLocationMonitor geoMonitor = (GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
                // A resolution exception raised before the listener existed is taken from the
                // monitor and cleared before the listener is installed, so it is dealt with once.
                ResolvableApiException e = geoMonitor.getResolutionException();
                if (e != null) {
                    geoMonitor.clearResolutionException();
                    this.onResolutionError(e);
                }

                geoMonitor.setListener(this.geoLocationListener);
                if (!pendingIntentHandled) {
                    this.myGuideManager.startFirstGuide2();
                }

                // Replayed with immediate false, so the result launcher can tell it apart from a
                // live result.
                if (this.myAppReadyActivityResult != null) {
                    this.handleActivityResult(this.myAppReadyActivityResult.getRequestCode(), this.myAppReadyActivityResult.getResultCode(), this.myAppReadyActivityResult.getData(), false);
                }

                if (this.myPendingLandscapeResult != null) {
                    this.onLandscapeSelected(this.myPendingLandscapeResult);
                }

                this.myOverlayController.onStart();
                if (BuildFlags.loggingEnabled) {
                    CompositeTask fileTasks = FilePurgeManager.getInstance().getTaskGroup();
                    fileTasks.getOnStartSignal().add(this.fileTasksStartListener);
                    fileTasks.getOnFinishSignal().add(this.fileTasksFinishListener);
                }

                // Posted to the view controller's thread; startLocationListening checks finishing
                // again before adding any listener.
                this.viewController.getThreadController().post(() -> {
                    this.startLocationListening();
                });
            }
        }
    }

    /**
     * Created in afterAppReady, so locationOrganizer stays null until then. handleBackPress,
     * startMenu and the search button path only reach it after that point. The organizer restores
     * saved state when the fragment was recreated.
     */
    private void initLocationOrganizer() {
        this.locationOrganizer = new LocationSearchController(this);
        if (this.myBundle != null) {
            this.locationOrganizer.restoreState(this.myBundle);
        }

        this.locationOrganizer.setActivityLauncher(this.intentLauncher);
        this.locationOrganizer.onActivityResultEvent.add(this.myLocationOrganizerListener);
        this.locationOrganizer.infoSignal.add(this.myOrganizerActionListener);
        this.locationOrganizer.selectedSignal.add(this.organizerListener);
        // The back stack controller receives the organizer's callbacks.
        this.locationOrganizer.setCallback(this.myLandscapeController);
    }

    /**
     * Removes the three listeners added in initLocationOrganizer before disposing. onDestroyView
     * calls it only when appReady, which is when the organizer exists.
     */
    private void disposeLocationOrganizer() {
        this.locationOrganizer.onActivityResultEvent.remove(this.myLocationOrganizerListener);
        this.locationOrganizer.infoSignal.remove(this.myOrganizerActionListener);
        this.locationOrganizer.selectedSignal.remove(this.organizerListener);
        this.locationOrganizer.dispose();
        this.locationOrganizer = null;
    }

    /**
     * billingController exists only when billing is enabled and afterAppReady has run; callers
     * rely on that.
     */
    public void onBillingResult(int state) {
        this.billingController.setState(state);
    }

    /**
     * Opens location properties only for action 9. beginBusy runs first. The one-shot result
     * handler ends busy when the first result extra is true. When an intent comes back, it
     * invalidates and re-applies the location manager and passes the data to the organizer if the
     * organizer is still visible.
     */
    private void openLocationProperties(LocationPropertiesEvent e) {
        if (DEBUG) {
            AppLog.log("openActivity()");
        }

        this.beginBusy();
        if (e.action == 9) {
            Intent intent = new Intent(this.getActivity(), LocationPropertiesActivity.class);
            // 0x4000000 is Intent.FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of the target
            // activity is brought to the top instead of being stacked again.
            intent.setFlags(intent.getFlags() | 0x4000000);
            Bundle bundle = new Bundle();
            bundle.putAll(e.extras);
            // isNight is computed for the present moment at the currently selected location.
            intent.putExtra("isNight", this.viewController.getModel().getLocation().isNightAtGmt(TimeUtils.getNow()));
            intent.putExtras(bundle);
            this.intentLauncher.onResult.addOnce((result) -> {
                if ((Boolean) result.extras[0]) {
                    this.endBusy();
                }

                if (result.data != null) {
                    LocationManager man = Host.getInstance().getModel().getLocationManager();
                    man.invalidate();
                    man.apply();
                    if (this.locationOrganizer.isVisible()) {
                        this.locationOrganizer.onLocationPropertiesResult(result.data);
                    }
                }

            });
            this.intentLauncher.startForResult(this, intent);
        }
    }

    /**
     * Returns whether the intent was handled. Custom actions go to the new landscapes guide, push
     * notifications (MAIN with origin firebase-notification), alarm triggers and the wallpaper
     * location permission request. VIEW with data goes to handleViewIntent. Anything else returns
     * false, which lets afterAppReady start the first guide.
     */
    private boolean handleNewIntent2(Intent intent) {
        boolean handled = true;
        String action = intent.getAction();
        Uri data = intent.getData();
        // Every intent goes to link tracking before it is dispatched.
        this.intentHandler.trackIncomingLink(intent);
        if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
            this.showNewLandscapesGuide();
        } else if ("android.intent.action.MAIN".equalsIgnoreCase(action) && ObjectUtils.equal(intent.getStringExtra("origin"), "firebase-notification")) {
            this.myPushHandler.handleIntent(intent);
        } else if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
            this.alarmHandler.handleIntent(intent);
        } else if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
            this.onWallpaperPermissionRequest();
        } else {
            handled = false;
            if ("android.intent.action.VIEW".equals(action) && intent.getData() != null) {
                handled = this.handleViewIntent(intent);
            }
        }

        return handled;
    }

    /**
     * Always returns true once reached. Images, judged by MIME type or URI, go to the sky eraser.
     * Content URIs are first probed with LandscapeFileInfoReader, and unreadable or unsupported
     * files show a load error toast. Other URIs are landscape server URLs, opened as a preview on
     * the GL thread, or files imported as landscapes.
     */
    private boolean handleViewIntent(Intent intent) {
        String type = intent.getType();
        Uri uri = intent.getData();
        FragmentActivity activity = this.getActivity();
        AppLog.logFormatted("MainFragment", "handleViewIntent: %s", uri);
        if (!FileUtils.isImageMime(type) && !FileUtils.isImage(uri)) {
            LandscapeFileInfoReader.FileInfo info = null;
            // Only content scheme URIs are probed; other schemes leave info null and fall through
            // to the URL or import branch.
            if (uri.getScheme() != null && uri.getScheme().startsWith("content")) {
                info = LandscapeFileInfoReader.getInfo(activity, uri);
                if (info == null) {
                    Toast.makeText(activity, LocaleManager.translate("Landscape load error"), 0).show();
                    return true;
                }

                if (!info.isLandscape && !info.isImage) {
                    Toast.makeText(activity, LocaleManager.translate("Landscape load error"), 0).show();
                    return true;
                }
            }

            if (info != null && info.isImage && info.isImage) {
                this.openFileUri(uri);
            } else {
                String uriString = uri.toString();
                if (LandscapeServer.isLandscapeUrl(uriString)) {
                    this.viewController.getThreadController().post(() -> {
                        YoStage stage = this.viewController.getView().mainView.yoStage;
                        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, uriString);
                        task.preview = true;
                        this.viewController.getLandscapeController().getTaskController().runTask(task, true);
                    });
                } else {
                    this.importLandscapeFromUri(uri);
                }
            }
        } else {
            this.openFileUri(uri);
        }

        return true;
    }

    /**
     * With verbose logging on and no landscape storage access, a storage permission wizard runs
     * first. On OK it moves existing landscapes when needed, showing progress, and then imports.
     * Any other wizard result drops the import. Without that condition the import starts at once.
     */
    private void importLandscapeFromUri(Uri uri) {
        LandscapeStorage landscapeStorage = Host.getInstance().getModel().getLandscapeStorage();
        if (AppLog.verboseLogging && !landscapeStorage.hasAccess()) {
            StoragePermissionWizard wizard = new StoragePermissionWizard(this, this.intentLauncher);
            wizard.resultDispatcher.addOnce((result) -> {
                if (result == StoragePermissionWizard.WizardResult.OK) {
                    if (MoveLandscapesTask.isMoveNeeded(this.getActivity())) {
                        this.showProgress();
                        MoveLandscapesTask task = new MoveLandscapesTask();
                        task.getOnFinishSignal().addOnce((e) -> {
                            this.hideProgress();
                            // The move task finishes asynchronously, so finishing is checked
                            // before an import is posted.
                            if (!this.finishing) {
                                this.runImportTask(this.createImportTask(uri), true);
                            }

                        });
                        task.start();
                    } else {
                        this.runImportTask(this.createImportTask(uri), true);
                    }
                }

            });
            wizard.start(StoragePermissionWizard.WizardMode.SAVE_LANDSCAPE);
        } else {
            this.runImportTask(this.createImportTask(uri), true);
        }

    }

    /**
     * File scheme URIs without a granted URI permission need storage permission first; result[0]
     * == 0 is PackageManager.PERMISSION_GRANTED. If permission is denied, the open is dropped
     * without a message.
     */
    private void openFileUri(Uri uri) {
        if (uri.getScheme() != null && uri.getScheme().startsWith("file") && !UriPermissionUtils.hasPermission(this.getActivity(), uri)) {
            this.requestStoragePermission(new PermissionCallback() {
                @Override
                public void onPermissionResult(int[] result) {
                    if (result[0] == 0) {
                        MainFragment.this.openSkyEraser(uri);
                    }

                }
            });
        } else {
            this.openSkyEraser(uri);
        }

    }

    /**
     * Sets locationListening so that onDestroyView removes the location change and search button
     * listeners added here. The landscape controller's onReady expands the header panel when
     * analytics is enabled and the panel is closed.
     */
    private void startLocationListening() {
        if (!this.finishing) {
            this.locationListening = true;
            Location location = this.viewController.getModel().getLocation();
            this.currentLocationInfo = this.viewController.getModel().getLocation().getInfo();
            location.onChange.add(this.locationChangeListener);
            this.viewController.getView().mainView.getHud().getForecastHolder().getHeaderPanel().onSearch.add(this.locationButtonListener);
            this.viewController.getLandscapeController().onReady = () -> {
                HeaderSlidingPanel panel = this.viewController.getView().mainView.getHeaderPanel();
                if (AppLog.analyticsEnabled && !panel.isOpen()) {
                    panel.setExpanded(true);
                }

            };
        }
    }

    /**
     * Starts menu tracking. When restored state said the search was open, it reopens the location
     * organizer once, passing false, and clears the flag.
     */
    private void startMenu() {
        this.menuController.startTracking();
        if (this.searchOpened) {
            this.locationOrganizer.openInContainer(false);
            this.searchOpened = false;
        }

    }

    private void stopMenu() {
        this.menuController.stopTracking();
    }

    /**
     * Called only once ready, from onResume and afterAppReady. With billing enabled, it throws if
     * the host has no analytics object, then starts billingController. After that it applies any
     * pending input.
     */
    private void onResumeBilling() {
        if (AppConfig.isBillingEnabled()) {
            if (Host.getInstance().getAnalytics() == null) {
                throw new IllegalStateException("BillingController is null");
            }

            this.billingController.start();
        }

        if (this.myInput != null) {
            this.applyPendingInput();
        }

    }

    /**
     * Requires myInput. It copies date, time and location id and clears myInput before posting, so
     * a second resume does not replay them. A location id that differs from the resolved current
     * id becomes the back stack root on the main thread and is selected atomically.
     */
    private void applyPendingInput() {
        if (this.myInput == null) {
            throw new RuntimeException("myAppReadyInput is null");
        }
        long localDay = this.myInput.date;
        long localTime = this.myInput.time;
        String locationId = this.myInput.locationId;
        this.myInput = null;
        Runnable task = () -> {
            if (!this.finishing) {
                Moment moment = this.viewController.getModel().getMoment().moment;
                // A nonzero date wins over the time, and with both 0 the moment goes live; for
                // example, date 0 with a nonzero time sets only the local time.
                if (localDay != 0L) {
                    moment.setLocalDay(localDay);
                } else if (localTime != 0L) {
                    moment.setLocalTime(localTime);
                } else {
                    moment.goLive();
                }

                moment.notifyChanged();
                if (locationId != null && !ObjectUtils.equal(this.viewController.getModel().getLocation().getResolvedId(), locationId)) {
                    Engine.getInstance().mainThreadController.callSoon(() -> {
                        if (!this.finishing) {
                            this.myLandscapeController.setRootLocation(locationId);
                        }

                        return null;
                    });
                    this.viewController.atomicSelectLocation(locationId, true);
                }

            }
        };
        this.viewController.getThreadController().post(task);
    }

    /**
     * Pauses the stage and then saves state; callers skip it while a busy screen is open.
     */
    private void onApplicationPause() {
        if (DEBUG) {
            AppLog.log("onApplicationPause()");
        }

        this.viewController.pauseStage();
        this.viewController.saveState();
    }

    private void updateAppearance() {
        this.updateBrightness();
        this.updateSystemUi();
    }

    /**
     * Starts the sky eraser on a photo URI, passing saved editor params and param_remove_source
     * false. beginBusy here is matched by endBusy in the result handler when the first extra is
     * true, and the result goes to onPhotoLandscapeResult either way.
     */
    private void openSkyEraser(Uri uri) {
        this.beginBusy();
        Bundle params = new SkyEraserParams().toBundle();
        Intent intent = new Intent(this.getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(uri);
        if (params != null) {
            intent.putExtra("extra_params", params);
        }

        intent.putExtra("param_remove_source", false);
        this.intentLauncher.onResult.addOnce((result) -> {
            if ((Boolean) result.extras[0]) {
                this.endBusy();
            }

            this.onPhotoLandscapeResult(result.resultCode, result.data);
        });
        this.intentLauncher.startForResult(this, intent);
    }

    /**
     * Calls share on the ShareController held in weatherController.
     */
    public void refreshWeather() {
        this.weatherController.share();
    }

    /**
     * Wraps a LandscapeImportTask in a WrapperTask bound to the view controller's thread; the
     * supplier creates the importer. An import that ends without error or cancellation selects the
     * resulting URI on the stage as a preview; an error is only logged.
     */
    private Task2 createImportTask(Uri uri) {
        return new WrapperTask(this.viewController.getThreadController(), () -> {
            LandscapeImportTask importer = new LandscapeImportTask(uri);
            importer.getOnFinishSignal().add((e) -> {
                if (importer.getError() != null) {
                    AppLog.logSevere("landscape import error");
                } else {
                    if (importer.isCancelled()) {
                        return;
                    }

                    Uri importUri = importer.getResultUri();
                    YoStage stage = this.viewController.getView().mainView.yoStage;
                    YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, importUri.toString());
                    task.preview = true;
                    this.viewController.getLandscapeController().getTaskController().runTask(task, true);
                }

            });
            return importer;
        });
    }

    /**
     * Posted to the GL thread, where the landscape task controller runs the task with the given
     * preview flag.
     */
    private void runImportTask(Task2 task, boolean preview) {
        this.viewController.getThreadController().post(() -> {
            this.viewController.getLandscapeController().getTaskController().runTask(task, preview);
        });
    }

    private void showProgress() {
        this.myProgressView.setVisibility(View.VISIBLE);
        this.myProgressView.setText(LocaleManager.translate("Please wait..."));
    }

    private void hideProgress() {
        this.myProgressView.setVisibility(View.GONE);
    }

    /**
     * Skipped with a severe log when the view controller has no thread controller.
     * ActivityResultController gets the first chance; it serves the one-shot onResult handlers
     * registered before each startForResult and receives immediate as a Boolean. Unmatched request
     * code 18 goes to the update controller, and other codes are dropped.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean immediate) {
        if (DEBUG) {
            AppLog.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", Integer.valueOf(requestCode), Integer.valueOf(resultCode)));
        }

        if (this.viewController.getThreadController() == null) {
            AppLog.logSevere("glThreadController is null, skipped");
        } else if (this.intentLauncher == null || !this.intentLauncher.handleActivityResult(requestCode, resultCode, data, Boolean.valueOf(immediate))) {
            switch (requestCode) {
                case 18:
                    this.appUpdateController.onUpdateResult(resultCode);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Every caller of this method shares permission request code 2; requestStoragePermission uses
     * 3.
     */
    @TargetApi(23)
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        this.permissionManager.requestPermissions(2, permissions, callback);
    }

    /**
     * Runs the action code now when resumed, otherwise parks it for handlePostResume. Only one
     * code is kept, so a second call before resume replaces the first.
     */
    private void deferActivityResult(int requestCode, Intent data) {
        if (!this.resumed) {
            this.pendingRequestCode = requestCode;
        } else {
            this.handleRequestCode(requestCode);
        }

    }

    /**
     * Maps an action code returned by the settings screen: 9 runs the update flow, 1 sends billing
     * event 0, 5 opens the photo controller and 8 opens feedback. 7 opens the wallpaper picker and
     * 6 opens dream settings when it resolves. Any other code, such as a plain OK (-1) or cancel
     * (0), requests an interstitial.
     */
    private void handleRequestCode(int requestCode) {
        if (requestCode == 9) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the store opens from the update session callback whatever
                // code that callback receives.
                this.appUpdateController.startUpdateSession2(0, (code) -> this.openPlayStore());
            } else {
                this.appUpdateController.completeUpdate();
            }
        } else if (requestCode == 1) {
            this.handleBillingEvent(0);
        } else if (requestCode == 5) {
            this.photoController.open();
        } else if (requestCode == 8) {
            this.viewController.getFeedbackController().open();
        } else if (requestCode == 7) {
            this.changeWallpaper();
        } else if (requestCode == 6) {
            Intent dreamIntent = new Intent("android.settings.DREAM_SETTINGS");
            if (DeviceInfo.canResolveIntent(this.getActivity(), dreamIntent)) {
                this.openDreamSettings();
            }
        } else {
            this.showInterstitialAd();
        }

    }

    public void handleBillingEvent(int state) {
        this.onBillingResult(state);
    }

    /**
     * Looks up HttpResponseCache through reflection and flushes the installed cache, if any. Every
     * exception, such as a missing class or method, is swallowed, so onPause cannot fail here.
     */
    private void flushHttpCache() {
        try {
            Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke((Object) null);
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Shows the startup exception's message in a dialog whose OK button finishes the activity.
     */
    private void showStartupError(Exception exception) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        alertDialogBuilder.setMessage(exception.getMessage() + "\nProbably your Android software was modified");
        alertDialogBuilder.setTitle("YoWindow cannot be launched");
        alertDialogBuilder.setPositiveButton("OK", (dialog, id) -> this.getActivity().finish());
        alertDialogBuilder.create().show();
    }

    /**
     * An ActivityNotFoundException from starting the dream settings intent shows a translated
     * error toast instead of crashing.
     */
    @TargetApi(18)
    private void openDreamSettings() {
        try {
            Intent intent = new Intent("android.settings.DREAM_SETTINGS");
            DeviceInfo.canResolveIntent(this.getActivity(), intent);
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.getActivity(), LocaleManager.translate("Error"), 0).show();
        }

    }

    /**
     * Always counts up, but notifies the view controller only once ready; afterAppReady hands the
     * earlier total over through setBusyCount.
     */
    public void beginBusy() {
        ++this.myBusyCount;
        if (this.appReady) {
            this.viewController.onBusyStart();
        }

    }

    /**
     * Throws when the view controller has no thread controller. Otherwise it decrements and always
     * notifies the view controller, so each call must pair with an earlier beginBusy.
     */
    public void endBusy() {
        if (this.viewController.getThreadController() == null) {
            throw new RuntimeException("glThreadController is null");
        }
        --this.myBusyCount;
        this.viewController.onBusyFinish();
    }

    public LocationInfo getCurrentLocationInfo() {
        return this.currentLocationInfo;
    }

    /**
     * Opens settings with CLEAR_TOP. The settings result code is used as an action code:
     * deferActivityResult runs handleRequestCode now or after resume. Busy ends only when the
     * first result extra is true.
     */
    public void openSettings() {
        if (DEBUG) {
            AppLog.log("MainFragment.openOptionsActivity()");
        }

        this.beginBusy();
        Intent intent = new Intent(this.getActivity(), SettingsActivity.class);
        intent.setFlags(intent.getFlags() | 0x4000000);
        this.intentLauncher.onResult.addOnce((result) -> {
            boolean extra = (Boolean) result.extras[0];
            this.deferActivityResult(result.resultCode, intent);
            if (extra) {
                this.endBusy();
            }

        });
        this.intentLauncher.startForResult(this, intent);
    }

    /**
     * Takes coordinates from the geo location, or falls back to the cached location info's earth
     * position. Coordinates are added only when both are numbers. The region and tile API come
     * from the location's country, and the base URL and ids come from feature flags.
     */
    public void openRadar() {
        this.beginBusy();
        Location location = this.viewController.getModel().getLocation();
        double longitude;
        double latitude;
        if (location.isGeoLocation()) {
            GeoLocationInfo geoInfo = location.getGeoLocationInfo();
            latitude = geoInfo.getLatitude();
            longitude = geoInfo.getLongitude();
        } else {
            // NaN marks that there is no geo fix, which lets the fallback below detect it.
            longitude = Double.NaN;
            latitude = Double.NaN;
        }

        if (Double.isNaN(latitude) && this.currentLocationInfo != null) {
            GeoPoint point = this.currentLocationInfo.getEarthPosition();
            latitude = point.getLatitude();
            longitude = point.getLongitude();
        }

        Intent intent = new Intent(this.getActivity(), RadarActivity.class);
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            intent.putExtra("extra_lat", latitude);
            intent.putExtra("extra_long", longitude);
        }

        LocationInfo locationInfo = this.viewController.getModel().getLocation().getInfo();
        FeatureFlags featureFlags = Host.getInstance().getPreferences();
        TileUrlBuilder.Region region = TileUrlBuilder.Region.OTHER;
        String countryId = locationInfo.getCountryId();
        int api = 1;
        // The USA uses api 0 unless a US radar feature flag switches it to 1. The listed European
        // countries, the two fixed country ids and every other country use api 1, with
        // Region.OTHER for the rest.
        if (locationInfo.isUsa()) {
            region = TileUrlBuilder.Region.UNITED_STATES;
            api = 0;
            if (featureFlags.getBoolean("foreca_radar_us_enabled")) {
                api = 1;
            }
        } else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
            region = TileUrlBuilder.Region.EU;
            api = 1;
        } else if ("1861060".equals(countryId)) {
            region = TileUrlBuilder.Region.JAPAN;
            api = 1;
        } else if ("2077456".equals(countryId)) {
            region = TileUrlBuilder.Region.AUSTRALIA;
            api = 1;
        }

        intent.putExtra("extra_loc_cat", region.getCode());
        String base = featureFlags.getString("foreca_radar_base_url");
        String networkId = featureFlags.getString("network_id_new");
        String contentProviderId = featureFlags.getString("content_provider_id_new");
        intent.putExtra("extra_api", api);
        intent.putExtra("extra_base_url", base);
        // Both id strings go through unscrambleValue; a decode failure puts null into the extra.
        intent.putExtra("extra_network_id", unscrambleValue(networkId));
        intent.putExtra("extra_content_provider_id", unscrambleValue(contentProviderId));
        intent.putExtra("extra_resolved_location_id", location.getResolvedId());
        intent.setFlags(intent.getFlags() | 0x4000000);
        this.intentLauncher.onResult.addOnce((result) -> {
            if ((Boolean) result.extras[0]) {
                this.endBusy();
            }

        });
        this.intentLauncher.startForResult(this, intent);
    }

    @TargetApi(16)
    public void changeWallpaper() {
        this.launchWallpaperPicker();
    }

    /**
     * Tries in turn the live wallpaper change action naming this package's yo.wallpaper.Wallpaper
     * component, then the generic live wallpaper chooser, then a device-specific change action. If
     * none resolves, a small error dialog is shown. The first two attempts register an empty
     * one-shot result handler, so ActivityResultController still has a handler for their results.
     */
    public void launchWallpaperPicker() {
        FragmentActivity activity = this.getActivity();

        try {
            ComponentName componentName = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
            this.intentLauncher.onResult.addOnce((result) -> {
            });
            this.intentLauncher.startForResult(this, intent);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                this.intentLauncher.onResult.addOnce((result) -> {
                });
                this.intentLauncher.startForResult(this, intent);
            } catch (ActivityNotFoundException e2) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    this.startActivity(intent);
                } catch (ActivityNotFoundException e3) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setMessage("Live wallpaper error");
                    alertDialogBuilder.setTitle(":(");
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }

    }

    /**
     * Base64-decodes the value, passes the bytes to xorWithKey and builds a String from them with
     * the platform default charset. A decode IOException yields null.
     */
    private String unscrambleValue(String string) {
        String result = null;

        try {
            byte[] bytes = Base64Decoder.decode(string);
            this.xorWithKey(bytes);
            result = new String(bytes);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        return result;
    }

    // The xor result is collected into a buffer that is never read
    private void xorWithKey(byte[] bytes) {
        StringBuffer out = new StringBuffer();
        String key = "Add your photo to YoWindow";
        int len = bytes.length;

        for (int i = 0; i < len; ++i) {
            // The key index wraps with i % key.length(); with its 26 characters, byte 27 pairs
            // with key character 1.
            out.append((byte) (bytes[i] ^ key.charAt(i % key.length())));
        }

    }

    /**
     * Static so any context can build it. When the server has no location URL, it logs an
     * assertion failure and returns null, so callers must handle null. The locale sent to the
     * search screen is normalised first.
     */
    public static Intent createLocationSearchIntent(Context context, String query, boolean recents) {
        Intent intent = new Intent(context, LocationSearchActivity.class);
        intent.setFlags(intent.getFlags() | 0x4000000);
        intent.setAction("android.intent.action.SEARCH");
        intent.putExtra("query", query);
        String serverUrl = YoServer.geti().locationServerUrl;
        if (serverUrl == null) {
            AppLog.assertFailed("locationServerUrl is null, skipped");
            return null;
        } else {
            intent.putExtra("extraServerUrl", serverUrl);
            intent.putExtra("extraLanguage", LocaleManager.normalizeLocale(LocaleManager.getLocale()));
            intent.putExtra("extra_show_recents", recents);
            return intent;
        }
    }

    /**
     * Applies the home chosen by the search screen. The initial search logs whether a home was
     * found and gives a found home a fixed village landscape id. A found id becomes the fixed
     * home, home is selected and geolocation is switched off. System UI is re-applied in every
     * case, including a null intent.
     */
    public void handleHomeSearch(Intent intent) {
        String homeId = null;
        boolean initialHomeSearch = false;
        if (intent != null) {
            homeId = intent.getStringExtra("extraLocationId");
            initialHomeSearch = intent.getBooleanExtra("initialHomeSearch", false);
        }

        if (initialHomeSearch) {
            Bundle params = new Bundle();
            params.putString("found", Boolean.toString(homeId != null));
            Engine.getInstance().firebaseAnalytics.logEvent("initial_home_search", params);
            if (homeId != null) {
                LocationInfoCollection.geti().get(homeId).setLandscapeId("com.yowindow.village");
            }
        }

        if (homeId != null) {
            LocationManager man = Host.getInstance().getModel().getLocationManager();
            man.selectLocation(Location.ID_HOME, true);
            man.setFixedHomeId(homeId);
            man.setGeoLocationEnabled(false);
            man.apply();
        }

        this.updateSystemUi();
    }

    /**
     * Builds arguments with the landscape id resolved for the current location, letting entries in
     * the caller's bundle override it. It then shows the inline fragment, after beginBusy, or
     * starts the organizer activity, whose path calls beginBusy itself. The matching endBusy comes
     * from onLandscapeSelected or handleBackPress.
     */
    public void openLandscapeOrganizer(Bundle bundle) {
        Intent intent = new Intent();
        Bundle args = new Bundle();
        Engine.getInstance().firebaseAnalytics.logEvent("open_landscape_organizer", new Bundle());
        Location location = this.viewController.getModel().getLocation();
        args.putString("selectedLandscapeId", Host.getInstance().getModel().resolveLandscapeId(location.getId()));
        LandscapeInfo li = this.viewController.getView().mainView.yoStage.getLandscape().info;
        if (bundle != null) {
            args.putAll(bundle);
        }

        if (this.useInlineOrganizer) {
            this.beginBusy();
            this.showLandscapeOrganizerFragment(args);
        } else {
            intent.putExtras(args);
            intent.setClass(this.getActivity(), LandscapeOrganizerActivity.class);
            this.startLandscapeOrganizer(intent);
        }

    }

    /**
     * Activity-based organizer path. The one-shot handler passes the result to
     * handleActivityResultEvent and ends busy when the first extra is true.
     */
    @Deprecated
    private void startLandscapeOrganizer(Intent intent) {
        this.beginBusy();
        this.intentLauncher.onResult.addOnce((result) -> {
            this.handleActivityResultEvent(result.resultCode, result.data);
            if ((Boolean) result.extras[0]) {
                this.endBusy();
            }

        });
        this.intentLauncher.startForResult(this, intent);
    }

    /**
     * Reuses the fragment already in landscape_organizer_container when its view model reports the
     * selection unchanged; a changed selection removes it and adds a new one. A new fragment is
     * observed from its attach listener, while a reused one is observed at once and updated. 4097
     * is FragmentTransaction.TRANSIT_FRAGMENT_OPEN.
     */
    private void showLandscapeOrganizerFragment(Bundle args) {
        Engine.getInstance().firebaseAnalytics.setCurrentScreen(this.getActivity(), "Landscape Organizer", (String) null);
        FragmentManager fm = this.getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.landscape_organizer_container);
        boolean runUpdate = false;
        if (fragment != null) {
            LandscapeOrganizerParams p = LandscapeOrganizerParams.fromArgs(args);
            runUpdate = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class).isSelectionChanged(p);
        }

        if (runUpdate && fragment != null) {
            this.removeLandscapeOrganizer();
            fragment = null;
        }

        if (fragment == null) {
            LandscapeOrganizerFragment organizerFragment = new LandscapeOrganizerFragment();
            organizerFragment.setArguments(args);
            organizerFragment.listeners.add((attached) -> {
                this.observeLandscapeOrganizer(organizerFragment);
            });
            fm.beginTransaction().setTransition(4097).add(R.id.landscape_organizer_container, organizerFragment).commit();
        } else {
            this.observeLandscapeOrganizer(fragment);
            this.updateLandscapeOrganizer(args);
        }

    }

    /**
     * Hides the organizer, and removes it when the author, files or lock state changed, so the
     * next open builds a fresh fragment. Before the app is ready the result is parked for
     * afterAppReady. After that, busy ends and the result is written into an intent and handled
     * like an activity result.
     */
    private void onLandscapeSelected(LandscapeOrganizerResult result) {
        this.closeLandscapeOrganizer();
        if (result.authorChanged || result.modified || result.unlocked) {
            this.removeLandscapeOrganizer();
        }

        if (!this.isAppReady()) {
            this.myPendingLandscapeResult = result;
        } else {
            if (this.appReady) {
                this.endBusy();
            }

            Intent intent = new Intent();
            result.writeTo(intent);
            this.handleActivityResultEvent(result.resultCode, intent);
            this.myPendingLandscapeResult = null;
        }
    }

    /**
     * Assumes the fragment exists. It passes the new arguments, tells the view model the fragment
     * is shown, then shows it.
     */
    private void updateLandscapeOrganizer(Bundle args) {
        FragmentManager fm = this.getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.landscape_organizer_container);
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
        viewModel.onNewArguments(args);
        viewModel.onShowFragment();
        fm.beginTransaction().show(fragment).setTransition(4097).commit();
    }

    /**
     * Clears the analytics screen name. A visible fragment is hidden with commitNow, so the hide
     * is applied before the view model hears onHideFragment. Its result observers are then
     * removed, so showing it again needs observeLandscapeOrganizer. 8194 is
     * FragmentTransaction.TRANSIT_FRAGMENT_CLOSE.
     */
    private void closeLandscapeOrganizer() {
        Engine.getInstance().firebaseAnalytics.setCurrentScreen(this.getActivity(), (String) null, (String) null);
        FragmentManager fm = this.getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.landscape_organizer_container);
        if (fragment != null && fragment.isVisible()) {
            fm.beginTransaction().hide(fragment).setTransition(8194).commitNow();
            LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
            viewModel.onHideFragment();
            viewModel.getResultEvent().removeObservers(this);
        }

    }

    /**
     * Shared path for organizer results from the fragment, the activity and the location
     * organizer, and null data is ignored. Request code 11 becomes billing event 1. Otherwise it
     * updates a waiting photo guide, stores the landscape for the location and selects it on the
     * GL thread.
     */
    public void handleActivityResultEvent(int requestCode, Intent data) {
        if (data != null) {
            if (requestCode == 11) {
                this.handleBillingEvent(1);
            } else {
                String selectedLandscapeId = data.getStringExtra("selectedLandscapeId");
                boolean changed = data.getBooleanExtra("extra_landscape_modified", false);
                AppLog.logFormatted("MainFragment", "onLandscapeOrganizerFinish: selectedLandscapeId=%s", selectedLandscapeId);
                boolean unlocked = data.getBooleanExtra("extra_landscape_unlocked", false);
                String landscapeName = data.getStringExtra("extra_landscape_name");
                Guide holder = this.myGuideManager.getCurrentGuide();
                if (holder instanceof PhotoLandscapeGuide) {
                    PhotoLandscapeGuide photoGuide = (PhotoLandscapeGuide) holder;
                    if (photoGuide.isWaitingForOrganizer()) {
                        photoGuide.onOrganizerFinish(!data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true));
                    }
                }

                Location locationModel = this.getAppViewController().getModel().getLocation();
                LocationManager man = locationModel.getManager();
                // When the current location is a geo location and the result asks for it, the geo
                // info holds the landscape and the city gets #global; otherwise the city stores
                // the id itself.
                boolean apply = locationModel.isGeoLocation() ? data.getBooleanExtra("extra_select_to_geo_location", false) : false;
                String id;
                if (selectedLandscapeId == null) {
                    // With no selection, the id already resolved for the location is written back.
                    id = Host.getInstance().getModel().resolveLandscapeId(locationModel.getId());
                } else {
                    id = selectedLandscapeId;
                }

                LocationInfo info = locationModel.resolveCityInfo();
                if (apply) {
                    GeoLocationInfo li = locationModel.getGeoLocationInfo();
                    info.setLandscapeId("#global");
                    li.setLandscape(id);
                } else {
                    info.setLandscapeId(id);
                }

                info.apply();
                man.invalidate();
                man.apply();
                if (selectedLandscapeId != null) {
                    GmtCorrectionStore.countLandscapeSelection();
                    boolean remote = LandscapeInfo.isRemote(selectedLandscapeId);
                    Runnable task = () -> {
                        // Selection is skipped when the stage already shows this landscape, unless
                        // the result says it was modified.
                        if (!this.finishing && (!ObjectUtils.equal(this.viewController.getView().mainView.yoStage.getLandscape().info.getId(), selectedLandscapeId) || changed)) {
                            // Preview on phones, or for any local landscape; for example, a remote
                            // landscape on a tablet is selected without preview.
                            boolean preview = DisplayConfig.isPhone || !remote;
                            this.viewController.glSelectLandscape(selectedLandscapeId, preview);
                        }
                    };
                    this.viewController.getThreadController().post(task);
                }

                // An unlock shows a long toast naming the landscape instead of requesting an
                // interstitial.
                if (unlocked) {
                    Toast.makeText(this.getActivity(), LocaleManager.format("Landscape \"{0}\" unlocked.", landscapeName), 1).show();
                } else {
                    this.showInterstitialAd();
                }
            }
        }
    }

    /**
     * Drops the observers before removing the fragment. commitAllowingStateLoss lets the removal
     * run even after state has been saved.
     */
    private void removeLandscapeOrganizer() {
        AppLog.logTagged("MainFragment", "removeLandscapeOrganizer");
        if (this.getLandscapeOrganizer() != null) {
            this.unobserveLandscapeOrganizer();
            this.getChildFragmentManager().beginTransaction().remove(this.getLandscapeOrganizer()).commitAllowingStateLoss();
        }

    }

    /**
     * Observers are bound to this fragment's lifecycle, so LiveData delivers results only while it
     * is at least started and delivers the latest value once it becomes active.
     */
    private void observeLandscapeOrganizer(Fragment frag) {
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(frag).get(LandscapeOrganizerViewModel.class);
        viewModel.getResultEvent().observe(this, this.landscapeObserver);
        viewModel.getDisposeEvent().observe(this, this.organizerObserver);
    }

    private void unobserveLandscapeOrganizer() {
        LandscapeOrganizerFragment landscapeFragment = this.getLandscapeOrganizer();
        if (landscapeFragment != null) {
            LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(landscapeFragment).get(LandscapeOrganizerViewModel.class);
            viewModel.getResultEvent().removeObservers(this);
            viewModel.getDisposeEvent().removeObservers(this);
        }

    }

    /**
     * Returns null when no organizer fragment has been added.
     */
    private LandscapeOrganizerFragment getLandscapeOrganizer() {
        return (LandscapeOrganizerFragment) this.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    /**
     * Acts only on RESULT_OK (-1) with data. It counts the photo landscape, sets a user property
     * and reads any returned editor params through fromBundle. When the landscape was updated, it
     * removes the organizer and selects the landscape directory as a preview on the GL thread.
     */
    private void onPhotoLandscapeResult(int resultCode, Intent resultIntent) {
        if (resultIntent != null && resultCode == -1) {
            GmtCorrectionStore.countPhotoLandscape();
            Engine.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
            if (resultIntent.hasExtra("extra_params")) {
                Bundle b = resultIntent.getBundleExtra("extra_params");
                new SkyEraserParams().fromBundle(b);
            }

            String landscapeDirPath = resultIntent.getDataString();
            if (resultIntent.getBooleanExtra("param_landscape_updated", false)) {
                this.removeLandscapeOrganizer();
                Runnable runnable = () -> {
                    YoStage stage = this.viewController.getView().mainView.yoStage;
                    YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeDirPath);
                    task.preview = true;
                    this.viewController.getLandscapeController().getTaskController().runTask(task, true);
                };
                this.viewController.getThreadController().post(runnable);
            }

        }
    }

    /**
     * The close listener removes itself on the first close and ends the busy count started just
     * before show2.
     */
    public void openHelp() {
        this.helpController.closeSignal.add(new Listener() {
            @Override
            public void onEvent(Object evt) {
                this.onEventFired((Event) evt);
            }

            public void onEventFired(Event event) {
                MainFragment.this.helpController.closeSignal.remove(this);
                MainFragment.this.endBusy();
            }
        });
        this.beginBusy();
        this.helpController.show2();
    }

    /**
     * The one-shot handler forwards the result data to onWeatherSettingsResult and ends busy when
     * the first extra is true.
     */
    public void openWeatherSettings() {
        this.beginBusy();
        Intent intent = new Intent(this.getActivity(), WeatherSettingsActivity.class);
        this.intentLauncher.onResult.addOnce((result) -> {
            this.onWeatherSettingsResult(result.data);
            if ((Boolean) result.extras[0]) {
                this.endBusy();
            }

        });
        this.intentLauncher.startForResult(this, intent);
    }

    /**
     * Any returned data causes locations to be invalidated and re-applied, system UI to be
     * refreshed and an interstitial to be requested.
     */
    private void onWeatherSettingsResult(Intent data) {
        if (data != null) {
            LocationManager man = Host.getInstance().getModel().getLocationManager();
            man.invalidate();
            man.apply();
            this.updateSystemUi();
            this.showInterstitialAd();
        }
    }

    public OverflowMenuController getClockController() {
        return this.clockController;
    }

    public ShareController getWeatherController() {
        return this.weatherController;
    }

    public FiveStarDialog getWidgetController() {
        return this.widgetController;
    }

    public UpdateTestController getOverlayController() {
        return this.myOverlayController;
    }

    /**
     * Uses the stored screen brightness, except that a paused fragment always gets 0.
     */
    public void updateBrightness() {
        float brightness = ScreenSettings.getBrightness();
        if (this.paused) {
            brightness = 0.0F;
        }

        this.viewController.getBrightnessController().setBrightness(brightness);
    }

    /**
     * Permission request code 3 covers write access to external storage; the callback receives the
     * grant results.
     */
    @TargetApi(23)
    public void requestStoragePermission(PermissionCallback callback) {
        this.permissionManager.requestPermissions(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
    }

    /**
     * If nothing handles the configured store URL, it retries with a fixed web store link; if that
     * also fails, the exception propagates.
     */
    public void openPlayStore() {
        String url = AppConfig.getStoreUrl();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));

        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            this.startActivity(intent);
        }

    }

    /**
     * Flushes queued main-thread calls first. The status bar is shown when it is enabled and
     * either the device runs KitKat or later or immersive mode is off; otherwise FLAG_FULLSCREEN
     * (1024) is set.
     */
    private void applyFullscreen() {
        Engine.getInstance().mainThreadController.flush();
        if (GmtCorrectionStore.isStatusBarVisible() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || !GmtCorrectionStore.isImmersiveMode())) {
            this.getActivity().getWindow().clearFlags(1024);
            this.getActivity().getWindow().setFlags(1024, 2048);
        } else {
            this.getActivity().getWindow().setFlags(1024, 1024);
        }

    }

    /**
     * File-logging builds always hide the status bar with FULLSCREEN|LAYOUT_FULLSCREEN (1028).
     * Otherwise the immersive preference is applied, and profiling builds then replace the
     * visibility with FULLSCREEN (4) alone.
     */
    public void updateSystemUi() {
        Engine.getInstance().mainThreadController.flush();
        if (AppLog.fileLogging) {
            this.mContentLayout.setSystemUiVisibility(1028);
        } else {
            this.applySystemUi(GmtCorrectionStore.isImmersiveMode());
            if (AppLog.profiling) {
                this.mContentLayout.setSystemUiVisibility(4);
            }

        }
    }

    /**
     * KitKat and later use view system UI flags; older versions only set or clear the window's
     * fullscreen flag.
     */
    private void applySystemUi(boolean immersive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.applyImmersive(immersive);
        } else if (immersive) {
            this.getActivity().getWindow().setFlags(1024, 1024);
        } else {
            this.getActivity().getWindow().clearFlags(1024);
            this.getActivity().getWindow().setFlags(1024, 2048);
        }

    }

    /**
     * A hidden status bar adds FULLSCREEN and LAYOUT_FULLSCREEN (0x404). Immersive mode adds those
     * plus HIDE_NAVIGATION, LAYOUT_HIDE_NAVIGATION and IMMERSIVE (0xa02). With both off the flags
     * are 0, which shows the normal bars.
     */
    @TargetApi(19)
    private void applyImmersive(boolean immersive) {
        int flags = 0;
        if (!GmtCorrectionStore.isStatusBarVisible()) {
            flags = 1028;
        }

        if (immersive) {
            // For example, a visible status bar with immersive on gives 0x404 | 0xa02 = 0xe06.
            flags = flags | 0x404 | 0xa02;
        }

        this.mContentLayout.setSystemUiVisibility(flags);
    }

    /**
     * Runs on the GL thread and shows the ad only if the fragment is not paused by the time the
     * post runs.
     */
    public void requestInterstitial() {
        this.getAppViewController().getThreadController().post(() -> {
            if (!this.isPaused()) {
                this.getAppViewController().getLandscapeController().getAdController().show();
            }

        });
    }

    /**
     * Started immediately, and only when no other guide is running; otherwise the request is
     * dropped.
     */
    private void showNewLandscapesGuide() {
        if (this.myGuideManager.getCurrentGuide() == null) {
            NewLandscapesGuide guide = new NewLandscapesGuide(this.myGuideManager);
            guide.startImmediately = true;
            this.myGuideManager.startGuide2(guide);
        }

    }

    /**
     * Does nothing when the organizer is already visible. It passes true when no fixed home id is
     * set. One-shot listeners, each removing itself on first fire, turn opening and closing into
     * beginBusy and endBusy.
     */
    public void openLocationOrganizer() {
        if (!this.locationOrganizer.isVisible()) {
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            boolean homeSelected = locationManager.getFixedHomeId() == null;
            Listener openedListener = new Listener() {
                @Override
                public void onEvent(Object evt) {
                    this.onEventFired((Event) evt);
                }

                public void onEventFired(Event event) {
                    MainFragment.this.locationOrganizer.openedSignal.remove(this);
                    MainFragment.this.onSearchOpened();
                }
            };
            Listener closedListener = new Listener() {
                @Override
                public void onEvent(Object evt) {
                    this.onEventFired((Event) evt);
                }

                public void onEventFired(Event evt) {
                    MainFragment.this.locationOrganizer.closedSignal.remove(this);
                    MainFragment.this.onSearchClosed();
                }
            };
            this.locationOrganizer.openedSignal.add(openedListener);
            this.locationOrganizer.closedSignal.add(closedListener);
            this.locationOrganizer.openInContainer(homeSelected);
        }
    }

    private void onSearchOpened() {
        if (DEBUG) {
            AppLog.log("MainFragment.onSearchOpened()");
        }

        this.beginBusy();
    }

    private void onSearchClosed() {
        if (DEBUG) {
            AppLog.log("MainFragment.onSearchClosed()");
        }

        this.endBusy();
        Runnable runnable = () -> {
            if (this.getAppViewController() == null) {
                return;
            }

        };
        long delay = 300L;
        this.handler.postDelayed(runnable, delay);
    }

    /**
     * Requests an interstitial first. With an empty id and no geolocation, the manager is applied
     * only when recents changed. Otherwise it resolves the id, selects it, applies and reloads the
     * location on the GL thread.
     */
    public void onLocationOrganizerFinish(String serverLocationId, boolean geoLocation, boolean changed) {
        this.showInterstitialAd();
        LocationManager man = Host.getInstance().getModel().getLocationManager();
        if (TextUtils.isEmpty(serverLocationId) && !geoLocation) {
            if (changed) {
                man.apply();
            }
        } else {
            String fixedHomeId = man.getFixedHomeId();
            String id;
            if (geoLocation) {
                id = Location.ID_HOME;
            } else {
                id = serverLocationId;
            }

            // A server id equal to the fixed home id while geolocation is off is selected as the
            // home entry; for example, picking the fixed home city selects Location.ID_HOME.
            if (id.equals(fixedHomeId) && !man.isGeoLocationEnabled()) {
                id = Location.ID_HOME;
            }

            // Any non-home id must already be in LocationInfoCollection, otherwise this throws.
            if (id != null && !Location.ID_HOME.equals(id) && LocationInfoCollection.geti().get(id) == null) {
                throw new RuntimeException("LocationInfo not found, selectedId=" + id);
            }

            if (id == null) {
                id = man.getSelectedId();
            }

            // In home selection mode the picked city gets the village landscape and becomes the
            // fixed home.
            if (this.locationOrganizer.isHomeSelectionMode()) {
                String earthId = Location.resolveCityId(serverLocationId);
                LocationInfo locationInfo = LocationInfoCollection.geti().get(earthId);
                locationInfo.setLandscapeId("com.yowindow.village");
                locationInfo.apply();
                man.setFixedHomeId(serverLocationId);
            }

            // An empty id falls back to the most recent location; with none, only a severe log is
            // written.
            if (!TextUtils.isEmpty(id)) {
                man.selectLocation(id, Location.ID_HOME.equals(id));
            } else {
                String recentId = man.getRecentLocation();
                if (recentId != null) {
                    man.selectLocation(recentId);
                } else {
                    AppLog.logSevere("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
                }
            }

            man.apply();
            this.viewController.getThreadController().post(() -> {
                if (!this.finishing) {
                    this.viewController.reloadLocation(true);
                }
            });
        }

    }

    /**
     * Below Android Q the request is only reported to Crashlytics; from Q on it starts the
     * background location request.
     */
    private void onWallpaperPermissionRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Crashlytics.logException(new IllegalStateException("Wallpaper permission asked prior Android Q"));
        } else {
            this.requestLocationPermission();
        }

    }

    /**
     * Only one wizard may be pending. A second request throws in logging builds; in other builds
     * it is reported and the old wizard is cancelled. The request time is recorded before the new
     * wizard starts, and its result listener clears the field.
     */
    public void requestLocationPermission() {
        if (this.locationPermissionWizard != null) {
            IllegalStateException error = new IllegalStateException("myLocationPermissionWizard is pending");
            if (BuildFlags.loggingEnabled) {
                throw error;
            }

            Crashlytics.logException(error);
            this.locationPermissionWizard.cancel();
        }

        long now = TimeUtils.getNow();
        GmtCorrectionStore.wallpaperLocationPermission.setRequestTime(now);
        this.locationPermissionWizard = new BackgroundLocationPermission(this.permissionManager, 2);
        this.locationPermissionWizard.setMessage(LocaleManager.translate("YoWindow Wallpaper is not able to display your current location."));
        this.locationPermissionWizard.resultSignal.addOnce(this.permissionWizardListener);
        this.locationPermissionWizard.requestBackgroundLocation();
    }

    /**
     * Does nothing when the view controller has no interstitial controller.
     */
    private void showInterstitialAd() {
        InterstitialController controller = this.viewController.getInterstitialController();
        if (controller != null) {
            controller.requestShow();
        }
    }

    @Override
    public MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }

    private void onResolutionError(ResolvableApiException e) {
    }

    public ActivityResultController getStoragePermissionController() {
        return this.intentLauncher;
    }

    public PermissionRequester getLocationPermissionController() {
        return this.permissionManager;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public RewardedVideoController getAppViewController() {
        return this.viewController;
    }

    public boolean isAppReady() {
        return this.appReady;
    }

    public MomentHolder getLocationModel() {
        return this.getAppViewController().getModel();
    }

    public GuideController getGuideManager() {
        return this.myGuideManager;
    }

    public PermissionRequester getPermissionManager() {
        return this.permissionManager;
    }

    public AppUpdateController getAppUpdateController() {
        return this.appUpdateController;
    }

    public long getLastPauseTime() {
        return this.lastPauseTime;
    }

    public ActivityResultController getIntentLauncher() {
        return this.intentLauncher;
    }

    /**
     * Holds one activity result received before the app was ready, so afterAppReady can replay it
     * through handleActivityResult.
     */
    public class PendingActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent intent) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = intent;
        }

        public int getRequestCode() {
            return this.requestCode;
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public Intent getData() {
            return this.data;
        }
    }
}
