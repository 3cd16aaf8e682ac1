/*
 * Tracks the device location through the Google Play services fused provider and feeds each fix to
 * the inherited listeners and pending request tasks. A start first checks fine-location permission
 * on API 23 and later; without it every pending request task gets a permission error, otherwise
 * the last known location is fetched. When that arrives, the location settings are checked and
 * only then are continuous updates requested, with a request whose rate depends on whether tasks
 * are waiting. Stopping clears the pending task and requests, so callbacks that arrive later
 * compare against these fields and drop themselves.
 */
package yo.host.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.LocationManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GoogleFusedLocationMonitor extends GoogleGeoLocationMonitor {
  /**
   * The pending last-location query of the current session; its listener ignores any completed
   * task that is not this one.
   */
  private Task<Location> lastLocationTask;
  private LocationRequest locationRequest;
  private LocationSettingsRequest settingsRequest;
  /**
   * True once updates were requested from the fused client, so removal happens only when there is
   * something to remove.
   */
  private boolean updatesRequested;
  private Task<Void> updatesTask;
  private FusedLocationProviderClient fusedClient;
  private final SettingsClient settingsClient;

  public GoogleFusedLocationMonitor(LocationManager locationManager, Context context) {
    super(locationManager, context);
    fusedClient = LocationServices.getFusedLocationProviderClient(context);
    settingsClient = LocationServices.getSettingsClient(context);
  }

  @Override
  public void dispose() {
        super.dispose();
    }

  @Override
  public EventDispatcher getLastGeoLocationChangeSignal() {
        return locationInfoSignal;
    }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  protected void onStartTracking() {
        // Drops the fix of an earlier session so it is not reported while the new one is still
        // being fetched.
        this.myLocation = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                updateWatching();
                return;
            }
        }
        // Stored before the listener is attached so the listener can match its task against this
        // field.
        lastLocationTask = fusedClient.getLastLocation();
        lastLocationTask.addOnCompleteListener(this.lastLocationListener);
    }

  @Override
  protected void onStopTracking() {
        // Removes the callback only if updates were actually requested, and resets the flag so a
        // repeated stop does nothing.
        if (updatesRequested) {
            updatesRequested = false;
            fusedClient.removeLocationUpdates(locationCallback);
        }

        // Nulling these makes in-flight callbacks fail their identity checks: the last-location
        // listener compares against lastLocationTask and the settings success handler compares
        // against settingsRequest.
        locationRequest = null;
        settingsRequest = null;
        lastLocationTask = null;
    }

  private OnCompleteListener<Location> lastLocationListener = new OnCompleteListener<Location>() {
        @Override
        public void onComplete(Task<Location> task) {
            // A task that is no longer the current one belongs to a stopped tracking session.
            if (task != lastLocationTask) {
                return;
            }
            // Cleared first so the field never points at a finished task.
            lastLocationTask = null;
            if (disposed) {
                return;
            }

            // A failed query or a null result leaves myLocation at the null set on start, and no
            // change is reported.
            if (task.isSuccessful()) {
                Location location = task.getResult();
                if (location != null) {
                    setLocation(location);
                }
            }

            if (debug) {
                String locationString;
                if (myLocation == null) {
                    locationString = "null";
                } else {
                    locationString = myLocation.getLatitude() + ", " + myLocation.getLongitude() + ", accuracy=" + myLocation.getAccuracy();
                }
                AppLog.log("GoogleFusedLocationMonitor.onLastLocationReceived(), location: " + locationString);
            }

            // Checks the permission again because it can be revoked while getLastLocation is
            // pending.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                updateWatching();
            } else {
                // With permission in place, goes on to the settings check and the continuous
                // update request.
                stopWatching();
            }
        }
    };

  /**
   * Keeps the fix as the current location and passes it to the inherited change handling.
   */
  private void setLocation(Location location) {
        this.myLocation = location;
        this.onLocationChanged(this.myLocation);
    }

  /**
   * Gives every pending request task a null result with a "Permission denied" error; nothing is
   * fetched or requested here.
   */
  private void updateWatching() {
        TaskError error = new TaskError("error", "Permission denied");
        for (int i = 0; i < this.requestTasks.size(); i++) {
            this.requestTasks.get(i).onLocationInfoResult(null, null, error);
        }
    }

  /**
   * Without permission on API 23 and later this does nothing; otherwise any active updates are
   * removed and the request is rebuilt, so a change between the fast and the slow mode takes
   * effect.
   */
  @Override
  @TargetApi(value=23)
  protected void onRefreshTracking() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                if (this.updatesRequested) {
                    startWatching();
                }
                stopWatching();
                return;
            }
            return;
        }
        if (this.updatesRequested) {
            startWatching();
        }
        stopWatching();
    }

  /**
   * Detaches the update callback and resets the flag; the update request itself is kept.
   */
  private void startWatching() {
        fusedClient.removeLocationUpdates(locationCallback);
        updatesRequested = false;
    }

  /**
   * Failures of the update request are only logged to analytics; nothing is retried.
   */
  private OnFailureListener failureListener = new OnFailureListener() {
    @Override
    public void onFailure(Exception e) {
        if (e instanceof ApiException) {
            ApiException exception = (ApiException) e;
            AppLog.logAnalyticsAssert("onFailureLocationUpdates, ApiException", exception.getStatusMessage());
        } else {
            AppLog.logAnalyticsAssert("onFailureLocationUpdates", e.getMessage());
        }
    }
  };


  /**
   * Builds a fresh location request, wraps it in a settings request and asks the settings client
   * whether the device can serve it; updates are requested only on success.
   */
  private void stopWatching() {
      this.locationRequest = startTracking();

      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
      builder.addLocationRequest(this.locationRequest);
      this.settingsRequest = builder.build();
      // Captured so the success handler can tell whether a later call or a stop has since replaced
      // settingsRequest.
      final LocationSettingsRequest request = this.settingsRequest;
      // Cleared for each check; it is set again only when the settings failure can be resolved by
      // the user.
      resolutionException = null;
      settingsClient
              .checkLocationSettings(this.settingsRequest)
              .addOnSuccessListener( response -> {
                  if (settingsRequest != request) {
                      return;
                  }
                  // Permission is checked again because it may be revoked while the settings check
                  // is pending; in that case the update request is skipped.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                      com.crashlytics.android.Crashlytics.log("No permission given for location update, skipped");
                      return;
                  }
                  // The flag is set before the request so a stop or refresh will remove the
                  // callback even if the request later fails.
                  updatesRequested = true;
                  updatesTask = fusedClient
                          .requestLocationUpdates(locationRequest, locationCallback, null);
                  updatesTask.addOnFailureListener(failureListener);
              })
              .addOnFailureListener(e -> {
                  // Only RESOLUTION_REQUIRED is handled, by keeping the resolvable exception in
                  // the inherited field; nothing here starts the resolution.
                  int statusCode = ((ApiException)e).getStatusCode();
                  switch (statusCode) {
                      case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                          if (e instanceof ResolvableApiException) {
                              resolutionException = ((ResolvableApiException)e);
                          }
                  }
              });
    }

  /**
   * Builds the update request: by default a 300000 ms interval, a fastest interval of 120000 ms,
   * 1000 m minimum displacement and balanced power accuracy. When any request task is waiting or
   * suppressDistanceLog is set, all three values become 0 and the priority becomes high, so fixes
   * arrive as often as the provider delivers them.
   */
  private LocationRequest startTracking() {
        LocationRequest locationRequest = new LocationRequest();
        long intervalMs = 300000;
        long minTimeMs = 120000;
        float minDistanceMeters = 1000;
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        if (requestTasks.size() != 0 || suppressDistanceLog) {
            minTimeMs = 0;
            intervalMs = 0;
            minDistanceMeters = 0;

            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }

        if (requestTasks.size() != 0 || suppressDistanceLog) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }

        locationRequest.setPriority(priority);
        if (debug) {
            AppLog.log("GoogleGeoLocationMonitor.setupLocationRequest()" +
                    ", minTime=" + intervalMs +
                    ", minDistanceMeters=" + minDistanceMeters +
                    ", priority=" + priority);
        }
        locationRequest.setInterval(intervalMs);
        locationRequest.setFastestInterval(minTimeMs);
        locationRequest.setSmallestDisplacement(minDistanceMeters);
        return locationRequest;
    }

  /**
   * Receives batches of fixes; in debug mode each one is logged, but only the batch's last
   * location is used.
   */
  private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            List<Location> locations = result.getLocations();

            if (debug) AppLog.log("Locations fix available, size=" + locations.size());

            int size = locations.size();
            Location location;
            for (int i = 0; i < size; i++) {
                location = locations.get(i);
                if (debug) AppLog.log("location" +
                    ", " + location.getLatitude() +
                    ", " + location.getLongitude() +
                    ", accuracy=" + location.getAccuracy() +
                    ", provider=" + location.getProvider() +
                    ", time=" + TimeUtils.formatDateTime(location.getTime()));
            }

            Location bestLocation = result.getLastLocation();

            if (debug) {
                AppLog.log("GeoLocationManager.onLocationChanged()");
                String locationString = null;
                if (bestLocation == null) {
                    locationString = "null";
                } else {
                    locationString = bestLocation.getLatitude() + ", " + bestLocation.getLongitude() + ", accuracy=" + bestLocation.getAccuracy();
                }
                AppLog.log("bestLocation: " + locationString + ", time=" + new Date(bestLocation.getTime()));
            }
            // A batch with no last location changes nothing and notifies no task.
            if (bestLocation == null) {
                return;
            }

            // The fix becomes the current location first, and then each pending request task
            // receives it through onLocationUpdate.
            setLocation(bestLocation);
            for(int i = 0; i < requestTasks.size(); i++) {
                requestTasks.get(i).onLocationUpdate(bestLocation);
            }
        }
    };

}
