/*
 * Lets the user choose a delivery city and block from spinners, either by hand or from a
 * reverse-geocoded GPS fix, then asks the server whether express delivery exists there.
 * handleOutput fills the city list, the city spinner's listener rebuilds the block list through
 * changeBlocks, and setBlocks and saveCityAndBlock write the chosen ids and names to default
 * shared preferences. The shop button reads those ids back in isExpressAvailable, whose answer
 * decides how ExpressChooserActivity is launched and may rewrite the global Constants.API_DOMAIN,
 * which onResume resets. onCreate itself launches ExpressChooserActivity at once and finishes.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.dalvolin.blueberry.models.Area;
import com.dalvolin.blueberry.models.City;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingLocationChooserActivity extends AppCompatActivity {

    private ImageView locate;
    private AppCompatSpinner city_spinner, area_spinner;
    private TextView shop;
    /**
     * cities backs the adapter and is sorted with a header at position 0, so its indices match
     * spinner positions but not allCities; cities are therefore matched to City objects by name.
     */
    private ArrayList<String> cities = new ArrayList<>();
    private ArrayList<City> allCities = new ArrayList<>();
    /**
     * areas likewise backs area_adapter with "Select Block" at 0, while allAreas holds the Area
     * objects in server order.
     */
    private ArrayList<String> areas = new ArrayList<>();
    private ArrayList<Area> allAreas = new ArrayList<>();
    private ArrayAdapter<String> cities_adapter, area_adapter;
    private int startIndex, endIndex, currentIndex;
    private int[] imageArray;
    private MaterialDialog locatingDialog;
    private City selectedCity;
    private Area selectedArea;
    private CustomDialog customDialog;
    /**
     * Set once a cached cities response has been handled, so the network reply only refreshes the
     * cache instead of adding every city a second time.
     */
    private boolean responseDelivered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_location_chooser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // finish() only marks the activity to close; the rest of onCreate still runs on this
        // instance.
        Intent intent = new Intent(ShoppingLocationChooserActivity.this, ExpressChooserActivity.class);
        startActivity(intent);
        finish();

        try {
            // Stores the GPS fix under the keys SelectLocationActivity.moveToCurrent reads; a
            // missing tracker or a failing getter leaves the old values.
            if (GlobalData.gpsTracker != null) {
                GlobalMethods.saveValueInSharedPreferences(this, "my_latitude", String.valueOf(GlobalData.gpsTracker.getLatitude()));
                GlobalMethods.saveValueInSharedPreferences(this, "my_longitude", String.valueOf(GlobalData.gpsTracker.getLongitude()));
            }
        } catch (Exception e) {
        }

        locate = (ImageView) findViewById(R.id.locate);
        shop = (TextView) findViewById(R.id.shop);
        city_spinner = (AppCompatSpinner) findViewById(R.id.city_spinner);
        cities_adapter = new ArrayAdapter<String>(this, R.layout.dark_spinner_item, cities);
        city_spinner.setAdapter(cities_adapter);

        area_spinner = (AppCompatSpinner) findViewById(R.id.area_spinner);
        area_adapter = new ArrayAdapter<String>(this, R.layout.dark_spinner_item, areas);
        area_spinner.setAdapter(area_adapter);

        city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The header entry resets the block list to its own header; any real city clears
                // the list before changeBlocks refills it for that city.
                if (!city_spinner.getSelectedItem().toString().equalsIgnoreCase("Select City")) {
                    areas.clear();
                    area_adapter.notifyDataSetChanged();
                    changeBlocks(city_spinner.getSelectedItem().toString());
                    saveValueInSharedPreferences("shopping_city", city_spinner.getSelectedItem().toString());
                } else {
                    try {
                        areas.clear();
                        areas.add(0, "Select Block");
                        area_adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        area_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Header picks are ignored, so selectedArea keeps its previous value until a real
                // block is chosen.
                if (!area_spinner.getSelectedItem().toString().equalsIgnoreCase("Select Block")) {
                    setBlocks(area_spinner.getSelectedItem().toString());
                    saveValueInSharedPreferences("shopping_area", area_spinner.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locate();
            }
        });

        shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (city_spinner.getSelectedItem().toString().equalsIgnoreCase("Select City")) {
                    Toast.makeText(ShoppingLocationChooserActivity.this, "Please Select City", Toast.LENGTH_SHORT).show();
                } else if (area_spinner.getSelectedItem().toString().equalsIgnoreCase("Select Block")) {
                    Toast.makeText(ShoppingLocationChooserActivity.this, "Please Select Block", Toast.LENGTH_SHORT).show();
                } else {
                    // Writes the current pair again right before isExpressAvailable reads the ids
                    // back from preferences.
                    if (selectedCity != null || selectedArea != null) {
                        saveCityAndBlock(selectedCity, selectedArea);
                    }
                    isExpressAvailable();
                }
            }
        });

        locatingDialog = new MaterialDialog.Builder(this).title("Locating...").content("Please Wait...").progress(true, 0).build();
    }

    private void loadCities(final String url) {

        // Cache first: a stored response is shown at once and marks responseDelivered, while the
        // network request is still sent to refresh that cache.
        String response = GlobalMethods.getResponse(url);
        if (response != null) {
            responseDelivered = true;
            handleOutput(response);
        }

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // With a cached copy the cities were already added, so this reply is only saved;
                // without one it is parsed here and saved too.
                if (!responseDelivered) {
                    handleOutput(response);
                }
                GlobalMethods.saveResponse(url, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the cache is used only if nothing was shown yet; with no cache a
                // network-error toast appears.
                String response = GlobalMethods.getResponse(url);
                if (response != null) {
                    if (!responseDelivered) {
                        handleOutput(response);
                    }
                } else {
                    GlobalMethods.showToast(ShoppingLocationChooserActivity.this, "Network Error.");
                }
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Expects data.success to map each city id to an object holding city_name and area_list;
     * area_list stays raw text and is parsed only when that city is chosen. Any parse error is
     * swallowed, keeping whatever cities were already added.
     */
    private void handleOutput(String output) {
        try {
            JSONObject jsonObject = new JSONObject(output);
            JSONObject data = jsonObject.optJSONObject("data");
            JSONObject success = data.optJSONObject("success");
            for (int i = 0; i < success.names().length(); i++) {
                String city_id = success.names().getString(i);
                JSONObject city = success.optJSONObject(city_id);
                String city_name = city.optString("city_name");
                String area_list = city.optString("area_list");

                City temp = new City(city_id, city_name, area_list);
                cities.add(city_name);
                allCities.add(temp);
            }

            // locate only queues a request, and its reply comes back through a later callback that
            // parseLocation handles against the finished list.
            locate();

            // sort cities in ascending order
            Collections.sort(cities, new NamesComparator());

            // add Select city
            cities.add(0, "Select City");
            // JSONObject.names() gives no set order, hence the sort; the header goes in after
            // sorting so it stays first, and the adapter redraws once with the final order.
            cities_adapter.notifyDataSetChanged();

        } catch (Exception e) {

        }
    }

    /**
     * Looks up the City by case-insensitive name; with no match selectedCity keeps its earlier
     * value, and while it is null the area_list lookup throws into the catch, leaving only the
     * header.
     */
    private void changeBlocks(String city_name) {

        for (int i = 0; i < allCities.size(); i++) {
            if (city_name.equalsIgnoreCase(allCities.get(i).getCity_name())) {
                selectedCity = allCities.get(i);
                break;
            }
        }

        try {
            areas.clear();
            allAreas.clear();
            area_adapter.notifyDataSetChanged();

            JSONArray areaArray = new JSONArray(selectedCity.getArea_list());
            for (int i = 0; i < areaArray.length(); i++) {
                JSONObject jsonObject = areaArray.optJSONObject(i);
                String area_id = jsonObject.optString("area_id");
                String area_name = jsonObject.optString("area_name");
                areas.add(area_name);

                Area temp = new Area(area_id, area_name);
                allAreas.add(temp);
            }

        } catch (Exception e) {
        }
        // The header is inserted after the loop so it sits at position 0 even when parsing failed
        // partway.
        areas.add(0, "Select Block");
        area_spinner.setSelection(0);
        area_adapter.notifyDataSetChanged();

        try {
            // Position 0 is the header, so setBlocks receives "Select Block"; unless an area has
            // that name, selectedArea keeps its previous value and is saved with the new city, and
            // "shopping_area" is set to the header text.
            setBlocks(area_spinner.getSelectedItem().toString());
            saveValueInSharedPreferences("shopping_area", area_spinner.getSelectedItem().toString());
        } catch (Exception e) {

        }
    }

    /**
     * A name equal to "none" in any case yields an Area with empty id and name; otherwise the
     * first case-insensitive name match becomes selectedArea and an unmatched name leaves it
     * unchanged. A null city or area makes saveCityAndBlock throw.
     */
    private void setBlocks(String area_name) {
        if (!area_name.equalsIgnoreCase("none")) {
            for (int i = 0; i < allAreas.size(); i++) {
                if (area_name.equalsIgnoreCase(allAreas.get(i).getArea_name())) {
                    selectedArea = allAreas.get(i);
                    break;
                }
            }
        } else {
            selectedArea = new Area("", "");
        }
        saveCityAndBlock(selectedCity, selectedArea);
    }

    private void saveCityAndBlock(City city, Area area) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("city_id", city.getCity_id());
        editor.putString("city_name", city.getCity_name());
        editor.putString("area_id", area.getArea_id());
        editor.putString("area_name", area.getArea_name());
        // commit() writes synchronously, so isExpressAvailable sees these values at once.
        editor.commit();
    }

    private void locate() {
        try {
            if (GlobalData.gpsTracker != null) {
                fetchLocation(String.valueOf(GlobalData.gpsTracker.getLatitude()), String.valueOf(GlobalData.gpsTracker.getLongitude()));
            }
        } catch (Exception e) {
        }
    }

    private void fetchLocation(String latitude, String longitude) {

        locatingDialog.show();
        // The reply is not parsed as JSON; parseLocation only searches its text for city and block
        // names.
        final String url = Constants.SERVER + "maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true_or_false";
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseLocation(response);

                locatingDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only show a snackbar anchored on the locate icon.
                Snackbar.make(locate, "Failed, try again.", Snackbar.LENGTH_LONG).show();
            }
        });
        requestQueue.add(stringRequest);
        locatingDialog.show();
    }

    /**
     * Walks cities in spinner order and takes the first whose name appears anywhere in the reply,
     * then matches blocks the same way against the current areas list. Example: a reply containing
     * "Springfield" at list position 3 selects spinner position 3 and stops. The headers at
     * position 0 are checked too, so a reply containing "Select City" would select the header.
     */
    private void parseLocation(String location) {
        boolean cityFound = false;

        try {

            // if contains cities
            for (int i = 0; i < cities.size(); i++) {
                if (location.contains(cities.get(i))) {
                    city_spinner.setSelection(i, true);
                    cityFound = true;

                    // if contains area/block
                    for (int j = 0; j < areas.size(); j++) {
                        if (location.contains(areas.get(j))) {
                            area_spinner.setSelection(j, true);
                            break;
                        }
                    }
                    break;
                }
            }

            // Shown only when no city name occurs in the reply.
            if (!cityFound) {
                new MaterialDialog.Builder(this).title("Oops").content("Sorry, We are not delivering at your location. Please select different location.").positiveText("OK").show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Restores the city and block named in default preferences; the "not_available" default
     * matches no entry, so nothing is selected when none was saved. The city match ignores case,
     * the block match is exact.
     */
    private void setPreviousLocation() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String city_name = preferences.getString("city_name", "not_available");
        String area_name = preferences.getString("area_name", "not_available");

        try {
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).equalsIgnoreCase(city_name)) {
                    city_spinner.setSelection(i, true);
                    for (int j = 0; j < areas.size(); j++) {
                        if (areas.get(j).equals(area_name)) {
                            area_spinner.setSelection(j, true);
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Orders by String.compareTo, so case matters: "Zeta" sorts before "alpha" because 'Z' is 90
     * and 'a' is 97. It never returns 0; equal names give -1.
     */
    class NamesComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            if (s1.compareTo(s2) >= 1) return 1;
            else return -1;
        }
    }

    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getValueFromSharedPreferences(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key comes back as an empty string, so an unsaved city_id leaves an empty path
        // segment in the fetch-express URL.
        return preferences.getString(key, "");
    }

    private void isExpressAvailable() {
        try {
            customDialog = new CustomDialog(this);
            // city_id and area_id come from the preferences saveCityAndBlock wrote, not from the
            // spinners directly.
            String url = Constants.API_DOMAIN + "fetch-express/" + getValueFromSharedPreferences("city_id") + "/" + getValueFromSharedPreferences("area_id");

            RequestQueue requestQueue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        customDialog.dismiss();

                        JSONObject res = new JSONObject(response);
                        String status = res.optJSONObject("data").optJSONObject("success").optString("express");
                        // The message is stored under "message" whatever the express status turns
                        // out to be.
                        GlobalMethods.saveValueInSharedPreferences(ShoppingLocationChooserActivity.this, "message", res.optJSONObject("data").optJSONObject("success").optString("message"));

                        // Only "1" in any case counts as available; any other value, including a
                        // missing field read as empty, takes the disabled path.
                        if (status.equalsIgnoreCase("1")) {
                            Intent intent = new Intent(ShoppingLocationChooserActivity.this, ExpressChooserActivity.class);
                            intent.putExtra("express_button", "enabled");
                            startActivity(intent);
                        } else {
                            GlobalMethods.saveResponse("instance", "wholesale");
                            // Rewrites the process-wide API_DOMAIN by substring replacement, so
                            // every later request built from it uses the changed host until
                            // onResume sets it again.
                            Constants.API_DOMAIN = Constants.API_DOMAIN.replace("qaex", "qa").replace("consoleex", "console").replace("uatex", "uat");
                            Intent intent = new Intent(ShoppingLocationChooserActivity.this, ExpressChooserActivity.class);
                            intent.putExtra("express_button", "disabled");
                            startActivity(intent);
                        }
                        // Reached only if parsing got this far; a JSON error is swallowed, leaving
                        // the dialog dismissed and this screen open.
                        finish();
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.dismiss();
                }
            });
            requestQueue.add(stringRequest);
            // Volley delivers replies on the main thread after this method returns, so the dialog
            // is shown before either listener can dismiss it.
            customDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, undoing any rewrite made in isExpressAvailable.
        Constants.API_DOMAIN = Constants.SERVER + "sapi/";

        try {
            // Re-saves the last selection so preferences match the spinners; if one half is null
            // saveCityAndBlock throws, and the catch absorbs it.
            if (selectedCity != null || selectedArea != null) {
                saveCityAndBlock(selectedCity, selectedArea);
            }
        } catch (Exception e) {
        }
    }
}
