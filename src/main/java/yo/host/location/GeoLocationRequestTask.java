/*
 * Waits for the GoogleGeoLocationMonitor to resolve location info for one request. It either
 * finishes at once with the monitor's cached info, or arms a timeout timer and registers with the
 * monitor, which turns watching on. It finishes when the monitor calls onLocationInfoResult or
 * when the timer ticks, and doFinish then stops the timer and unregisters the task.
 */
package yo.host.location;

import android.location.Location;
import android.os.Handler;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task2 {
    public LocationInfo locationInfo;
    /**
     * Default is 10 seconds; it is read when the request begins, so it must be set before start.
     */
    public long timeoutMillis = 10000;
    public boolean useCachedLocation = false;
    private Listener timeoutListener = (Listener<Event>) event -> {
        if(GoogleGeoLocationMonitor.debug) AppLog.log("GeoLocationMonitor.onTimeOut()");
        errorFinish(new TaskError("Error", "timeout"));
    };
    private GoogleGeoLocationMonitor monitor;
    private RsTimer timer;
    private boolean usedCache;
    private boolean delayStart;

    public GeoLocationRequestTask(GoogleGeoLocationMonitor monitor){
        this.monitor = monitor;
        setName("GeoLocationRequestTask()");
    }

    @Override
    protected void doStart() {
        Engine.getInstance().clock.refresh();
        if(GoogleGeoLocationMonitor.debug) AppLog.log("LocationRequestTask.doStart()");

        // With delayStart the request begins 5000 ms later, posted on a Handler bound to the
        // starting thread's Looper.
        if(delayStart){
            new Handler().postDelayed(() -> requestLocation(), 5000);
        }
        else {
            requestLocation();
        }
    }

    private void requestLocation(){
        // The cache path creates no timer and does not register with the monitor, which is why
        // doFinish skips cleanup when usedCache is true.
        if (useCachedLocation && monitor.getCurrentLocationInfo()!=null){
            locationInfo = monitor.getCurrentLocationInfo();
            usedCache = true;
            done();
            return;
        }

        timer = new RsTimer(timeoutMillis, 1);
        timer.getTickSignal().add(timeoutListener);
        timer.start();

        monitor.addRequestTask(this);

    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);

        // This cleanup covers both success and timeout, and unregistering may stop the monitor's
        // watching once no requests remain.
        if(!usedCache)
        {
            if(timer != null){
                timer.getTickSignal().remove(timeoutListener);
                timer.stop();
                timer = null;
            }

            monitor.removeRequestTask(this);
        }
    }

    public void onLocationUpdate(Location location){
        if(GoogleGeoLocationMonitor.debug) {
            AppLog.log("LocationRequestTask.onLocationUpdate()");
            AppLog.log("location: " + (location == null ? "null" : (location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy())));
        }
    }

    /**
     * An error finishes the task with that error; otherwise the supplied info becomes the result.
     */
    public void onLocationInfoResult(Location location, LocationInfo locationInfo, TaskError error){
        if(error != null){
            errorFinish(error);
            return;
        }

        this.locationInfo = locationInfo;
        done();
    }
}
