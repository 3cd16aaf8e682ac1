// Stand-in for com.google.android.gms.maps.model (Google Play services maps, not served as a jar):
// a latitude/longitude rectangle given by its south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean latOk = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        double lng = point.longitude;
        boolean lngOk;
        if (southwest.longitude <= northeast.longitude) {
            lngOk = southwest.longitude <= lng && lng <= northeast.longitude;
        } else {
            // The box crosses the antimeridian.
            lngOk = southwest.longitude <= lng || lng <= northeast.longitude;
        }
        return latOk && lngOk;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
