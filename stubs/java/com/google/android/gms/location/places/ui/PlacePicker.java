// Stand-in for the Google Places API for Android (not served here): reads the place out of a
// place-picker result Intent (extras "name", "address", "latitude", "longitude").
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    private PlacePicker() {
    }

    public static Place getPlace(Context context, Intent intent) {
        return new Place(intent.getStringExtra("name"), intent.getStringExtra("address"),
                new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)));
    }
}
