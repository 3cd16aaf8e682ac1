// Stand-in for com.google.android.gms.maps (Google Play services maps, not served as a jar): a
// camera move; fields left null or NaN keep the current value.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
