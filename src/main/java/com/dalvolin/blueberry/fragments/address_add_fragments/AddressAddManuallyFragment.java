/*
 * Form for adding a customer address: the user picks a city and an area from spinners and types a
 * PACI number and an address title. onCreateView binds both spinner adapters to in-place lists and
 * fetches the city list, using a cached copy if the request fails. Each parsed city is added both
 * as a name to cities and as a City object to allCities. Picking a city rebuilds the area list
 * from that city's stored area JSON. Save validates the fields, reads the first stored Customer,
 * builds an ADD_ADDRESS payload and posts it; a "success" status finishes the host activity.
 */
package com.dalvolin.blueberry.fragments.address_add_fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.City;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.LightEditText;
import com.dalvolin.blueberry.views.LightTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressAddManuallyFragment extends Fragment {

    /**
     * Built by setInputObject and read by callApi as the request body, so it must be set before
     * callApi runs.
     */
    private JSONObject inputObject;

    private ProgressDialog progressDialog;
    private LightEditText paci_number, address_title;
    private LightTextView save;

    /**
     * paci and address_name are read when Save is tapped. city and area hold the display names the
     * spinner listeners pick, not ids.
     */
    private String paci, address_name, city, area, address;


    private AppCompatSpinner city_spinner, area_spinner;
    private ArrayAdapter<String> cities_adapter, area_adapter;
    /**
     * cities and allCities are appended together, so the same index refers to the same city in
     * both; changeBlocks looks cities up by name in allCities.
     */
    private ArrayList<String> cities = new ArrayList<>();
    private ArrayList<City> allCities = new ArrayList<>();
    private ArrayList<String> areas = new ArrayList<>();

    public AddressAddManuallyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_add_manually_fragment_view, container, false);

        city_spinner = (AppCompatSpinner) view.findViewById(R.id.city);
        // The adapters wrap these list objects directly, so the lists are changed in place and the
        // adapters are then notified.
        cities_adapter = new ArrayAdapter<>(getContext(), R.layout.bigger_spinner_item, cities);
        city_spinner.setAdapter(cities_adapter);

        area_spinner = (AppCompatSpinner) view.findViewById(R.id.blocks);
        area_adapter = new ArrayAdapter<String>(getContext(), R.layout.bigger_spinner_item, areas);
        area_spinner.setAdapter(area_adapter);

        // Shown by callApi and dismissed on response or error. Because it cannot be cancelled, the
        // form stays blocked until one of those callbacks runs.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Saving Address");
        progressDialog.setCancelable(false);

        address_title = (LightEditText) view.findViewById(R.id.address_title);
        paci_number = (LightEditText) view.findViewById(R.id.paci_number);
        save = (LightTextView) view.findViewById(R.id.save);

        // Rebuilds the area list before recording the city. Both use the selected display name.
        city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                changeBlocks(city_spinner.getSelectedItem().toString());
                city = city_spinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                city = "";
            }
        });
        area_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                area = area_spinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                area = "";
            }
        });
        // Only the first failing field gets an error; for example, PACI "123" is rejected before
        // the title is checked. Nothing is sent until both checks pass.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paci = paci_number.getText().toString();
                address_name = address_title.getText().toString();
                if (paci.length() < 4) {
                    paci_number.setError("Please Enter valid PACI Number");
                    return;
                }
                if (address_name.length() < 1) {
                    address_title.setError("Please Enter Address Title");
                    return;
                } else
                    setInputObject();

            }
        });

        loadCities(Constants.API_DOMAIN + "fetch-city-list");
        return view;
    }

    /**
     * If no Customer row is stored, get(0) throws, the catch swallows it and no request is made.
     * Country is fixed and latitude/longitude are sent empty, because the address is entered by
     * hand.
     */
    private void setInputObject() {
        try {
            List<Customer> customerList = new Select().from(Customer.class)
                    .execute();
            Customer customer = customerList.get(0);
            String customer_id = customer.getCustomer_id();
            inputObject = new JSONObject();
            inputObject.put("mod", "ADD_ADDRESS");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customer_id", customer_id);
            jsonObject.put("address", address_name);
            jsonObject.put("country", "Kuwait");
            jsonObject.put("state", "");
            jsonObject.put("city", city);
            jsonObject.put("area", area);
            jsonObject.put("paci_number", paci);
            jsonObject.put("latitude", "");
            jsonObject.put("longitude", "");
            inputObject.put("data_arr", jsonObject);
            Log.d("DATA DATA", inputObject.toString());
            callApi(Constants.API_DOMAIN + "customer-address");
        } catch (Exception e) {

        }
    }

    /**
     * Volley sends this as POST because a body is given. The dialog is shown after the request is
     * queued; Volley delivers callbacks on the main thread, so a dismiss cannot run before this
     * show.
     */
    private void callApi(String url) {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            handleData(response);
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(getContext(), "Something went wrong...");
                progressDialog.dismiss();
            }
        });
        requestQueue.add(jsonObjectRequest);
        progressDialog.show();
    }

    /**
     * The status check ignores case. Any other status_message is shown as a toast, which is empty
     * when the field is missing.
     */
    private void handleData(JSONObject response) {
        progressDialog.dismiss();
        try {
            if (response.optString("status_message").equalsIgnoreCase("success")) {
                GlobalMethods.showToast(getContext(), "Address Saved...");
                getActivity().finish();
            } else
                GlobalMethods.showToast(getContext(), response.optString("status_message"));
        } catch (Exception e) {
            GlobalMethods.showToast(getContext(), "Something went wrong...");
        }
    }

    /**
     * Uses the first City whose name matches, ignoring case. If none matches, c stays null and the
     * exception is caught after areas was cleared, leaving an empty area list.
     */
    private void changeBlocks(String city) {
        City c = null;
        for (int i = 0; i < allCities.size(); i++) {
            if (city.equalsIgnoreCase(allCities.get(i).getCity_name())) {
                c = allCities.get(i);
                break;
            }
        }
        try {
            areas.clear();
            // area_list is a JSON object string whose values are the area names; its keys are
            // ignored. For example, {"1":"A","2":"B"} gives areas [A, B].
            JSONObject jsonObject = new JSONObject(c.getArea_list());
            for (int i = 0; i < jsonObject.names().length(); i++) {
                String key = jsonObject.names().optString(i);
                String value = jsonObject.optString(key);
                areas.add(value);
            }
        } catch (Exception e) {

        }
        area_adapter.notifyDataSetChanged();
        area_spinner.setSelection(0);
        // Sets area directly instead of waiting for the area listener; an empty list gives "".
        area = areas.isEmpty() ? "" : areas.get(0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * On success, parses the body and then caches it under the URL. On error, parses the cached
     * copy when one exists, otherwise shows a toast.
     */
    private void loadCities(final String url) {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                handleOutput(s);
                GlobalMethods.saveResponse(url, s);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String response = GlobalMethods.getResponse(url);
                        if (response != null)
                            handleOutput(response);
                        else
                            GlobalMethods.showToast(getContext(), "Network Error.");
                    }
                });


        requestQueue.add(stringRequest);
    }

    /**
     * Expects data.success to be an object keyed by city id, each value holding city_name and
     * area_list. area_list is kept as a raw string for changeBlocks to parse. The lists are not
     * cleared first, so each parsed response appends its cities.
     */
    private void handleOutput(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            JSONObject citiesObject = jsonObject.optJSONObject("data").optJSONObject("success");
            for (int i = 0; i < citiesObject.names().length(); i++) {
                String city_id = citiesObject.names().getString(i);
                JSONObject cityObject = citiesObject.optJSONObject(city_id);
                String city_name = cityObject.optString("city_name");
                String area_list = cityObject.optString("area_list");
                City c = new City(city_id, city_name, area_list);
                cities.add(city_name);
                allCities.add(c);
            }

            cities_adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }
}
