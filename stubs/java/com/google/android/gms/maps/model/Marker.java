// Stand-in for Google Maps for Android (play-services-maps, not served here): a marker on the map (not
// drawn by the placeholder map view).
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }
}
