/*
 * Shows a list of image-slider entries fetched from the server, inside the pager given by setVp.
 * onCreateView stores a minimum order amount in shared preferences, attaches the adapter with that
 * pager and calls loadDummyData. loadDummyData posts an IMAGE_SLIDER body with an empty data_arr
 * to the master-list endpoint, sending the API headers. Each entry in the reply becomes one row.
 * setVp has to run before the view is built, because the adapter receives the pager only then.
 */
package com.dalvolin.blueberry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Featured extends Fragment {

    private RecyclerView recyclerView;
    private FeaturedList_Adapter mAdapter;
    private ViewPager viewPager;
    private RequestQueue requestQueue;
    /**
     * Returns this so the caller can create the fragment and set the pager in one expression.
     */
    public Featured setVp(ViewPager viewPager){
        this.viewPager = viewPager;
        return this;
    }

    /**
     * Shared with the adapter by reference, so it is only cleared and filled in place.
     */
    ArrayList<FeaturedListItems>arrayList = new ArrayList<>();

    //Required empty public constructor
    public Featured()
    {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView= inflater.inflate(R.layout.fragment_featured, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview_featured);
        // Written on every view creation, overwriting any value already stored under this key.
        GlobalMethods.saveValueInSharedPreferences(getActivity(), "minimum_order_amount", "100");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new FeaturedList_Adapter(getActivity(),arrayList,viewPager);
        recyclerView.setAdapter(mAdapter);
        // Clearing after attaching works because the adapter holds this same list. Without it, a
        // recreated view would show earlier rows followed by the new ones.
        arrayList.clear();
        loadDummyData();
        return rootView;
    }

    public void loadDummyData(){

        try{

            JSONObject jsonRequestObject = new JSONObject();

            jsonRequestObject.put("mod","IMAGE_SLIDER");

            JSONObject data_arr = new JSONObject();


            jsonRequestObject.put("data_arr",data_arr);

            if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity());

            JsonObjectRequest sliderRequest = new JsonObjectRequest(Constants.API_DOMAIN + "master-list",
                    jsonRequestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject slider_main_images_json = response.optJSONObject("data");
                                // A missing data object or success array throws here and the trace
                                // is printed; rows added before the failure stay in the list.
                                JSONArray slider_main_images_array = slider_main_images_json.optJSONArray("success");
                                for(int i = 0; i < slider_main_images_array.length(); i++) {
                                    JSONObject sliderJson = slider_main_images_array.optJSONObject(i);
                                    FeaturedListItems slider_image_details = new FeaturedListItems();
                                    // Every row gets a blank title and the same local drawable;
                                    // only the subtitle varies, carrying the entry's image_path
                                    // text.
                                    slider_image_details.setTitle("");
                                    slider_image_details.setSubTitle(sliderJson.optString("image_path"));
                                    slider_image_details.setImage(R.drawable.four);
                                    arrayList.add(slider_image_details);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                }
            }){

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return GlobalMethods.getApiHeaders();
                }
            };
            // Sets an initial timeout of zero milliseconds and keeps Volley's default retry count
            // and backoff multiplier.
            sliderRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(sliderRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so queued requests are not processed after the fragment is
        // destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
