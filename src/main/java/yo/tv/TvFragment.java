/*
 * Runs the landscape screen on TV. It builds a TvAppDelegate from the launching intent and shows a
 * splash until the screen signals it has started. Remote keys are then forwarded to the screen's
 * thread. Work crosses threads through callSoon: key handling and location or landscape selection
 * run on the screen's thread controller, while back presses and showing the current location run
 * on the main thread controller. destroyRequested guards queued work after onDestroy, and
 * screenReady holds back key handling until first focus is set. Lifecycle callbacks pause and
 * resume the screen and recompute the camera parallax offset.
 */
package yo.tv;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;
import rs.lib.android.util.DeviceInfo;
import rs.lib.gl.control.CellScroller;
import rs.lib.gl.control.FocusManager;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Stage;
import rs.lib.l.c.host.Dispatcher;
import rs.lib.texture.GameStage;
import rs.lib.time.Moment;

import yo.activity.ActivityInput;
import yo.activity.BackStackController;
import yo.activity.MainActivity;
import yo.activity.UriOpenException;
import app.AppController;
import app.PermissionCallback;
import app.PermissionRequester;
import app.R;
import app.view.AppSurfaceView;
import yo.app.hud.LandscapeHud;
import yo.app.hud.LocationButton;
import yo.app.view.ViewHolder;
import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.host.settings.GmtCorrectionStore;
import yo.host.config.settings.ParallaxSettings;
import yo.host.ui.StoreLauncher;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.tv.hud.TvLandscapeHud;

public class TvFragment extends Fragment {
    /**
     * Stays null when the engine library or resources failed to load, so the lifecycle methods
     * check it first.
     */
    private TvAppDelegate screen;
    private View splashView;
    /**
     * Set at the start of onDestroy; callbacks queued on other threads check it before touching
     * the screen or the activity.
     */
    private boolean destroyRequested;
    /**
     * True while the screen is paused through onPause, or when created under a paused
     * MainActivity. onResume resumes the screen only when this is set, and while it is set the
     * camera offset is 0.
     */
    private boolean pausedFromActivity;
    private boolean glReady;
    private BackStackController sceneLoader;
    /**
     * Taken on the screen's thread in onScreenStarted and kept so onDestroy can detach
     * cancelListener from it.
     */
    private Dispatcher glStateHolder;
    private PermissionRequester permissionsHelper;

