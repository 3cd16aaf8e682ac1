// Stand-in for Google Play services location (not served as a jar).
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
