/*
 * Shows a two-column grid of products fetched page by page from the product-search endpoint.
 * onCreateView reads the category, sub-category, search key and special flag from the arguments,
 * and the sort choice from default shared preferences. It wraps the products list in the adapter
 * and asks for the first page. loadData builds the request body from these fields plus the current
 * start offset, fetchData posts it with Volley, and handleData appends the parsed rows to the same
 * list the adapter shows. The currently_loading flag is set by fetchData and cleared on a response
 * or an error, and the scroll listener only asks for the next offset while it is clear.
 */
package com.dalvolin.blueberry.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.ProductsAdapter;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.Product;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProductsAdapter mAdapter;
    /**
     * The adapter is built over this very list, so every add or clear must be followed by a notify
     * call for the grid to match.
     */
    ArrayList<Product> products = new ArrayList<>();

    private String cat_id, sub_cat_id, searchKey, special_flag, area_id, city_id;
    private ProgressBar progressBar;
    private JSONObject inputObject;
    /**
     * start_id is the row offset of the next page, sent as a string, and limit is the page size;
     * after two full pages of 10 rows, start becomes "20".
     */
    private String start_id = "0", limit = "10";
    private String brand = "", mrp_start = "", mrp_end = "", see_flag = "";

    /**
     * Set once a request is queued and cleared when its response is parsed or it fails, so
     * scrolling does not stack requests for the same start and a failed page is asked again.
     */
    private boolean currently_loading = false;
    private TextView retry;
    private String sort_by="", sort_pattern="";

    public ProductsListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_products_list, container, false);
        // getArguments() must be non-null here, and a missing key yields null. Android's
        // JSONObject.put drops a key whose value is null, so that field is left out of the request
        // body.
        cat_id = getArguments().getString("cat_id");
        sub_cat_id = getArguments().getString("sub_cat_id");
        searchKey = getArguments().getString("search_key");
        special_flag = getArguments().getString("special_flag");

        // Both sort values default to the empty string when nothing has been saved.
        sort_by = getValueFromSharedPreferences("sort_by");
        sort_pattern = getValueFromSharedPreferences("sort_pattern");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        city_id = pref.getString("city_id", "not_available");
        area_id = pref.getString("area_id", "not_available");

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_products);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        retry = (TextView) view.findViewById(R.id.retry);

        // products is a field that outlives the view, so it is emptied before the new adapter
        // wraps it.
        products.clear();

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mAdapter = new ProductsAdapter(getActivity(), products);
        recyclerView.setAdapter(mAdapter);

        // The first request goes out with start "0" before the scroll listener is attached.
        loadData();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any downward scroll event counts, not only one near the end of the list. With 10
                // products shown and no request pending, start becomes "10" and the next page is
                // asked for.
                if (dy > 0) {
                    if (!currently_loading) {
                        start_id = String.valueOf(products.size());
                        loadData();
                    }
                }
            }
        });

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start_id is left as it was, so the retry asks again for the same offset that
                // failed.
                retry.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadData();
            }
        });

        return view;
    }

    /**
     * customer_id stays "" when the Customer table is empty, because get(0) then throws and the
     * exception is swallowed.
     */
    private void loadData() {
        String customer_id = "";
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            if (!customers.get(0).getCustomer_id().equalsIgnoreCase(""))
                customer_id = customers.get(0).getCustomer_id();
        } catch (Exception ignored) {

        }

        try {
            // inputObject is rebuilt on every call, and fetchData reads this field, so it must be
            // filled before fetchData runs.
            inputObject = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customer_id", customer_id);
            jsonObject.put("searchKey", searchKey);
            jsonObject.put("brandId", brand);
            jsonObject.put("mainCate", cat_id);
            jsonObject.put("subCate", sub_cat_id);
            jsonObject.put("special_flag", special_flag);
            jsonObject.put("amount_start", "");
            jsonObject.put("amount_end", "");


            jsonObject.put("start", start_id);
            jsonObject.put("limit", limit);
            jsonObject.put("sorting", sort_by);
            jsonObject.put("ordering", sort_pattern);
            // The body sent is {"mod":"PRODUCT_LIST","data_arr":{...filters, start, limit,
            // sorting, ordering}}.
            inputObject.put("mod", "PRODUCT_LIST");
            inputObject.put("data_arr", jsonObject);
            fetchData(Constants.API_DOMAIN + "product-search");
            Log.d("DATA DATA", inputObject.toString());
        } catch (Exception ignored) {

        }
    }

    /**
     * A new RequestQueue is made per call. On failure the retry button shows only when the list is
     * still empty; a failed later page hides the spinner and the next scroll asks for it again.
     */
    private void fetchData(String url) {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, inputObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is hidden on any response, even one that handleData cannot
                        // parse.
                        progressBar.setVisibility(View.GONE);
                        try {
                            handleData(response);
                        } catch (Exception ignored) {

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        progressBar.setVisibility(View.GONE);
                        currently_loading = false;
                        if (products.isEmpty()) retry.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };

        queue.add(jsObjRequest);
        // Setting the flag after add still takes effect before any callback, because Volley
        // delivers callbacks on the main thread, which is busy running this method.
        currently_loading = true;
    }

    /**
     * Maps each row's keys onto a Product, computes its discount, then clears currently_loading
     * whether parsing ends normally or by exception.
     */
    private void handleData(JSONObject response) {
        try {
            // Expects data.success to be an array. If it is missing, jsonArray is null and the
            // catch drops the whole response, ending the load as a failed request does.
            JSONArray jsonArray = response.optJSONObject("data").optJSONArray("success");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                Product product = new Product();
                product.setProduct_id(jsonObject.optString("product_id"));
                product.setProduct_name(jsonObject.optString("pro_name"));
                product.setProduct_brand(jsonObject.optString("brand_name"));
                product.setProduct_size(jsonObject.optString("pro_size"));
                product.setProduct_unit_name(jsonObject.optString("unit_name"));
                product.setProduct_mrp(jsonObject.optString("pro_mrp"));
                product.setProduct_price(jsonObject.optString("selling_price"));
                product.setProduct_available_qty(jsonObject.optString("pro_qty"));
                product.setProduct_image(jsonObject.optString("product_image"));

                // A non-numeric price throws here, and the catch ends parsing of the remaining
                // rows; the next scroll asks again from the first row not shown.
                float pro_mrp_float = Float.parseFloat(jsonObject.optString("pro_mrp"));
                float pro_selling_price_float = Float.parseFloat(jsonObject.optString("selling_price"));
                // The discount is a rounded percentage off mrp: mrp 200 and selling price 150 give
                // 100*50/200 = 25, stored as "25". A selling price above mrp gives a negative
                // value. An mrp of 0 gives an infinite or NaN ratio, which Math.round turns into
                // Integer.MAX_VALUE or 0.
                float disc = 100.0f*(pro_mrp_float-pro_selling_price_float)/pro_mrp_float;
                int disc_int = Math.round(disc);
                product.setProduct_discount(String.valueOf(disc_int));

                // Duplicates are skipped only as far as Product's equals recognises them.
                if (!products.contains(product)) products.add(product);
                mAdapter.notifyDataSetChanged();
            }
            currently_loading = false;
            // An empty first page shows the retry button just as a failed request does.
            if (products.isEmpty()) retry.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            currently_loading = false;
            if (products.isEmpty()) retry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current list each time the fragment returns to the foreground.
        mAdapter.notifyDataSetChanged();
    }

    private String getValueFromSharedPreferences(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return pref.getString(key, "");
    }
}
