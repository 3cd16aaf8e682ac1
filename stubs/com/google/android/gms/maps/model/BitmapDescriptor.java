// Stand-in for com.google.android.gms.maps.model (Google Play services maps, not served as a jar):
// a marker image, here a drawable resource of the app.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
