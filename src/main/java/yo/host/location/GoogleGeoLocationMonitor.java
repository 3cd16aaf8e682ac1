/*
 * Base class for a location monitor: subclasses supply platform tracking through the three
 * abstract hooks and pass new fixes to onLocationChanged. Watching stays on while requestWatching
 * calls outnumber releases or any GeoLocationRequestTask is registered, and tracking also listens
 * to environment state changes. A fix more than 1 km from the stored geo location, or from a
 * pending download's fix, starts a download of myLocation through the foreground or tablet-only
 * background downloader. Results arrive in onLocationInfoKnown, which updates the visited-id list,
 * the stored GeoLocationInfo, locationInfoSignal and each registered request task.
 */
package yo.host.location;

import android.content.Context;
import android.location.Location;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

import yo.host.FeatureFlags;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;

public abstract class GoogleGeoLocationMonitor implements IGeoLocationMonitor {
    public static boolean debug = false;
    /**
     * When set, the static fake coordinates replace real ones in distance checks and in foreground
     * download requests.
     */
    public static boolean useFakeLocation = false;
    public static double fakeLatitude = 0;
    public static double fakeLongitude = 0;
    public static boolean suppressDistanceLog = false;
    protected LocationManager locationManager;
    protected Context context;
    protected boolean disposed;
    protected MonitorListener listener;
    protected ResolvableApiException resolutionException;
    public EventDispatcher locationInfoSignal = new EventDispatcher();
    private boolean watching = false;
    private boolean tracking = false;
    protected LocationInfo currentLocationInfo = null;
    protected ArrayList<GeoLocationRequestTask> requestTasks = new ArrayList<>();
    /**
     * Count of requestWatching calls not yet balanced by releaseWatching.
     */
    protected int monitoringRequestCount = 0;
    protected Location myLocation;
    /**
     * Ordered from oldest to most recently known, capped at 50, and seeded with the stored geo
     * location id.
     */
    private ArrayList<String> visitedLocationIds = new ArrayList<String>();
    private boolean initialized = false;
    private LocationInfoDownloadTask downloadTask = null;
    private ForegroundLocationInfoDownloader foregroundDownloader;
    private BackgroundLocationInfoDownloader backgroundDownloader;
    /**
     * The downloader that was last given a fix; null until the first download.
     */
    private GeoLocationProvider currentDownloader;
    private int retryCount = 0;

    public GoogleGeoLocationMonitor(LocationManager manager, Context context){
        locationManager = manager;
        this.context = context;
        String locationId = locationManager.getGeoLocationInfo().getLocationId();
        if(locationId != null) {
            visitedLocationIds.add(locationId);
        }

        foregroundDownloader = new ForegroundLocationInfoDownloader(this.context);
        // The background downloader exists only on tablets, and code that uses it checks for null.
        if(DeviceInfo.isTablet) {
            backgroundDownloader = new BackgroundLocationInfoDownloader();
        }
    }

    @Override
    public void dispose(){
        disposed = true;
        foregroundDownloader.dispose();
        // For the background downloader, start() cancels its pending job-manager download.
        if(backgroundDownloader != null) backgroundDownloader.start();
    }

    private void updateWatching(){
        // Example: one requestWatching makes the count 1 and turns watching on, which starts
        // tracking; a second call leaves watching unchanged and only refreshes tracking; two
        // releases with no request tasks turn it off.
        boolean b = (monitoringRequestCount != 0 || requestTasks.size() != 0);
        if(debug) AppLog.log("GoogleGeoLocationMonitor.updateWatching(), b=" + b);

        if(watching == b){
            //NOTE: If watching state is the same check should we refresh tracking.
            if(b && tracking) updateGeoTracking();
        } else {
            watching = b;
            if(!watching) stopWatching(); else startWatching();
        }
    }

    //start monitoring location changes
    private void startWatching(){
        startTracking();
    }

    //stop monitoring location changes
    private void stopWatching(){
        if(debug) AppLog.log("GeoLocationManager.stopWatching()");
        if(tracking) stopTracking();
    }

    protected abstract void onStartTracking();

    protected abstract void onStopTracking();

    protected abstract void onRefreshTracking();

    private void startTracking(){
        // A repeated start is reported as a failed assertion, but tracking is still set and the
        // listener is added again.
        if(tracking) AppLog.assertFailed("GoogleGeoLocationMonitor.startTracking(), is already tracking");
        tracking = true;
        Host.getInstance().getEnvironment().stateSignal.add(trackingListener);
        onStartTracking();
    }

    private void stopTracking(){
        if(!tracking) AppLog.assertFailed("GoogleGeoLocationMonitor.stopTracking(), tracking is already stopped");
        tracking = false;
        Host.getInstance().getEnvironment().stateSignal.remove(trackingListener);
        onStopTracking();
    }

    private void updateGeoTracking(){
        // Refreshing while not tracking logs a non-fatal report and does nothing else.
        if(!tracking) Crashlytics.logException(new Exception("GoogleGeoLocationMonitor.updateGeoTracking(), tracking is not enabled, skipped"));
        else onRefreshTracking();
    }

