/*
 * Turns tile downloads into requests from a factory and submits them to a request manager. Each
 * request is tracked in a pending map keyed by the tile cache key until the manager reports
 * completion. setLoader and setCapsLoader must be called before download or loadCapabilities.
 * setLoader routes completions into onTileLoaded, which drops the pending entry and forwards the
 * result to the listener. Capabilities loads share a single in-flight request. After dispose, tile
 * results and capabilities callbacks are ignored.
 */
package yo.radar.tile.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import yo.radar.common.DebugLog;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.tile.RadarLayer;
import yo.radar.tile.RadarTile;
import yo.radar.tile.cache2.BaseRequest;
import yo.radar.tile.cache2.RequestManager;
import yo.radar.tile.cache2.TileRequest;
import yo.radar.tile.cache2.TileRequestFactory;

public class TileDownloaderImpl implements TileDownloader {

    // Target layer to load
    private RadarLayer layer = RadarLayer.FORECA_PRECIP_FORECAST;

    // Request manager
    private RequestManager loader;

    // Request factory
    private TileRequestFactory capsLoader;

    // Pending requests by tile key
    private Map<String, BaseRequest> pending = new ConcurrentHashMap<>();

    // Load listener
    private TileDownloadListener listener;

    // How many async loads taking place
    private AtomicInteger counter = new AtomicInteger();

    private BaseRequest capsRequest;

    // Set to stop pending loads
    private volatile boolean disposed;

    public void dispose() {
        // disposed is set first, so results arriving during or after shutdown are dropped by
        // onTileLoaded and by the capabilities callback.
        this.disposed = true;
        this.listener = null;

        loader.dispose();
        pending.clear();
        counter.set(0);
    }

    @Override
    public void download(RadarTile tile) {
        TileRequest request = capsLoader.createRequest(tile);
        // The key is recorded before submit, so a completion that arrives immediately still finds
        // it instead of being ignored.
        pending.put(keyOf(tile), request);
        counter.incrementAndGet();

        loader.submit(request);
    }

    @Override
    public boolean isCached(RadarTile tile) {
        // True only between download and the matching completion, while the tile's key sits in
        // pending.
        return pending.containsKey(keyOf(tile));
    }

    @Override
    public void setListener(TileDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadCapabilities(CapabilitiesCallback callback) {
        boolean capsLoading = capsRequest != null;
        DebugLog.verbose("TileDownloaderImpl","loadCapabilities: capsLoading=%b",capsLoading);
        // A capabilities request is already in flight: listeners are replaced by this one and no
        // new request starts.
        if(capsLoading) {
            capsRequest.callbacks.removeAll();
        } else {
            capsRequest = capsLoader.createCapabilitiesRequest(layer);
        }
        // The callback reads the data and clears capsRequest before notifying, so the next
        // loadCapabilities starts a fresh request.
        capsRequest.callbacks.add(e -> {
            CapabilitiesData capsData = (CapabilitiesData) capsRequest.getData();
            capsRequest = null;
            if(!disposed)
                callback.onCapabilities(capsData);
        });
        if(!capsLoading)
            capsRequest.load();
    }

    private static String keyOf(RadarTile tile) {
        // The cache key includes the layer, so the same tile on two layers has its own pending slot.
        return TileCacheImpl.keyOf(tile);
    }


    public void setLayer(RadarLayer layer) {
        this.layer = layer;
    }

    public void setLoader(RequestManager loader) {
        this.loader = loader;
        this.loader.setListener(tile -> onTileLoaded(tile));
    }


    // Request load completion
    private synchronized void onTileLoaded(TileRequest result) {
        // Synchronized so each result's pending removal and listener call run one at a time. A
        // result whose key is not pending, such as a repeated completion, is ignored.
        if(disposed)
            return;

        String key = keyOf(result.getTile());
        if(pending.containsKey(key)) {
            pending.remove(key);

            // Only cacheable results decrement the in-flight counter, and a count below zero
            // throws.
            if(result.isCacheable()) {
                counter.decrementAndGet();
                if(counter.get() < 0)
                    throw new RuntimeException("counter negative "+counter.get());
            }


            if(listener!=null)
                listener.onTileFinished(result);
        }
    }

    public void setCapsLoader(TileRequestFactory capsLoader) {
        this.capsLoader = capsLoader;
    }
}
