/*
 * Returns a new array, fine before coarse, on each call, so one caller changing its copy does not
 * affect another.
 */
package yo.host;

import android.Manifest;

/**
 * The permissions that location detection asks for.
 */
public class LocationPermissions {
    public static String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