    public void addRequestTask(GeoLocationRequestTask t){
        requestTasks.add(t);
        updateWatching();
    }

    public void removeRequestTask(GeoLocationRequestTask t){
        requestTasks.remove(t);
        updateWatching();
    }

    @Override
    public void requestWatching(){
        monitoringRequestCount++;
        updateWatching();
    }

    @Override
    public void releaseWatching(){
        // An unbalanced release is reported and leaves the count at zero.
        if(monitoringRequestCount == 0) {
            AppLog.assertFailed("myMonitoringRequestCount is 0");
        }
        else {
            monitoringRequestCount--;
            updateWatching();
        }
    }

    private Listener trackingListener = new Listener() {

        @Override
        public void onEvent(Object data) {
            onBackgroundStateChange((Event) data);
        }

        public void onBackgroundStateChange(Event e)
        {
            AppLog.log("GoogleGeoLocationMonitor.onBackgroundStateChange()");
            // On environment state changes the last known fix is compared with the stored geo
            // location, and a distant fix forces a download.
            if (myLocation != null) {
                GeoLocationInfo lastGeoInfo = locationManager.getGeoLocationInfo();
                double lastLatitude = lastGeoInfo.getLatitude();
                double lastLongitude = lastGeoInfo.getLongitude();
                boolean needDownload = needDownloadLocationInfo(lastLatitude, lastLongitude, myLocation);
                if(needDownload) downloadLocationInfo(true);
            }
        }

    };

    /**
     * Invoked on new location received.
     */
    protected void onLocationChanged(Location androidLocation){
        if(debug) AppLog.log("GeoLocationMonitor.doLocationChange(), lat=" + androidLocation.getLatitude() + ", lon=" + androidLocation.getLongitude());
        GeoLocationInfo lastGeoInfo = locationManager.getGeoLocationInfo();
        boolean needDownload = needDownloadLocationInfo(lastGeoInfo.getLatitude(), lastGeoInfo.getLongitude(), androidLocation);
        if(debug){
            AppLog.log("lastGeoInfo.needDownload=" + needDownload + ", lastGeoInfo.getLatitude()=" + lastGeoInfo.getLatitude() + ", lastGeoInfo.getLongitude()=" + lastGeoInfo.getLongitude());
        }
        // Cases: with no pending download, a far fix downloads and a near one reports the stored
        // info to request tasks; with a pending download and a far fix, a new download starts only
        // if the fix is also far from the pending one; with a pending download and a near fix, the
        // pending download is cancelled.
        boolean pending = currentDownloader != null && currentDownloader.isActive();
        if(!pending || needDownload) {
            if (pending) {
                Location pendingLocation = currentDownloader.getLastLocation();
                needDownload = needDownloadLocationInfo(
                        pendingLocation.getLatitude(),
                        pendingLocation.getLongitude(),
                        androidLocation);
                if(debug){
                    AppLog.log("pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" + pendingLocation.getLatitude() + ", pendingLocation.getLongitude()=" + pendingLocation.getLongitude());
                }
            }
            if (needDownload) {
                //if location changed significantly download new location info
                downloadLocationInfo(false);
            } else {
                if (!pending) {

                    //otherwise notify request pending tasks about last known location
                    for(int i = 0; i < requestTasks.size(); i++){
                        // Tasks receive the info stored under the current geo location id.
                        requestTasks.get(i).onLocationInfoResult(androidLocation, LocationInfoCollection.geti().get(lastGeoInfo.getLocationId()), null);
                    }
                }
            }
        } else {
            //cancel downloads
            currentDownloader.start();
        }
    }

