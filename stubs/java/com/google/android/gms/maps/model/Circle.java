// Stand-in for Google Maps for Android (play-services-maps, not served here): a circle on the map (not
// drawn by the placeholder map view).
package com.google.android.gms.maps.model;

public final class Circle {

    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
    }
}
