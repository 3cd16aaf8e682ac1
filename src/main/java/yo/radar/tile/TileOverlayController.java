/*
 * Drives a Google Maps radar display that keeps one tile overlay per time moment and steps through
 * them as an animation. The constructor wires a tile repository to a shared cache, a downloader
 * and a request queue; showOverlays then loads capabilities, fixes the current moment and adds one
 * hidden overlay per frame, after which tiles are requested moment by moment. Tile callbacks
 * return through the main-thread handler, where each overlay wrapper tracks pending tiles and
 * whether its moment is complete. Playback switches between ready overlays every 350 ms, and an
 * idle timer requests high-resolution tiles once nothing is loading and the user has been quiet
 * for two seconds. destroy is meant as the last call and releases listeners, overlays and
 * non-ready cache entries.
 */
package yo.radar.tile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;
import rs.lib.util.StringUtils;

import app.R;
import yo.radar.common.AppConstants;
import yo.radar.common.CheckerboardDrawable;
import yo.radar.common.DebugLog;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ImageData;
import yo.radar.tile.cache.BitmapTileZoomer;
import yo.radar.tile.cache.TileCacheImpl;
import yo.radar.tile.cache.TileDownloaderImpl;
import yo.radar.tile.cache.TileEntry;
import yo.radar.tile.cache.TileLoadListener;
import yo.radar.tile.cache.TileRepository;
import yo.radar.tile.cache2.BaseRequest;
import yo.radar.tile.cache2.RequestManager;
import yo.radar.tile.cache2.TileRequestFactory;
import yo.radar.tile.debug.DebugTileProvider;
import yo.radar.tile.geo.TileBounds;
import yo.radar.tile.geo.TileKey;
import yo.radar.tile.geo.TileMath;
import yo.radar.tile.geo.TileUrlBuilder;
import yo.radar.tile.view.TileMapView;

