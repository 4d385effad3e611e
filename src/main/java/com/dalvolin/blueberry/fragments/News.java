/*
 * Shows a vertical list filled from one JSON POST. Each time the view is created, the list is
 * cleared and the request is sent. Each entry in the response's slider_image array becomes a list
 * item with an empty title, the entry's image_full_path as subtitle and a fixed drawable. The
 * fragment's arrayList is the same object the adapter reads, so items added in the response
 * callback appear after each notifyDataSetChanged. The request queue lives in a field and is
 * stopped in onDestroy.
 */
package com.dalvolin.blueberry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.FeaturedList_Adapter;
import com.dalvolin.blueberry.models.FeaturedListItems;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class News extends Fragment {

    private RecyclerView recyclerView;
    private FeaturedList_Adapter mAdapter;
    private RequestQueue requestQueue;

    /**
     * Backing list handed to the adapter by reference; only the network callback adds to it.
     */
    ArrayList<FeaturedListItems> arrayList = new ArrayList<>();

    public News() {
        // Required Empty Public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_news, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview_news);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter= new FeaturedList_Adapter(getActivity(),arrayList,null);

        recyclerView.setAdapter(mAdapter);
        // Cleared before the request because the fragment instance and this list can outlive the
        // view, so a recreated view would otherwise keep entries from an earlier response.
        arrayList.clear();
        loadDummyData();
        return v;
    }

    public void loadDummyData() {
        try {
            JSONObject inputObject = new JSONObject();
            // The request body is {"mod":"IMAGE_SLIDER","data_arr":{"banner_name":"News"}}.
            inputObject.put("mod", "IMAGE_SLIDER");
            JSONObject dataObj = new JSONObject();
            dataObj.put("banner_name", "News");
            inputObject.put("data_arr", dataObj);


            // One request queue serves every call and is stopped at destroy.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(this.getContext());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Constants.API_DOMAIN + "fetch-address-library", inputObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {

                        // The path is data, then success[0], then slider_image. The opt getters
                        // return null for a missing key, so any absent step throws here, the catch
                        // below swallows it and no items are added.
                        JSONArray dataArray = response.optJSONObject("data").optJSONArray("success").optJSONObject(0).optJSONArray("slider_image");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.optJSONObject(i);

                            FeaturedListItems listItems = new FeaturedListItems();

                            listItems.setTitle("");
                            listItems.setSubTitle(jsonObject.optString("image_full_path"));
                            listItems.setImage(R.drawable.four);
                            arrayList.add(listItems);
                            // Called once per added item, so the list redraws as each entry is
                            // parsed rather than once at the end.
                            mAdapter.notifyDataSetChanged();

                        }


                    } catch (Exception ex) {

                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    GlobalMethods.showToast(getContext(), error.getMessage());
                }
            });
            // Volley takes the initial timeout in ms, the retry count and the backoff multiplier;
            // here the timeout is 0 with the default retries and multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
