/*
 * Collects a delivery address for the customer stored locally, either adding a new one or updating
 * an existing one when the launching intent carries an address_id extra. A map shows the chosen
 * point. Tapping it opens a location picker, and the coordinates come back through
 * onActivityResult under request code 50. State, city and area pickers form a chain: states for
 * country id "1" load at start, choosing a state loads its cities by the id looked up in
 * statesMap, and choosing a city loads its areas. Continue checks three required fields, builds a
 * JSON payload and posts it to the customer-address endpoint; a success status returns RESULT_OK
 * and closes the screen.
 */
package com.dalvolin.blueberry;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AddNewAddress extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Free-text inputs; street_address, building and mobile are the only ones onContinueClick
     * requires to be non-empty.
     */
    private EditText address_name, appartment, block_number, street_address, building, floor, appartment_number, direction, mobile, land_line;
    private TextView country, governate, city, area_name,cityExpress;
    /**
     * Kept as strings because they are sent into the payload as they are. They are set by
     * geocoding, camera moves, map taps and the picker result, and stay null if none of these has
     * run.
     */
    private String latitude, longitude;
    /**
     * commercial mirrors the commercial_flag switch through its checked-change listener.
     */
    private boolean commercial = false, call_now = false;
    private CustomDialog progressDialog;
    private GoogleMap mMap;

    private View map_layout;
    private TextView title;

    /**
     * Each list holds display names in the order the server returned them, and is handed to the
     * item picker. Each map turns a display name back into its id for the next request. For
     * example, a success object {"5":"Kerala"} adds "Kerala" to statesList and maps "Kerala" to
     * "5" in statesMap.
     */
    private ArrayList<String> statesList = new ArrayList<>();
    private ArrayList<String> citiesList = new ArrayList<>();
    private ArrayList<String> areasList = new ArrayList<>();

    private Map<String,String> statesMap = new HashMap<>();
    private Map<String,String> citiesMap = new HashMap<>();
    private Map<String,String> areasMap = new HashMap<>();

    private Switch commercial_flag;
    /**
     * Built by setInputObject and read by callApi as the request body, so it must be filled before
     * callApi runs.
     */
    private JSONObject inputObject;

    EditText citynameedit,areanameedit,pincodeedit;
    /**
     * A non-null value switches the screen to update mode: it changes the title, the mod field and
     * the success toast, and it adds address_id to the payload.
     */
    private String addressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_address);
        progressDialog = new CustomDialog(AddNewAddress.this);
        address_name = (EditText) findViewById(R.id.address_name);
        citynameedit = (EditText) findViewById(R.id.cityedit);
        areanameedit = (EditText) findViewById(R.id.areaedit);
        pincodeedit = (EditText) findViewById(R.id.pincodeedit);
        country = (TextView) findViewById(R.id.country);
        governate = (TextView) findViewById(R.id.governate);
        city = (TextView) findViewById(R.id.city);
        area_name = (TextView) findViewById(R.id.area);
        appartment = (EditText) findViewById(R.id.apartment);
        block_number = (EditText) findViewById(R.id.block_number);
        street_address = (EditText) findViewById(R.id.street_address);
        building = (EditText) findViewById(R.id.building);
        floor = (EditText) findViewById(R.id.floor);
        appartment_number = (EditText) findViewById(R.id.appartment_number);
        direction = (EditText) findViewById(R.id.direction);
        mobile = (EditText) findViewById(R.id.mobile);
        land_line = (EditText) findViewById(R.id.landline);
        commercial_flag = findViewById(R.id.commercial_flag);
        map_layout = findViewById(R.id.map_layout);
        cityExpress = findViewById(R.id.cityExpress);
        title = findViewById(R.id.title);

        // When floor loses focus, focus jumps straight to appartment_number.
        floor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus)
                    appartment_number.requestFocus();
            }
        });

        commercial_flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                commercial = isChecked;
            }
        });

        // Opens the location picker with the current coordinates; the result arrives under request
        // code 50.
        map_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddNewAddress.this, SelectLocationActivity.class);
                i.putExtra("lat",latitude);
                i.putExtra("lng",longitude);
                startActivityForResult(i,50);
            }
        });

        // The map is only initialized once fine-location permission is held. Otherwise it waits
        // for onRequestPermissionsResult.
        checkForPermissions();

        // The states load runs asynchronously, so statesList may still be empty if the governate
        // picker is opened before the response arrives.
        loadGovernates("1");
        governate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddNewAddress.this, SelectItemActivity.class);
                i.putExtra("listFor","Governate");
                // The picker receives the live list reference, not a snapshot.
                GlobalData.itemList = statesList;
                startActivityForResult(i,100);
            }
        });

        city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A city can only be chosen after a governate; the area picker has no matching
                // check.
                if(!governate.getText().toString().isEmpty()) {
                    Intent i = new Intent(AddNewAddress.this, SelectItemActivity.class);
                    i.putExtra("listFor", "City");
                    GlobalData.itemList = citiesList;
                    startActivityForResult(i, 200);
                }else
                {
                    Toast.makeText(AddNewAddress.this, "Please select Governate", Toast.LENGTH_SHORT).show();
                }
            }
        });

        area_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddNewAddress.this, SelectItemActivity.class);
                i.putExtra("listFor", "Area");
                GlobalData.itemList = areasList;
                startActivityForResult(i, 300);
            }
        });


        // getExtras() is null when the activity starts with no extras. The resulting exception is
        // caught, addressId stays null and the screen works in add mode.
        try{
            addressId = getIntent().getExtras().getString("address_id");
            if(addressId!=null)
                title.setText("Update Address");
        }catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * getMapAsync calls onMapReady later, once the map is ready; mMap is null until then.
     */
    private void initialize()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
    }

    /**
     * Zoom is clamped to the range 12 to 19. If neither location permission is held, the method
     * returns before geocoding or attaching the camera and click listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setTrafficEnabled(false);

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        mMap.setMaxZoomPreference(19);
        mMap.setMinZoomPreference(12);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }else
        {
            // Centres the map on the geocoded result of a fixed place name and seeds latitude and
            // longitude from it.
            setLocationFromAddress("Delhi, India");
        }

        // Dragging the map keeps the submitted coordinates equal to the camera centre on every
        // move.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                latitude = String.valueOf(mMap.getCameraPosition().target.latitude);
                longitude = String.valueOf(mMap.getCameraPosition().target.longitude);
            }
        });

        // A tap first records the tapped point, then opens the picker with it, so the picker
        // starts from where the user tapped.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                latitude = String.valueOf(latLng.latitude);
                longitude = String.valueOf(latLng.longitude);

                Intent i = new Intent(AddNewAddress.this, SelectLocationActivity.class);
                i.putExtra("lat",latitude);
                i.putExtra("lng",longitude);
                startActivityForResult(i,50);
            }
        });

    }

    /**
     * Moves the camera straight to the point at zoom 17, with no animation.
     */
    private void updateLocationUI(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);


        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
    }

    /**
     * The request code 200 here is matched in onRequestPermissionsResult. It does not clash with
     * the city picker's 200, which arrives through onActivityResult.
     */
    private void checkForPermissions()
    {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    200);
        }else
        {
            initialize();
        }
    }

    /**
     * A denial, or an empty grantResults array from an interrupted request, closes the screen,
     * because the map cannot be initialized without the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initialize();
                } else {
                    finish();
                }
                return;
            }

        }
    }

    /**
     * Checks run in order: street, building, mobile. The first empty field gets an error and
     * focus, and nothing is sent. isEmpty lets whitespace-only input through.
     */
    public void onContinueClick(View v)
    {

        if(street_address.getText().toString().isEmpty())
        {
            street_address.setError("This is required.");
            street_address.requestFocus();
            return;
        }
        if(building.getText().toString().isEmpty())
        {
            building.setError("This is required.");
            building.requestFocus();
            return;
        }
        if(mobile.getText().toString().isEmpty())
        {
            mobile.setError("Mobile number required.");
            mobile.requestFocus();
            return;
        }

        setInputObject();
    }

    public void onCloseClick(View v)
    {
        finish();
    }

    /**
     * commit() writes synchronously and blocks until the value is stored.
     */
    private void saveValueInSharedPreferences(String key, String value)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" when the key has never been stored.
     */
    private String getValueFromSharedPreferences(String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString(key,"");
    }

    /**
     * Asks the Geocoder for up to 5 matches and uses the first. An empty result makes get(0)
     * throw; the exception is swallowed, so the coordinates and camera stay as they were. mMap
     * must already be set, which is why this is only called from onMapReady.
     */
    private void setLocationFromAddress(String addressStr)
    {
        try
        {
            Geocoder coder = new Geocoder(this);
            List<Address> address;
            address = coder.getFromLocationName(addressStr,5);
            Address location=address.get(0);
            Double lat = location.getLatitude();
            Double lng = location.getLongitude();
            latitude = String.valueOf(lat);
            longitude = String.valueOf(lng);
            LatLng ln = new LatLng(lat,lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ln, 15.5f));

        }catch (Exception e)
        {
        }
    }

    /**
     * The customer id comes from the first locally stored Customer row. If that table is empty,
     * get(0) throws, the exception is caught and no request is sent. mod starts as ADD_ADDRESS and
     * is overwritten with UPDATE_ADDRESS when addressId is present.
     */
    private void setInputObject() {
        Toast.makeText(this, "" + direction.getText().toString(), Toast.LENGTH_SHORT).show();
        try {
            List<Customer> customerList = new Select()
                    .from(Customer.class)
                    .execute();

            Customer customer = customerList.get(0);
            String customer_id = customer.getCustomer_id();


            inputObject = new JSONObject();
            inputObject.put("mod", "ADD_ADDRESS");
            JSONObject data_arr = new JSONObject();
            data_arr.put("address_title", address_name.getText().toString());
            data_arr.put("customer_id", customer_id);
            if(addressId!=null)
            {
                data_arr.put("address_id",addressId);
                inputObject.put("mod", "UPDATE_ADDRESS");

            }
            // The parts are joined with single spaces, so an empty part leaves a double space. For
            // example, street "MG Road", building "12", empty floor, apartment "4" and area
            // "Sector 5" give "MG Road 12  4 Sector 5".
            data_arr.put("address", street_address.getText().toString() + " " + building.getText().toString()
                    + " " + floor.getText().toString() + " " + appartment_number.getText().toString()+" "+area_name.getText().toString());
            data_arr.put("country_name", "India");
            data_arr.put("country_name", "India");
            data_arr.put("landmark", "");
            // area_name and city_name come from the free-text edit fields, not from the picker
            // TextViews, while state_name comes from the governate picker.
            data_arr.put("area_name", areanameedit.getText().toString());
            data_arr.put("city_name", citynameedit.getText().toString());
            data_arr.put("state_name", governate.getText().toString());
            data_arr.put("pincode", pincodeedit.getText().toString());
            // If no coordinate has been set, the value is null, and Android's org.json removes the
            // key instead of storing a null.
            data_arr.put("latitude", latitude);
            data_arr.put("longitude", longitude);
            inputObject.put("data_arr", data_arr);
            Log.e("DATA DATA",inputObject.toString());
            callApi(Constants.API_DOMAIN + "customer-address");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new request queue is created for each call. The headers come from
     * GlobalMethods.getApiHeaders for every attempt.
     */
    private void callApi(String urlStr) {
        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(urlStr, inputObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        progressDialog.dismiss();
                        try {
                            handleData(response);
                            Log.e("TAG", "onResponse: " + response);
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        progressDialog.dismiss();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return GlobalMethods.getApiHeaders();
            }
        };
        // Allows 30 seconds per attempt; a retry count of -1 leaves no retries, so a timeout goes
        // straight to the error listener.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);
        // The dialog is shown after the request is queued. Both the success and error paths
        // dismiss it.
        progressDialog.show();

    }

    /**
     * Success is detected by a case-insensitive match of status_message against "success". Any
     * other value is shown to the user as the error text, and the screen stays open so the user
     * can retry.
     */
    private void handleData(JSONObject response) {
        progressDialog.dismiss();
        try {
            if (response.optString("status_message").equalsIgnoreCase("success")) {
               if(addressId!=null)
                   GlobalMethods.showToast(AddNewAddress.this, "Address Updated.");
               else
                   GlobalMethods.showToast(AddNewAddress.this, "Address Saved.");
                // RESULT_OK tells the launching screen that an address was saved or updated.
                setResult(RESULT_OK);
                finish();
            } else {
                GlobalMethods.showToast(this,response.optString("status_message"));
            }
        } catch (Exception e) {
            GlobalMethods.showToast(this,e.getMessage());
        }
    }

    /**
     * Reverse-geocodes one point and returns the country, state, locality, sub-admin area and
     * first address line joined by spaces, skipping nulls. The last two are skipped when they
     * equal the locality, ignoring case. For example, India, Delhi, New Delhi and sub-admin "New
     * Delhi" give "India Delhi New Delhi" followed by the address line. As a side effect it fills
     * street_address and direction.
     */
    private String setCurrentCountryStateCityArea(String latit, String longit) {


        try {
            // "0.0" in either coordinate is treated as no location and returns "" without calling
            // the Geocoder. A null argument throws, is caught, and also returns "".
            if (latit.equalsIgnoreCase("0.0") || longit.equalsIgnoreCase("0.0")) {
                return "";
            }
            String fullAddress = "";
            List<Address> addresses;
            Geocoder geocoder;
            geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(Double.parseDouble(latit),
                    Double.parseDouble(longit), 1);
            String country = addresses.get(0).getCountryName();
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String knownName = addresses.get(0).getSubAdminArea();
            String address = addresses.get(0).getAddressLine(0);


            if (country != null) {
                fullAddress = fullAddress + country;
            }
            if (state != null) {
                fullAddress = fullAddress + " " + state;
            }
            if (city != null) {
                fullAddress = fullAddress + " " + city;
            }
            if (knownName != null && !knownName.equalsIgnoreCase(city)) {
                fullAddress = fullAddress + " " + knownName;
            }
            if (address != null && !address.equalsIgnoreCase(city)) {
                fullAddress = fullAddress + " " + address;
            }


            street_address.setText(address);
            direction.setText(city);
            return fullAddress;
        }catch (Exception e)
        {
        }
        return "";
    }

    /**
     * Only RESULT_OK results are handled. Each picker's choice is read from shared preferences,
     * not from the returned Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 50:
                    // Both fields are overwritten before parsing. If parsing fails, the exception
                    // is swallowed and the camera stays put, but the new string values remain and
                    // are the ones submitted.
                    latitude = GlobalMethods.getFromSharedPreferences(this,"selected_lat");
                    longitude = GlobalMethods.getFromSharedPreferences(this,"selected_lng");

                    try {
                        Double lat = Double.parseDouble(latitude);
                        Double lng = Double.parseDouble(longitude);

                        LatLng ln = new LatLng(lat,lng);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ln, 15.5f));
                    } catch (Exception e) {
                    }
                    break;
                case 100:
                    governate.setText(GlobalMethods.getFromSharedPreferences(this,"selected_item"));
                    // If the chosen name is missing from statesMap, the lookup gives null and the
                    // cities request is sent without a usable state_id. City and area are cleared
                    // because they belonged to the previous state.
                    loadCities(statesMap.get(governate.getText().toString()));
                    city.setText("");
                    area_name.setText("");
                    break;

                case 200:
                    city.setText(GlobalMethods.getFromSharedPreferences(this,"selected_item"));
                    // Picking a new city clears the area, since the area list is reloaded for this
                    // city.
                    loadAreas(citiesMap.get(city.getText().toString()));
                    area_name.setText("");
                    break;
                case 300:
                    area_name.setText(GlobalMethods.getFromSharedPreferences(this,"selected_item"));
                    break;

            }
        }
    }

    /**
     * The list and map are cleared before the request, so old entries are gone even if the request
     * fails. Entries are appended in the order the response's key names come back. If "data" or
     * "success" is missing, the null dereference is swallowed and the list stays empty. If two ids
     * share a display name, the map keeps the last id while the list shows the name twice.
     */
    private void loadGovernates(String id)
    {
        try {
            statesList.clear();
            statesMap.clear();
            JSONObject jsonObj = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("country_id", id);
            jsonObj.put("data_arr", dataObj);
            jsonObj.put("mod", "STATE");
            final String urlStr = Constants.API_DOMAIN + "fetch-address-library";

            RequestQueue queue = Volley.newRequestQueue(this);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(urlStr, jsonObj,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                JSONObject jsonObject = response.optJSONObject("data").optJSONObject("success");
                                for(int i=0;i<jsonObject.names().length();i++)
                                {
                                    String key = jsonObject.names().getString(i);
                                    String value = jsonObject.optString(key);
                                    statesList.add(value);
                                    statesMap.put(value,key);
                                }


                            } catch (Exception e) {
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.e("Error: ", error.getMessage());
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return GlobalMethods.getApiHeaders();
                }
            };

            queue.add(jsonObjReq);

        }catch (Exception e)
        {

        }
    }

    /**
     * Follows the same request and parse pattern as loadGovernates, but keyed by state_id with mod
     * CITY, and fills citiesList and citiesMap.
     */
    private void loadCities(String id)
    {
        try {
            citiesList.clear();
            citiesMap.clear();
            JSONObject jsonObj = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("state_id", id);
            jsonObj.put("data_arr", dataObj);

            jsonObj.put("mod", "CITY");
            final String urlStr = Constants.API_DOMAIN + "fetch-address-library";

            RequestQueue queue = Volley.newRequestQueue(this);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(urlStr, jsonObj,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                JSONObject jsonObject = response.optJSONObject("data").optJSONObject("success");
                                for(int i=0;i<jsonObject.names().length();i++)
                                {
                                    String key = jsonObject.names().getString(i);
                                    String value = jsonObject.optString(key);
                                    citiesList.add(value);
                                    citiesMap.put(value,key);
                                }


                            } catch (Exception e) {
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.e("Error: ", error.getMessage());
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return GlobalMethods.getApiHeaders();
                }
            };

            queue.add(jsonObjReq);

        }catch (Exception e)
        {

        }
    }

    /**
     * Follows the same pattern again, keyed by city_id with mod AREA, and fills areasList and
     * areasMap for the area picker.
     */
    private void loadAreas(String id)
    {
        try {
            areasList.clear();
            areasMap.clear();
            JSONObject jsonObj = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("city_id", id);
            jsonObj.put("data_arr", dataObj);

            jsonObj.put("mod", "AREA");
            final String urlStr = Constants.API_DOMAIN + "fetch-address-library";

            RequestQueue queue = Volley.newRequestQueue(this);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(urlStr, jsonObj,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                JSONObject jsonObject = response.optJSONObject("data").optJSONObject("success");
                                for(int i=0;i<jsonObject.names().length();i++)
                                {
                                    String key = jsonObject.names().getString(i);
                                    String value = jsonObject.optString(key);
                                    areasList.add(value);
                                    areasMap.put(value,key);
                                }

                            } catch (Exception e) {
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.e("Error: ", error.getMessage());
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return GlobalMethods.getApiHeaders();
                }
            };

            queue.add(jsonObjReq);

        }catch (Exception e)
        {

        }
    }


}
