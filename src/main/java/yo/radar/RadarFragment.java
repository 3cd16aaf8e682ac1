/*
 * Shows a weather radar map whose settings come from activity intent extras. onStart requests the
 * Google map, and onMapReady creates a TileOverlayController and subscribes to its loading,
 * playback, error and ready events. When the ready event arrives with at least two time moments,
 * the fragment builds a Location, fits the seek bar to those moments, slides the control bar in
 * and starts a composite weather load. That load ends by computing a row of weather-icon cells
 * laid over the seek bar's 0..1 range. Scene switches go through setScene, and the isDestroyed
 * flag set in onDestroyView stops polling loops and background work after teardown.
 */
package yo.radar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.transitionseverywhere.Scene;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.task2.ThreadTask;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.util.ScreenUtils;
import rs.lib.util.StringUtils;

import app.R;
import yo.host.Host;
import yo.host.startup.LicenseManager;
import yo.host.ui.StoreLauncher;
import yo.lib.android.BaseFragment;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;
import yo.radar.tile.RadarConfig;
import yo.radar.tile.RadarLayer;
import yo.radar.tile.TileListener;
import yo.radar.tile.TileOverlayController;
import yo.radar.tile.TilePeriod;
import yo.radar.tile.geo.TileUrlBuilder;
import yo.radar.tile.view.MapTouchInterceptView;
import yo.radar.tile.view.RadarPlayButton;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.TimePoint;
import yo.radar.tile.view.WeatherCell;
import yo.radar.tile.view.WeatherCellsBar;
import yo.skyeraser.ui.transition.ViewTransitioner;
import yo.widget.WidgetIcons;

/**
 * Holds both map state (googleMap, tileController, mapReady) and view state; onDestroyView resets
 * the map state so a recreated view can run onStart and onMapReady again from scratch.
 */
public class RadarFragment extends BaseFragment {
    private static final String LOG_TAG = AppConstants.LOG_PREFIX + "::RadarFragment";

    /**
     * Scene ids are 1, 3 and 4; they only need to be distinct, because sceneLayoutFor and
     * onSceneEnter switch on them and currentScene compares them.
     */
    private static final int SCENE_MAIN = 1;
    private static final int SCENE_LOADING = SCENE_MAIN + 2;
    private static final int SCENE_DEMO = SCENE_LOADING + 1;
    private View bottomSection;

    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private TileOverlayController tileController;
    /**
     * Set in onMapReady and cleared in onDestroyView; onStart requests the map only while this is
     * false.
     */
    private boolean mapReady;
    private Location location;
    private String locationId;
    /**
     * Set when the weather loader finishes, successfully or not; until then a finished tile load
     * does not return to the main scene.
     */
    private boolean weatherLoaded;

    /**
     * Set first in onDestroyView; the one-second polling loops, the weather cell task and the tile
     * progress and seek bar handlers check it and stop.
     */
    private boolean isDestroyed;
    private ViewGroup sceneContainer;
    private MapTouchInterceptView mapTouchInterceptView;

    private RadarTimeControlBar controlBar;
    private SeekBar seekBar;
    private TextView timeBadge;
    private TextView memInfoView;
    private TextView tileInfoView;
    private View touchInterceptor;
    private Button buyButton;

    private CompositeTask weatherLoader;
    private List<WeatherCell> weatherCells;
    private boolean isLandscape;
    private RadarPlayButton topButton;
    private RadarPlayButton playButton;
    private View legendView;
    private Button retryButton;
    /**
     * These three values come from intent extras in createContentView and are handed to
     * RadarConfig before onMapReady creates the tile controller.
     */
    private String baseUrl = null;
    private String networkId = null;
    private String contentProviderId = null;
    private int radarApi = 1;

    /**
     * Available width is split into this many icon slots to get one icon's width in
     * computeCellMetrics.
     */
    private final int MAX_CELLS = 10;


    /**
     * Registered once on the controller's ready event, and removed again in onDestroyView before
     * the controller is destroyed.
     */
    private Listener tileListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            ObjectUtils.assertNotNull(tileController, "myTileOverlayController is null already");

            // A null controller here is recorded as an exception, together with whether the event
            // arrived on the main thread, and the event is then ignored.
            if (tileController == null) {
                String error = "myTileOverlayController is null already, isMain=" + Engine.getInstance().isMainThread();
                AppLog.recordException(new IllegalStateException(error));
                return;
            }
            // With zero or one moment the seek bar math in configureControls and buildTimeRanges
            // divides by size - 1, so controls are only set up once there are at least two
            // moments.
            if (tileController.getTimeMoments().size() <= 1) return;
            LocationManager localityProvider = Host.getInstance().getModel().getLocationManager();
            // The Location built here supplies the time zone and weather objects used by
            // configureControls and loadWeather; onDestroyView disposes it.
            location = new Location(localityProvider, "radar");
            location.setId(locationId);


