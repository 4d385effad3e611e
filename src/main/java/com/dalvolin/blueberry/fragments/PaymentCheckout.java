/*
 * Places an order from the local cart when the cash-on-delivery view is tapped. The customer id is
 * read from the first stored Customer row when the view is created. A tap then builds the request
 * body from the cart rows, that id and delivery values kept in default shared preferences, stores
 * it in inputObject and posts it. A non-cancelable progress dialog covers the call. A Success
 * status opens PaymentSucess with the invoice number, and any other status is shown in an
 * indefinite snackbar.
 */
package com.dalvolin.blueberry.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.dalvolin.blueberry.PaymentSucess;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentCheckout extends Fragment {


    private View cod;
    private View card;
    private String customer_id;
    private ProgressDialog progressDialog;
    private JSONObject inputObject;

    public PaymentCheckout() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_checkout, container, false);
        // Read once here and reused by every later order; it stays null if the Customer table is
        // empty or the query fails.
        setCustomerId();
        //Initialize progress dialog
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Placing Order...");
        // The user cannot cancel it, so only the response or error callback closes it.
        progressDialog.setCancelable(false);
        View addcard = view.findViewById(R.id.view_checkout_payment_addcard);
        card = view.findViewById(R.id.view_checkout_payment_card);
        cod = view.findViewById(R.id.view_checkout_payment_cod);

        addcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        card.setEnabled(false);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        cod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap rebuilds the body from the current cart and preference values and sends
                // it with payment_type "cod".
                setInputObject("cod");
            }
        });

        return view;
    }

    //Get Product details from local db
    private JSONArray getProductArray() {
        //Create a cart products json array
        JSONArray productArray = null;
        try {
            productArray = new JSONArray();
            // Each CartProduct row becomes {product_id, qty}. An empty cart yields an empty array,
            // and any exception makes the method return null instead.
            List<CartProduct> cartProductsList = new Select().from(CartProduct.class).execute();
            for (int i = 0; i < cartProductsList.size(); i++) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("product_id", cartProductsList.get(i).getProduct_id());
                itemObject.put("qty", cartProductsList.get(i).getProduct_qty());
                productArray.put(itemObject);
            }
        } catch (Exception ex) {
            productArray = null;
        }

        return productArray;
    }

    //Get Customer ID
    private void setCustomerId() {
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            // Only the first row is used; with no rows, get(0) throws and the empty catch leaves
            // customer_id unchanged.
            Customer customer = customers.get(0);
            customer_id = customer.getCustomer_id();
        } catch (Exception ex) {

        }
    }

    //Set input object
    private void setInputObject(String payment_type) {
        try {
            //Initialize input object
            inputObject = new JSONObject();
            JSONObject bodyObject = new JSONObject();
            inputObject.put("mod", "DEFAULT_ORDER");
            bodyObject.put("proItemArr", getProductArray());
            bodyObject.put("customer_id", customer_id);
            // Missing preference keys come back as empty strings, so these three fields are sent
            // as "" rather than left out.
            bodyObject.put("address_id", getValueFromSharedPreferences("delivery_address_id"));
            bodyObject.put("delivery_date", getValueFromSharedPreferences("delivery_date"));
            bodyObject.put("delivery_time", getValueFromSharedPreferences("delivery_time"));
            bodyObject.put("payment_type", payment_type);
            bodyObject.put("transaction_id", "");
            inputObject.put("data_arr", bodyObject);
            // Must follow the assignment above, since callApi sends whatever inputObject holds at
            // that moment. The log line runs after the request is queued, not after it completes.
            callApi(Constants.API_DOMAIN + "order-place");
            Log.d("DATA", inputObject.toString());
        } catch (Exception ex) {

        }
    }

    //API call
    private void callApi(String apiUrl) {
        // A new Volley queue is created for every order attempt.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                apiUrl, inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            //Handle data
                            handleData(response);
                            // The dialog is dismissed on both paths, so an exception in handleData
                            // does not leave the screen blocked.
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(getContext(), error.getMessage());
                progressDialog.dismiss();
            }
        });
        //Show progressdialog
        progressDialog.show();
        //Set retry policy
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Adding request to request queue
        queue.add(jsonObjReq);
    }

    //Handle data
    private void handleData(JSONObject response) {
        try {
            // status_message is compared ignoring case. If it is absent, optString gives "" and
            // the else branch shows an empty snackbar.
            if (response.optString("status_message").equalsIgnoreCase("Success")) {
                // getJSONObject throws if data is missing, which lands in the catch and shows a
                // toast with the exception message; a missing invoice_no gives an empty extra.
                String invoice_no = response.getJSONObject("data").optJSONObject("success").optString("invoice_no");
                Intent i = new Intent(getActivity(), PaymentSucess.class);
                i.putExtra("invoice_no", invoice_no);
                // NEW_TASK with CLEAR_TOP starts the success screen and, if it is already in the
                // task, clears the activities above it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                // Anchored to the cod view and shown with LENGTH_INDEFINITE, so the message stays
                // until it is dismissed or replaced.
                Snackbar.make(cod, response.optString("status_message"), Snackbar.LENGTH_INDEFINITE).show();
            }
        } catch (Exception ex) {
            GlobalMethods.showToast(getContext(), ex.getMessage());
        }
    }

    //Get Data From Shared Preferences
    private String getValueFromSharedPreferences(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, "");
    }

    //Save Data In Shared Preferences
    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString(key, value);
        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here.
        editor.commit();
    }
}
