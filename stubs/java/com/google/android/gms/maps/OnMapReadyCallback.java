// Stand-in for Google Maps for Android (play-services-maps, not served here): told when the map of a
// SupportMapFragment is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
