/*
 * Lists product categories for the saved city and area. onCreateView wires a RecyclerView to
 * CategoryAdapter, hides or shows HomeActivity.fab on scroll, and makes the fab reverse the list.
 * loadData clears the list and requests fetch-category/<city_id>/<area_id>, showing any cached
 * response first and parsing the network response only if nothing was shown. handleOutput places
 * each category at its "sorting" position and stores the brand object in
 * GlobalData.brandListObject. switchGridMode toggles between one and two columns.
 */
package com.dalvolin.blueberry.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.CategoryAdapter;
import com.dalvolin.blueberry.models.Category;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class CategoryListingFragment extends Fragment {

    /**
     * Shared with the adapter and changed in place by parsing, clearing and fab reversal.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * false means the list is single-column, which is the starting layout.
     */
    private boolean grid_mode_on = false;
    /**
     * True once a cached or network response has filled the list for the current load; loadData
     * resets it.
     */
    private boolean data_delivered = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Requires recyclerView to be assigned, so it runs from onCreateView after findViewById.
     */
    public void setData() {
        layoutManager = new LinearLayoutManager(getContext());
        adapter = new CategoryAdapter(categories, getContext(), getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Downward scroll (dy > 0) hides the fab and upward scroll shows it; dy of 0
                // leaves it unchanged.
                if(dy > 0){
                    HomeActivity.fab.hide();
                } else if(dy < 0) {
                    HomeActivity.fab.show();
                }
            }
        });

        // setOnClickListener replaces any listener the fab had, so after this the fab reverses
        // this fragment's list.
        HomeActivity.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Reverses the shared list in place; a second tap restores the original order.
                Collections.reverse(categories);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The adapter and context are used here, so this must not be called before onCreateView.
     */
    public void loadData() {
        categories.clear();
        adapter.notifyDataSetChanged();
        data_delivered = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Missing ids become the literal "not_available" in the request path.
        String city_id = preferences.getString("city_id", "not_available");
        String area_id = preferences.getString("area_id", "not_available");
        loadCategories(Constants.API_DOMAIN + "fetch-category/" + city_id + "/" + area_id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_listing_fragment_view, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);

        setData();
        return view;
    }

    private void handleOutput(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);
            // Expects data.success.category to be an object keyed by category id. A missing level
            // throws, and the outer catch swallows it, leaving the list as it is.
            JSONObject categoryData = responseObject.optJSONObject("data").optJSONObject("success").optJSONObject("category");
            GlobalData.brandListObject = responseObject.optJSONObject("data").optJSONObject("success").optJSONObject("brand");

            // Iterates the keys in the order names() returns them.
            for (int i = 0; i < categoryData.names().length(); i++) {
                String catId = categoryData.names().optString(i);

                JSONObject categoryobject = categoryData.optJSONObject(catId);

                // sub_category is passed on as JSON text; if it is absent, toString() throws and
                // the outer catch ends the loop.
                Category category = new Category(catId, categoryobject.optString("name"), categoryobject.optString("image"), categoryobject.optString("product"), categoryobject.optJSONObject("sub_category").toString());
                // "sorting" is a 1-based position; 0 or an invalid position appends at the end
                try {
                    if (categoryobject.optString("sorting").equalsIgnoreCase("0")) {
                        categories.add(category);
                    } else {
                        // Sorting "3" inserts at index 2 only if the list already has at least two
                        // items. Otherwise add throws and the catch appends it; non-numeric text
                        // also ends up appended.
                        categories.add(Integer.parseInt(categoryobject.optString("sorting")) - 1, category);
                    }
                }
                catch (Exception e) {
                  categories.add(category);
                }

                // The adapter is refreshed after each category rather than once at the end.
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
        }
    }

    public void switchGridMode() {

        if (grid_mode_on) {
            layoutManager = new LinearLayoutManager(getContext());
            grid_mode_on = false;
        }
        else {
            // Grid mode uses two columns.
            layoutManager = new GridLayoutManager(getContext(), 2);
            grid_mode_on = true;
        }

        // A new layout manager is created and applied on every toggle.
        recyclerView.setLayoutManager(layoutManager);
    }

    private void loadCategories(final String url) {

        // show the cached response first, then refresh from the network
        String serverResponse = GlobalMethods.getResponse(url);
        // getResponse returns null when nothing is cached for this URL, and then the list waits
        // for the network.
        if (serverResponse != null) {
            data_delivered = true;
            handleOutput(serverResponse);
        }

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The fresh response is always cached, even when the list was already
                        // filled from cache, so the next load starts from it.
                        GlobalMethods.saveResponse(url, response);

                        if (!data_delivered) {
                            data_delivered = true;
                            handleOutput(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error, the cached copy is used unless it is shown already. The toast
                        // appears only when no copy is cached.
                        String serverResponse = GlobalMethods.getResponse(url);
                        if (serverResponse != null) {
                            if (!data_delivered) {
                                handleOutput(serverResponse);
                            }
                        }
                        else {
                            // The toast appears only when the request fails and nothing is cached
                            // for this URL.
                            GlobalMethods.showToast(getContext(), "Network Error.");
                        }
                    }
                });

        requestQueue.add(stringRequest);
    }
}
