/*
 * Tracks one location by id, where the id may be the home alias resolved through the location
 * manager, and keeps its resolved LocationInfo, weather and listeners in step. Changes from the
 * resolved info, geo location info, the manager's home setting and the weather are gathered into
 * one pending LocationDelta through requestDelta, then sent as a single change event by apply.
 * Callbacks from other sources are re-posted onto the thread controller captured at construction.
 * setId must succeed before info, season or night queries are used, and dispose detaches the
 * listeners and marks the object disposed.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import rs.lib.AppLog;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.DataEvent;
import rs.lib.event.DeltaEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * Controls location and its top level entities - weather and info.
 * Fires an event when the location, its weather or its info changes.
 * Seasons are computed here as they require both LocationInfo and GeoLocationInfo.
 */
public final class Location {
    /**
     * A geo-located home stays transient for 30 minutes after its geo id was set. For example, 10
     * minutes in, updateTransient arms the timer for the remaining 1,200,000 ms.
     */
    public static long TRANSIENT_TIMEOUT_MS = 30 * 60 * 1000;
    /**
     * Alias for the home location; resolveId replaces it with the manager's home id.
     */
    public static String ID_HOME = "#home";
	public String name;
	public String clientItem;
	public LocationWeather weather;
	public EventDispatcher<Event> onChange;
    private String myId;
    /**
     * Info currently wired to onResolvedInfoChange; it is replaced whenever the resolved id
     * changes.
     */
    private LocationInfo myResolvedInfo;
    private String myResolvedId;
    private Controller myThreadController;
    private boolean myIsDisposed;
    /**
     * Pending delta shared by every change path; null means there is nothing to report.
     */
    private LocationDelta myDelta;
	private LocationManager myManager;
    private boolean myIsTransient = false;
    private RsTimer myTransientTimeout;

    /**
     * Runs when the transient period ends, so updateTransient turns the flag off and apply reports
     * transientLocation.
     */
    private final Listener<Event> onTransientTimeout = (event) -> {
        updateTransient();
        apply();
    };

    /**
     * Must run on a thread with a current controller, or it throws. It listens to geo location
     * info from the start, even before any id is set.
     */
    public Location(LocationManager manager, String name) {
		myManager = manager;
		this.name = name;
        this.clientItem = name;
		myManager.getGeoLocationInfo().onChange.add(onGeoLocationInfoChange);
		myThreadController = ControllerRegistry.instance.currentController();
        if (myThreadController == null) throw new RuntimeException("threadController is null");
		weather = new LocationWeather(this);
		onChange = new EventDispatcher<>();
        myTransientTimeout = new RsTimer(TRANSIENT_TIMEOUT_MS, 1);
        myTransientTimeout.getTickSignal().add(onTransientTimeout);
	}

    /**
     * Setting the flag first makes queued callbacks bail out. Clearing myThreadController also
     * makes isDisposed true and stops later manager events from queueing work.
     */
    public void dispose () {
        myIsDisposed = true;
		if (myResolvedInfo != null) {
			myResolvedInfo.onChange.remove(onResolvedInfoChange);
			weather.onChange.remove(onWeatherChange);
		}
        weather.onChange.remove(onWeatherChange);
        weather.dispose();
        weather = null;

        myTransientTimeout.stop();
        myTransientTimeout.getTickSignal().remove(onTransientTimeout);
        myTransientTimeout = null;

        myManager.getGeoLocationInfo().onChange.remove(onGeoLocationInfoChange);
        if(myIsListeningHomeChange) {
            myManager.onChange.remove(onLocationManagerChange);
        }
        myManager = null;
        myThreadController = null;
	}

