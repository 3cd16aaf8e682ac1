// Stand-in for com.google.android.gms.maps (Google Play services maps, not served as a jar):
// receives the map once it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
