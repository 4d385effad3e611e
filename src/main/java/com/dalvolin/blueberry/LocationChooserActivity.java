/*
 * Shows a map centred on the device's GPS position and turns a chosen spot into country, state,
 * city and area. A spot can be found by autocomplete search, by a long press on the map, or
 * through a place-picker result. Picked coordinates go to fetchLocation, which sends a
 * reverse-geocode GET through Volley. parseLocation reads the first result's address components,
 * and saveFullLocation stores them in the default SharedPreferences and opens HomeActivity. The
 * static GlobalData.gpsTracker is set in onCreate and read by the map callback. The picker path
 * also replaces the single stored Location row before fetching.
 */
package com.dalvolin.blueberry;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.activeandroid.query.Delete;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dalvolin.blueberry.models.Location;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GPSTracker;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationChooserActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; each handler that touches it either checks for null or catches
     * the exception.
     */
    private GoogleMap mMap;
    /**
     * Matched in onActivityResult: a result is saved only when it carries this code together with
     * RESULT_OK.
     */
    private int PLACE_PICKER_REQUEST = 1;
    private FloatingActionButton locate, switch_map_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_chooser);
        // The tracker is assigned before getMapAsync is called, so onMapReady, which reads it with
        // no null check, finds it already set.
        GlobalData.gpsTracker = new GPSTracker(this);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mMap stays null until then.
        mapFragment.getMapAsync(this);

        PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // A search result is only marked and shown; it is not saved or geocoded. A long
                // press is what triggers fetchLocation.
                onMapSearch(place.getLatLng(), place.getName().toString());
            }

            @Override
            public void onError(Status status) {
                GlobalMethods.showToast(LocationChooserActivity.this, "Error Occurred");
            }

        });

        locate = (FloatingActionButton) findViewById(R.id.locate);
        switch_map_type = (FloatingActionButton) findViewById(R.id.switch_map_type);

        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ((GlobalData.gpsTracker != null) && (mMap != null)) {
                        // Zoom 15 lies inside the 14–17 range set in onMapReady.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GlobalData.gpsTracker.getLatitude(), GlobalData.gpsTracker.getLongitude()), 15));
                    }
                } catch (Exception e) {
                    GlobalMethods.showToast(LocationChooserActivity.this, "Error Occurred");
                }
            }
        });

        switch_map_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null) {
                        // Any type other than normal falls into the else branch and is reset to
                        // normal. The button icon is swapped to match the new type.
                        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            switch_map_type.setImageDrawable(ContextCompat.getDrawable(LocationChooserActivity.this, R.drawable.satellite_view_on));
                            GlobalMethods.showToast(LocationChooserActivity.this, "Satellite View On.");
                        } else {
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            switch_map_type.setImageDrawable(ContextCompat.getDrawable(LocationChooserActivity.this, R.drawable.satellite_view_off));
                            GlobalMethods.showToast(LocationChooserActivity.this, "Satellite View Off.");
                        }
                    }
                } catch (Exception e) {
                    GlobalMethods.showToast(LocationChooserActivity.this, "Error Occurred");
                }
            }
        });
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Limits the camera to zoom levels 14–17; the zoom of 15 used by every camera move here
        // falls within that range.
        mMap.setMinZoomPreference(14);
        mMap.setMaxZoomPreference(17);
        mMap.setTrafficEnabled(false);

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GlobalData.gpsTracker.getLatitude(), GlobalData.gpsTracker.getLongitude()), 15));

        // The tracker is stopped after the first camera move, and the circles below read its
        // latitude and longitude again afterwards.
        GlobalData.gpsTracker.stopUsingGPS();

        // Draws two circles centred on the same point: a 150 m halo and a 10 m dot. The colours
        // are #AARRGGBB, so the halo's alpha of 0x15 makes it fainter than the dot's 0x50.
        mMap.addCircle(new CircleOptions()
                .center(new LatLng(GlobalData.gpsTracker.getLatitude(), GlobalData.gpsTracker.getLongitude()))
                .radius(150)
                .strokeColor(Color.parseColor("#150000ee"))
                .fillColor(Color.parseColor("#150000ee")));

        mMap.addCircle(new CircleOptions()
                .center(new LatLng(GlobalData.gpsTracker.getLatitude(), GlobalData.gpsTracker.getLongitude()))
                .radius(10)
                .strokeColor(Color.parseColor("#500000ff"))
                .fillColor(Color.parseColor("#500000ff")));

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                try {
                    // Geocodes the pressed point directly without saving a Location row, unlike
                    // the picker path. For example, a latitude of 12.9716 is passed as the text
                    // "12.9716". Any exception here is dropped.
                    fetchLocation(String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
                } catch (Exception e) {

                }
            }
        });
    }

    public void onMapSearch(LatLng latLng, String title) {
        try {
            // Before the map is ready, mMap is null and the resulting exception is swallowed, so a
            // search result is silently ignored.
            mMap.addMarker(new MarkerOptions().position(latLng).title(title));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            // String.valueOf turns a null address or name into the text "null". finish() runs
            // right after the geocode request has been queued.
            saveLocation(String.valueOf(place.getAddress()), String.valueOf(place.getName()), String.valueOf(place.getLatLng().latitude), String.valueOf(place.getLatLng().longitude));
            finish();
        }
    }

    private void saveLocation(String address, String location, String latitude, String longitude) {
        try {
            // Every Location row is deleted first, so at most one row exists after the save.
            new Delete().from(Location.class).execute();

            new Location(address, location, latitude, longitude).save();

            fetchLocation(latitude, longitude);
        } catch (Exception e) {
            // Database or request-setup failures are shown as a toast with the exception message.
            GlobalMethods.showToast(LocationChooserActivity.this, e.getMessage());
        }
    }

    private void fetchLocation(String latitude, String longitude) {
        // The dialog cannot be cancelled by the user. Both Volley listeners dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // For latitude "12.97" and longitude "77.59" this builds Constants.SERVER +
        // "maps/api/geocode/json?latlng=12.97,77.59&sensor=true_or_false".
        String url = Constants.SERVER + "maps/api/geocode/json?latlng=" +
                latitude +
                "," +
                longitude +
                "&sensor=true_or_false";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseLocation(response);
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Snackbar.make(locate, "Failed, try again.", Snackbar.LENGTH_LONG).show();
            }
        });

        // Each call creates a new request queue. The dialog is shown after the request is added,
        // and Volley delivers the reply later on the main thread.
        Volley.newRequestQueue(this).add(stringRequest);
        progressDialog.show();
    }

    private void parseLocation(String response) {
        try {
            // If "results" is missing, optJSONArray returns null and results.length() throws. The
            // catch below then shows the same "Failed" message.
            JSONArray results = (new JSONObject(response)).optJSONArray("results");

            if (results.length() > 0) {
                // Only the first geocode result is used.
                JSONArray address_components = results.optJSONObject(0).optJSONArray("address_components");

                String country = "";
                String state = "";
                String city = "";
                String area = "";

                // Each component takes the first matching category, tested in the order country,
                // level 1, level 2, sublocality. The match is a substring test on the array's JSON
                // text, and a later component overwrites an earlier one. For example,
                // ["sublocality_level_1","sublocality","political"] sets area, while
                // ["locality","political"] matches nothing and is skipped.
                for (int count = 0; count < address_components.length(); count++) {
                    JSONObject site = address_components.optJSONObject(count);
                    JSONArray types = site.optJSONArray("types");
                    if (types.toString().contains("country")) {
                        country = site.optString("long_name");
                    } else if (types.toString().contains("administrative_area_level_1")) {
                        state = site.optString("long_name");
                    } else if (types.toString().contains("administrative_area_level_2")) {
                        city = site.optString("long_name");
                    } else if (types.toString().contains("sublocality")) {
                        area = site.optString("long_name");
                    }
                }
                if ((country != null) && (state != null) && (city != null)) {
                    // Country, state and city must all be non-empty; area is optional.
                    if ((!country.equalsIgnoreCase("")) && (!state.equalsIgnoreCase("")) && (!city.equalsIgnoreCase(""))) {
                        if ((area != null) && (!area.equalsIgnoreCase(""))) {

                        } else {
                            // This placeholder is stored when no sublocality component was found.
                            area = "not_available";
                        }
                        saveFullLocation(country, state, city, area);
                    } else {
                        Log.d("LOCATION_LOGGER", "EMPTY");
                        Snackbar.make(findViewById(R.id.map), "Please tap on a precise place, as we are unable to fetch your neighbourhood.", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Log.d("LOCATION_LOGGER", "NULL");
                    Snackbar.make(findViewById(R.id.map), "Please tap on a precise place, as we are unable to fetch your neighbourhood.", Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Zero results gives the same message as a network failure.
                Snackbar.make(locate, "Failed, try again.", Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Snackbar.make(locate, "Failed, try again.", Snackbar.LENGTH_LONG).show();
        }
    }

    private void saveFullLocation(String country, String state, String city, String area) {
        // The four keys are written with commit, which is synchronous, so they are in place before
        // HomeActivity starts.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LocationChooserActivity.this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("country", country);
        editor.putString("state", state);
        editor.putString("city", city);
        editor.putString("area", area);
        editor.commit();
        // The cart rows of this catalogue are kept under the "customer" shop instance, as the newer start does.
        GlobalMethods.saveResponse("instance", "customer");

        // This activity is not finished here; it stays on the back stack.
        startActivity(new Intent(LocationChooserActivity.this, HomeActivity.class));
    }
}
