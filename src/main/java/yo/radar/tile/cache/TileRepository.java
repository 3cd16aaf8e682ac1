package yo.radar.tile.cache;

import java.util.List;

import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.tile.RadarTile;
import yo.radar.tile.cache2.TileRequest;

/**
 * Logic how to locate target tile and load missing images as needed.
 */
public class TileRepository {

    private static final String TAG = AppConstants.LOG_TAG+"::TileRepository";

    // Capabilities data
    private CapabilitiesData capabilities;

    private TileZoomer zoomer;
    private TileCache cache;
    private TileDownloader downloader;

    // Placeholders for empty and missing tiles
    private byte[] emptyTileData;
    private byte[] unavailableTileData;

    // External listener to respond
    private TileLoadListener listener;

    // Set to mark as disposed
    private boolean disposed;

    // Child index with last tile requests
    private ChildTileIndex index = new ChildTileIndex();

    // Cache hit counter used by debug code
    private int fallbackCount;

    // Zoom of loaded parent tiles - tiles of higher zooms are zoomed from them
    private int zoomThreshold = 4;

    // Max zoom level
    private int maxZoom = 9;

    private boolean logEnabled = DebugLog.enabled;

    // Debug: simulate empty tiles on even millis
    private boolean simulateEmpty = false;

    // Debug: replace ready tiles with placeholders
    private boolean useZoomed = false;

    // Download tiles flag
    private boolean enabled = true;

    // ============== Listener ====================================================================



    public interface CapabilitiesListener {

        void onCapabilities(CapabilitiesData capsData);
    }


    /**
     * Notifies the listener if a ready tile of the same resolution is available.
     */
    public void requestTile(RadarTile param, TileLoadListener listener) {
        TileEntry tile = getTile(param);
        // Only reports synchronously when a ready tile of matching resolution is already cached;
        // otherwise the listener waits for a download.
        if(tile!=null && tile.state == TileEntry.STATE_READY && param.isHighRes()==tile.tile.isHighRes())
            listener.onTileLoaded(tile);
    }


    /**
     * Find cached entry or issue download
     */
    public synchronized TileEntry getTile(RadarTile param) {
        // Parent search runs even on a cache hit because the return rule below depends on it.
        TileEntry result = cache.get(param);
        RadarTile parent = findCachedParent(param);
        boolean cachedParentFound = parent!=null;

        if(result!=null) {
            if(this.useZoomed) {
                // limit number of recently found tiles and make them placeholders
                // to test error fallback
                int fixFallbackCount = 2;
                fallbackCount++;
                if(fallbackCount % fixFallbackCount == 0) {
                    fallbackCount = 0;
                    return new TileEntry(param, TileEntry.STATE_PLACEHOLDER, unavailableTileData);
                }
            }
            // Cache keys include the layer, so an entry from another layer indicates mismatched
            // keys.
            if(result.tile.getLayer() != param.getLayer())
                throw new Error("Found tile from other layer!!!");

            // Return cached tile if it is ready with sufficient resolution
            if((result.isReady() &&
                (result.tile.isHighRes() ||
                 (param.isHighRes()==result.tile.isHighRes())))
                ||
                (!cachedParentFound && !result.isLoading())
                    )
                return result;
        }

        // If cache found parent tile - immediately return zoomed entry even if we need to reload it
        if(cachedParentFound && !param.isHighRes()){
            TileEntry cachedParent = cache.get(parent);
            // findCachedParent only returns ready parents, so this branch is normally taken.
            if(cachedParent.isReady()) {
                result = zoomer.zoomTile(param,cachedParent);
                if(result != null)
                    storeTile(result);
            } else {
                // Parent is not ready - return placeholder
                result = new TileEntry(param,TileEntry.STATE_PLACEHOLDER,unavailableTileData);
            }
            if(result==null) {
                logDebug("getTile: problem creating zoomed tile %s for %s",param);
            }
        }

        // Downloads when no ready parent exists, or always for high-res requests, which are never
        // zoomed.
        if(!cachedParentFound || param.isHighRes()){
            // Modify load param and update status
            RadarTile loadParam;
            // Zooms at or below zoomThreshold are fetched directly; deeper ones fetch their
            // zoomThreshold ancestor instead.
            if(param.isHighRes() || param.getZoom()<=zoomThreshold) {
                loadParam = param;
            } else {
                // Notify about requested tile and issue parent tile load
                listener.onTileRequested(param);

                // Issue request and update tile param
                loadParam = parentTileOf(param);

                // Put child to the index for future load
                index.addChild(loadParam,param);
            }

            // Get tile async
            if(!downloader.isCached(loadParam)) {
                DebugLog.verbose(TAG,"downloadTile: %s",loadParam);
                listener.onTileRequested(loadParam);
                downloader.download(loadParam);
            }

            // Create placeholder entry to return while cache loads
            if(result==null)
                result = new TileEntry(param,TileEntry.STATE_LOADING,emptyTileData);

            // Store entry if nothing usable is cached
            TileEntry searchResult = cache.get(result.tile);
            // Never overwrites a ready or loading entry with the loading placeholder.
            if(searchResult == null || searchResult.isPlaceholder()) {
                storeTile(result);
            }
        }

        // In debug mode fake good tiles to see if app survives re-loading and will be OK
        if(useZoomed) {
            if (result!= null && result.state == TileEntry.STATE_READY) {
                result = new TileEntry(param, TileEntry.STATE_PLACEHOLDER, unavailableTileData);
            }
        }

        return result;
    }

