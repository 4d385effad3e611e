/*
 * Shows the current customer's favourite products in a list that is reloaded from the server each
 * time the fragment resumes. onCreateView reads the city and area ids from default shared
 * preferences and attaches an adapter over the shared list. onResume then calls addData, which
 * posts a FAVORITE_LIST body to the favorite-product endpoint. The reply fills the list in place,
 * hides the progress bar and shows or hides the empty-list text. The request queue is made on
 * first use and stopped in onDestroy.
 */
package com.dalvolin.blueberry.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.FavoriteAdapter;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.FavouriteProduct;
import com.dalvolin.blueberry.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Favorite extends Fragment {

    private FavoriteAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * The adapter holds this same list, so it is only cleared and refilled in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private List<FavouriteProduct> arrayList = new ArrayList<>();
    /**
     * Both ids fall back to the text not_available when preferences hold no value, and are sent to
     * the server as they are.
     */
    private String city_id;
    private String area_id;
    private ProgressBar progressBar;
    private TextView noFavs;
    private RequestQueue requestQueue;

    //Required empty public constructor
    public Favorite()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView= inflater.inflate(R.layout.fragment_favorite, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        city_id = prefs.getString("city_id","not_available");
        area_id = prefs.getString("area_id","not_available");
        // The fragment can outlive its view, so rows from an earlier view are dropped before the
        // new adapter is attached.
        arrayList.clear();

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview_favorite);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noFavs = (TextView) rootView.findViewById(R.id.noFavs);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new FavoriteAdapter(getActivity(), arrayList);
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Takes the first stored Customer row. With no rows, get(0) throws and the catch leaves the
     * result empty. A null id also gives an empty string, which is then sent as customer_id.
     */
    private String getCustomerId() {
        String customerId = "";
        try {
            Customer customer = new Select().from(Customer.class).execute().get(0);
            if(customer.getCustomer_id() != null) {
                customerId = customer.getCustomer_id();
            }
        } catch (Exception e) {
        }
        return customerId;
    }

    private void addData() {
        try {
            JSONObject mainJson = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("customer_id", getCustomerId());
            dataObject.put("city_id", city_id);
            dataObject.put("area_id", area_id);
            mainJson.put("mod", "FAVORITE_LIST");
            mainJson.put("data_arr", dataObject);
            final String REQUEST_URL = Constants.API_DOMAIN + "favorite-product";
            // The list is emptied when the request is built, not when the reply comes, so the
            // notify in onResume shows an empty list until the reply arrives.
            arrayList.clear();
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());
            JsonObjectRequest favoritesRequest = new JsonObjectRequest(REQUEST_URL,
                    mainJson,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A missing data object or success array makes this throw. The
                                // catch stops adding items, but the spinner and empty text below
                                // are still updated.
                                JSONArray successArr = response.optJSONObject("data").optJSONArray("success");
                                for(int i = 0; i < successArr.length(); i++) {
                                    JSONObject productJson = successArr.optJSONObject(i);
                                    FavouriteProduct favoriteObject = new FavouriteProduct();
                                    favoriteObject.setProduct_id(productJson.optString("product_id"));
                                    favoriteObject.setProduct_name(productJson.optString("name"));
                                    favoriteObject.setProduct_brand(productJson.optString("brand_name"));
                                    favoriteObject.setProduct_image_url(productJson.optString("image"));
                                    favoriteObject.setProduct_size(productJson.optString("size"));
                                    favoriteObject.setProduct_unit_name(productJson.optString("unit_name"));
                                    favoriteObject.setProduct_price(productJson.optString("product_sell_price"));
                                    // Duplicates are skipped only as far as
                                    // FavouriteProduct.equals matches them.
                                    if(!arrayList.contains(favoriteObject)) {
                                        arrayList.add(favoriteObject);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                            }
                            progressBar.setVisibility(View.GONE);
                            if(arrayList.isEmpty()) {
                                noFavs.setVisibility(View.VISIBLE);
                            } else {
                                noFavs.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged: the progress bar stays visible and the empty text
                    // keeps its state.
                    VolleyLog.e("Error: ", error.getMessage());
                }
            });
            requestQueue.add(favoritesRequest);
        } catch (Exception e) {

        }
    }

    public void onResume() {
        super.onResume();
        addData();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so queued requests are not processed after the fragment is
        // destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