/**
 * Manages mapping tile overlay - displays, prepares new data, logic of switching between 
 * subsequent time moments.
 * 
 * @see TileRepository
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener {
	/**
	 * Held weakly so the controller does not keep the activity alive; renderIcon falls back to an
	 * empty byte array once it has been collected.
	 */
	private WeakReference<Activity> activityRef;

	/**
	 * Signal fired when initial capabilities and data loading finished. 
	 */
	public EventDispatcher<Object> readyEvent = new EventDispatcher();
	
	/**
	 * Signal fired when overlay loading started.
	 */
	public EventDispatcher<Object> loadingStartedEvent = new EventDispatcher();
	
	/**
	 * Signal fired when overlay loading finished.
	 */
	public EventDispatcher<Object> loadingFinishedEvent = new EventDispatcher();
	
	/**
	 * Signal fired when there was an error during setting up the overlay
	 */
	public EventDispatcher<Object> errorEvent = new EventDispatcher();
	
	/**
	 * Signal fired when time scrolling/map playback started
	 */
	public EventDispatcher<Object> playbackStartedEvent = new EventDispatcher();
	
	/**
	 * Signal fired when time scrolling/map playback stopped
	 */
	public EventDispatcher<Object> playbackStoppedEvent = new EventDispatcher();
	
	/**
	 * Moment whose overlay is on screen. Change it only through setCurrentMoment, which also
	 * passes it to the tap interceptor.
	 */
	private TilePeriod currentMoment;
	/**
	 * Kept sorted by timestamp, because addOverlay re-sorts after each insert; its indexes are the
	 * positions reported through listener.showTile.
	 */
	private List<TilePeriod> timeMoments;
	/**
	 * Keyed by getMomentKey, that is TilePeriod.toString(), so two periods with equal strings
	 * share one entry.
	 */
	private Map<String, TileOverlayWrapper> overlays;
	/**
	 * Last TileEntry seen for each cache key in onTileDataLoaded; reloadTile scans it for
	 * placeholder and loading entries to evict.
	 */
	private Map<String /*key*/, TileEntry> loadedTiles = new HashMap();
	/**
	 * Rendered once by getRefreshIcon; addOverlay reads the field directly as each provider's
	 * blank tile, so the constructor must render it first.
	 */
	private byte[] refreshIconBytes;
	private GoogleMap map;
	private TileListener listener;
	private TilePeriod initialMoment;
	/**
	 * 1 hour in milliseconds, 3,600,000.
	 */
	public static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
	/**
	 * True from play until stopPlayback; TimeSwitchTask checks it before every switch and stops
	 * rescheduling when it is false.
	 */
	private boolean playing;
	/**
	 * Assigned after the repository listener is installed, but that listener reads the field only
	 * when a callback fires, so callbacks must not arrive before construction ends.
	 */
	private Handler handler;
	/**
	 * Integer zoom that tiles are requested for. zoomIn, zoomOut and onCameraChange update it, and
	 * onTileDataLoaded ignores tiles from any other zoom.
	 */
	private int zoom;
	// Generic tile loader
	private final TileRepository tileLoader;

	// Generic tile cache
	private final TileCacheImpl tileCache;
	private final TileDownloaderImpl tileManager;

	/**
	 * With variant, selects the layer returned by getRadarProduct.
	 */
	private final TileUrlBuilder.Region region;

	// Tile layer that allows tracking taps etc.
	private final MapTouchInterceptor tileLayer;
	private final int variant;
	/**
	 * True while requestTimeMomentTiles is issuing a batch; onTileDataLoaded holds back its finish
	 * logic until it is false.
	 */
	private boolean momentLoading;
	/**
	 * Set at the end of destroy; tile callbacks and performWhenIdle check it to drop late work.
	 */
	private boolean destroyed;
	/**
	 * A single instance so that handler.removeCallbacks in stopPlayback can cancel the pending
	 * switch.
	 */
	private final TimeSwitchTask timeSwitchTask;
	private DebugTileProvider debugTileProvider;
	private TileOverlay debugOverlay;
	/**
	 * True once loadingStartedEvent has fired for the current batch; reset when loading finishes,
	 * so the next tile request signals a start again.
	 */
	private boolean idleNotified;
	/**
	 * Wall-clock millis of the last camera move, moment switch, pause or tile arrival; the idle
	 * listener waits 2000 ms past it.
	 */
	private long lastInteractionTime;
	
	/**
	 * Null when stopped. ensureIdleTimer and cancelIdleTimer keep at most one timer running.
	 */
	private RsTimer idleTimer;
	/**
	 * Set by suspendIdle and cleared by resumeIdle; while true the idle listener does nothing.
	 */
	private boolean userInteracting;
	/**
	 * Set when a high-res batch is requested and cleared when loading finishes outside playback;
	 * nothing else reads it.
	 */
	@Deprecated
	private boolean highResPending;
	
	/**
	 * Runs on every idle-timer tick and decides whether the map is idle enough to load high-res
	 * tiles.
	 */
	private Listener<Event> idleListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			onTick(event);
		}

		public void onTick(Event event) {
			ObjectUtils.assertNotNull(idleTimer, "RsTimer null");
			if (idleTimer == null) return;

			// E.g. last interaction at 10,000 and now 11,500 gives 1,500, under the 2,000
			// threshold, so this tick returns and the next one checks again.
			long idleTime = System.currentTimeMillis() - lastInteractionTime;
			if (idleTime < 2000) return;

			if (userInteracting) return;

			// While any overlay has pending tiles the timer is stopped; onTileDataLoaded restarts
			// it through ensureIdleTimer once loading finishes outside playback.
			if (anyOverlayLoading()) {
				cancelIdleTimer();
			} else {
				handler.post(() -> {performWhenIdle();});
			}
		}
	};

	public TileOverlayController(Activity activity, GoogleMap map, TileListener listener,
								 TileUrlBuilder.Region region, int variant) {
		AppConstants.init(activity.getApplicationContext());
		setListener(listener);
		setActivity(activity);
		setMap(map);
		this.region = region;
		this.variant = variant;
		// Resets the shared in-flight request counter that getLoadingCount reports.
		BaseRequest.instanceCount.set(0);
		timeMoments = new ArrayList();
		overlays = new ConcurrentHashMap();
		zoom = TileMath.toInt(map.getCameraPosition().zoom);
		tileLoader = new TileRepository();
		// Tiles that cannot be fetched show the checkerboard with the refresh arrow; empty tiles
		// show the plain checkerboard.
		tileLoader.setUnavailableTileData(getRefreshIcon());
		tileLoader.setEmptyTileData(getPlainIcon());

		// The cache is a process-wide singleton that an earlier controller's destroy may have
		// handed to clearWhenExpired, so cancelClear is called before it is reused.
		tileCache = TileCacheImpl.getInstance();
		tileCache.cancelClear();
		tileLoader.setCache(tileCache);
		// Request chain: the downloader sends tile requests through the RequestManager queue, and
		// the TileRequestFactory shares that queue and gets its own handler for capabilities
		// loading.
		TileDownloaderImpl tileManager = new TileDownloaderImpl();
		RequestManager queue = new RequestManager();
		queue.setDebug(true);
		tileManager.setLoader(queue);
		TileRequestFactory loader = new TileRequestFactory();
		loader.setHandler(new Handler());
		loader.setRequestManager(queue);
		tileManager.setLayer(getRadarProduct());
		tileManager.setCapsLoader(loader);
		this.tileManager = tileManager;

		tileLoader.setDownloader(tileManager);
		
		tileLoader.setZoomer(new BitmapTileZoomer());
		// Posting puts both callbacks on the handler's thread, which the main-thread assertions in
		// onTileReady and onTileDataLoaded require.
		tileLoader.setListener(new TileLoadListener() {
			@Override
			public void onTileRequested(final RadarTile tile) {
				handler.post(() -> {onTileReady(tile);});
			}
			
			@Override
			public void onTileLoaded(final TileEntry tile) {
				handler.post(() -> {onTileDataLoaded(tile);});
			}

		});

		handler = new Handler();
		UiSettings settings = map.getUiSettings();
		settings.setRotateGesturesEnabled(false);
		// Maps a tap to the tile under it at the current zoom and returns null when the tile is
		// outside the visible region or has no cached entry.
		tileLayer = new MapTouchInterceptor(map, (latLng, period, visibleRegion) -> {
			StatefulRadarTile tileParams = null;
			TileKey tile = TileMath.findTileInRegion(latLng, visibleRegion, zoom);
			if (tile != null) {
				RadarTile radarTile = new RadarTile(tile, period, getRadarProduct());
				TileEntry cached = tileLoader.getCachedTile(radarTile);
				if (cached != null) {
					tileParams = new StatefulRadarTile(radarTile, cached.state);
				}
			}
			return tileParams;
		});
		tileLayer.setTapListener(tileParams -> reloadTile(tileParams));

		// Until capabilities arrive, the only moment is a placeholder built from the cache's init
		// time; setupCurrentMoment later replaces it.
		tileCache.setKeepTime(TileTimings.REFRESH_INTERVAL_MS);
		tileCache.setInitTime(System.currentTimeMillis());
		TilePeriod period = new TilePeriod(tileCache.getInitTime());
		period.layer = getRadarProduct();
		timeMoments.add(period);
		setCurrentMoment(period);
		initialMoment = period;
		timeSwitchTask = new TimeSwitchTask();
		DebugLog.verbose(TAG, "init: %s", getRadarProduct());
		TileUrlBuilder.setProvider(region);
	}

	/**
	 * Called when a tile request is issued. The first call of a batch fires loadingStartedEvent,
	 * and each tile is added to its moment's pending set until onTileDataLoaded removes it.
	 */
	private void onTileReady(RadarTile tile) {
		ObjectUtils.assertMainThread();
		if (!idleNotified) {
			loadingStartedEvent.dispatch(null);
			idleNotified = true;
		}

		TileOverlayWrapper overlay = overlays.get(getMomentKey(tile.getPeriod()));
		ObjectUtils.assertNotNull(overlay, String.format("Overlay null for %s" , tile));
		if (overlay == null) return;

		overlay.putTile(tile);
	}

	/**
	 * True when any wrapper still has pending tiles; scans every moment, not only the shown one.
	 */
	private boolean anyOverlayLoading() {
		for (String key : overlays.keySet()) {
			if (overlays.get(key).hasTiles()) return true;
		}

		return false;
	}

	private void setCurrentMoment(TilePeriod momentCount) {
		ObjectUtils.assertNotNull(momentCount, "Current moment can't be null");
		currentMoment = momentCount;
		tileLayer.setPeriod(currentMoment);
	}

	public TileMapView getTileView() {
		return tileLayer;
	}

	/**
	 * Renders the refresh icon on first use and returns the same array after that.
	 */
	private byte[] getRefreshIcon() {
		if (refreshIconBytes != null) return refreshIconBytes;

		refreshIconBytes = renderIcon(true);
		return refreshIconBytes;
	}
	
	private byte[] getPlainIcon() {
		return renderIcon(false);
	}
	
	/**
	 * Draws a checkerboard on an ICON_SIZE square ARGB bitmap, overlays the tinted refresh vector
	 * inset by ICON_PADDING when big is true, and encodes the result as PNG.
	 */
	private byte[] renderIcon(boolean big) {
		Activity ac = activityRef.get();
		if (ac != null) {
			CheckerboardDrawable checker = new CheckerboardDrawable(32);
			Bitmap bitmap = Bitmap.createBitmap(AppConstants.ICON_SIZE, AppConstants.ICON_SIZE, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			checker.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			checker.draw(canvas);
			if (big) {
				Resources resources = ac.getResources();
				Drawable drawable = VectorDrawableCompat.create(resources, R.drawable.ic_autorenew_v, ac.getTheme());
				DrawableCompat.setTint(drawable, 0X70FFFFFF);
				if (drawable != null) {
					drawable.setBounds(AppConstants.ICON_PADDING, AppConstants.ICON_PADDING, canvas.getWidth() - AppConstants.ICON_PADDING, canvas.getHeight() - AppConstants.ICON_PADDING);
					drawable.draw(canvas);
				}
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 70 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
			return stream.toByteArray();
		} else {
			// With no activity there are no resources to draw with, so callers receive empty tile
			// data.
			return new byte[0];
		}
	}

	public void setListener(TileListener listener) {
		this.listener = listener;
	}
	
	public void setMap(GoogleMap map) {
		this.map = map;
	}
	
	public void setActivity(Activity activity) {
		this.activityRef = new WeakReference(activity);
	}

	/**
	 * Stops playback and shows the overlay of the given time moment.
	 * 
	 * @param moment time moment to show
	 */
	public void showTimeMoment(TilePeriod moment) {
		DebugLog.verbose(TAG, "showOverlayForTimeMoment: moment=%s, currentMoment=%s", moment, currentMoment);
		stopPlayback();
		// stopPlayback runs before the equality check, so choosing the moment already shown still
		// stops playback.
		if (moment.equals(currentMoment)) return;

		hideOverlay(currentMoment);
		setCurrentMoment(moment);
		showOverlay(moment);
		// Counts as user interaction and restarts the idle countdown.
		lastInteractionTime = System.currentTimeMillis();
		ensureIdleTimer();
	}

	private void showOverlay(TilePeriod moment) {
		DebugLog.verbose(TAG, "showOverlay: moment=%s", moment);
		TileOverlayWrapper wrapper = overlays.get(getMomentKey(moment));
		if (wrapper == null) {
			DebugLog.verbose(TAG, "showOverlay: overlay NOT found!!!");
			return;
		}
		
		// A moment whose visible tiles were all cached while it was hidden is marked complete
		// here; this method never clears the flag.
		if (!wrapper.isTilesExhausted() && areTilesAvailable(moment)) {
			wrapper.setTilesExhausted(true);
		}
		wrapper.show();
	}

	/**
	 * True only when every visible tile of the moment is cached at the current zoom; an empty
	 * visible list gives true.
	 */
	private boolean areTilesAvailable(TilePeriod moment) {
		List<TileKey> visibleTiles = getVisibleTiles();
		for (int i = 0; i < visibleTiles.size(); i++) {
			RadarTile tile = new RadarTile(visibleTiles.get(i), moment, getRadarProduct());
			if (!tileLoader.isCached(tile)) return false;
		}

		return true;
	}

	/**
	 * Animated layers without capabilities load them asynchronously between start and finish
	 * events; with cached capabilities the same setup runs at once; any other layer reports an
	 * error.
	 */
	public void showOverlays() {
		DebugLog.verbose(TAG, "showOverlays");
		ObjectUtils.assertMainThread();
		if (getRadarProduct().isAnimated() && tileLoader.getCapabilities() == null) {
			loadingStartedEvent.dispatch(null);
			tileLoader.loadCapabilities(caps -> {
				loadingFinishedEvent.dispatch(null);
				// Drops the constructor's placeholder moment; addOverlay refills the list with one
				// entry per frame.
				timeMoments.clear();
				if (!setupCurrentMoment(caps)) {
					errorEvent.dispatch(null);
				} else {
					boolean b = setupOverlays(caps);
					DebugLog.verbose(TAG, "onCapabilitiesLoaded: ok=%b", b);
					if (b) {
						onInitialDataReady();
					}
				}
			});
		} else if (getRadarProduct().isAnimated()) {
			CapabilitiesData caps = tileLoader.getCapabilities();
			timeMoments.clear();
			if (!setupCurrentMoment(caps)) {
				errorEvent.dispatch(null);
			} else {
				if (setupOverlays(caps)) {
					onInitialDataReady();
				}
			}
		} else {
			onNotSupported();
		}

	}

	/**
	 * The idle timer starts and initial tiles are requested before readyEvent fires, so listeners
	 * see loading already under way.
	 */
	private void onInitialDataReady() {
		ensureIdleTimer();
		loadInitialTiles();
		readyEvent.dispatch(null);
	}

	/**
	 * Reads the layer's current time index from capabilities and makes that date the initial,
	 * now-flagged current moment; returns false on any missing piece.
	 */
	private boolean setupCurrentMoment(CapabilitiesData caps) {
		boolean ok;

		if (caps == null) {
			DebugLog.error(TAG, "onCapabilitiesLoaded: caps null");
			errorEvent.dispatch(null);
			return false;
		}

		RadarLayer layer = getRadarProduct();

		ImageData data = caps.findImageById(layer.getLayerId());
		if (data == null) {
			DebugLog.error(TAG, "onCapabilitiesLoaded: no image data for layer %d", layer.getLayerId());
			errorEvent.dispatch(null);
			ok = false;
		} else if (data.times.getCurrent() == null) {
			DebugLog.error(TAG, "onCapabilitiesLoaded: current time null");
			errorEvent.dispatch(null);
			ok = false;
		} else {
			int index = data.times.current;
			Date date = data.times.getDate(index);
			ObjectUtils.assertNotNull(date, "date null for " + data.times.available.get(index));
			// These two failure paths return false without firing errorEvent themselves.
			if (date == null) {
				DebugLog.error(TAG, "onCapabilitiesLoaded: imageData date null for current time position");
				return false;
			} else if (index > data.times.available.size() - 1) {
				DebugLog.error(TAG, "onCapabilitiesLoaded: imageData date null for future positions");
				return false;
			}
			// Initially show current moment, when we know actual current time
			initialMoment = new TilePeriod(date.getTime());
			initialMoment.layer = getRadarProduct();
			initialMoment.isNow = true;
			setCurrentMoment(initialMoment);
			ok = true;
		}

		return ok;
	}

	/**
	 * After capabilities and data loaded, create overlays for required moment range.
	 */
	private boolean setupOverlays(CapabilitiesData caps) {
		if (caps == null) {
			DebugLog.error(TAG, "onCapabilitiesLoaded: caps null");
			errorEvent.dispatch(null);
			return false;
		}

		RadarLayer layer = getRadarProduct();
		ImageData data = caps.findImageById(layer.getLayerId());
		if (data == null) {
			DebugLog.error(TAG, "onCapabilitiesLoaded: no image data");
			errorEvent.dispatch(null);
			return false;
		}

		if (data.times.getCurrent() == null) {
			DebugLog.error(TAG, "onCapabilitiesLoaded: current time null");
			errorEvent.dispatch(null);
			return false;
		}

		// The capability extent limits how far the user can zoom the map.
		int maxZoom = data.extent.maxZoom;
		int minZoom = data.extent.minZoom;
		DebugLog.verbose(TAG, "onCapabilitiesLoaded: setting maxZoom=%d, minZoom=%d", maxZoom, minZoom);
		map.setMaxZoomPreference(maxZoom);
		map.setMinZoomPreference(minZoom);

		List<TilePeriod> frameCount = TimeMomentPicker.collectFrames(layer, caps);

		boolean ok = true;
		for (TilePeriod period : frameCount) {
			// Stops at the first overlay the map refuses, leaving the overlays already added in
			// place.
			ok = addOverlay(period, false);
            if (!ok) break;
		}

		if (!ok) {
			errorEvent.dispatch(null);
			return false;
		}

		String extra = StringUtils.concat("timeMoments=", Integer.toString(this.timeMoments.size()), "times=", Integer.toString(data.times.available.size()), "current=", Integer.toString(data.times.current));
		DebugLog.debug(TAG, "onCapabilitiesLoaded: %s", extra);

		showOverlay(currentMoment);
		// Camera listening starts only once overlays exist, since onCameraChange reads timeMoments
		// and currentMoment.
		map.setOnCameraChangeListener(this);
		addDebugOverlay();
		return !frameCount.isEmpty();
	}

	/**
	 * Create and add tile overlay for given time moment.
	 * 
	 * @param period time moment to add overlay for
	 * @return {@code true} if the overlay was added to the map, {@code false} if the map
	 * returned no overlay
	 */
	private boolean addOverlay(TilePeriod period, boolean visible) {
		DebugLog.verbose(TAG, "addOverlay: time=%s, visible=%b, myZoom=%d", period.getTimeLabel(), visible, zoom);
		TileOverlayOptions options = new TileOverlayOptions();
		// Each overlay gets its own provider bound to one period, so the map asks for tiles of
		// that moment only.
		RadarTileProvider tileProvider = new RadarTileProvider(tileLoader, period, period.layer);
		tileProvider.setBlankTile(refreshIconBytes);
		if (BuildFlags.debugMode) {
			tileProvider.setHandler(handler);
		}
		timeMoments.add(period);
		// Compares by sign rather than returning the difference cast to int, which could overflow:
		// a gap of 5,000,000,000 ms would wrap to the wrong sign.
		Collections.sort(timeMoments, (o1, o2) -> {
            long diff = o1.getTimestamp() - o2.getTimestamp();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
            });
		options.tileProvider(tileProvider);
		// High-res layers are drawn 40% transparent; other layers are opaque.
		float transparency = getRadarProduct().isHighRes() ? 0.4f : 0.f;
		options.transparency(transparency);
		options.visible(visible);
		TileOverlay overlay = map.addTileOverlay(options);
		if (overlay == null) return false;

		TileOverlayWrapper wrapper = new TileOverlayWrapper(overlay);
		// A new overlay starts complete only if every visible tile is already cached for its
		// moment.
		wrapper.setTilesExhausted(areTilesAvailable(period));
		overlays.put(getMomentKey(period), wrapper);
		return true;
	}

	private void onNotSupported() {
		AppLog.recordException(new IllegalStateException("Not supported!"));
		errorEvent.dispatch(null);
	}

	/**
	 * Only in debug builds, and only once; the overlay stays hidden until toggleDebugOverlay.
	 */
	private void addDebugOverlay() {
		if (BuildFlags.debugMode && debugTileProvider == null) {
			debugTileProvider = new DebugTileProvider();
			TileOverlayOptions options = new TileOverlayOptions();
			options.tileProvider(debugTileProvider);
			options.visible(false);
			debugOverlay = map.addTileOverlay(options);
		}
	}
	
	private void reloadTile(StatefulRadarTile tileParams) {
		DebugLog.verbose(TAG, "reloadTile: tileParams=%s", tileParams);
		// The start event is posted, so it fires after this method returns.
		if(listener != null) {
            handler.post(() -> {loadingStartedEvent.dispatch(null);});
		}
		
		// Evict placeholder or loading tiles so they are requested again
		for(String key : loadedTiles.keySet()) {
			TileEntry entry = loadedTiles.get(key);
			if(entry.state == TileEntry.STATE_PLACEHOLDER || entry.state == TileEntry.STATE_LOADING) {
				tileLoader.evictTile(entry.tile);
			}
		}
		
		// Only the tapped tile's period is reset, though eviction above covers entries of every
		// moment.
		resetTileOverlay(tileParams.getPeriod());
	}

	/**
	 * Only hides the overlay; its pending tiles and complete flag stay as they are.
	 */
	private void hideOverlay(TilePeriod moment) {
		DebugLog.verbose(TAG, "hideOverlay: moment=%s", moment);
		TileOverlayWrapper wrapper = overlays.get(getMomentKey(moment));
		if (wrapper == null) {
			DebugLog.verbose(TAG, "hideOverlay: overlay NOT found!!!");
			return;
		}
		
		wrapper.setVisible(false);
	}

	public void zoomIn() {
		// Rounds the map's maximum zoom: with zoom 7 and a maximum of 7.6 the result is 8. Because
		// the field changes before the camera moves, a later onCameraChange sees equal zooms and
		// does not stop playback.
		zoom = Math.min(zoom + 1, Math.round(map.getMaxZoomLevel()));
		DebugLog.verbose(TAG, "zoomIn: zoom to %d", zoom);
		CameraPosition position = map.getCameraPosition();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, zoom));
	}
	
	public void zoomOut() {
		zoom = Math.max(zoom - 1, Math.round(map.getMinZoomLevel()));
		DebugLog.verbose(TAG, "zoomOut: zoom to %d", zoom);
		CameraPosition position = map.getCameraPosition();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, zoom));
	}

	@Override
	public void onCameraChange(CameraPosition pos) {
		int newZoom = TileMath.toInt(pos.zoom);
		boolean zoomChanged = newZoom != zoom;
		DebugLog.verbose(TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", zoom, newZoom, pos.zoom, zoomChanged);
		if (!zoomChanged) {
			if (this.playing) {
				hideAllOverlays();
			}
		} else {
            AppLog.recordCrashlyticsLog(String.format("zoomChanged: %d", newZoom));
            zoom = newZoom;
			stopPlayback();
			if (listener != null) {
				int index = timeMoments.indexOf(currentMoment);
				if (index == -1) {
					String extra = StringUtils.concat("Current moment index -1", "", "currentMoment=", String.valueOf(currentMoment), "momentCount=", Integer.toString(timeMoments.size()));
					throw new RuntimeException(extra);
				}
				listener.showTile(currentMoment, timeMoments.size(), index);
			}
		}
		lastInteractionTime = System.currentTimeMillis();
		ensureIdleTimer();
	}
	
	/**
	 * Hides nothing: it clears the complete flag on every overlay, so findNextMomentIndex skips
	 * them until showOverlay marks them again.
	 */
	private void hideAllOverlays() {
		CollectionUtils.forEach(overlays.keySet(), new CollectionUtils.IndexedAction<String>() {
			@Override
			public void run() {
				overlays.get(getItem()).setTilesExhausted(false);
			}
		});
	}

	/**
	 * Removes each overlay from the map and from the map of wrappers, then empties the moment
	 * list.
	 */
	private void removeOverlays() {
		DebugLog.verbose(TAG, "removeOverlays");
		Iterator<Map.Entry<String, TileOverlayWrapper>> iterator = overlays.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, TileOverlayWrapper> entry = iterator.next();
			entry.getValue().removeOverlay();
			iterator.remove();
		}
		
		timeMoments.clear();
	}
	
	/**
	 * Hides the shown overlay and resets the current moment to the initial one, then drops
	 * wrappers and moments without removing the overlays from the map.
	 */
	private void removeOverlayData() {
		DebugLog.verbose(TAG, "removeOverlayData");
		hideOverlay(currentMoment);
		setCurrentMoment(initialMoment);
		overlays.clear();
		timeMoments.clear();
	}
	
	private void scheduleTimeMomentSwitch() {
		// 350 ms between frames; reusing one task object lets stopPlayback cancel it.
		handler.postDelayed(timeSwitchTask, 350);
	}
	
	/**
	 * Each run hides the current overlay, shows the next ready one, reports its position and
	 * schedules the next run, until playing is false.
	 */
	private class TimeSwitchTask implements Runnable {

		@Override
		public void run() {
			if (!playing) {
				DebugLog.verbose(TAG, "scheduleTimeMomentSwitch: run: playback stopped");
				return;
			}

			int currentIndex = timeMoments.indexOf(currentMoment);
			int indexToShow = findNextMomentIndex();
			DebugLog.verbose(TAG, "scheduleTimeMomentSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow);
			hideOverlay(currentMoment);
			setCurrentMoment(timeMoments.get(indexToShow));
			showOverlay(currentMoment);
			if (listener != null) {
				listener.showTile(currentMoment, timeMoments.size(), indexToShow);
			}
			scheduleTimeMomentSwitch();
		}
	}
	
	/**
	 * With four moments and current index 1: index 2 and 3 are not ready, the search wraps to 0,
	 * which is ready, so 0 is returned. If no other moment is ready the search comes back to the
	 * current index and stays there.
	 */
	private int findNextMomentIndex() {
		int currentIndex = timeMoments.indexOf(currentMoment);
		int indexToShow = currentIndex + 1;
		if (indexToShow > timeMoments.size() - 1) {
			indexToShow = 0;
		}

		while (true) {
			TilePeriod nextMoment = timeMoments.get(indexToShow);
			if (isOverlayReady(nextMoment)) break;

			// All overlays are loading or not ready - keep current
			if (indexToShow == currentIndex) {
				indexToShow = currentIndex;
				break;
			} else if (indexToShow >= timeMoments.size() - 1) {
				indexToShow = 0;
			} else {
				indexToShow++;
			}
		}
		return indexToShow;
	}
	
	/**
	 * Expects a wrapper for the period; ready means marked complete and every visible tile cached.
	 */
	private boolean isOverlayReady(TilePeriod period) {
		TileOverlayWrapper wrapper = overlays.get(getMomentKey(period));
		return wrapper.isTilesExhausted() && areTilesAvailable(period);
	}
	
	/**
	 * Playback listeners are removed before stopPlayback, so they get no stopped event; loaders
	 * are disposed before overlay state is cleared, and the cache keeps only ready entries.
	 */
	public void destroy() {
		cancelIdleTimer();
		playbackStartedEvent.removeAll();
		playbackStoppedEvent.removeAll();

		stopPlayback();
		tileLoader.dispose();
		tileManager.dispose();
		removeOverlayData();
		removeOverlays();

		// Drop every cache entry that is not ready
		tileCache.removeEntries(entry -> entry.state != TileEntry.STATE_READY);
		tileCache.clearWhenExpired();
		map.setOnCameraChangeListener(null);
		map.clear();

		errorEvent.removeAll();
		readyEvent.removeAll();
		loadingStartedEvent.removeAll();
		loadingFinishedEvent.removeAll();
		loadedTiles.clear();
		if (debugTileProvider != null) {
			debugTileProvider.clear();
		}
		destroyed = true;
	}

	/**
	 * Returns visible map region, or null when all its corners are at (0, 0).
	 */
	private VisibleRegion getVisibleRegion2() {
		VisibleRegion mapRegion = map.getProjection().getVisibleRegion();
		LatLng zero = new LatLng(0f, 0f);
		if (!mapRegion.farLeft.equals(zero) || !mapRegion.nearLeft.equals(zero) || !mapRegion.nearRight.equals(zero) || !mapRegion.farRight.equals(zero)) {
			return mapRegion; // Actual value. Continue with it
		}

		return null;
	}

	public void play() {
		DebugLog.debug(TAG, "onPlayClick");
		// Logs a failed check when already playing, then returns without side effects.
		ObjectUtils.check(!playing, "Already playing");
		if (playing) return;

		logPlayEvent("play");
		
		playing = true;
		// The idle timer is stopped so no high-res requests start during playback.
		cancelIdleTimer();
		playbackStartedEvent.dispatch(null);
		if (listener != null) {
			listener.clear();
		}
		
		// Returns the current moment if it is incomplete, otherwise the first incomplete one, or
		// null when all are complete.
		TilePeriod moment = findNextMomentToLoad();
		if (moment != null) {
			requestTimeMomentTiles(moment);
		}

		showMomentAndSchedule(currentMoment);
	}

	private void ensureIdleTimer() {
		ObjectUtils.assertMainThread();
		if (idleTimer == null) {
			startIdleTimer();
		}
	}

	private void startIdleTimer() {
		DebugLog.verbose(TAG, "startIdleTimer");
		ObjectUtils.assertMainThread();
		ObjectUtils.assertNull(idleTimer, "RsTimer NOT null");
		// One timer per run; cancelIdleTimer nulls the field so ensureIdleTimer can start a fresh
		// one.
		idleTimer = new RsTimer(300);
		idleTimer.getTickSignal().add(idleListener);
		idleTimer.start();
	}

	public void cancelIdleTimer() {
		ObjectUtils.assertMainThread();
		if (idleTimer != null) {
			DebugLog.verbose(TAG, "cancelIdleTimer");
			idleTimer.stop();
			// Detaching the listener keeps a tick already queued from acting on a stopped timer.
			idleTimer.getTickSignal().remove(idleListener);
			idleTimer = null;
		}
	}

	public void suspendIdle() {
		userInteracting = true;
	}

	public void resumeIdle() {
		userInteracting = false;
		// Posts idle work at once, without waiting out the 2000 ms quiet period.
		handler.post(() -> performWhenIdle());
	}
	
	/**
	 * Skips when destroyed or when the shown moment still has pending tiles; otherwise asks for
	 * high-res tiles of the visible area.
	 */
	private void performWhenIdle() {
		DebugLog.verbose(TAG, "performWhenIdle");
		if (destroyed) return;
		if (BuildFlags.debugMode) {
			Toast.makeText(activityRef.get(), "Idle ...", Toast.LENGTH_SHORT).show();
		}
		
		String key = getMomentKey(currentMoment);
		TileOverlayWrapper overlayWrapper = overlays.get(key);
		if (overlayWrapper.hasTiles()) {
			DebugLog.verbose(TAG, "performWhenIdle: tiles loading");
			return;
		}

		loadHighRes();
	}

	/**
	 * Cancels the idle timer first, so it runs once per idle period. E.g. six visible tiles with
	 * two ready high-res, one loading and three others: three tiles are requested.
	 */
	private void loadHighRes() {
		cancelIdleTimer();
		List<TileKey> visibleTiles = getVisibleTiles();
		List<RadarTile> highResTiles = new ArrayList();
		boolean hasLoadingTiles = false;
		for (int i = 0; i < visibleTiles.size(); i++) {
			TileKey tile = visibleTiles.get(i);
			RadarTile rt = new RadarTile(tile, currentMoment, getRadarProduct());
			TileEntry cachedTile = tileLoader.getCachedTile(rt);
			if (cachedTile != null && cachedTile.isReady() && cachedTile.tile.isHighRes()) continue;

			if (cachedTile == null || !cachedTile.isLoading()) {
				rt.setHighRes(true);
				highResTiles.add(rt);
			} else {
				hasLoadingTiles = true;
			}
		}
		
		if (!highResTiles.isEmpty()) {
			requestHighResTiles(currentMoment, highResTiles);
		} else {
			DebugLog.verbose(TAG, "performWhenIdle: nothing to load. hasLoadingTiles=%b", hasLoadingTiles);
		}
	}
	
	/**
	 * Tiles are added to the overlay's pending set before any request goes out, so
	 * anyOverlayLoading reports loading until each one is removed in onTileDataLoaded.
	 */
	private void requestHighResTiles(TilePeriod period, List<RadarTile> visibleTiles) {
		DebugLog.verbose(TAG, "requestHighResTiles: %d", visibleTiles.size());
		String key = getMomentKey(currentMoment);
		TileOverlayWrapper overlayWrapper = overlays.get(key);
		if (overlayWrapper.hasTiles()) {
			DebugLog.verbose(TAG, "requestHighResTiles: overlay is loading. Skipping...");
			return;
		}
		
		highResPending = true;
		CollectionUtils.forEach(visibleTiles, new CollectionUtils.IndexedAction<RadarTile>() {
			@Override
			public void run() {
				overlayWrapper.putTile(getItem());
			}
		});
		
		// Unlike the constructor's listener, these callbacks call straight through without posting
		// to the handler.
		TileLoadListener listener = new TileLoadListener() {

			@Override
			public void onTileRequested(RadarTile tile) {
				if (destroyed) return;
				onTileReady(tile);
			}

			@Override
			public void onTileLoaded(TileEntry tile) {
				if(destroyed) return;
				onTileDataLoaded(tile);
			}
		};
		
		for(int i = 0; i < visibleTiles.size(); i++) {
			RadarTile tile = visibleTiles.get(i);
			boolean lastTile = i == visibleTiles.size() - 1;
			tileLoader.requestTile(tile, listener);
		}
	}

	public boolean isPlaying() {
		return playing;
	}
	
	private void logPlayEvent(String play2) {
		// The layer's source name is the analytics event name, with the action string as a
		// parameter.
		String event = getRadarProduct().getSourceName();
		Bundle bundle = new Bundle();
		bundle.putString("action", play2);
		Engine.getInstance().firebaseAnalytics.logEvent(event, bundle);
	}

	/**
	 * Requests tiles for moments from the current one onwards until reaching an overlay
	 * that is ready or already loading.
	 */
	private void loadInitialTiles() {
		DebugLog.verbose(TAG, "loadInitialTiles");
		// The loop stops at the first moment that is complete or already pending; later moments
		// load only during playback, via onTileDataLoaded.
		int from = timeMoments.indexOf(currentMoment);
		int last = timeMoments.size() - 1;
		for (int i = from; i <= last; i++) {
			TilePeriod period = timeMoments.get(i);
			TileOverlayWrapper wrapper = overlays.get(getMomentKey(period));
			if (wrapper.isTilesExhausted() || wrapper.hasTiles()) break;

			requestTimeMomentTiles(period);
		}
	}
	
	/**
	 * Requests all visible tiles for the given time moment.
	 */
	private void requestTimeMomentTiles(final TilePeriod period) {
		ObjectUtils.assertMainThread();
		DebugLog.verbose(TAG, "requestTimeMomentTiles: %s", period);
		List<TileKey> visibleTiles = getVisibleTiles();
		DebugLog.verbose(TAG, "requestTimeMomentTiles: visibleTiles=%d", visibleTiles.size());
		momentLoading = true;
		
		DebugLog.verbose(TAG, "requestTimeMomentTiles: requesting tile load %s", period);
		final TileOverlayWrapper wrapper = overlays.get(getMomentKey(period));
		ObjectUtils.assertNotNull(wrapper, "wrapper null for " + period);

		if (wrapper == null) {
			AppLog.logSevere("overlay wrapper null for " + period);
			return;
		}

		// Every tile is registered as pending before any request is sent, so an early response
		// cannot make the moment look finished.
		CollectionUtils.forEach(visibleTiles, new CollectionUtils.IndexedAction<TileKey>() {
			@Override
			public void run() {
				wrapper.putTile(new RadarTile(getItem(), period, getRadarProduct()));
			}
		});
		
		TileLoadListener listener = new TileLoadListener() {

			@Override
			public void onTileRequested(RadarTile tile) {
				if (destroyed) return;
				onTileReady(tile);
			}

			@Override
			public void onTileLoaded(TileEntry tile) {
				if(destroyed) return;
				onTileDataLoaded(tile);
			}
		};
		
		for(int i = 0; i < visibleTiles.size(); i++) {
			RadarTile tile = new RadarTile(visibleTiles.get(i), period, getRadarProduct());
			// At the repository's zoom threshold, tiles are requested as high-res from the start.
			if (zoom == tileLoader.getZoomThreshold()) {
				tile.setHighRes(true);
			}

			boolean lastTile = i == visibleTiles.size() - 1;
			// Cleared before the last request goes out, so that tile's load callback can reach the
			// finish logic; with four tiles the flag drops at i = 3.
			if (lastTile) {
				momentLoading = false;
			}

			tileLoader.requestTile(tile, listener);
		}
	}

	/**
	 * Handles a tile whose data finished loading.
	 */
	private void onTileDataLoaded(TileEntry e) {
		ObjectUtils.assertMainThread();
		if(destroyed) return;
		lastInteractionTime = System.currentTimeMillis();
		RadarTile tile = e.tile;
		TilePeriod period = tile.getPeriod();
		TileOverlayWrapper wrapper = overlays.get(getMomentKey(period));
		ObjectUtils.assertNotNull(wrapper, String.format("No such overlay %s" , period.toString()));
		if (wrapper == null) return;

		loadedTiles.put(TileCacheImpl.keyOf(tile), e);
		wrapper.removeTile(tile);
		boolean overlayLoading = anyOverlayLoading();
		
		// Tiles from another zoom update the bookkeeping only.
		if (tile.getZoom() != zoom) {
			return;
		}
		
		// A complete moment that is on screen is reset when data for it arrives.
		if (wrapper.isTilesExhausted() && wrapper.isShownOnMap()) {
			resetTileOverlay(period);
		}

		// Waits until no overlay has pending tiles and the current batch is fully issued.
		if (overlayLoading || momentLoading) return;

		// Start timer when everything is loaded
		if (!playing) {
			DebugLog.verbose(TAG, "onTileDataLoaded: loading finished");
			loadingFinishedEvent.dispatch(null);
			idleNotified = false;
			ensureIdleTimer();

			if (highResPending) {
				highResPending = false;
			}
		} else {
			TilePeriod nextMoment = findNextMomentToLoad();
			if (nextMoment == null) {
				DebugLog.verbose(TAG, "onTileDataLoaded: loading finished");
				loadingFinishedEvent.dispatch(null);
				idleNotified = false;
			} else {
				// During playback the next incomplete moment is requested on a later message, not
				// inside this callback.
				handler.post(() -> {requestTimeMomentTiles(nextMoment);});
			}
		}
	}

	/**
	 * Throws if the current moment has no overlay. Search starts at the current index (already
	 * known complete) and wraps to the front: with five moments, current 3 and 4 complete, the
	 * front search over 0 to 2 returns the first incomplete one.
	 */
	private TilePeriod findNextMomentToLoad() {
		TileOverlayWrapper currentOverlay = overlays.get(getMomentKey(currentMoment));
		if (currentOverlay == null) {
			String extra = StringUtils.concat("Current overlay can't be null", "", "overlayCount=", Integer.toString(overlays.size()), "currentMoment=", String.valueOf(currentMoment), "momentCount=", Integer.toString(timeMoments.size()));
			throw new RuntimeException(extra);
		}

		// If overlay is not yet ready on this zoom level, don't switch to next one
		if (!currentOverlay.isTilesExhausted() || !areTilesAvailable(currentMoment)) return currentMoment;

		int index = timeMoments.indexOf(currentMoment);
		// Search for not ready overlay after current
		TilePeriod nextMoment = null;
		if (index < timeMoments.size() - 1) {
			nextMoment = CollectionUtils.find(timeMoments.subList(index, timeMoments.size()), new CollectionUtils.Predicate<TilePeriod>() {
				@Override
				protected boolean condition() {
					final TileOverlayWrapper wrapper = overlays.get(getMomentKey(item));
					return !wrapper.isTilesExhausted() || !areTilesAvailable(item);
				}
			});
		}

		// If all are ready, search from the beginning
		if (nextMoment == null && index > 0) {
			nextMoment = CollectionUtils.find(timeMoments.subList(0, index), new CollectionUtils.Predicate<TilePeriod>() {
				@Override
				protected boolean condition() {
					TileOverlayWrapper wrapper = overlays.get(getMomentKey(item));
					return !wrapper.isTilesExhausted() || !areTilesAvailable(item);
				}
			});
		}
		
		return nextMoment;
	}
	
	private List<TileKey> getVisibleTiles() {
		// One TileKey per column and row of the range TileMath gives for the visible region at the
		// current zoom; bottomRight.x 3, topLeft.x 4, topLeft.y 5 and bottomRight.y 6 give four
		// keys in column order.
		TileBounds tileBounds = TileMath.getTileRange(this.getVisibleRegion2(), zoom);
		TileKey topLeft = tileBounds.getTopLeft();
		TileKey bottomRight = tileBounds.getBottomRight();
		List<TileKey> tiles = new ArrayList();

		for(int x = bottomRight.x; x <= topLeft.x; ++x) {
			for(int y = topLeft.y; y <= bottomRight.y; ++y) {
				tiles.add(new TileKey(x, y, zoom));
			}
		}

		return tiles;
	}

	public void onPauseClick() {
		DebugLog.verbose(TAG, "onPauseClick");
		// Stops playback and restarts the idle countdown.
		stopPlayback();
		ensureIdleTimer();
		lastInteractionTime = System.currentTimeMillis();
	}

	public void onPlaybackStopped() {
		stopPlayback();
	}

	private void stopPlayback() {
		DebugLog.debug(TAG, "stop");
		// The stopped event fires only on a real playing-to-stopped change; the removal and flag
		// reset below always run.
		if (playing) {
			playbackStoppedEvent.dispatch(null);
		}

		playing = false;
		handler.removeCallbacks(timeSwitchTask);
		// Clears a batch flag that a cancelled playback may have left set, so onTileDataLoaded can
		// finish.
		momentLoading = false;
	}
	
	private void resetTileOverlay(TilePeriod period) {
		DebugLog.verbose(TAG, "resetTileOverlay: moment=%s", period);
		TileOverlayWrapper wrapper = overlays.get(getMomentKey(period));
		if (wrapper == null) {
			DebugLog.verbose(TAG, "resetTileOverlay: overlay NOT found!");
			return;
		}

		wrapper.reset();
	}

	/**
	 * The string form of a period is its identity in overlays, so it must differ between moments
	 * and stay stable.
	 */
	private static final String getMomentKey(TilePeriod period) {
		return period.toString();
	}

	private void showMomentAndSchedule(TilePeriod moment) {
		// The first switch is scheduled before the current position is reported.
		scheduleTimeMomentSwitch();
		int index = timeMoments.indexOf(moment);
		listener.showTile(moment, timeMoments.size(), index);
	}

	public List<TilePeriod> getTimeMoments() {
		// Returns the live list, which this controller clears and re-sorts.
		return timeMoments;
	}

	public int getCacheSize() {
		return tileCache.size();
	}

	public RadarLayer getRadarProduct() {
		// For UNITED_STATES, variant 0 picks one layer and any other value picks the second;
		// regions outside the four named ones fall back to the default layer.
		switch (region) {
			case UNITED_STATES:
				return variant == 0 ? RadarLayer.NWS_RADAR : RadarLayer.FORECA_NA_RADAR;
			case AUSTRALIA:
				return RadarLayer.FORECA_AUSTRALIA_RADAR;
			case JAPAN:
				return RadarLayer.FORECA_JAPAN_RADAR;
			case EU:
				return RadarLayer.FORECA_EU_RADAR;
			default:
				return RadarLayer.FORECA_PRECIP_FORECAST_15MIN;
		}
	}

	public int getLoadingCount() {
		// Reads the shared request counter reset in the constructor.
		return BaseRequest.instanceCount.get();
	}

	public void reloadCurrent() {
		resetTileOverlay(currentMoment);
	}

	public void toggleDebugOverlay() {
		// debugOverlay is null outside debug builds, so this does nothing there.
		if (debugOverlay != null)
			debugOverlay.setVisible(!debugOverlay.isVisible());
	}

	private static final String TAG = AppConstants.LOG_TAG + "::TileOverlayController";
}
