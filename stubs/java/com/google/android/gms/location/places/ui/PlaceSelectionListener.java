// Stand-in for the Google Places API for Android (not served here): told about the place the user
// chose in a PlaceAutocompleteFragment, or about an error.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {

    void onPlaceSelected(Place place);

    void onError(Status status);
}