    /**
     * Example: a NaN stored coordinate always needs a download; 1500 m away needs one, while 800 m
     * or exactly 1000 m does not.
     */
    private boolean needDownloadLocationInfo(double lastLatitude, double lastLongitude, Location androidLocation){
        boolean needDownload;
        double latitude = androidLocation.getLatitude();
        double longitude = androidLocation.getLongitude();

        if(useFakeLocation){
            latitude = fakeLatitude;
            longitude = fakeLongitude;
        }

        //in case of first location update we can face with situation of default coords like lastLatitude=NaN,
        //so do downloading of new location info in that case
        if(Double.isNaN(lastLatitude) || Double.isNaN(lastLongitude)) {
            needDownload = true;
        }
        else {
            double distance = ObjectUtils.distanceMeters(lastLatitude, lastLongitude, latitude, longitude);
            //If distance more than 1 kilometer, then prepare new location info.
            needDownload = distance > 1000;
            if (debug) {
                if(!suppressDistanceLog) AppLog.log("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + needDownload + "\ndistance between location and last lastGeoLocation is " + distance + " meters");
            }
        }
        return needDownload;
    }

    public void onLocationInfoKnown(double latitude, double longitude, LocationInfo info){
        String locationId = info.getId();
        AppLog.log("GeoLocationMonitor.locationInfoKnown(), add visited location=" + locationId);

        // Example: an id already at index 3 is moved to the end; a new id appended to 50 entries
        // makes 51, and the oldest is dropped.
        int index = visitedLocationIds.indexOf(locationId);
        if(index != -1) visitedLocationIds.remove(index);
        visitedLocationIds.add(locationId);
        if(visitedLocationIds.size() > 50) visitedLocationIds.remove(0);

        currentLocationInfo = info;

        if(debug) AppLog.log("id=" + locationId + ", name=" + currentLocationInfo.formatTitleWithSubtitle());
        // The throw happens after the visited list and currentLocationInfo were updated, but
        // before the stored geo info and the notifications.
        if(LocationInfoCollection.geti().get(locationId) == null) {
            throw new RuntimeException("LocationInfo is null for locationId=" + locationId);
        }

        // The stored geo info is updated and applied before notifications, so listeners read the
        // new coordinates and id.
        GeoLocationInfo lastGeoInfo = locationManager.getGeoLocationInfo();
        lastGeoInfo.setCoordinates(latitude, longitude);
        lastGeoInfo.setLocationId(locationId);
        lastGeoInfo.apply();

        //notify that location info was changed
        locationInfoSignal.dispatch(null);

        //notify request tasks
        for(int i = 0; i < requestTasks.size(); i++){
            // Tasks receive myLocation, not the downloaded coordinates.
            requestTasks.get(i).onLocationInfoResult(myLocation, info, null);
        }
    }


    private void downloadLocationInfo(boolean force){
        boolean background = Host.getInstance().getEnvironment().isBackground();
        if(debug) AppLog.log("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + background);

        // A download requires myLocation to be set.
        if (myLocation == null) {
            throw new IllegalStateException("igniteLocationInfoLoad(), myAndroidLocation is null, skipped");
        }

        // Clearing the info keeps GeoLocationRequestTask's cache path from returning stale data
        // while this download runs.
        currentLocationInfo = null;

        FeatureFlags featureFlags = Host.getInstance().getPreferences();

        GeoLocationProvider infoDownloader;

        // The flag is refreshed on every download, so pauseDownload follows the current
        // preference.
        foregroundDownloader.enabled = featureFlags.isLocationInfoEnabled();

        // The background downloader is used only in background with location info disabled.
        // backgroundDownloader exists only on tablets, so elsewhere the foreground downloader is used.
        if(background && !featureFlags.isLocationInfoEnabled() && backgroundDownloader != null)
        {
            infoDownloader = backgroundDownloader;
        }
        else
        {
            infoDownloader = foregroundDownloader;
        }

        AppLog.log("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + background + ", infoDownloader=" + ((infoDownloader == foregroundDownloader) ? "foreground" : "background") +
                ", myLocationInfoDownloader=" + ((currentDownloader == foregroundDownloader) ? "foreground" : "background"));

        // Skips only when the same downloader is active for coordinates exactly equal to
        // myLocation.
        if(currentDownloader == infoDownloader && infoDownloader.isActive() && isSameLocation(infoDownloader.getLastLocation(), myLocation)){
            //New download is not needed because the same task is active
            AppLog.log("New location-info download skipped, because info download is in progress for the same coordinates," +
                (myLocation != null ? "myAndroidLocation lat=" + myLocation.getLatitude()  + ", lon=" + myLocation.getLongitude() : "myAndroidLocation is null"));
            return;
        }

        //Cancel pending downloads if any
        if(currentDownloader != null && currentDownloader.isActive()){
            if(debug) AppLog.log("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()");
            currentDownloader.start();
        }

        if(infoDownloader.isActive()){
            if(debug) AppLog.log("GoogleGeoLocationMonitor, before infoDownloader.cancel()");
            infoDownloader.start();
        }

        currentDownloader = infoDownloader;
        // force is passed on as alwaysTakeNew.
        currentDownloader.onLocationChanged(myLocation, force);
    }

    private static boolean isSameLocation(Location l1, Location l2){
        if(l1 != null && l2 != null){
            // Exact double comparison: two null locations match, and one null with one non-null
            // does not.
            return l1.getLatitude() == l2.getLatitude() && l1.getLongitude() == l2.getLongitude();
        }
        return l1 == null && l2 == null;
    }

    /**
     * Cached GooglePlay services resolution exception.
     */
    public ResolvableApiException getResolutionException(){
        return resolutionException;
    }

    /**
     * Clears GooglePlay services resolution exception.
     */
    public void clearResolutionException(){
        resolutionException = null;
    }

    /**
     * Sets the monitor listener.
     */
    public void setListener(MonitorListener l){
        listener = l;
    }

    /**
     * Null from the start of a download until onLocationInfoKnown delivers a result.
     */
    public LocationInfo getCurrentLocationInfo() {
        return currentLocationInfo;
    }

    /**
     * Returns list of LocationInfo ids already acquired by application.
     */
    @Override
    public ArrayList<String> getVisitedLocationIds(){
        // Returns the live list, so changes by the caller affect this monitor.
        return visitedLocationIds;
    }

    public interface MonitorListener {
    }

}
