/*
 * Keeps one process-wide in-memory map of tile entries and empties it once keepTime has passed
 * since initTime. Entries are keyed by a string built from coordinates, zoom, period and layer.
 * setKeepTime should come before setInitTime and clearWhenExpired, because both compare elapsed
 * time against keepTime. clearWhenExpired either clears at once or starts a timer whose tick calls
 * clearCache, and clearCache detaches that timer before emptying the map.
 */
package yo.radar.tile.cache;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import yo.radar.common.DebugLog;
import yo.radar.tile.RadarTile;

/**
 * Weather tile cache implementation
 */
public class TileCacheImpl implements TileCache {

    private static TileCacheImpl instance;

    private RsTimer timer; //Timer to clear cache
    private long initTime; //initialization time for cache
    private long keepTime; //how much time to keep local cache

    /**
     * One listener instance is both added to and removed from the tick signal, which lets
     * cancelClear detach it.
     */
    private Listener<Event> timerListener = e -> clearCache();

    public interface EntryPredicate {
        boolean test(TileEntry entry);
    }

    public static synchronized TileCacheImpl getInstance(){
        if(instance == null){
            instance = new TileCacheImpl();
        }
        return instance;
    }

    // RadarTile cache mapper
    private Map<String, TileEntry> entries = new ConcurrentHashMap<>();

    private TileCacheImpl(){
    }

    @Override
    public synchronized TileEntry get(RadarTile tile) {
        return entries.get(keyOf(tile));
    }

    @Override
    public synchronized void put(TileEntry entry){
        String key = keyOf(entry.tile);
        entries.put(key, entry);
    }

    @Override
    public void remove(RadarTile tile) {
        entries.remove(keyOf(tile));
    }

    public static String keyOf(RadarTile tile) {
        // Locale.US keeps the digits ASCII on any device locale; for example, tile (3,1) at zoom 4
        // yields a key starting "3_1_4_", followed by period, provider and layer id.
        return String.format(Locale.US, "%d_%d_%d_%s_%d_%d",
                tile.getX(), tile.getY(), tile.getZoom(), tile.getPeriod().toString(), tile.getLayer().getProvider(), tile.getLayer().getLayerId());
    }

    public void setKeepTime(long keepTime) {
        DebugLog.verbose("TileCacheImpl","setTileCacheKeepTime: %d", TimeUnit.MILLISECONDS.toSeconds(keepTime));
        this.keepTime = keepTime;
    }

    /**
     * Update initialization time - if cache is invalid clear cache
     */
    public void setInitTime(long initTime){
        DebugLog.verbose("TileCacheImpl","setInitTime: initTime=%d, prev=%d",initTime,this.initTime);

        // A zero initTime means none has been recorded, so the first call just stores it. Later,
        // with keepTime 600000 ms and a new time 300000 ms after the old one, the call returns
        // leaving both the cache and the old initTime in place. A gap of 600000 ms or more clears
        // the cache and records the new time.
        if(this.initTime!=0){
            boolean valid = initTime-this.initTime < this.keepTime;
            DebugLog.verbose("TileCacheImpl","setInitTime: cache valid=%b",valid);
            if(valid)
                return;
            else
                clearCache();
        }
        this.initTime = initTime;
    }

    public long getInitTime() {
        return initTime;
    }

    public void cancelClear() {
        DebugLog.verbose("TileCacheImpl","cancelClear");
        if(timer!=null) {
            DebugLog.verbose("TileCacheImpl","cancelClear: stopping timer");
            timer.stop();
            timer.getTickSignal().remove(timerListener);
            timer = null;
        }
    }

    public void clearWhenExpired() {
        long diffTime = System.currentTimeMillis()-initTime;
        long time = keepTime - diffTime;
        if(time<=0){
            DebugLog.verbose("TileCacheImpl","clearWhenExpired: clearing now ...");
            clearCache();
        } else {
            // If initTime is now or in the future, the delay is capped to exactly keepTime instead
            // of keepTime plus the negative gap.
            if(diffTime<=0)
                time = keepTime;
            DebugLog.verbose("TileCacheImpl","clearWhenExpired: clear after %d sec",TimeUnit.MILLISECONDS.toSeconds(time));

            // create timer
            timer = new RsTimer(time,1);
            // The tick runs clearCache, which in turn stops this timer and clears the field.
            timer.getTickSignal().add(timerListener);
            timer.start();
        }
    }

    public void clearCache() {
        DebugLog.verbose("TileCacheImpl","clearCacheAndCancelTimer: items=%d",entries.size());
        cancelClear();
        entries.clear();
    }

    public void removeEntries(EntryPredicate predicate) {
        // ConcurrentHashMap iterators tolerate removal during the loop, so matching entries can be
        // deleted while iterating.
        for (String key : entries.keySet()) {
            if (predicate.test(entries.get(key))) {
                entries.remove(key);
            }
        }
    }

    public int size() {
        return entries.size();
    }
}
