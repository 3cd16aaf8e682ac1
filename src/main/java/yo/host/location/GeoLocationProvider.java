/*
 * Declares what a location source must provide: start, an active flag, the last fix, and a handler
 * for location changes.
 */
package yo.host.location;

import android.location.Location;

public abstract class GeoLocationProvider {

  public abstract Location getLastLocation();
  public abstract boolean isActive();
  public abstract void onLocationChanged(Location location, boolean isNewLocation);
  public abstract void start();
}