            // Order matters: configureControls needs the location's time zone and the time
            // moments, and loadWeather reads location.weather and the moments too.
            setScene(SCENE_MAIN);
            configureControls();
            animateControlBarIn();
            loadWeather();
        }
    };

    public RadarFragment() {
        // The instance is not retained, so a rotation builds a new fragment that recomputes
        // isLandscape and the cell metrics.
        setRetainInstance(false);
        setLogTag("RadarFragment");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing extras fall back to API 1 and to null strings for the ids and the base URL.
        radarApi = getActivityIntent().getIntExtra("extra_api", 1);
        locationId = getActivityIntent().getStringExtra("extra_resolved_location_id");

        baseUrl = getActivityIntent().getStringExtra("extra_base_url");
        networkId = getActivityIntent().getStringExtra("extra_network_id");
        contentProviderId = getActivityIntent().getStringExtra("extra_content_provider_id");
        if (BuildFlags.debugMode) {
        }
        // The config is set here because onMapReady, which runs later, creates the tile
        // controller.
        RadarConfig.getInstance().setConfig(baseUrl, networkId, contentProviderId);
        // Without the loc_cat extra the United States region code is used, so locationCategory
        // always gets a region from fromCode.
        String locationCatParam = getActivityIntent().hasExtra("extra_loc_cat") ?
                getActivityIntent().getStringExtra("extra_loc_cat") :

                TileUrlBuilder.Region.UNITED_STATES.getCode();
        locationCategory = TileUrlBuilder.Region.fromCode(locationCatParam);

        AppLog.recordCrashlyticsLog(StringUtils.concat("radarApi=", Integer.toString(radarApi), "locationCat=", locationCatParam, "locationId=", locationId));
        retryButton = (Button) findView(R.id.retry_button);
        retryButton.setText(LocaleManager.translate("Retry"));
        // Retry relies on tileController, which only onMapReady assigns; the button is made
        // visible by the controller's error handler and hidden again when the loading scene is
        // entered.
        retryButton.setOnClickListener((View v) -> tileController.showOverlays());
        buyButton = (Button) findView(R.id.buy_button);
        // The buy button appears only while the license is locked; 3 is passed to StoreLauncher as
        // it stands.
        if (!Host.getInstance().getModel().getLicenseManager().isUnlocked()) {
            buyButton.setText(LocaleManager.translate("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(v -> StoreLauncher.openStore(getActivity(), 3));
        }
        mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);

        sceneContainer = (ViewGroup) findView(R.id.content);
        mapTouchInterceptView = (MapTouchInterceptView) findView(R.id.map_toch_intercept_view);
        DebugLog.enabled = true;
        DebugLog.verbose(LOG_TAG, "onCreate: base url: %s", baseUrl);
        // In debug builds the debug panel is shown and two self-rescheduling stat loops start;
        // each reposts itself every second until isDestroyed is set.
        if (BuildFlags.debugMode) {
            findView(R.id.debug_info).setVisibility(View.VISIBLE);
            memInfoView = (TextView) findView(R.id.tv_meminfo);
            updateMemoryStats();
            tileInfoView = (TextView) findView(R.id.tv_tile_info);
            updateTileStats();
        }
        // This sets currentScene to SCENE_MAIN, so later setScene(SCENE_MAIN) calls from events do
        // nothing until another scene has been entered.
        setScene(SCENE_MAIN);

        // playButton starts as the top button; configureControls may later point it at the control
        // bar's own play button in landscape.
        topButton = (RadarPlayButton) findView(R.id.top_button);
        playButton = topButton;
        legendView = findView(R.id.control_bar_legend);
        // Landscape swaps in its own legend and time badge views and hides the top button.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            legendView = findView(R.id.landscape_mode_bottom_legend);
            topButton.setVisibility(View.GONE);
        }

        legendView.setVisibility(View.VISIBLE);
        addLegend(legendView);
        controlBar = (RadarTimeControlBar) findView(R.id.control_bar);
        bottomSection = findView(R.id.bottom_section);
        // The platform SeekBar sits three wrappers deep inside the control bar.
        seekBar = controlBar.getSeekBar().getSeekBar().getSeekBar();

        timeBadge = (TextView) findView(R.id.portrait_time_badge);
        if (isLandscape) {
            timeBadge = (TextView) findView(R.id.landscape_time_badge);
        }
        tintBackground(timeBadge, ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect), ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));


        final TimeLineSeekBar timeLineSeekBar = controlBar.getSeekBar();
        // The interceptor sits over the control bar (animateControlBarIn sizes it) and sends drags
        // anywhere on it to the timeline, except gestures that begin on the play button.
        touchInterceptor = findView(R.id.touch_interceptor);
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            private boolean touchCaptured = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once a touch starts outside the play button, the rest of the gesture drives the seek bar
                if (event.getAction() != MotionEvent.ACTION_DOWN && !touchCaptured) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A down event on the play button returns false, so the button itself gets
                        // the touch and this gesture is never captured.
                        if (!isOutsidePlayButton(event)) return false;
                        touchCaptured = true;
                        // The seek bar is reset before the first seek so the drag starts from the
                        // touched position.
                        timeLineSeekBar.resetSeekBar();
                        timeLineSeekBar.seekToEvent(event);
                        break;
                    }
                    // Releasing ends the capture; updateSeekBar finalises the dragged position.
                    case MotionEvent.ACTION_UP: {
                        touchCaptured = false;
                        timeLineSeekBar.updateSeekBar();
                        break;
                    }
                    // MOVE is the last case, so it needs no break; it only arrives here while a
                    // gesture is captured.
                    case MotionEvent.ACTION_MOVE: {
                        timeLineSeekBar.seekToEvent(event);
                    }
                }
                return true;
            }
        });
        return null;
    }

    /**
     * Builds three legend sections (rain, sleet, snow), each a left-to-right gradient of ARGB
     * colours with rounded corners, reversed for right-to-left layouts.
     */
    private void addLegend(View view) {
        int[] sectionId = {R.id.section_1, R.id.section_2, R.id.section_3};
        // Rows line up by index with sectionId and title; the first row has ten stops, the other
        // two have two.
        final int[][] data = {
                {0xff00e182, 0xff00c855, 0xff00a541, 0xff008737, 0xff006e32, 0xff005f28, 0xffffeb00, 0xfff56400, 0xffeb008c, 0xff7c007c},
                {0xffffc8de, 0xff8c0a69},
                {0xff3cf0fa, 0xff050055}};

        String[] title = {LocaleManager.translate("Rain"), LocaleManager.translate("Sleet"), LocaleManager.translate("Snow")};
        for (int i = 0; i < sectionId.length; i++) {
            View section = view.findViewById(sectionId[i]);
            View imageView = section.findViewById(R.id.image);
            int[] colorArray = data[i];
            // The swap happens in place, which is harmless because data is rebuilt on every call.
            reverseForRtl(colorArray);
            Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorArray);
            ((GradientDrawable) drawable).setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
            imageView.setBackground(drawable);
            TextView titleView = (TextView) section.findViewById(R.id.title);
            titleView.setText(title[i]);
            // On phones the sleet bar is widened to fit its title: width = max(60dp, titleWidth -
            // 2 * margin). For example, a 200px title with a 16px margin gives 168px, and 60dp at
            // density 3 is 180px, so 180px is used.
            if ((i == 1) && DisplayConfig.isPhone) {

                // Measuring with unspecified specs (0, 0) gives the title's natural width before
                // layout.
                titleView.measure(0, 0);
                int titleWidth = titleView.getMeasuredWidth();
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                int titleMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                int sleetImageSize = ViewMatrixUtil.dpToPx(getActivity(), 60);
                layoutParams.width = Math.max(sleetImageSize, titleWidth - titleMargin * 2);
                imageView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Reverses in place only when the is_rtl resource is true. For example, [a,b,c,d,e] swaps j=0
     * and j=1 to give [e,d,c,b,a]; the middle element stays put.
     */
    private void reverseForRtl(int[] array) {

        boolean isRtl = getResources().getBoolean(R.bool.is_rtl);

        if (isRtl) {
            for (int j = 0; j < array.length / 2; j++) {
                int tmp = array[array.length - 1 - j];
                array[array.length - 1 - j] = array[j];
                array[j] = tmp;
            }
        }
    }

    @Override
    public void onDestroyView() {
        DebugLog.debug(LOG_TAG, "onDestroyView");
        isDestroyed = true;
        Crashlytics.setBool("myIsDestroyed", true);

        if (weatherLoader != null) {
            weatherLoader.cancel();
            weatherLoader = null;
        }

        if (tileController != null) {
            // The listener is removed before destroy so a late ready event cannot run
            // configureControls against views that are being torn down.
            tileController.readyEvent.remove(tileListener);
            tileController.destroy();


            tileController = null;
        }
        mapTouchInterceptView.setMapTouchInterceptionListener(null);

        if (googleMap != null) {
            googleMap.clear();
        }
        googleMap = null;
        // Resetting mapReady makes the next onStart request the map again.
        mapReady = false;

        if (location != null) {
            location.dispose();
            location = null;
        }


        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A map request is made only when the map is not yet ready; its callback is onMapReady.
        boolean hasPlayServices = checkPlayServices();
        if (!mapReady && hasPlayServices) {
            mapFragment.getMapAsync((GoogleMap gm) -> onMapReady(gm));
        }
    }

    @Override
    public void onStop() {
        // Stopping stops playback and puts the play button in state 0; controlBar and playButton
        // are assigned together in createContentView.
        if (tileController != null) {
            tileController.onPlaybackStopped();
        }
        if (controlBar != null) {
            playButton.setActionState(0);
        }
        super.onStop();
    }

    /**
     * The drawable is copied from its constant state and mutated, so changing its colour does not
     * affect other users of the same resource; non-gradient drawables leave the background
     * unchanged.
     */
    private static void tintBackground(View view, Drawable drawable, int color) {
        Drawable tinted = drawable.getConstantState().newDrawable().mutate();
        if (tinted instanceof GradientDrawable) {

            GradientDrawable shape = (GradientDrawable) tinted;
            shape.setColor(color);
            view.setBackground(shape);
        }
    }

    private boolean isOutsidePlayButton(MotionEvent event) {

        // The raw touch coordinates are tested against the button's global visible rectangle; a
        // touch on the button's edge counts as inside.
        Rect playButtonRect = new Rect();
        playButton.getGlobalVisibleRect(playButtonRect);
        return !playButtonRect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * -1 means no scene has been entered yet, so the first setScene always runs.
     */
    private int currentScene = -1;

    /**
     * Asking for the current scene again does nothing, so repeated controller events do not replay
     * the transition.
     */
    private void setScene(int id) {
        if (id == currentScene) {
            return;
        }
        currentScene = id;


        int sceneLayout = sceneLayoutFor(id);
        Scene scene = Scene.getSceneForLayout(sceneContainer, sceneLayout, getActivity());
        runScene(id, scene);
    }

    /**
     * An unknown id falls through and returns layout id 0.
     */
    private int sceneLayoutFor(int id) {
        int layoutId = 0;
        switch (id) {
            case SCENE_MAIN:
                layoutId = R.layout.scene_map_main;
                break;
            case SCENE_DEMO:
                layoutId = R.layout.scene_demo;
                break;
            case SCENE_LOADING:
                layoutId = R.layout.scene_map_loading;
                break;
        }
        return layoutId;
    }

    /**
     * The exit and enter actions are attached before enter() so the new scene's entry runs
     * onSceneEnter with the same id.
     */
    private void runScene(int id, Scene scene) {
        scene.setExitAction(() -> {
            onSceneExit(id);
        });
        scene.setEnterAction(() -> {
            onSceneEnter(id);
        });
        scene.enter();
    }

    private void onSceneExit(int id) {
    }

    private void onSceneEnter(int id) {
        switch (id) {
            case SCENE_DEMO:
                showUnsupported();
                break;
            case SCENE_MAIN:
                onMainScene();
                break;
            // The loading scene hides the retry button and tints the progress bar of the newly
            // entered layout.
            case SCENE_LOADING:
                retryButton.setVisibility(View.GONE);
                showLoadingProgress();
                break;
        }
    }

    private void showUnsupported() {
        throw new Error("NOT implemented");
    }

    private void showLoadingProgress() {
        ProgressBar progressBar = (ProgressBar) findView(R.id.progress_bar);
        int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
        // Both the indeterminate and progress drawables get the same SRC_IN tint, so either mode
        // shows the radar colour.
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }


    private void onMainScene() {
    }

    /**
     * Posts the one-second stat refreshes; pending posts are not removed on destroy, but each one
     * checks isDestroyed before rescheduling.
     */
    private Handler handler = new Handler();

    private void updateMemoryStats() {
        // Bytes are divided by 1048576 to get MB; for example, a maxMemory of 268435456 shows as
        // 256MB.
        String StringBuilder = "Memmory stats.\n" + "Total: "
                                     + (Runtime.getRuntime().maxMemory() / 1048576L) + "MB\n"
                                     + "Consumed: "
                                     + (Runtime.getRuntime().totalMemory() / 1048576L) + "MB\n"
                                     + "Skyline support team.";
        memInfoView.setText(StringBuilder);
        handler.postDelayed(() -> {
            if (!isDestroyed) {
                updateMemoryStats();
            }
        }, 1000);
    }

    private void updateTileStats() {
        // Both counts read 0 until onMapReady creates the controller.
        String StringBuilder = "Tiles stats.\n" + "total count: "
                                       + (tileController == null ? 0 : tileController.getCacheSize()) + "\n"
                                       + "request count: "
                                       + (tileController != null ? tileController.getLoadingCount() : 0);
        tileInfoView.setText(StringBuilder);
        handler.postDelayed(() -> {
            if (!isDestroyed) {
                updateTileStats();
            }
        }, 1000);
    }


    /**
     * A status other than SUCCESS shows the Play services error dialog with request code 11; the
     * method returns true in either case, so onStart still requests the map.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        int statusCode = gaa.isGooglePlayServicesAvailable(getActivity());
        if (statusCode != ConnectionResult.SUCCESS) {
            gaa.showErrorDialogFragment(getActivity(), statusCode, 11, (dialog) -> {
            });
        }
        return true;
    }

    /**
     * Sets the style and camera, adds the location marker, creates the tile controller, subscribes
     * to its events and only then calls showOverlays, so no event is missed.
     */
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        boolean isNightMode = getResources().getBoolean(R.bool.isNightMode);
        // In day mode a null style is passed, which keeps the default map style.
        MapStyleOptions style = isNightMode ? MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_night) : null;
        googleMap.setMapStyle(style);
        // Without an intent the method returns before mapReady is set, so the next onStart asks
        // for the map again.
        if (getActivityIntent() == null) {
            return;
        }
        // The extras give the centre, with fixed fallback coordinates, at zoom 6; the marker uses
        // the same point.
        LatLng initialLatLng = new LatLng(getActivityIntent().getDoubleExtra("extra_lat", 40.705311),
                getActivityIntent().getDoubleExtra("extra_long", -74.2581954));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(initialLatLng).zoom(6).build();

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        DebugLog.debug(LOG_TAG, "onMapReady: locationCat=%s", locationCategory);
        mapReady = true;
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_blue);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.alpha(0.9f);
        markerOptions.position(new LatLng(initialLatLng.latitude, initialLatLng.longitude));
        markerOptions.icon(markerIcon);
        googleMap.addMarker(markerOptions);

        // clear forwards to the empty checkActivityReady; showTile moves the seek bar to the
        // tile's index.
        TileListener progressListener = new TileListener() {
            @Override
            public void clear() {
                checkActivityReady();
            }

            @Override
            public void showTile(TilePeriod tile, int totalCount, int index) {
                onTileProgress(tile, index, totalCount);
            }
        };
        tileController = new TileOverlayController(getActivity(), googleMap, progressListener, locationCategory, radarApi);
        // A new tile load hides the time badge and resets the play button to state 0.
        tileController.loadingStartedEvent.add((e) -> {
            hideBadge();
            if (controlBar != null) {
                playButton.setActionState(0);
            }
        });
        // When playback stops, the badge shows the time at the seek bar's current position.
        tileController.playbackStoppedEvent.add(event -> {
            int progress = controlBar.getSeekBar().getSeekBar().getProgress();
            showTimeBadge(progress);
        });

        mapTouchInterceptView.setMapTouchInterceptionListener(tileController.getTileView());
        // If the fragment is detached, the error is ignored; otherwise it returns to the main
        // scene, shows a toast and reveals the retry button.
        tileController.errorEvent.add(event -> {
            if (getActivity() == null) {
                return;
            }

            setScene(SCENE_MAIN);
            Toast.makeText(getActivity(), LocaleManager.translate("Network error"), Toast.LENGTH_LONG).show();
            retryButton.setVisibility(View.VISIBLE);
        });


        // Playback start shows the loading scene; the main scene returns only after loading
        // finishes once weather has loaded, or from loadWeather's finish handler.
        tileController.playbackStartedEvent.add((e) -> {
            DebugLog.verbose(LOG_TAG, "onLoadingStarted");
            setScene(SCENE_LOADING);
        });
        tileController.loadingFinishedEvent.add((e) -> {
            DebugLog.verbose(LOG_TAG, "onLoadingFinished");
            if (weatherLoaded) {
                setScene(SCENE_MAIN);
            }
        });
        // addOnce is used so the ready handler, which builds the location and wires the controls,
        // is registered a single time per controller.
        tileController.readyEvent.addOnce(tileListener);
        View resetButton = findView(R.id.reset_tiles);
        resetButton.setOnClickListener(v -> {
            tileController.reloadCurrent();
        });
        View debugTilesButton = findView(R.id.show_debug_tiles);
        debugTilesButton.setOnClickListener(v -> {
            tileController.toggleDebugOverlay();
        });
        findView(R.id.zoom_in).setOnClickListener((v) -> {
            tileController.zoomIn();
        });
        findView(R.id.zoom_out).setOnClickListener((v) -> {
            tileController.zoomOut();
        });
        // Overlays are requested last, after every listener above is in place.
        tileController.showOverlays();
    }

    private boolean isTracking = false;
    /**
     * This default is replaced in createContentView, which always resolves a region.
     */
    private TileUrlBuilder.Region locationCategory = yo.radar.tile.geo.TileUrlBuilder.Region.UNITED_STATES;

    /**
     * Builds one CompositeTask: current and forecast weather loads added as parallel, then a
     * ThreadTask added as successive that computes the weather cells; the finish handler shows
     * them.
     */
    private void loadWeather() {
        DebugLog.verbose(LOG_TAG, "loadWeather: %s", locationId);

        yo.lib.model.location.weather.CurrentWeather current = location.weather.current;
        yo.lib.model.location.weather.ForecastWeather forecast = location.weather.forecast;

        // The current weather and the forecast use different provider ids.
        current.setProviderId("foreca-nowcasting");
        forecast.setProviderId("foreca");
        weatherLoader = new CompositeTask();
        WeatherRequest currentRequest = current.createRequest();
        WeatherLoadTask currentLoadTask = new WeatherLoadTask(currentRequest);
        weatherLoader.add(currentLoadTask, true, Task2.Companion.parallel());
        WeatherRequest forecastRequest = forecast.createRequest();
        WeatherLoadTask forecastLoadTask = new WeatherLoadTask(forecastRequest);
        weatherLoader.add(forecastLoadTask, true, Task2.Companion.parallel());

        // The moments list is read here, on the calling side, and handed to the task.
        List<TilePeriod> timeMoments = tileController.getTimeMoments();
        ThreadTask<Object> task = new ThreadTask<Object>() {
            @Override
            protected void doRun() {
                DebugLog.verbose(LOG_TAG, "prepareWeatherCellsData: doRun");
                // A view destroyed before the task runs skips the cell computation entirely.
                if (isDestroyed) return;
                prepareWeatherCells(timeMoments);
            }
        };
        weatherLoader.add(task, false, Task2.Companion.successive());
        weatherLoader.getOnFinishSignal().add((event) -> {
            // The result is read before the field is cleared, because the handler reads it through
            // weatherLoader.
            boolean success = !weatherLoader.isCancelled() && weatherLoader.isSuccess();
            weatherLoader = null;
            DebugLog.debug(LOG_TAG, "preparing data finished: success=%b", success);
            if (isDestroyed) return;
            // weatherLoaded is set even when the load failed or was cancelled, and the main scene
            // and cells are applied either way.
            weatherLoaded = true;
            setScene(SCENE_MAIN);
            applyWeatherCells();
        });

        weatherLoader.start();
    }

    /**
     * Shows the bottom section with a slide-up animation; at its start the touch interceptor is
     * set to the control wrapper's height so it covers only the bar.
     */
    private void animateControlBarIn() {

        bottomSection.setVisibility(View.VISIBLE);

        Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View controlBar = findView(R.id.control_wrapper);
                ViewGroup.LayoutParams lp = touchInterceptor.getLayoutParams();
                lp.height = controlBar.getHeight();
                touchInterceptor.setLayoutParams(lp);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The landscape legend becomes visible only after the slide-in ends.
                if (isLandscape) {
                    legendView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bottomSection.startAnimation(slideIn);
    }

    private void configureControls() {
        LicenseManager licenseManager = Host.getInstance().getModel().getLicenseManager();
        // saved is true in debug builds or when the license is unlocked. In landscape with saved,
        // the control bar's play button is used; in portrait with saved, the top button shows;
        // when not saved, no play button is shown.
        boolean paid = licenseManager.isUnlocked();
        boolean saved = BuildFlags.debugMode || paid;
        boolean isLandscapeSaved = isLandscape && saved;


        controlBar.setPlayVisible(isLandscapeSaved);
        if (isLandscapeSaved) {
            playButton = controlBar.getPlayButton();
        }
        topButton.setVisibility(isLandscape || !saved ? View.GONE : View.VISIBLE);
        TimeLineSeekBar seekBar = controlBar.getSeekBar();

        // The four Foreca products set rounding mode 0; other products keep the seek bar's own
        // setting.
        switch (tileController.getRadarProduct()) {

            case FORECA_AUSTRALIA_RADAR:
            case FORECA_NA_RADAR:
            case FORECA_JAPAN_RADAR:
            case FORECA_EU_RADAR:
                seekBar.setRoundingMode(0);
                break;
        }
        seekBar.setTimeZone(location.getInfo().getTimeZone());
        List<TilePeriod> periods = tileController.getTimeMoments();
        // An empty list returns before the max, labels and play/pause signals are set.
        if (periods.isEmpty()) return;
        String liveLabel = LocaleManager.translate("LIVE");
        // The starting position is the index of the first period flagged isNow.
        int progress = CollectionUtils.indexOf(periods, new CollectionUtils.Predicate<TilePeriod>() {
            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });
        // The seek bar has one step per period. For example, 13 periods give max 12, and index 6
        // sits at position 6/12 = 0.5 on the timeline.
        seekBar.setMax(periods.size() - 1);

        List<TimePoint> points = new ArrayList<>();
        CollectionUtils.forEachIndexed(periods, new CollectionUtils.IndexedAction<TilePeriod>() {
            @Override
            public void run() {
                // The now period is labelled LIVE; every other period shows its timestamp
                // converted from GMT to the location's time zone.
                String label = item.isNow ? liveLabel : TimeLineSeekBar.formatTime(TimeUtils.gmtToLocal(item.getTimestamp(), location.getInfo().getTimeZone()));
                float position = (float) index / (periods.size() - 1);
                points.add(new TimePoint(label, item.isNow, item.getTimestamp(), position));
            }
        });

        seekBar.setValues(points);
        seekBar.setProgress(progress);
        // The signals attach to playButton after it may have been switched to the control bar's
        // button above.
        playButton.playSignal.add(event -> {
            tileController.play();
        });
        playButton.pauseSignal.add(event -> {
            tileController.onPauseClick();
        });

        seekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressListener() {
            @Override
            public void onStartTracking(SeekBar bar) {
                onProgressStart(bar);
            }

            @Override
            public void onProgressChanged2(SeekBar bar, int progress, boolean fromUser) {
                onProgressChanged(bar, progress, fromUser);
            }

            @Override
            public void onStopTracking(SeekBar bar) {
                onProgressStop(bar);
            }
        });
        // Cell width and padding are truncated to whole pixels for the cells bar.
        CellMetrics cellMetrics = computeCellMetrics();
        WeatherCellsBar weatherCellsBar = seekBar.getWeatheCellsBar();
        weatherCellsBar.setCellWidth((int) cellMetrics.width);
        weatherCellsBar.setCellHorizontalPadding((int) cellMetrics.padding);
        findView(R.id.control_wrapper).requestLayout();
    }


    /**
     * Splits the 0..1 timeline into cellCount equal slices. Each slice's ends are mapped to
     * timestamps through the time ranges, and the strongest forecast interval in that window picks
     * the icon; the slice containing now may use the current weather icon instead. For example,
     * cellCount 5 gives slices of 0.2, so cell 2 covers 0.4 to 0.6.
     */
    private void prepareWeatherCells(List<TilePeriod> periods) {
        int cellCount = computeCellCount();
        List<WeatherCell> result = new ArrayList<>(cellCount);
        float cellWidth = 1f / cellCount;
        TilePeriod now = CollectionUtils.find(periods, new CollectionUtils.Predicate<TilePeriod>() {
            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });
        yo.lib.model.location.weather.LocationWeather weather = location.weather;

        yo.lib.model.location.weather.CurrentWeather currentWeather = weather.current;


        yo.lib.model.location.weather.ForecastWeather forecastWeather = weather.forecast;
        forecastWeather.getForecastIntervals();
        List<TimeRange> timeRanges = buildTimeRanges(periods);
        String data = StringUtils.concat("cellCount=", Integer.toString(cellCount), "iconWidth=", Float.toString(cellWidth), "timeRanges=", Integer.toString(timeRanges.size()));
        DebugLog.debug(LOG_TAG, "prepareWeatherCellsData: %s", data);

        for (int i = 0; i < cellCount; i++) {
            float cellStart = i * cellWidth;
            float cellEnd = cellStart + cellWidth;
            // Float steps may not sum to exactly 1.0, so the last cell's end is pinned to 1.0 to
            // reach the final period.
            if ((i == cellCount - 1) && (cellEnd != 1.0f)) {

                DebugLog.debug(LOG_TAG, "prepareWeatherCellsData: setting cellEnd to 1.0 instead of %f", cellEnd);
                cellEnd = 1.0f;
            }
            TimeRangeGroup group = findRangeGroup(cellStart, cellEnd, timeRanges);

            long cellTimeStart = group.timeAt(cellStart);
            long cellTimeEnd = group.timeAt(cellEnd);
            // -1 means a position lay in none of the group's ranges; profiling builds throw,
            // others return without assigning weatherCells, so earlier cells stay.
            if ((cellTimeEnd == -1) || (cellTimeEnd == -1)) {
                if (BuildFlags.profilingEnabled) {
                    throw new IllegalStateException("Range sequences does NOT contain value");
                }
                return;
            }

            WeatherCell cell = new WeatherCell();
            // The current cell is the one whose half-open window [start, end) contains the now
            // period's timestamp.
            boolean isCurrentCell = now.getTimestamp() >= cellTimeStart && now.getTimestamp() < cellTimeEnd;
            WeatherInterval interval = strongestInterval(forecastWeather.findForecastIntervals(cellTimeStart, cellTimeEnd));

            if (interval != null) {
                cell.iconRes = iconFor(interval.getWeather());
            }

            // Only the current cell is enabled; other cells keep the forecast icon, or none if no
            // interval was found.
            cell.enabled = isCurrentCell;

            if (isCurrentCell) {
                MomentWeather moment = currentWeather.weather;
                boolean show = moment.have;

                if (show) {
                    // Either mode may be null; the show expression below also requires a non-null
                    // current mode, and null modes are reported to Crashlytics.
                    String currentPrecip = moment.sky.precipitation.mode;
                    String forecastPrecip = interval == null ? null : interval.getWeather().sky.precipitation.mode;
                    // The current weather icon wins unless the forecast shows stronger precipitation
                    show &= (currentPrecip != null) & ((forecastPrecip == null) || ((currentPrecip != null) && (Cwf.getPrecipPriority(forecastPrecip) <= Cwf.getPrecipPriority(currentPrecip))));

                    if (currentPrecip == null) {
                        Crashlytics.setString("currentWeather", currentWeather == null ? null : currentWeather.toString());
                        Crashlytics.logException(new IllegalStateException("Current precip mode is null"));
                    }
                    if ((interval != null) && (forecastPrecip == null)) {
                        Crashlytics.setString("forecastInterval", interval == null ? null : interval.toString());
                        Crashlytics.logException(new IllegalStateException("Forecast precip mode is null"));
                    }


                }
                if (show) {
                    cell.iconRes = iconFor(moment);
                }

            }
            result.add(cell);
        }
        // Logs whether any cell ended up non-empty; this runs only in logging builds.
        if (BuildFlags.loggingEnabled) {
            boolean nonEmpty = CollectionUtils.find(result, new CollectionUtils.Predicate<WeatherCell>() {
                @Override
                protected boolean condition() {
                    return !getItem().isEmpty();
                }
            }) != null;
            AppLog.logFormatted(LOG_TAG, "prepareWeatherCellsData: nonEmpty=%b", nonEmpty);
        }
        weatherCells = result;
    }

    /**
     * Collects, in list order, every range that contains the cell's start or end. Returns null
     * when none does.
     */
    private TimeRangeGroup findRangeGroup(float cellStart, float cellEnd, List<TimeRange> timeRanges) {
        TimeRangeGroup group = null;
        for (int j = 0; j < timeRanges.size(); j++) {
            TimeRange range = timeRanges.get(j);
            if (range.overlaps(cellStart, cellEnd)) {
                if (group == null) {
                    group = new TimeRangeGroup();
                }
                group.addRange(range);
            }
        }
        return group;
    }

    /**
     * One slice of the 0..1 timeline between two consecutive periods, used to turn a timeline
     * position into a timestamp.
     */
    private static class TimeRange {
        public float start;
        public float end;
        public TilePeriod startTile;
        public TilePeriod endTile;

        /**
         * Linear interpolation with the ratio rounded to whole percent. For example, with start
         * 0.25, end 0.5, timestamps 1000 and 2000, position 0.3 gives a ratio of 20, so the result
         * is 20 * 1000 / 100 + 1000 = 1200.
         */
        public long timeAt(float position) {
            float startEndLength = end - start;


            long roundedRelRatio = Math.round((position - start) / startEndLength * 100f);

            return (roundedRelRatio) * (endTile.getTimestamp() - startTile.getTimestamp()) / 100L + startTile.getTimestamp();
        }

        /**
         * Only the given endpoints are tested, so a cell that covers a whole range without either
         * end inside it does not match that range.
         */
        public boolean overlaps(float start, float end) {
            return inRange(start, this.start, this.end) || inRange(end, this.start, this.end);
        }

        /**
         * Both bounds are inclusive, so a shared boundary belongs to two ranges; findRange then
         * returns the one added first.
         */
        public static final boolean inRange(float value, float start, float end) {

            return (value >= start) && (value <= end);
        }

        @Override
        public String toString() {
            return String.format("[%s,%s,%s,%s]", Float.toString(start), Float.toString(end), startTile.getTimeLabel(), endTile.getTimeLabel());
        }
    }

    /**
     * n periods give n - 1 ranges of width 1/(n - 1). For example, 5 periods give [0,.25],
     * [.25,.5], [.5,.75], [.75,1]; with fewer than 2 periods the loop does not run and the list is
     * empty.
     */
    private List<TimeRange> buildTimeRanges(List<TilePeriod> periods) {
        List<TimeRange> timeRanges = new ArrayList<>();
        float step = 1f / (periods.size() - 1);
        for (int i = 0; i <= periods.size() - 2; i++) {

            TimeRange range = new TimeRange();
            range.startTile = periods.get(i);
            range.endTile = periods.get(i + 1);
            range.start = i * step;
            range.end = range.start + step;
            timeRanges.add(range);

        }
        return timeRanges;
    }

    /**
     * The count is the bar width divided by one cell plus padding, rounded; for example, 1000px /
     * 100px gives 10 cells.
     */
    private int computeCellCount() {
        CellMetrics cellMetrics = computeCellMetrics();
        return Math.round(computeBarWidth(false) / cellMetrics.totalWidth());
    }


    /**
     * Hands the cells computed by prepareWeatherCells to the seek bar's cells bar; this runs from
     * the weather loader's finish handler.
     */
    private void applyWeatherCells() {
        TimeLineSeekBar seekBar = controlBar.getSeekBar();
        WeatherCellsBar weatherCellsBar = seekBar.getWeatheCellsBar();
        weatherCellsBar.setWeatherCells(weatherCells);
    }


    /**
     * Width and padding of one cell in pixels; totalWidth is the stride between cell starts.
     */
    private class CellMetrics {
        private final float width;
        private final float padding;

        public float totalWidth() {
            return width + padding;
        }

        public CellMetrics(float cellWidth, float cellPadding) {
            width = cellWidth;
            padding = cellPadding;
        }
    }

    /**
     * Icon width is the available width divided by MAX_CELLS. Portrait uses no padding. In
     * landscape, if more than 10 icons would fit, the spare width is spread as padding. For
     * example, icon 100 on bar 1200 gives padding (1200 - 1000) / 10 = 20, and 0.2 <= 0.3 keeps
     * it. On bar 1600 the padding would be 60, ratio 0.6, so padding becomes 20, then 1600 % 120 =
     * 40 and n = 13 add 40/13, about 3.08.
     */
    private CellMetrics computeCellMetrics() {


        float availableWidth = computeAvailableWidth();
        float iconWidth = availableWidth / MAX_CELLS;

        CellMetrics cellMetrics = new CellMetrics(iconWidth, 0f);

        // Only the landscape bar is wide enough to need extra padding between cells
        boolean portrait = !isLandscape;
        if (portrait) {
            return cellMetrics;
        }
        float totalWidth = computeBarWidth(false);

        int calculatedCells = Math.round(totalWidth / iconWidth);
        if (calculatedCells > 10) {
            float padding = (totalWidth - iconWidth * 10) / 10;

            if ((padding / iconWidth) <= 0.3f) {
                cellMetrics = new CellMetrics(iconWidth, padding);
            } else {
                padding = iconWidth * 0.2f;
                float remainWidth = totalWidth % (iconWidth + padding);
                int n = Math.round(totalWidth / (iconWidth + padding));
                padding += remainWidth / n;
                cellMetrics = new CellMetrics(iconWidth, padding);
            }
        }
        return cellMetrics;
    }


    /**
     * Uses the smaller screen dimension minus twice (16dp + 9.5dp), so the result does not change
     * with orientation. For example, 1080px at density 3 gives 1080 - 2 * 76.5 = 927px.
     */
    private float computeAvailableWidth() {
        Context context = Engine.getInstance().getContext();
        int screenSize[] = ScreenUtils.getScreenSize(context);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        int smallestDim = Math.min(screenWidth, screenHeight);
        float floatingMarginPx = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float floatingButtonSize = ViewMatrixUtil.dpToPxFloat(context, 48f);
        float controlBarMargin = ViewMatrixUtil.dpToPxFloat(context, 9.5f);
        float legendMargin = ViewMatrixUtil.dpToPxFloat(context, 16f);
        float margin = legendMargin + controlBarMargin;
        float availableWidth = smallestDim
                                       - margin * 2;

        return availableWidth;
    }

    /**
     * Every call here passes false. In landscape with rotation value 2, the navigation bar size is
     * subtracted; landscape also removes the floating button and its margin, then both sides lose
     * the 25.5dp margins.
     */
    private float computeBarWidth(boolean portrait) {
        Context context = Engine.getInstance().getContext();
        int screenSize[] = ScreenUtils.getScreenSize(context);
        float screenWidth = screenSize[0];
        float screenHeight = screenSize[1];
        if (portrait) {
            screenWidth = Math.min(screenWidth, screenHeight);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (DeviceInfo.getRotation(context) == 2) {

                screenWidth -= DeviceInfo.getNavigationBarSize(context);
            }
        }
        float floatingMarginPx = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float floatingButtonSize = ViewMatrixUtil.dpToPxFloat(context, 48f);
        float controlBarMargin = ViewMatrixUtil.dpToPxFloat(context, 9.5f);
        float legendMargin = ViewMatrixUtil.dpToPxFloat(context, 16f);
        float margin = legendMargin + controlBarMargin;
        float rightWidth = (isLandscape) ? screenWidth - floatingMarginPx - floatingButtonSize : screenWidth;
        float availableWidth = rightWidth
                                       - margin * 2;
        return availableWidth;
    }

    /**
     * The icon id is the default shape catalog id plus the picker's day-time offset; one resulting
     * id, weather_icons_color_large_15, is swapped for weather_icons_large_15.
     */
    private int iconFor(MomentWeather moment) {
        int iconId = 0;

        int iconCatalog = WidgetIcons.getDefaultIconId("shape");
        iconId += iconCatalog;
        int momentIconShaded = weatherIconPicker.pickForDayTime(moment, false);
        iconId += momentIconShaded;
        if (iconId == R.drawable.weather_icons_color_large_15) {
            iconId = R.drawable.weather_icons_large_15;
        }
        return iconId;
    }

    private WeatherIconPicker weatherIconPicker = new WeatherIconPicker();

    /**
     * Returns null for an empty list; otherwise the first interval with the highest precipitation
     * priority, since a tie never replaces the earlier choice.
     */
    private static WeatherInterval strongestInterval(List<WeatherInterval> intervals) {
        WeatherInterval expected = null;

        if (!intervals.isEmpty()) {
            expected = intervals.get(0);
        }
        if (intervals.size() == 0) {
            return expected;
        }
        for (int i = 0; i < intervals.size(); i++) {
            WeatherInterval interval = intervals.get(i);

            if (Cwf.getPrecipPriority(interval.getWeather().sky.precipitation.mode) > Cwf.getPrecipPriority(expected.getWeather().sky.precipitation.mode)) {
                expected = interval;
            }
        }
        return expected;
    }

    /**
     * The ranges overlapping one cell; a position is resolved by the first range that contains it.
     */
    private static class TimeRangeGroup {
        private List<TimeRange> ranges = new ArrayList<>();

        public void addRange(TimeRange range) {
            ranges.add(range);
        }

        /**
         * Returns -1 when no range in the group contains the position.
         */
        public long timeAt(float position) {
            TimeRange range = findRange(position, ranges);
            return range == null ? -1 : range.timeAt(position);
        }

        public static TimeRange findRange(float position, List<TimeRange> ranges) {

            for (int j = 0; j < ranges.size(); j++) {
                TimeRange range = ranges.get(j);
                if (TimeRange.inRange(position, range.start, range.end)) {
                    return range;
                }
            }
            return null;
        }
    }

    /**
     * Called from the tile listener's clear callback; its body is empty.
     */
    public void checkActivityReady() {
    }

    /**
     * Moves the seek bar to the tile's index; onProgressChanged then shows the badge only while
     * playing, since fromUser is false.
     */
    public void onTileProgress(TilePeriod tile, int index, int totalCount) {
        if (isDestroyed) return;
        if (controlBar == null) return;
        TimeLineSeekBar seekBar = controlBar.getSeekBar();
        seekBar.setProgress(index);
    }

    /**
     * Idle handling is suspended while the user drags and resumed by onProgressStop.
     */
    public void onProgressStart(SeekBar seekBar) {
        DebugLog.verbose(LOG_TAG, "onStartTackingTouch");
        tileController.suspendIdle();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        DebugLog.verbose(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        if (isDestroyed) return;
        // A user change shows that moment and resets the play button; the index is valid because
        // the max was set to size - 1.
        if (fromUser) {
            isTracking = false;

            TilePeriod period = tileController.getTimeMoments().get(progress);
            tileController.showTimeMoment(period);
            playButton.setActionState(0);
        }
        // Programmatic changes show the badge only during playback; user changes always do.
        if ((tileController != null) && ((tileController.isPlaying()) || fromUser)) {
            showTimeBadge(progress);
        }
    }

    public void onProgressStop(SeekBar seekBar) {
        DebugLog.verbose(LOG_TAG, "onStopTrackingTouch");
        hideBadge();
        tileController.resumeIdle();
    }


    /**
     * Fades out only when the badge is visible, so repeated calls do not restart the fade.
     */
    private void hideBadge() {
        if (timeBadge.getVisibility() == View.VISIBLE) {
            ViewTransitioner.fadeOutAndHide(timeBadge);
        }
    }

    /**
     * The badge shows LIVE for the now period unless the product is NWS radar, which always shows
     * the local clock time.
     */
    private void showTimeBadge(int progress) {
        TilePeriod period = tileController.getTimeMoments().get(progress);
        String time1 = TimeLineSeekBar.formatTime(TimeUtils.gmtToLocal(period.getTimestamp(), location.getInfo().getTimeZone()));
        String time = (tileController.getRadarProduct() != RadarLayer.NWS_RADAR && (period.isNow)) ? LocaleManager.translate("LIVE") : time1;
        timeBadge.setText(time);
        timeBadge.setVisibility(View.VISIBLE);
    }
}