    private RadarTile findCachedParent(RadarTile param) {
        RadarTile result = null;
        // Only tiles deeper than zoomThreshold have parents to search.
        boolean searchParent = param!=null && param.getZoom() > zoomThreshold;
        if(searchParent) {
            int from = param.getZoom();
            TileEntry cachedParent = null;
            // Walks from the nearest ancestor downward, so the closest ready parent wins; with
            // zoomThreshold 4 the search stops at zoom 3.
            for(int zoom = from - 1; zoom >= zoomThreshold - 1; zoom--) {
                result = zoomer.parentOf(param,zoom);
                cachedParent = cache.get(result);
                if(cachedParent!=null && cachedParent.isReady())
                    return result;
            }
        }
        return null;
    }

    private RadarTile parentTileOf(RadarTile param) {
        return zoomer.parentOf(param,zoomThreshold);
    }

    public void setCache(TileCache cache) {
        this.cache = cache;
    }

    public void setZoomer(TileZoomer zoomer) {
        this.zoomer = zoomer;
    }

    public void setDownloader(TileDownloader downloader) {
        // Detaches the old downloader so its completions no longer reach this repository.
        if(this.downloader!=null) {
            this.downloader.setListener(null);
        }
        this.downloader = downloader;
        if(this.downloader!=null) {
            this.downloader.setListener(request -> onRequestFinished(request));
        }
    }

    private void onRequestFinished(TileRequest request) {
        DebugLog.verbose(TAG,"onRequestFinished: %s",request);

        boolean success = request.isSuccess();
        byte[] data = request.getData();
        RadarTile resultTile = request.getTile();

        // Extract any children of this tile
        List<RadarTile> childTiles;
        synchronized (this){
            childTiles = index.getChildren(resultTile);
        }

        // Return tiles
        resultTile.setHighRes(true);
        TileEntry mainEntry = createTile(success,data,resultTile);
        boolean multiple = childTiles != null && !childTiles.isEmpty();

        // Respond main tile
        if(listener!=null) {
            listener.onTileLoaded(mainEntry);
        }

        // Child tiles must be created even if master empty
        if(multiple) {
            for(int i = 0;i<childTiles.size();i++) {
                RadarTile childParam = childTiles.get(i);
                TileEntry childTile = createTile(success,null,childParam);

                // Children are only zoomed from real, successful parent data; otherwise they stay
                // placeholders.
                if(data!=null && data.length>0) {
                    // Update locally cached entry
                    if(success) {
                        // Removes the stale child entry so the freshly zoomed tile replaces it.
                        evictTile(childParam);

                        // Reads the parent back from cache, where createTile has just stored it.
                        TileEntry fromCache = cache.get(resultTile);
                        childTile = zoomer.zoomTile(childParam, fromCache);

                        storeTile(childTile);
                    }
                }

                // Respond zoomed tile
                if(listener!=null) {
                    listener.onTileLoaded(childTile);
                }
            }
            // Children are dropped after one delivery; a later parent load will not re-notify
            // them.
            synchronized (this){
                index.removeChildren(resultTile);
            }
        }
    }

    private TileEntry createTile(boolean success, byte[] data, RadarTile tile) {
        // Failed or empty downloads fall back to the unavailable-tile image as a placeholder.
        boolean entryValid = success && data!=null && data.length>0;
        byte[] resultData = data;
        if(!entryValid) {
            resultData = unavailableTileData;
            entryValid = false;
        }

        // Let's simulate currently 50% empty tiles
        if(simulateEmpty) {
            if(System.currentTimeMillis() % 2 == 0) {
                resultData = unavailableTileData;
                entryValid = false;
            }
        }
        // Skips storing when even the placeholder image is missing or empty.
        boolean storeEntry = resultData != null && resultData.length>0;
        TileEntry result = new TileEntry(tile,resultData);
        if(entryValid) {
            result.timestamp = System.currentTimeMillis();
            result.state = TileEntry.STATE_READY;
        } else {
            result.state = TileEntry.STATE_PLACEHOLDER;
        }

        // Store only data entries
        if(storeEntry) {
            storeTile(result);
        }
        return result;
    }

    private synchronized void storeTile(TileEntry entry) {
        cache.put(entry);
    }

    public void setEmptyTileData(byte[] data){
        emptyTileData = data;
    }

    public void setUnavailableTileData(byte[] data) {
        this.unavailableTileData = data;
    }

    /**
     * Set main listener to respond on finished tile loads
     */
    public void setListener(TileLoadListener listener) {
        this.listener = listener;
    }

    public void loadCapabilities(final CapabilitiesListener callback) {
        downloader.loadCapabilities(data -> {
            if(!disposed) {
                setCapabilities(data);
                callback.onCapabilities(data);
            }
        });
    }

    private void setCapabilities(CapabilitiesData capabilities){
        this.capabilities = capabilities;
    }

    // ============== Utility =====================================================================

    public void dispose(){
        disposed = true;
    }

    public boolean isCached(RadarTile tile) {
        TileEntry e = getCachedTile(tile);
        return e != null && e.state == TileEntry.STATE_READY;
    }

    public int getZoomThreshold() {
        return zoomThreshold;
    }

    public CapabilitiesData getCapabilities(){
        return capabilities;
    }

    private void logDebug(String format, Object... args) {
        if(logEnabled)
            DebugLog.error(TAG, format, args);
    }

    public TileEntry getCachedTile(RadarTile tile) {
        return cache.get(tile);
    }

    public void evictTile(RadarTile tile) {
        cache.remove(tile);
    }
}
