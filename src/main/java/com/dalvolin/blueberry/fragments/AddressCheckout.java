/*
 * Checkout step where the customer picks a delivery address. On every resume it posts an
 * ADDRESS_LIST request for the local customer and fills the list, marking each address serviceable
 * only when its city matches the saved city_name, then sorts the list by title. Continue requires
 * the boolean preference "address_selected". It then posts ORDER_ADDRESS with the order id,
 * address id, delivery date and time slot from shared preferences. On success it stores the
 * returned order id, resets delivery_charges to "0.00" and tells the host to advance. Several
 * callbacks cast getActivity() to CheckOutScreen, so the host must be that activity.
 */
package com.dalvolin.blueberry.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.CheckOutScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.SelectAddressItemViewAdapter;
import com.dalvolin.blueberry.models.Address;
import com.dalvolin.blueberry.models.AddressItem;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressCheckout extends Fragment {

    /**
     * Shared with the adapter and filled in place by handleData. It is not cleared between
     * resumes; repeats are skipped through contains, which compares using AddressItem.equals.
     */
    private ArrayList<AddressItem> addressItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Taken from the first local Customer row. If none exists it stays null, and JSONObject.put
     * with a null value leaves customer_id out of the request body.
     */
    private String customer_id;
    /**
     * Body of the address-list request, rebuilt by setInputObject on each resume and read by
     * callApi.
     */
    private JSONObject inputObject;
    private CustomDialog progressDialog;
    private TextView txtContinue;
    private String addressid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_checkout, container, false);

        // Must run here, before onResume, because setInputObject reads customer_id.
        setCustomerId();
        recyclerView = view.findViewById(R.id.recyclerView);

        // The adapter is attached to the still-empty list; handleData adds items to this same list
        // later.
        adapter = new SelectAddressItemViewAdapter(addressItems, getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        View addNewAddressView = view.findViewById(R.id.view_checkout_address_addnew);
        txtContinue = view.findViewById(R.id.txt_checkout_address_continue);

        addNewAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckOutScreen) getActivity()).onAddressAddClick();
            }
        });

        txtContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only a true "address_selected" preference lets the order request go out;
                // otherwise a toast asks for a selection.
                if (GlobalMethods.getBooleanFromSharedPreferences(getContext(), "address_selected"))
                {
                    apiorderAddress();

                }
                else{
                    GlobalMethods.showToast(getContext(), "Please Select Address");
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the address list every time the fragment becomes visible, for example after
        // returning from adding an address.
        setInputObject();

    }

    /**
     * Any exception, such as get(0) on an empty Customer table, is swallowed and leaves
     * customer_id as it was.
     */
    private void setCustomerId() {
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            customer_id = customers.get(0).getCustomer_id();
        }
        catch (Exception e) {
        }
    }

    public void apiorderAddress()
    {
        final String orderid  =GlobalMethods.getFromSharedPreferences(getActivity(), "order_id");
        addressid=GlobalMethods.getFromSharedPreferences(getActivity(),"delivery_address_id");
        // This local inputObject hides the field, so building the order body does not disturb the
        // address-list body.
        final JSONObject inputObject = new JSONObject();
        String url = Constants.API_DOMAIN + "order-place-checkout";


        // No guard here: with no Customer row, get(0) throws inside the try below, the trace is
        // printed and the request is still sent with whatever body was built.
        List<Customer> customers = new Select().from(Customer.class).execute();

        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("customer_id",customers.get(0).getCustomer_id());
            dataObject.put("order_id", orderid);
            dataObject.put("address_id", addressid);
            dataObject.put("order_source", "Android");
            dataObject.put("request_date", GlobalMethods.getFromSharedPreferences(getActivity(),"delivery_date"));
            // Sends the time-slot name from preferences, not its id.
            dataObject.put("request_time_slot", GlobalMethods.getFromSharedPreferences(getActivity(),"delivery_time_name"));

            inputObject.put("mod", "ORDER_ADDRESS");
            inputObject.put("data_arr", dataObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        // With a non-null body and no explicit method, Volley's JsonObjectRequest sends a POST.
        JsonObjectRequest objectRequest = new JsonObjectRequest(url,inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("TAG","cartorder: "+response + "\n"+String.valueOf(inputObject));

                try
                {
                    // data.success is read before the status check; a response without "data"
                    // makes jsonObject null, and the resulting exception is only printed.
                    JSONObject jsonObject=response.optJSONObject("data");
                    JSONObject successObject=jsonObject.optJSONObject("success");

                    if (response.optString("status_message").equalsIgnoreCase("Success"))
                    {
                        String  order_id =successObject.optString("order_id");
                        String  msg =successObject.optString("msg");
                        // Overwrites the stored order_id with the value the server returns.
                        GlobalMethods.saveValueInSharedPreferences(getActivity(), "order_id",order_id);
                        GlobalMethods.saveValueInSharedPreferences(getActivity(), "msgoderaddrre",msg);

                        Toast.makeText(getActivity(), "Successfully", Toast.LENGTH_SHORT).show();
                        // delivery_charges is reset to "0.00" before the host moves to the next
                        // checkout step.
                        saveValueInSharedPreferences("delivery_charges", "0.00");

                        ((CheckOutScreen) getActivity()).onAddressContinueClick();

                        Log.e("TAG", "onResponse: "+order_id);
                    }
                    else // if post failed
                    {
                        Toast.makeText(getActivity(), "Sorry", Toast.LENGTH_SHORT).show();

                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                VolleyLog.e("Error: ", error.getMessage());

            }
        }){
           // Every request from this fragment carries the shared API headers.
           @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };

        requestQueue.add(objectRequest);

    }

    /**
     * Builds {"mod":"ADDRESS_LIST","data_arr":{"customer_id":...}} and posts it to
     * customer-address; any failure while building is swallowed and no request is sent.
     */
    private void setInputObject() {
        try {
            inputObject = new JSONObject();
            inputObject.put("mod", "ADDRESS_LIST");
            JSONObject dataObject = new JSONObject();
            dataObject.put("customer_id", customer_id);
            inputObject.put("data_arr", dataObject);
            Log.d("DATA DATA", inputObject.toString());
            callApi(Constants.API_DOMAIN + "customer-address");
        }
        catch (Exception e) {
        }
    }

    private void callApi(String url) {
        // Creates a new request queue on each call.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        JsonObjectRequest objectRequest = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Exceptions thrown while parsing are swallowed, so a malformed response
                    // leaves the list unchanged.
                    handleData(response);
                }
                catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               return GlobalMethods.getApiHeaders();
            }
        };
        requestQueue.add(objectRequest);
    }

    private void handleData(JSONObject response) {

        Log.e("TAG","Addresscheck: "+response);

        try {
            if (response.optString("status_message").equalsIgnoreCase("success")) {

                JSONObject data = response.optJSONObject("data");
                // "success" is expected to be an array of address objects; if it is missing,
                // addresses.length() throws and the catch below disables Continue.
                JSONArray addresses = data.optJSONArray("success");

                for (int i = 0; i < addresses.length(); i++) {
                    // Continue is enabled as soon as the array has at least one element; an empty
                    // array leaves it as it was.
                    txtContinue.setEnabled(true);

                    // For an object element, optString returns that object's JSON text, which
                    // becomes the Address id; the item's own id is taken from "address_id" below.
                    String id = addresses.optString(i);
                    JSONObject address = addresses.optJSONObject(i);

                    Address model= new Address(id, address.optString("address"), address.optString("is_default"), address.optString("country"), address.optString("state"), address.optString("city"), address.optString("area"), address.optString("paci_number"), address.optString("latitude"), address.optString("longitude"), address.optString("city_id"), address.optString("area_id"));
                    AddressItem addressItem=new AddressItem();
                    addressItem.setName(model.getAddress_name());
                    addressItem.setTitle(address.optString("address_title"));
                    addressItem.setId(address.optString("address_id"));
                    addressItem.setState_id(address.optString("state_id"));
                    addressItem.setCity_id(model.getCity_id());
                    addressItem.setArea_id(model.getArea_id());


                    // an address is only marked serviceable when it is in the currently chosen city
                    if (model.getCity().equalsIgnoreCase(getValueFromSharedPreferences("city_name")))
                    {
                        // The comparison ignores case, so city "Hawalli" against the saved
                        // "hawalli" gives "true". With no saved city_name the default "" matches
                        // only an address whose city is empty.
                        addressItem.setStatus("true");
                    }
                    else
                    {
                      addressItem.setStatus("false");
                    }

                    // Each newly added item triggers a full list refresh.
                    if (!addressItems.contains(addressItem)) {
                        addressItems.add(addressItem);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Sorts the shared list in place by title once all items are added.
                Collections.sort(addressItems, new AddressTitleComparator());

            }
            else {
                // A non-success response shows the server's status_message as a toast.
                GlobalMethods.showToast(getContext(), response.optString("status_message"));
            }
        }
        catch (Exception e) {
            // Any parse failure disables Continue.
            txtContinue.setEnabled(false);
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the key is absent.
     */
    private String getValueFromSharedPreferences(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String value = preferences.getString(key, "");
        return value;
    }

    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is on disk before the next step reads it.
        editor.commit();
    }

    /**
     * Orders items by title ascending. A positive compareTo gives 1; anything else, including
     * equal titles, gives -1. "Home" against "Work" gives -1, so "Home" sorts first.
     */
    class AddressTitleComparator implements Comparator<AddressItem> {
        @Override
        public int compare(AddressItem o1, AddressItem o2) {
            if (o1.getTitle().compareTo(o2.getTitle()) >= 1) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Builds a CHARGES request for the given state id and sends it to fetch-address-library.
     */
    private void setChargesInputObject(String state_id) {
        try {
            JSONObject inputObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            inputObject.put("mod", "CHARGES");
            dataObject.put("state_id", state_id);
            inputObject.put("data_arr", dataObject);
            // The dialog must be created before callChargesApi, which shows it and dismisses it in
            // both callbacks.
            progressDialog = new CustomDialog(getContext());
            callChargesApi(Constants.API_DOMAIN + "fetch-address-library", inputObject);
            Log.d("DATA", inputObject.toString());
        }
        catch (Exception e) {
        }
    }

    private void callChargesApi(String url, JSONObject inputObject) {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        JsonObjectRequest objectRequest = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("DATA", response.toString());
                    handleChargesData(response);
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());

                // Only a NetworkError gets the "No Internet Connection" toast; other errors are
                // just logged.
                if (error instanceof NetworkError) {
                    GlobalMethods.showToast(getContext(), "No Internet Connection");
                }

                progressDialog.dismiss();
            }
        });
        progressDialog.show();
        // Initial timeout 0 ms, with the default retry count and backoff multiplier.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);
    }

    /**
     * Ignores the response content: it sets delivery_charges to "0.00" and advances the host just
     * as the order call does.
     */
    private void handleChargesData(JSONObject response) {
        saveValueInSharedPreferences("delivery_charges", "0.00");

        ((CheckOutScreen) getActivity()).onAddressContinueClick();
    }

}