    /**
     * Attached only while the id is the home alias. On a home or full manager change, it
     * re-resolves the home on the controller thread. If the target moved, it rebinds the info
     * listener, switches the weather and reports home and all.
     */
    private Listener<Event> onLocationManagerChange = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {

            LocationManagerDelta delta = (LocationManagerDelta)((DataEvent)e).data;
            if (!(delta.all || delta.home)) return;

            if (myThreadController == null) {
                AppLog.assertNow();
                return;
            }
            // The controller is checked again inside the task, since dispose may run before the
            // task does.
            myThreadController.callSoon(() -> {
                if (myThreadController == null) return null;
                // find location id again as home could be changed
                String resolvedId = resolveId(myId);
                // Nothing to do when home still resolves to the same place.
                if (ObjectUtils.equal(myResolvedId, resolvedId)) return null;

                // move the listener to the new resolved location
                if (myResolvedInfo != null) {
                    myResolvedInfo.onChange.remove(onResolvedInfoChange);
                }

                LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
                myResolvedId = resolvedId;
                info.onChange.add(onResolvedInfoChange);
                myResolvedInfo = info;
                if (info == null) throw new RuntimeException("info is null, id=" + myId + ", resolvedId=" + resolvedId);

                // The weather learns of the new place before the location event goes out.
                weather.onLocationSwitch();
                weather.apply();

                myDelta = requestDelta();
                myDelta.home = true;
                myDelta.all = true;
                apply();
                return null;
            });
        }
    };

    /**
     * Passing the current id does nothing. A missing info throws in debuggable builds and
     * otherwise returns silently, and an incomplete info is logged and skipped, both leaving state
     * unchanged. On success, listeners are rebound, the weather is told of the switch, and all and
     * switched go out in one event.
     */
    public void setId(String id) {
		if (id == null) throw new IllegalArgumentException("locationId is null");
		if (ObjectUtils.equal(myId, id)) return;
		String resolvedId = resolveId(id);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if(info == null && Fabric.isDebuggable()) {
            Crashlytics.setString("id", id);
            throw new IllegalStateException("info missing");
        }
        if(info == null) return;
        if(!info.isComplete()){
            AppLog.logSevere("Location.setId(), info is incomplete, id=" + resolvedId + ", skipped");
            return;
        }

		// maybe stop tracking resolved info
		if (myResolvedInfo != null) {
			// Listeners are removed before the new info is stored, so the old info stops routing
			// changes here.
			myResolvedInfo.onChange.remove(onResolvedInfoChange);
			weather.onChange.remove(onWeatherChange);
		}
		
		myId = id;
		myResolvedId = resolvedId; 
		if (myResolvedId == null) throw new RuntimeException("resolvedId is null");
		
		myResolvedInfo = info;
        // Must follow the myId assignment, since it decides from the new id whether to watch the
        // manager.
        updateHomeChangeListener();

        updateTransient();

		// report switching the location
		weather.onLocationSwitch();
		weather.apply();
		
		// continue to track new info
		weather.onChange.add(onWeatherChange);
		myResolvedInfo.onChange.add(onResolvedInfoChange);

        myDelta = requestDelta();
		myDelta.all = true;
		myDelta.switched = true;

		apply();
	}

    /**
     * Returns the info of the city of the resolved location
     */
    public LocationInfo resolveCityInfo() {
        return LocationInfoCollection.geti().get(resolveCityId(myResolvedId));
    }

    /**
     * Transient means a geo-located home whose geo id is younger than TRANSIENT_TIMEOUT_MS, and a
     * zero timestamp never counts. Only a flip of the flag marks the delta and, when turning on,
     * restarts the timer with the remaining time. Callers must call apply afterwards.
     */
    private void updateTransient(){
        boolean isTransient = false;
        long remained = -1;
        if (isGeoLocation()) {
            long timestamp = getGeoLocationInfo().getLocationIdTimestamp();
            long now = TimeUtils.getNow();
            if(timestamp != 0){
                // For example, a geo id set 5 minutes ago leaves 1,800,000 - 300,000 = 1,500,000
                // ms.
                remained = TRANSIENT_TIMEOUT_MS - (now - timestamp);
                if(remained > 0) {
                    isTransient = true;
                }
            }
        }

        if(myIsTransient != isTransient){
            myIsTransient = isTransient;
            if(isTransient) {
                if (remained <= 0) throw new RuntimeException("transientExpiredMs=" + remained);
                myTransientTimeout.setDelay(remained);
                myTransientTimeout.dispose();
                myTransientTimeout.start();
            }
            // Set on either flip, so listeners hear both the start and the end of the transient
            // period.
            requestDelta().transientLocation = true;
        }
    }

    public String getId() {
		return myId;
	}

    public String getResolvedId(){
        return myResolvedId;
    }

    /**
     * Runs on the controller thread. The weather listener is detached while the weather handles
     * the info change, and the weather's own delta is copied into the location delta instead. This
     * way info and weather changes go out in one event.
     */
    private void onLocationInfoChange(LocationInfoDelta delta) {
        updateTransient();

        requestDelta().info = delta != null;

        weather.onChange.remove(onWeatherChange);
        weather.onLocationInfoChange(delta);

        requestDelta().info = true;
        requestDelta().weather = weather.getDelta();
        weather.apply();

        weather.onChange.add(onWeatherChange);

        if (getInfo() == null) throw new RuntimeException("LocationInfo is null");

		apply();
	}

	/**
	 * True while onLocationManagerChange is attached to the manager; it keeps adds and removes
	 * balanced.
	 */
	private boolean myIsListeningHomeChange = false;
	/**
	 * Created on first use by requestSunMoonStateComputer and reused after that.
	 */
	private SunMoonStateComputer mySunMoonStateComputer;
	
	/**
	 * Returns the pending delta, creating it if needed
	 */
	public LocationDelta requestDelta () {
		if (myDelta == null) {
			myDelta = new LocationDelta();
		}
		return myDelta;
	}
	
	
	/**
	 * The delta is cleared before dispatch, so any change a listener makes during the event starts
	 * a fresh delta for a later apply. With no pending delta, nothing fires.
	 */
	public void apply() {
		if (myDelta != null) {
			DataEvent e = new DeltaEvent(Event.Companion.getChange(), myDelta);
			myDelta = null;
			onChange.dispatch(e);
		}
	}

    /**
     * Watches the manager only while the id is the home alias, since only then can a home change
     * alter the resolved id.
     */
    private void updateHomeChangeListener(){
        boolean home = ID_HOME.equals(myId);
        if (home && myManager == null) {
            AppLog.assertFailed("myManager is null");
            return;
        }

        if (myIsListeningHomeChange == home) return;
        myIsListeningHomeChange = home;
        if (home) {
            myManager.onChange.add(onLocationManagerChange);
        } else {
            myManager.onChange.remove(onLocationManagerChange);
        }

    }

	/**
	 * Defers to the controller thread and drops the call if the location was disposed in the
	 * meantime.
	 */
	private Listener<Event> onResolvedInfoChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
            LocationInfoDelta delta = (LocationInfoDelta)((DataEvent)e).data;
            if (Location.this.myThreadController == null) return;
            Location.this.myThreadController.callSoon(() -> {
                if (Location.this.myIsDisposed) return null;
                onLocationInfoChange(delta);
                return null;
            });
		}
	};

	/**
	 * Re-resolves the id at once, which can happen even before setId, and rebinds the info
	 * listener. It then queues an info change flagged as home. If no info exists for the new id,
	 * the old listener is still dropped and nothing is reported.
	 */
	private Listener<Event> onGeoLocationInfoChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
            myResolvedId = resolveId(myId);
            LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			// stop tracking info change
			if (myResolvedInfo != null) {
                myResolvedInfo.onChange.remove(onResolvedInfoChange);
            }
			
			myResolvedInfo = info;
            if(myResolvedInfo != null) {
                myResolvedInfo.onChange.add(onResolvedInfoChange);
                final LocationInfoDelta delta = (LocationInfoDelta) ((DataEvent) e).data;
                if(myThreadController != null) {
                    myThreadController.callSoon(() -> {
                        if (myIsDisposed) return null;
                        requestDelta().home = true;
                        onLocationInfoChange(delta);
                        return null;
                    });
                }
            }
		}
	};

	/**
	 * If a weather delta is already waiting, the two are not merged field by field but replaced by
	 * one marked all.
	 */
	private Listener<Event> onWeatherChange = (Event e) -> {
        LocationWeatherDelta delta = (LocationWeatherDelta)((DataEvent)e).data;
        LocationDelta locationDelta = requestDelta();
        if (locationDelta.weather != null) {
            // a weather delta is already pending, report everything as changed
            delta = new LocationWeatherDelta();
            delta.all = true;
        }
        locationDelta.weather = delta;
        apply();
	};

	public LocationInfo getInfo() {
		return LocationInfoCollection.geti().get(myResolvedId);
	}

	public Controller getThreadController () {
		return myThreadController;
	}

    /**
     * Judged by the controller being cleared, which only dispose does.
     */
    public boolean isDisposed(){
        return myThreadController == null;
    }

    /**
     * Ids other than the home alias are only normalized. The alias becomes the manager's home id,
     * with a fixed fallback id when the manager is absent or returns null.
     */
    public String resolveId(String id) {
        if (id == null) return null;
        if (ID_HOME.equals(id)) {
            if (myManager != null) {
                id = myManager.resolveHomeId();
            } else {
                AppLog.logSevere("myManager missing, default id returned");
            }
            if (id == null) {
                id = "5128581";
            }
        }
		return LocationUtil.normalizeId(id);
	}
	
	public boolean isHome(){
		return ObjectUtils.equal(ID_HOME, myId);
	}
	
	public boolean isGeoLocation() {
		return ObjectUtils.equal(ID_HOME, myId) && myManager.isGeoLocationEnabled();
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return myManager.getGeoLocationInfo();
	}

	public String getProviderId(String requestId) {
		return myManager.findProviderId(getId(), requestId);
	}

    public String resolveProviderId(String requestId) {
        return myManager.resolveProviderId(getId(), requestId);
    }

	/**
	 * A geo-located home prefers the geo info's season; otherwise, or when that season is null,
	 * the resolved info's season is used.
	 */
	public String getSeasonId() {
		if (isGeoLocation()) {
			String s = getGeoLocationInfo().getSeasonId();
			if (s != null) return s; 
		}
		
		return getInfo().getSeasonId();
	}

	/**
	 * Moves the shared computer to timeGmt as a side effect. It needs a resolved info, so setId
	 * must have succeeded first.
	 */
	public boolean isNightAtGmt(long timeGmt) {
		SunMoonStateComputer c = requestSunMoonStateComputer();
		c.setTime(timeGmt);
		
		// night when the sun is below the horizon
		return c.getSunPosition(myResolvedInfo.getEarthPosition()).elevation < 0;
	}
	
	public SunMoonStateComputer requestSunMoonStateComputer() {
		if (mySunMoonStateComputer == null) {
			mySunMoonStateComputer = new SunMoonStateComputer();
		}
			
		return mySunMoonStateComputer;
	}

	public LocationManager getManager() {
		return myManager;
	}

    public boolean isTransient(){
        return myIsTransient;
    }

    /**
     * A missing info is logged to Crashlytics and gives null. When the server info has no city id,
     * the location id itself is returned.
     */
    public static String resolveCityId (String locationId) {
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info == null) {
            Crashlytics.setString("locationId", locationId);
            Crashlytics.logException(new IllegalStateException("location not found for id"));
            return null;
        }
        String cityId = info.getServerInfo().getCityId();
        if(cityId != null){
            return cityId;
        }
        return locationId;
    }
}
