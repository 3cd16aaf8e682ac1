package yo.lib.model.location.weather;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.defer.Controller;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskStartEvent;
import rs.lib.time.TimeUtils;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;
import rs.lib.AppLog;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

/**
 * Weather model taking care of keeping weather already resolved for the timestamp now.
 */
public final class CurrentWeather {

    /**
     * Age of the weather after which weather is considered expired.
     */
    private static final long DEFAULT_EXPIRATION_AGE_SEC = 3*60*60;

    /**
     * Age of the weather after which weather is considered expired - for the Presentation Safe mode.
     */
    private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8*60*60;

    /**
     * Age of the weather after which weather is considered expired - for Personal Weather Stations.
     */
    private static final long PWS_EXPIRATION_AGE_SEC = 80*60;

    private static final String LOG_TAG = "CurrentWeather";

    /**
     * Forwards load tasks launched within {@link WeatherManager} for the current weather
     * of this location to onNewTask.
     */
    public Listener onLoadTaskLaunch = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            if(myLocation == null) return;
            WeatherLoadTask wlt = (WeatherLoadTask) ((TaskStartEvent)e).getTask();
            WeatherRequest request = wlt.getRequest();
            String locationId = request.getLocationId();
            String requestId = request.getRequestId();
            String providerId = request.getProviderId();
            // Only tasks for this location's resolved id, the "current" request and the provider
            // chosen for "current" are forwarded.
            boolean ok = ObjectUtils.equal(locationId, getResolvedId());
            ok = ok && ObjectUtils.equal(requestId, "current");
            ok = ok && ObjectUtils.equal(providerId, myLocation.getProviderId("current"));
            if(!ok) return;
            TaskStartEvent event = new TaskStartEvent(wlt);
            onNewTask.dispatch(event);
        }
    };

    /**
     * Called by {@link WeatherCache} when a weather record changes.
     * Updates the weather when the record is the current weather of this location.
     */
    private Listener onWeatherChange = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            WeatherCache.WeatherChangeEvent event = (WeatherCache.WeatherChangeEvent)e;
            String locationId = event.locationId;
            String requestId = event.requestId;

            // A callback from the cache after dispose has released the location fails here rather
            // than being ignored.
            if (myLocation == null) {
                throw new RuntimeException("myLocation is null");
            }

            if(myLocation.isDisposed()) return;

            // The id check runs on the location thread, after a possible location switch has been
            // applied.
            myThreadController.callSoon(() -> {
                if(myIsDisposed) return null;
                boolean ok = ObjectUtils.equal(locationId, getResolvedId()) && ObjectUtils.equal(requestId, "current");
                if(ok) update();
                return null;
            });
        }
    };

    private Listener onGlobalProviderChange = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            myThreadController.callSoon(() -> {
                if(myIsDisposed) return null;
                // A location without an id has nothing to request.
                if(myLocation.getId() == null) return null;
                myAutoUpdater.setRequest(createRequest());
                update();
                DataEvent event = new DataEvent(Event.Companion.getChange(), new Object());
                onChange.dispatch(event);
                // The reload is queued one frame later on the main thread and skipped if dispose
                // has released the location by then.
                Engine.getInstance().mainThreadController.callNextFrame(() -> {
                    if(myLocation != null) reload(false);
                    return null;
                });
                return null;
            });
        }
    };

    /**
     * Called when this moment weather has become too old.
     */
    private Listener tickExpired = (e) -> { setExpired(true); };

    /**
     * The object of the model.
     */
    public MomentWeather weather;

    /**
     * If <code>true</code>, then the longer presentation safe expiration age is used.
     * By default <code>false</code>
     */
    public boolean presentationSafeExpirationAge = false;
    private boolean myIsDisposed;
    private WeatherUpdater myAutoUpdater;
    private Location myLocation;
    private Controller myThreadController;
    private RsTimer myExpirationTimer;
    private boolean myIsAutoUpdate = false;
    private boolean myIsExpired = false;
    private WeatherLink myWeatherLink;
    private String myLastResponseProviderId;
    /**
     * @see #setProviderId(String)
     */
    private String myProviderId;
    private JSONObject myDebugJson;

    public EventDispatcher onChange;

    public EventDispatcher onNewTask;

    public CurrentWeather(Location location) {
        myLocation = location;
        myThreadController = location.getThreadController();
        weather = new MomentWeather();

        myExpirationTimer = new RsTimer(1000, 1);
        myExpirationTimer.getTickSignal().add(this.tickExpired);
        myWeatherLink = new WeatherLink();
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "current/" + myLocation.name;

        WeatherManager wm = WeatherManager.geti();

        wm.onNewTask.add(this.onLoadTaskLaunch);
        wm.getCache().onWeatherChange.add(this.onWeatherChange);
        wm.onProviderChange.add(this.onGlobalProviderChange);

        onChange = new EventDispatcher();
        onNewTask = new EventDispatcher();
    }

    public void dispose() {
        // The flag is set at once so queued location thread calls return; the updater and
        // references are released one frame later on the main thread, where update and reload
        // callbacks check for a null location.
        myIsDisposed = true;

        myExpirationTimer.stop();

        WeatherManager wm = WeatherManager.geti();
        wm.onNewTask.remove(onLoadTaskLaunch);
        wm.getCache().onWeatherChange.remove(onWeatherChange);
        wm.onProviderChange.remove(onGlobalProviderChange);
        Engine.getInstance().mainThreadController.callNextFrame(() -> {
            myAutoUpdater.dispose();
            myAutoUpdater = null;
            myLocation = null;
            myThreadController = null;
            return null;
        });
    }

    /**
     * Location changed so we need to update our auto update request
     */
    public void onLocationChange() {
        WeatherRequest request = createRequest();
        myAutoUpdater.setRequest(request);
        update();
    }

    /**
     * Creates and returns weather request representing what this instance represents: sub weather of the Location.
     */
    public WeatherRequest createRequest() {
        WeatherRequest result = myLocation.getManager().createWeatherRequest(myLocation.getId(), "current", myProviderId);
        result.clientItem = myLocation.clientItem;
        return result;
    }


    /**
     * Reloads the current weather, reusing a running load task with the same request details.
     * @param force if <code>true</code>, local and server caches are ignored and the request is marked as manual.
     * @return WeatherLoadTask which is reloading the weather, or null when there is no server
     */
    public WeatherLoadTask reload(boolean force) {
        // Without a server no load is started.
        if(YoServer.geti() == null) {
            return null;
        }

        WeatherRequest request = createRequest();
        request.ignoreLocalCache = force;
        request.ignoreServerCache = force;
        request.manual = force;
        WeatherManager wm = WeatherManager.geti();

        // search for the existing reload task with the same request details
        WeatherLoadTask loadTask = wm.findWeatherTask(request.getLocationId(), "current", request.getProviderId());

        if(loadTask == null) {
            loadTask = new WeatherLoadTask(request);
            loadTask.setName(loadTask.getName() + ", from MetarCurrentWeather.post()");
            loadTask.start();
        }
        return loadTask;
    }

    /**
     * This is called on each weather update and on the moment when weather ages
     */
    private void updateExpired() {
        // The flag and the timer are reset first, so a weather with no update time or with a
        // future update time is never reported as expired.
        setExpired(false);
        myExpirationTimer.stop();
        MomentWeather w = getWeather();
        long updateTime = w.updateTime.value;

        // An update time of 0 means there is no weather to age; no timer is started.
        if(updateTime == 0) return;
        long now = TimeUtils.getNow();
        // Age in whole seconds, truncated: 5999 ms ago gives 5; a negative result means the update
        // time lies ahead of the device clock.
        long ageSeconds = (long)((now - updateTime)/1000f);

        boolean valid = ageSeconds >= 0;

        // weather received from the future is ignored
        if(!valid) return;

        long expireInSeconds = presentationSafeExpirationAge ? PRESENTATION_SAFE_EXPIRATION_AGE_SEC : DEFAULT_EXPIRATION_AGE_SEC;
        StationInfo stationInfo = myLocation.getInfo().getStationInfo();
        if(stationInfo != null) {
            // A personal weather station uses the shortest limit, 80 minutes, even when the
            // presentation safe age is on.
            if(stationInfo.isPws()) {
                expireInSeconds = PWS_EXPIRATION_AGE_SEC;
            }
        }
        // Example: a 3 hour limit (10800 s) and an age of 10000 s leave 800 s, so the timer fires
        // in 801000 ms; the extra second makes sure the age has passed the limit on the tick.
        long expireDeltaSeconds = expireInSeconds - ageSeconds;
        if(expireDeltaSeconds < 0) {
            setExpired(true);
        }  else {
            long delay = expireDeltaSeconds * 1000 + 1000;
            myExpirationTimer.setDelay(delay);
            myExpirationTimer.setResetOnStart(1);
            myExpirationTimer.start();
        }
    }

    public void setExpired(boolean value) {
        if(myIsExpired == value) return;
        myIsExpired = value;
        DataEvent e = new DataEvent(Event.Companion.getChange(), new Object());
        onChange.dispatch(e);
    }

    public boolean isExpired() {
        return myIsExpired;
    }

    /**
     * The update runs on the main thread on the next frame, only while the location is still held.
     */
    private void update() {
        Engine.getInstance().mainThreadController.callNextFrame(() -> {
            if (myLocation != null) mainUpdate();
            return null;
        });
    }

    /**
     * Requests the best weather record from the cache and applies it when it is ready.
     */
    private void mainUpdate() {
        if(AppLog.interstitialLogging) {
            AppLog.log(LOG_TAG + ".mainUpdate(), resolvedId=" + getResolvedId());
        }

        LocationManager locationManager = myLocation.getManager();
        if (myLocation.isGeoLocation()) {
            locationManager.findBestTransientWeatherRecord(true, "current", new OnBestWeatherRecordReady());
        } else {
            WeatherRequest request = createRequest();
            WeatherManager.geti().getCache().asyncRequestRecord(request, new OnBestWeatherRecordReady());
        }
    }

    private class OnBestWeatherRecordReady implements WeatherCacheRecord.Callback {
        @Override
        public void run(WeatherCacheRecord weatherModel) {
            // The callback may arrive after dispose has released the location.
            if(myLocation == null) return;
            if(AppLog.interstitialLogging){
                String locationId = myLocation.getResolvedId();
                String citem = myLocation.clientItem;
                AppLog.log(LOG_TAG + ".mainUpdate.callback(), locationResolvedId=" + locationId + ", citem=" + citem + ", record.expired="+(weatherModel != null ? weatherModel.isExpired() : "null"));
            }
            if(myLocation == null) return;
            updateOnCacheRecordReady(weatherModel);
        }
    };

    private void updateOnCacheRecordReady(WeatherCacheRecord record) {

        // When debug JSON is set it replaces whatever record the cache returned.
        if(myDebugJson != null) {
            CurrentWeatherRecord r = new CurrentWeatherRecord("debug", "debug", "debug");
            r.readWeatherJson(myDebugJson);
            record = r;
        }

        // the record is cloned before it is passed to the thread controller
        final WeatherCacheRecord r = record != null ? (WeatherCacheRecord)record.clone() : null;

        myThreadController.callSoon(() -> {
            // Both this object and its location may be disposed before the queued call runs.
            if(myIsDisposed || myLocation.isDisposed()) return null;
            threadOnCacheRecordReady(r);
            return null;
        });
    }

    private void threadOnCacheRecordReady(WeatherCacheRecord record) {
        yo.lib.model.weather.model.CurrentWeatherRecord wm = null;
        // Only a loaded record of type CurrentWeatherRecord is applied; any other loaded type is
        // reported, and the weather is then cleared.
        if(record != null && record.isWeatherLoaded()) {
            if(record instanceof yo.lib.model.weather.model.CurrentWeatherRecord) {
                wm = (CurrentWeatherRecord)record;
            }
            else if(record.isWeatherLoaded()) {
                Crashlytics.setString("weatherModel", record.toString());
                Crashlytics.logException(new IllegalStateException("weatherModel is not CurrentWeatherRecord"));
            }
        }

        // Clearing also resets the expiration state and tells listeners about the change.
        if(wm == null) {
            weather.clear();
            updateExpired();
            DataEvent e = new DataEvent(Event.Companion.getChange(), new Object());
            onChange.dispatch(e);
        }
        else {
            myLastResponseProviderId = wm.weather.providerId;
            weather.setContent(wm.weather);
            TaskError error = record.getError();
            if(error != null) {
                weather.setError(error);
            }

            weather.apply();

            myWeatherLink = wm.weather.link;

            // The expiration is computed again from the new update time before listeners are told
            // about the change.
            updateExpired();

            DataEvent e = new DataEvent(Event.Companion.getChange(), new Object());
            onChange.dispatch(e);
        }
    }

    //////////////////////////////
    // more "official" model part
    //////////////////////////////

    /**
     * Turns the automatic weather update on or off.
     */
    public void setAutoUpdate(final boolean value) {
        // Repeated calls with the same value do nothing; the updater is switched on the main
        // thread on the next frame.
        if(myIsAutoUpdate == value) return;
        myIsAutoUpdate = value;
        Engine.getInstance().mainThreadController.callNextFrame(() -> {
            if(myAutoUpdater != null) myAutoUpdater.run(value);
            return null;
        });
    }

    /**
     * The weather associated with this location.
     */
    public MomentWeather getWeather() {
        return weather;
    }

    /**
     *
     * @return <code>true</code> if weather is loaded
     */
    public boolean have() {
        return weather.have;
    }

    public String resolveProviderId() {
        return myLocation.resolveProviderId("current");
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    public long getUpdateTime() {
        return weather.updateTime.value;
    }

    private String getResolvedId() {
        return myLocation.getResolvedId();
    }

    public String getLastResponseProviderId() {
        return myLastResponseProviderId;
    }

    /**
     * Returns the object which updates the weather automatically.
     */
    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * Sets the provider id used in the weather requests of this location.
     * The weather is updated when the id changes.
     */
    public void setProviderId(String id) {
        // An equal id, including null for null, triggers no update.
        if(ObjectUtils.equal(myProviderId, id)) return;
        myProviderId = id;
        update();
    }

    public void setDebugJson(JSONObject json) {
        myDebugJson = json;
        update();
    }

    @Override
    public String toString() {
        return "provider=" + myLastResponseProviderId +
                "\nexpired=" + isExpired() + "\n" +
                weather.toString();
    }
}
