/*
 * Downloads location info for one fix while the app is in the foreground, retrying failed
 * downloads through an AutoRepeater that reruns startTask. onLocationChanged skips the download
 * when the last success was under 10 minutes ago and within 100 m; otherwise it registers a
 * connectivity receiver and an environment state listener and starts a LocationInfoDownloadTask.
 * The finish listener ignores cancelled tasks, schedules a retry on error, and on success passes
 * the result to the GoogleGeoLocationMonitor, records coordinates, time and id, then unregisters.
 * start() cancels the task and unregisters; dispose() also stops the repeater and nulls it, so no
 * method using the repeater may be called afterwards.
 */
package yo.host.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.AutoRepeater;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class ForegroundLocationInfoDownloader extends GeoLocationProvider {
    private Context context;
    /**
     * True only between a non-skipped onLocationChanged and the next unregister, so the receiver
     * and listener are removed exactly once.
     */
    private boolean registered;
    private LocationInfoDownloadTask task;
    private AutoRepeater scheduledTask;
    private boolean networkConnected = false;
    /**
     * The fix being downloaded; startTask reads it, so it must be non-null whenever a task or
     * retry starts, and unregister clears it.
     */
    private Location requestLocation;
    /**
     * NaN means no successful download yet, which disables the 10 minute / 100 m skip in
     * onLocationChanged.
     */
    private float lastLatitude = Float.NaN;
    private float lastLongitude = Float.NaN;
    private long lastDownloadTime = 0;
    private String lastLocationId;
    /**
     * Set by the monitor from the location-info feature flag before each download; pauseDownload
     * acts only when it is false.
     */
    public boolean enabled = true;

    /**
     * Used by the repeater for retries, always as a non-manual download of the stored
     * requestLocation.
     */
    private final Runnable downloadRunnable  = () -> startTask(false);

    private Listener taskFinishListener = new Listener() {

        @Override
        public void onEvent(Object data) {
            onLocationInfoLoadFinish((Event)data);
        }

        public void onLocationInfoLoadFinish(Event event){
            // The field is cleared before the result is handled, so isActive, the connectivity
            // handler and a later retry all see no running task.
            LocationInfoDownloadTask task = ForegroundLocationInfoDownloader.this.task;
            ForegroundLocationInfoDownloader.this.task = null;
            task.getOnFinishSignal().remove(this);

            if(GoogleGeoLocationMonitor.debug){
                AppLog.log("onLocationInfoLoadFinish(), success=" + task.isSuccess() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled());
                if(task.isCancelled()){
                    AppLog.log("cancelled stack...\n" + ObjectUtils.currentStackTrace());
                }
            }

            // Cancelled tasks neither retry nor report a result.
            if(task.isCancelled()) return;

            if(task.getError() != null){
                onTaskError(task);
            } else {
                onTaskSuccess(task);
            }
        }

    };

    /**
     * Coordinates are narrowed to float for the request, and the static fake coordinates replace
     * the fix when useFakeLocation is set.
     */
    private LocationInfoDownloadTask createTask(Location location, boolean manual){
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if(GoogleGeoLocationMonitor.useFakeLocation){
            latitude = GoogleGeoLocationMonitor.fakeLatitude;
            longitude = GoogleGeoLocationMonitor.fakeLongitude;
        }

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates((float)latitude, (float)longitude);
        request.clientItem = "foregroundDownloader";

        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, locationManager);
        task.manual = manual;
        task.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader");

        return task;
    }

    private void onTaskSuccess(LocationInfoDownloadTask task){
        // Resetting the repeater drops any retry state, so isActive depends only on the task field
        // afterwards.
        scheduledTask.reset();
        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        monitor.onLocationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), task.getInfo());

        // Stored from the request, so these are the float (and possibly fake) coordinates that the
        // next proximity check compares against.
        lastLatitude = task.getRequest().getLatitude();
        lastLongitude = task.getRequest().getLongitude();
        lastDownloadTime = TimeUtils.getNow();
        lastLocationId = task.getInfo().getId();

        unregister();
    }

    /**
     * The repeater later runs downloadRunnable, which builds a new task for the same
     * requestLocation.
     */
    private void onTaskError(LocationInfoDownloadTask task){
        //Schedule task retry.
        scheduledTask.scheduleNextRetry();
    }

    /**
     * Only a change from disconnected to connected with no running task starts a manual download;
     * repeated broadcasts with the same state are ignored, and networkConnected starts false so
     * the first connected broadcast counts as a change.
     */
    private void onConnectivityChanged(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (networkConnected != isConnected) {
            networkConnected = isConnected;
            if(GoogleGeoLocationMonitor.debug){
                AppLog.log("onConnectivityAction(), networkConnected=" + isConnected);
            }
            if(isConnected) {
                if(task == null){
                    startTask(true);
                }
            }
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChanged(context);
            }
        }

    };

    public ForegroundLocationInfoDownloader(Context context){
        this.context = context;
        scheduledTask = new AutoRepeater(downloadRunnable);
        scheduledTask.name = "ForegroundLocationInfoDownloader";
    }

    /**
     * The finish listener is removed first so that cancelling the task in start() does not call
     * back into this object.
     */
    public void dispose(){
        if(task != null) task.getOnFinishSignal().remove(taskFinishListener);
        start();
        scheduledTask.stop();
        scheduledTask = null;
    }

    @Override
    public void onLocationChanged(Location location, boolean alwaysTakeNew){
        AppLog.log("ForegroundLocationInfoDownloader.download()");
        // Retries are re-enabled in case pauseDownload turned them off, and reset runs before the
        // isActive check, so only a running task makes the check throw.
        scheduledTask.setEnabled(true);
        scheduledTask.reset();

        if(isActive()){
            throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");
        }

        long now = TimeUtils.getNow();
        // Example: a success 5 minutes ago (under 600000 ms) and a new fix 60 m away logs a
        // non-fatal report, cancels and unregisters through start(), and downloads nothing; at 150
        // m or 11 minutes the download proceeds.
        if(!Float.isNaN(lastLatitude) && !Float.isNaN(lastLongitude) && now < lastDownloadTime + 10 * 60 * 1000 &&
                !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude())) {
            double distanceMeters = ObjectUtils.distanceMeters(lastLatitude, lastLongitude, location.getLatitude(), location.getLongitude());
            if(distanceMeters < 100){
                Crashlytics.setString("gmt", TimeUtils.toDisplayString(TimeUtils.getNow()));
                Crashlytics.setDouble("distanceMeters", distanceMeters);
                Crashlytics.setString("myLastLocationId", lastLocationId);
                Crashlytics.setFloat("myLastLatitude", lastLatitude);
                Crashlytics.setFloat("myLastLongitude", lastLongitude);
                Crashlytics.setDouble("androidLocation.getLatitude()", location.getLatitude());
                Crashlytics.setDouble("androidLocation.getLongitude()", location.getLongitude());

                Crashlytics.logException(new IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short after successfull location download, download task cancelled"));
                start();
                return;
            }
        }

        registered = true;
        requestLocation = location;

        // Register for connectivity changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);

        Host.getInstance().getEnvironment().stateSignal.add(geoStateListener);

        // alwaysTakeNew is passed on as the task's manual flag.
        startTask(alwaysTakeNew);
    }

    /**
     * Repeated calls only reset the repeater and clear requestLocation; the receiver and listener
     * are removed only while registered is true.
     */
    private void unregister() {
        scheduledTask.reset();
        if (registered)
        {
            context.unregisterReceiver(connectivityReceiver);
            Host.getInstance().getEnvironment().stateSignal.remove(geoStateListener);
        }
        registered = false;
        requestLocation = null;
    }

    @Override
    public void start(){
        AppLog.log("ForegroundLocationInfoDownloader.cancel()");
        if(task != null) {
            //Cancel any pending downloads.
            task.cancel();
            task = null;
        }

        unregister();
    }

    /**
     * Requires requestLocation to be non-null, since createTask and the debug log both read its
     * coordinates.
     */
    private void startTask(boolean manual) {
        if(task != null) task.cancel();
        task = createTask(requestLocation, manual);
        task.getOnFinishSignal().add(taskFinishListener);

        if(GoogleGeoLocationMonitor.debug){
            AppLog.log("ForegroundLocationInfoDownloader, start LocationInfo load for lat=" + requestLocation.getLatitude() + ", lon=" + requestLocation.getLongitude());
        }
        task.start();
    }

    @Override
    public boolean isActive(){
        // A pending retry counts as active even when no task is running.
        return task != null || scheduledTask.hasRetried();
    }

    @Override
    public Location getLastLocation(){
        return  requestLocation;
    }

    /**
     * Interactive state pauses downloading; any other state resumes it.
     */
    private final Listener geoStateListener = (Listener<Event>) event -> {
        if(Host.getInstance().getEnvironment().isInteractive()){
            pauseDownload();
        } else {
            resumeDownload();
        }
    };

    /**
     * Does nothing when enabled is true; otherwise it cancels the running task and stops the
     * repeater from firing.
     */
    private void pauseDownload(){
        if(!enabled) {
            if (task != null) {
                task.cancel();
            }
            scheduledTask.setEnabled(false);
        }
    }

    private void resumeDownload(){
        scheduledTask.setEnabled(true);
        // A waiting retry is dropped and replaced by an immediate manual download.
        if(scheduledTask.hasRetried()){
            scheduledTask.reset();
            startTask(true);
        }

    }

}
