// Stand-in for com.google.android.gms.maps (Google Play services maps, not served as a jar): a
// plain map with no base map data. It keeps the camera and zoom limits, projects in Web Mercator,
// asks each visible tile overlay's TileProvider for the tiles in view (on a worker thread, as the
// real map does), keeps the fetched tiles until the overlay's cache is cleared, and draws tiles
// and markers into its MapView.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleMap implements TileOverlay.Owner {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private static final float DEFAULT_MIN_ZOOM = 2f;
    private static final float DEFAULT_MAX_ZOOM = 21f;
    /**
     * Stands for a position the provider answered with NO_TILE, so it is not asked again.
     */
    private static final Bitmap NO_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "map-tiles");
        t.setDaemon(true);
        return t;
    });
    private final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final Map<TileOverlay, Map<String, Bitmap>> tiles = new ConcurrentHashMap<>();
    private final Map<TileOverlay, Integer> generations = new ConcurrentHashMap<>();
    private final AtomicBoolean fetchQueued = new AtomicBoolean();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), DEFAULT_MIN_ZOOM, 0, 0);
    private float minZoom = DEFAULT_MIN_ZOOM;
    private float maxZoom = DEFAULT_MAX_ZOOM;
    private MapStyleOptions style;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private volatile boolean destroyed;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        view.invalidate();
        return true;
    }

    MapStyleOptions getMapStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        setCamera(target, zoom);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void setCamera(LatLng target, float zoom) {
        float z = Math.max(minZoom, Math.min(maxZoom, zoom));
        camera = new CameraPosition(target, z, 0, 0);
        view.invalidate();
        requestTiles();
        // As on the real map, the listener hears of the move after the call returns.
        mainHandler.post(() -> {
            OnCameraChangeListener l = cameraChangeListener;
            if (l != null && !destroyed) l.onCameraChange(camera);
        });
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.min(DEFAULT_MAX_ZOOM, maxZoomPreference);
        if (minZoom > maxZoom) minZoom = maxZoom;
        if (camera.zoom > maxZoom) setCamera(camera.target, maxZoom);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(DEFAULT_MIN_ZOOM, minZoomPreference);
        if (maxZoom < minZoom) maxZoom = minZoom;
        if (camera.zoom < minZoom) setCamera(camera.target, minZoom);
    }

    public void resetMinMaxZoomPreference() {
        minZoom = DEFAULT_MIN_ZOOM;
        maxZoom = DEFAULT_MAX_ZOOM;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    OnMapClickListener getOnMapClickListener() {
        return mapClickListener;
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.mapWidth(), view.mapHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("tileProvider must be set");
        }
        TileOverlay overlay = new TileOverlay(this, options);
        overlays.add(overlay);
        tiles.put(overlay, new ConcurrentHashMap<>());
        generations.put(overlay, 0);
        requestTiles();
        return overlay;
    }

    /**
     * Removes every overlay and marker.
     */
    public void clear() {
        for (TileOverlay overlay : new ArrayList<>(overlays)) {
            overlay.remove();
        }
        markers.clear();
        view.invalidate();
    }

    @Override
    public void onOverlayChanged(TileOverlay overlay, boolean cacheCleared) {
        if (cacheCleared) {
            Integer generation = generations.get(overlay);
            if (generation != null) generations.put(overlay, generation + 1);
            Map<String, Bitmap> cache = tiles.get(overlay);
            if (cache != null) cache.clear();
        }
        view.postInvalidate();
        requestTiles();
    }

    @Override
    public void onOverlayRemoved(TileOverlay overlay) {
        overlays.remove(overlay);
        tiles.remove(overlay);
        generations.remove(overlay);
        view.postInvalidate();
    }

    List<TileOverlay> getOverlays() {
        return overlays;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    Bitmap getCachedTile(TileOverlay overlay, int x, int y, int z) {
        Map<String, Bitmap> cache = tiles.get(overlay);
        if (cache == null) return null;
        Bitmap b = cache.get(key(x, y, z));
        return b == NO_BITMAP ? null : b;
    }

    /**
     * Zoom level of the tiles asked for: the camera zoom rounded down.
     */
    int tileZoom() {
        return (int) Math.floor(camera.zoom);
    }

    /**
     * Queues one pass over the visible tiles; passes asked for while one is queued are merged.
     */
    void requestTiles() {
        if (destroyed) return;
        if (fetchQueued.compareAndSet(false, true)) {
            tileExecutor.execute(() -> {
                fetchQueued.set(false);
                fetchVisibleTiles();
            });
        }
    }

    private void fetchVisibleTiles() {
        Projection projection = getProjection();
        int z = tileZoom();
        int count = 1 << z;
        double scale = projection.getWorldSize() / (Projection.TILE_SIZE * (double) count);
        double tileSize = Projection.TILE_SIZE * scale;
        int x0 = (int) Math.floor(projection.left() / tileSize);
        int x1 = (int) Math.floor((projection.left() + projection.getWidth()) / tileSize);
        int y0 = Math.max(0, (int) Math.floor(projection.top() / tileSize));
        int y1 = Math.min(count - 1, (int) Math.floor((projection.top() + projection.getHeight()) / tileSize));
        boolean fetched = false;
        for (TileOverlay overlay : overlays) {
            if (destroyed) return;
            if (!overlay.isVisible() || overlay.isRemoved()) continue;
            Map<String, Bitmap> cache = tiles.get(overlay);
            Integer generation = generations.get(overlay);
            if (cache == null || generation == null) continue;
            TileProvider provider = overlay.getTileProvider();
            for (int tx = x0; tx <= x1; tx++) {
                int x = ((tx % count) + count) % count;
                for (int y = y0; y <= y1; y++) {
                    String key = key(x, y, z);
                    if (cache.containsKey(key)) continue;
                    Tile tile = provider.getTile(x, y, z);
                    // A null answer means "not yet": the position is asked again on the next pass.
                    if (tile == null) continue;
                    Bitmap bitmap = NO_BITMAP;
                    if (tile != TileProvider.NO_TILE && tile.data != null && tile.data.length > 0) {
                        Bitmap decoded = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                        if (decoded != null) bitmap = decoded;
                    }
                    // A tile fetched before the cache was cleared is dropped.
                    if (!generation.equals(generations.get(overlay))) break;
                    cache.put(key, bitmap);
                    fetched = true;
                }
            }
        }
        if (fetched) view.postInvalidate();
    }

    private static String key(int x, int y, int z) {
        return x + "_" + y + "_" + z;
    }

    void destroy() {
        destroyed = true;
        tileExecutor.shutdownNow();
        overlays.clear();
        tiles.clear();
        markers.clear();
    }
}