    private Listener<Event> screenStartedListener = (Listener<Event>) event -> onScreenStarted();
    private Listener<Event> screenResumedListener = (Listener<Event>) event -> onScreenResumed();
    private Listener<Event> focusListener = (Listener<Event>) event -> updateFocus();
    /**
     * Posts to the main thread controller before touching the root fragment.
     */
    private Listener<Event> cancelListener = (Listener<Event>) event -> Engine.getInstance().mainThreadController.callSoon(() -> {
        getRootFragment().showCurrentLocation();
        return null;
    });

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, final KeyEvent event) {
            // The event is copied and time-stamped now because handleKey runs later on the
            // screen's thread.
            final KeyEvent localEvent = new KeyEvent(event);
            final long timestamp = System.currentTimeMillis();
            screen.getThreadController().callSoon(() -> {
                handleKey(localEvent, timestamp);
                return null;
            });
            // Left and back are reported as consumed so the system does not also act on them.
            // Other keys continue through normal dispatch, though every key is also queued for
            // handleKey.
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    /**
     * Set by focusFirstItem; until then handleKey ignores all keys.
     */
    private boolean screenReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayConfig.isSpecialDevice = true;
        FragmentActivity activity = getActivity();
        permissionsHelper = new PermissionRequester(this);
        // When hosted by a MainActivity, starts from that activity's paused state so onResume
        // knows whether to resume the screen.
        if (!(activity instanceof TvActivity) && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            pausedFromActivity = mainActivity.isPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();

        View view = inflater.inflate(R.layout.tv_fragment, container, false);

        // Builds the screen only if the library and resources loaded. Otherwise no screen is made,
        // and an incompatibility dialog is shown and logged once the host finishes loading.
        if (!Engine.libLoadFailed && Engine.resourceError == null) {
            splashView = view.findViewById(R.id.splash_view);
            FrameLayout viewParent = (FrameLayout)view.findViewById(R.id.main_content);
            ActivityInput input = new ActivityInput();
            try {
                input.parseIntent(intent);
            }
            catch (UriOpenException e) {
                Toast.makeText(getActivity(), LocaleManager.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
            }

            screen = new TvAppDelegate(this);
            screen.launchState = input;
            screen.setRole(3);
            // waitScreenHiddenSignal leads to onScreenStarted, resumeSignal to a camera offset
            // update, and afterPreloadSignal to updateFocus.
            screen.waitScreenHiddenSignal.add(screenStartedListener);
            screen.resumeSignal.add(screenResumedListener);
            screen.afterPreloadSignal.add(focusListener);
            screen.onCreate();

            screen.preload(viewParent);
            // Needs both the preloading screen and the parent TvRootFragment.
            sceneLoader = new BackStackController(screen, getRootFragment());

            // A location named in the intent becomes the root of the back stack.
            if (input.locationId != null) {
                sceneLoader.setRootLocation(input.locationId);
            }
        } else {
            Host.getInstance().requestLoad(() -> {
                if (Engine.libLoadFailed) {
                    StoreLauncher.showIncompatibleDialog(getActivity(), "tv-rslib");
                    Crashlytics.logException(new RuntimeException("TV, Rslib load error reported"));
                } else {
                    StoreLauncher.showIncompatibleDialog(getActivity(), "tv-res");
                    Crashlytics.logException(new RuntimeException("TV, Resource NOT found dialog shown"));
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyRequested = true;
        // Nothing more to release when loading failed and no screen exists.
        if (screen == null) return;
        permissionsHelper.release();
        permissionsHelper = null;

        // Listeners are detached before dispose so late signals do not reach this fragment.
        screen.waitScreenHiddenSignal.remove(screenStartedListener);
        screen.resumeSignal.remove(screenResumedListener);
        screen.afterPreloadSignal.remove(focusListener);
        ViewHolder view = screen.getView();

        // If the screen has no view yet, the rest of the teardown, including dispose, is skipped.
        if (view == null) return;
        view.component.setOnKeyListener(null);
        if (glStateHolder != null) {
            glStateHolder.getStartSignal().remove(cancelListener);
            glStateHolder = null;
        }

        sceneLoader.dispose();

        screen.dispose();
        screen = null;
    }

    public void handleIntent(Intent intent) {
        // Only VIEW intents open a location; their data string must be a JSON object carrying
        // geoname_id.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            openLocationFromIntent(intent);
        }
    }

    private void openLocationFromIntent(Intent intent) {
        String dataString = intent.getDataString();
        if (ObjectUtils.equal((Object) dataString, (Object) "error")) return;
        String geoid = null;
        try {
            // Malformed JSON is logged and leaves geoid null, which ends the call.
            geoid = JsonUtil.getString(new JSONObject(dataString), "geoname_id");
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        if (geoid == null) return;
        final String finalGeoid = geoid;
        this.screen.getThreadController().callSoon(() -> {
            // Runs on the screen's thread, so it rechecks destroyRequested before selecting the
            // location.
            if (!destroyRequested && !ObjectUtils.equal((Object) screen.getModel().getLocation().getInfo(), (Object) finalGeoid)) this.screen.atomicSelectLocation(finalGeoid, false);
            return null;
            });
    }

    /**
     * Hides the splash and starts taking remote keys. It then attaches cancelListener on the
     * screen's thread, where the stage's dispatcher is read.
     */
    private void onScreenStarted() {
        splashView.setVisibility(View.GONE);
        screen.getView().component.setOnKeyListener(keyListener);
        screen.getThreadController().callSoon(() -> {
            glStateHolder = screen.getView().getStage().getViewController().getDispatcher();
            glStateHolder.getEndSignal().add(cancelListener);
            return null;
        });
        onScreenReady();
    }

    private void onScreenResumed() {
        updateCameraOffset();
    }

    /**
     * Runs after preload and makes the GL surface focusable so it receives keys. In a non-debug
     * unlimited edition with the free package installed, a warning is shown instead of focusing,
     * so screenReady stays false and keys stay ignored.
     */
    public void updateFocus() {
        if (destroyRequested) return;
        AppSurfaceView componentView = screen.getView().component;
        componentView.setFocusable(true);
        componentView.setFocusableInTouchMode(true);
        if (AppConfig.edition == AppConfig.Edition.UNLIMITED && !BuildFlags.debugMode && DeviceInfo.isPackageInstalled(getActivity(), "yo.app.free")) {
            StoreLauncher.showDuplicateEditionWarning(getActivity());
        } else {
            screen.getThreadController().callSoon(() -> {
                focusFirstItem();
                return null;
            });
        }
    }

    /**
     * Marks the screen ready for keys. For roles other than 2, it focuses the highlighted location
     * button when no fixed home is set, and otherwise the HUD's first button.
     */
    private void focusFirstItem() {
        if (destroyRequested) return;
        screenReady = true;
        if (screen.getRole() != 2) {
            TvLandscapeHud currentView = (TvLandscapeHud) screen.getView().currentView;
            Host host = Host.getInstance();
            if (host.getModel().getLocationManager().getFixedHomeId() == null) {
                LocationButton button = currentView.getLocationButton();
                button.highlight();
                button.setFocused(true);
                return;
            }
            currentView.getFirstButton().setFocused(true);
        }
    }

    private void onScreenReady() {
        if (destroyRequested) return;
        ViewHolder screenView = screen.getView();
        TvLandscapeHud landscapeView = (TvLandscapeHud) screenView.currentView;
        // The cast requires the stage's dispatcher to be a FocusManager; it is started before
        // glReady is set on the main thread.
        FocusManager manager = (FocusManager) screenView.getStage().getViewController().getDispatcher();
        manager.start();
        Engine.getInstance().mainThreadController.callSoon(() -> {
            glReady = true;
            return null;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (screen == null) return;
        screen.onStart();
        AppLog.log("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (screen == null) return;
        screen.onStop();
        AppLog.log("TvActivity.onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("TvActivity.onResume()");
        // The screen is resumed only if this fragment paused it, so a fresh start does nothing
        // here beyond logging.
        if (destroyRequested || screen == null || !pausedFromActivity) return;

        pausedFromActivity = false;
        screen.resume();
        // pausedFromActivity is already false here, so the offset uses the parallax strength
        // unless the camera is locked.
        if(!screen.isCameraLocked()) {
            updateCameraOffset();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.log("TvActivity.onPause()");
        if (destroyRequested || screen == null) return;
        // The flag is set before updateCameraOffset so the offset drops to 0 while paused.
        pausedFromActivity = true;
        screen.pause();
        if(!screen.isCameraLocked()) {
            updateCameraOffset();
        }
    }

    public boolean isBackHandled() {
        return sceneLoader.popBackStack();
    }

    /**
     * Runs on the screen's thread and drops keys until the stage exists and first focus is set. At
     * the home position only key-down counts: back goes to handleBack, left shows the current
     * location, and any other key scrolls the header to cell 0. Elsewhere the stage gets the event
     * first. If the stage does not consume a key-down, select-type keys scroll to cell 1 and back
     * goes to handleBack.
     */
    private void handleKey(KeyEvent event, long timestamp) {
        int keyCode = event.getKeyCode();
        Stage stage = screen.getView().getStage();
        if (stage == null || !screenReady) return;
        if (isAtHomePosition()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBack();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Engine.getInstance().mainThreadController.callSoon(() -> {
                        getRootFragment().showCurrentLocation();
                        return null;
                    });
                } else {
                    LandscapeHud landscapeView = screen.getView().currentView;
                    CellScroller scroller = landscapeView.getHeader().getFlicker();
                    scroller.scrollToCell(0);
                }
            }
            return;
        }
        if (!((GameStage) stage).dispatchKeyEvent(event, timestamp) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                LandscapeHud landscapeView = screen.getView().currentView;
                CellScroller scroller = landscapeView.getHeader().getFlicker();
                scroller.scrollToCell(1);
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                handleBack();
            }
        }
    }

    /**
     * Without file logging, a moment that is not live is handled by resetToDay instead of leaving.
     * Otherwise the activity's back press runs on the main thread unless the fragment is
     * destroyed.
     */
    private void handleBack() {
        Moment moment = screen.getModel().getMoment().moment;
        if (!AppLog.fileLogging && !moment.isLive()) {
            screen.getViewController().resetToDay();
        } else {
            Engine.getInstance().mainThreadController.callSoon(() -> {
                if (!destroyRequested) getActivity().onBackPressed();
                return null;
            });
        }
    }

    /**
     * Home means the header scroller is resting on cell 1, or is moving with negative velocity.
     * For example, index 0 with velocity -2 counts as home, while index 1 with velocity 3 does
     * not.
     */
    private boolean isAtHomePosition() {
        ViewHolder screenView = screen.getView();
        LandscapeHud landscapeView = screenView.currentView;
        // Reaching this before the HUD exists throws, and the message carries both flags for
        // diagnosis.
        if (landscapeView == null) {
            throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread="
                    + screenReady + ", myIsDestroyRequested=" + destroyRequested);
        }
        CellScroller scroller = landscapeView.getHeader().getFlicker();
        int idx = scroller.getSelectedIndex();
        float velocity = scroller.getVelocity();
        return idx == 1 && velocity == 0 || velocity < 0;
    }

    /**
     * Opens the landscape organizer in selection-only mode with the given id preselected. The
     * screen is paused first and resumed in onActivityResult under request code 2.
     */
    public void openLandscapeSelector(String landscapeId) {
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        pauseScreen();
        startActivityForResult(intent, 2);
    }

    /**
     * Stores the chosen id on the geo location info or on the city info, then applies the city
     * info and the location manager on the calling thread. The landscape itself is switched on the
     * screen's thread unless the screen is being disposed. Ids with the prefix checked below are
     * also remembered in GmtCorrectionStore.
     */
    public void onLandscapeSelected(int resultCode, Intent data) {
        if (data == null) return;
        String landscapeId = data.getStringExtra("selectedLandscapeId");
        if (landscapeId == null) return;
        GmtCorrectionStore.countLandscapeSelection();
        if (landscapeId.indexOf("com.yowindow.") == 0) GmtCorrectionStore.rememberLandscape(landscapeId);
        Location location = getScreen().getModel().getLocation();
        LocationManager locationManager = location.getManager();
        LocationInfo locationInfo = location.resolveCityInfo();
        if (location.isGeoLocation()) {
            location.getGeoLocationInfo().setLandscape(landscapeId);
        } else {
            locationInfo.setLandscapeId(landscapeId);
        }
        locationInfo.apply();
        locationManager.invalidate();
        locationManager.apply();
        screen.getThreadController().callSoon(() -> {
            if (!screen.isDisposing()) {
                screen.selectLandscape(landscapeId, false);
            }
            return null;
        } );
    }

    public void pauseScreen() {
        screen.pause();
    }

    public void resumeScreen() {
        screen.resume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        Runnable r = () -> {
            switch (requestCode) {
                case 2:
                    onLandscapeSelected(resultCode, data);
                    if (screen.isPaused()) {
                        resumeScreen();
                    }
                    break;
            }
        };

        // Before preload finishes, the result is held in a one-shot afterPreload listener so the
        // screen exists when it is handled.
        if (screen.isInitialized()) {
            r.run();
        } else {
            screen.afterPreloadSignal.addOnce((Listener<Event>) event -> r.run());
        }
    }

    /**
     * The offset is 0.2 of the parallax strength, so a strength of 0.5 gives 0.1; it is 0 while
     * paused from the activity.
     */
    public void updateCameraOffset() {
        float delta = ParallaxSettings.getStrength();
        delta *= 0.2f;
        if (pausedFromActivity) {
            delta = 0;
        }
        screen.getCameraController().setOffset(delta);
    }

    /**
     * The parent fragment is cast without a check, so this fragment must be nested in a
     * TvRootFragment.
     */
    public TvRootFragment getRootFragment() {
        getActivity().getFragmentManager();
        Fragment fragment = getParentFragment();
        return (TvRootFragment)fragment;
    }

    public AppController getScreen() {
        return screen;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Both permission requests pass request code 2 to the helper, which also receives the results
     * through onRequestPermissionsResult.
     */
    @TargetApi(23)
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        this.permissionsHelper.requestPermissions(2, permissions, callback);
    }

    @TargetApi(23)
    public void requestStoragePermission(PermissionCallback callback) {
        this.permissionsHelper.requestPermissions(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
    }

    public BackStackController getSceneLoader() {
        return sceneLoader;
    }
}
