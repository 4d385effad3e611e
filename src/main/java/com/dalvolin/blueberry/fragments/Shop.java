/*
 * Shows the shop's category list, loaded from a server URL built from the city and area ids in
 * default shared preferences, plus four fixed entries that open ProductsScreen with preset extras.
 * onCreateView binds the RecyclerView adapter to the shared categoryItems list, attaches click
 * listeners and calls loadData. loadData clears the list and sends a GET. The first successful
 * response is parsed into categories with their subcategories, sorted by each category's sorting
 * string, and prefixed with an "All Products" entry. The retry label runs loadData again.
 * loadDummyData posts a separate request and appends image-only entries to the same list.
 */
package com.dalvolin.blueberry.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.ProductsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.CategotyItemAdapter;
import com.dalvolin.blueberry.models.CategoryItems;
import com.dalvolin.blueberry.models.SubCategory;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Shop extends Fragment {
    private TextView retry;
    private ProgressBar progressBar;
    private RecyclerView recyclerViewCategory;
    private CategotyItemAdapter mAdapter;
    /**
     * Shared with the adapter by reference. It is cleared by loadData and handleOutput and
     * appended to by handleOutput and loadDummyData, so every change must be followed by
     * notifyDataSetChanged.
     */
    ArrayList<CategoryItems> categoryItems = new ArrayList<>();
    private CardView your_pick_card, on_sale_card, new_card;
    private LinearLayout this_week;
    /**
     * Set on the first successful category response and not reset anywhere here. Later responses
     * for this fragment instance are still cached but are not parsed.
     */
    private boolean data_delivered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);

        recyclerViewCategory = (RecyclerView) view.findViewById(R.id.recyclerview_shop_category);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        retry = (TextView) view.findViewById(R.id.retry);

        // Turns off nested scrolling so the list's drags are not dispatched as nested scrolls to a
        // scrolling parent.
        recyclerViewCategory.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewCategory.setLayoutManager(layoutManager);

        // The adapter holds this same list instance, which is why the code mutates categoryItems
        // in place and never assigns a new list to it.
        mAdapter = new CategotyItemAdapter(getActivity(), categoryItems);
        recyclerViewCategory.setAdapter(mAdapter);

        // The request finishes asynchronously and its callbacks run on the main thread after
        // onCreateView returns, so the views assigned below are set by the time results arrive.
        loadData();

        new_card = (CardView) view.findViewById(R.id.new_card);
        on_sale_card = (CardView) view.findViewById(R.id.on_sale_card);
        your_pick_card = (CardView) view.findViewById(R.id.your_pick_card);
        this_week = (LinearLayout) view.findViewById(R.id.this_week);

        // Opens ProductsScreen with empty category ids and special_flag "new". sub_cat_list is a
        // JSON object mapping the three special keys to their labels. Any exception, including a
        // null context, is caught and ignored, so the tap then does nothing.
        this_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("new", "New");
                    object.put("yp", "Your Pick");
                    object.put("os", "On Sale");
                    Intent productScreen = new Intent(getContext(), ProductsScreen.class);
                    productScreen.putExtra("cat_id", "");
                    productScreen.putExtra("parent_category_name", "This Week on Plumcrate");
                    productScreen.putExtra("sub_category_name", "");
                    productScreen.putExtra("sub_cat_id", "");
                    productScreen.putExtra("sub_cat_list", object.toString());
                    productScreen.putExtra("search_key", "");
                    productScreen.putExtra("special_flag", "new");
                    getContext().startActivity(productScreen);
                } catch (Exception e) {

                }
            }
        });

        // Sends the same extras as the "this week" row, except that sub_category_name is "New",
        // which selects that entry on the product screen.
        new_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    JSONObject object = new JSONObject();
                    object.put("new", "New");
                    object.put("yp", "Your Pick");
                    object.put("os", "On Sale");
                    Intent productScreen = new Intent(getContext(), ProductsScreen.class);
                    productScreen.putExtra("cat_id", "");
                    productScreen.putExtra("parent_category_name", "This Week on PlumCrate");
                    productScreen.putExtra("sub_category_name", "New");
                    productScreen.putExtra("sub_cat_id", "");
                    productScreen.putExtra("sub_cat_list", object.toString());
                    productScreen.putExtra("search_key", "");
                    productScreen.putExtra("special_flag", "new");
                    getContext().startActivity(productScreen);

                } catch (Exception e) {

                }
            }
        });
        // Uses the same key-to-label map, with sub_category_name "On Sale" and special_flag
        // "on_sale".
        on_sale_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("new", "New");
                    object.put("yp", "Your Pick");
                    object.put("os", "On Sale");
                    Intent productScreen = new Intent(getContext(), ProductsScreen.class);
                    productScreen.putExtra("cat_id", "");
                    productScreen.putExtra("parent_category_name", "This Week on PlumCrate");
                    productScreen.putExtra("sub_category_name", "On Sale");
                    productScreen.putExtra("sub_cat_id", "");
                    productScreen.putExtra("sub_cat_list", object.toString());
                    productScreen.putExtra("search_key", "");
                    productScreen.putExtra("special_flag", "on_sale");
                    getContext().startActivity(productScreen);

                } catch (Exception e) {

                }
            }
        });

        // Puts the same three keys in a different insertion order, with sub_category_name "Your
        // Pick" and special_flag "your_pick".
        your_pick_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("new", "New");
                    object.put("os", "On Sale");
                    object.put("yp", "Your Pick");
                    Intent productScreen = new Intent(getContext(), ProductsScreen.class);
                    productScreen.putExtra("cat_id", "");
                    productScreen.putExtra("parent_category_name", "This Week on PlumCrate");
                    productScreen.putExtra("sub_category_name", "Your Pick");
                    productScreen.putExtra("sub_cat_id", "");
                    productScreen.putExtra("sub_cat_list", object.toString());
                    productScreen.putExtra("search_key", "");
                    productScreen.putExtra("special_flag", "your_pick");
                    getContext().startActivity(productScreen);

                } catch (Exception e) {

                }
            }
        });
        // Starts a new load first, then swaps the retry label for the progress bar while the
        // request is pending.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
                retry.setVisibility(View.GONE);
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
        });
        return view;
    }

    /**
     * Clears the list and refreshes the adapter before requesting, so old categories are not shown
     * while loading. A missing id falls back to "not_available" and goes into the path as is; for
     * example, city "5" and area "12" give API_DOMAIN + "fetch-category/5/12".
     */
    public void loadData() {
        categoryItems.clear();
        mAdapter.notifyDataSetChanged();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        String city_id = sharedPreferences.getString("city_id", "not_available");
        String area_id = sharedPreferences.getString("area_id", "not_available");
        loadCategories(Constants.API_DOMAIN + "fetch-category/" + city_id + "/" + area_id);
    }

    /**
     * Creates a new Volley request queue on each call rather than sharing one.
     */
    private void loadCategories(final String url) {
        Log.d(Shop.class.getSimpleName(), url);
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(Shop.class.getSimpleName(), s);
                // The progress bar is hidden on every response, including those the data_delivered
                // guard stops from being parsed.
                progressBar.setVisibility(View.GONE);
                // The raw body is cached under the request URL before the guard, so each response
                // refreshes the cache even when it is not parsed.
                GlobalMethods.saveResponse(url, s);
                if (!data_delivered) {
                    data_delivered = true;
                    handleOutput(s);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure only the progress bar is hidden; no cached response is used
                        // and the retry label is not shown here.
                        progressBar.setVisibility(View.GONE);
                    }
                });
        // A timeout of 0 is passed to the HTTP connection, where it means no timeout. With a retry
        // limit of -1, a failed attempt is not retried.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Expects data.success.category to be an object keyed by category, where each value has name,
     * id, image, sorting and an optional sub_category object. A null from any optJSONObject level
     * causes an exception that the outer catch absorbs, leaving the list cleared.
     */
    private void handleOutput(String s) {
        try {
            categoryItems.clear();
            JSONObject jsonObject = new JSONObject(s);
            JSONObject categoriesObject = jsonObject.optJSONObject("data").optJSONObject("success").optJSONObject("category");
            // Stores the response's minimum_order_amount in shared preferences. optString stores
            // "" when the field is absent.
            GlobalMethods.saveValueInSharedPreferences(getContext(), "minimum_order_amount", jsonObject.optJSONObject("data").optJSONObject("success").optString("minimum_order_amount"));
            // Caches the raw category object under a fixed key instead of under the URL.
            GlobalMethods.saveResponse("cat_list_object", categoriesObject.toString());
            // names() returns null for an empty object; the resulting exception skips the rest of
            // the method, including the "All Products" entry.
            for (int y = 0; y < categoriesObject.names().length(); y++) {
                JSONObject categoryJson = categoriesObject.optJSONObject(categoriesObject.names().optString(y));

                CategoryItems ci = new CategoryItems();

                ci.setTitle(categoryJson.optString("name"));
                ci.setId(categoryJson.optString("id"));
                ci.setCategory_image(categoryJson.optString("image"));
                // A missing or empty sub_category makes names() fail inside the inner try. The
                // category then keeps an empty subcategory list with containSubcat false, but is
                // still added.
                JSONObject subCategoriesObject = categoryJson.optJSONObject("sub_category");
                ArrayList<SubCategory> subcategory = new ArrayList<>();
                boolean containSubcat = false;
                try {
                    for (int j = 0; j < subCategoriesObject.names().length(); j++) {
                        JSONObject subCategoryJson = subCategoriesObject.optJSONObject(subCategoriesObject.names().optString(j));
                        // Each subcategory carries its id and name. The parent id and the other
                        // fields are left empty.
                        subcategory.add(new SubCategory(subCategoryJson.optString("id"), "", subCategoryJson.optString("name"), "", ""));
                        containSubcat = true;
                    }
                    // The "All <name>" entry is added only when there are two or more
                    // subcategories, and it carries the parent category id in place of a
                    // subcategory id. For example, "Fruit" with subcategories A and B becomes [All
                    // Fruit, A, B]; with only A, no "All" entry is added.
                    if (subCategoriesObject.names().length() > 1)
                        subcategory.add(0, new SubCategory("", categoryJson.optString("id"), "All " + categoryJson.optString("name"), "", ""));
                } catch (Exception e) {

                }
                ci.setSubCategory(subcategory);
                ci.setContainSubCategory(containSubcat);
                ci.setSorting(categoryJson.optString("sorting"));

                try {
                    categoryItems.add(ci);
                } catch (Exception e) {
                    categoryItems.add(ci);
                }
                // Notifies once per parsed category, so rows appear as they are parsed.
                mAdapter.notifyDataSetChanged();
            }
            // This synthetic entry has an empty id and image "all". It is inserted after sorting,
            // so it is first whatever the other categories' sorting values are.
            CategoryItems all = new CategoryItems();
            all.setContainSubCategory(false);
            all.setSorting("0");
            all.setCategory_image("all");
            all.setTitle("All Products");
            all.setId("");
            // Sorting compares strings, not numbers, so "10" sorts before "9".
            Collections.sort(categoryItems, new NameComparator());
            categoryItems.add(0, all);
            mAdapter.notifyDataSetChanged();
            if (categoryItems.isEmpty()) {
                retry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
        } catch (
                Exception e) {
        }
    }

    /**
     * Orders subcategories by name string. It returns 1 when a's name sorts after b's and -1
     * otherwise.
     */
    class SubCatNameComparator implements Comparator<SubCategory> {
        @Override
        public int compare(SubCategory a, SubCategory b) {
            return a.getSub_category_name().compareTo(b.getSub_category_name()) >= 1 ? 1 : -1;
        }
    }

    /**
     * Orders categories by their sorting string. It returns 1 when a's value sorts after b's and
     * -1 otherwise.
     */
    class NameComparator implements Comparator<CategoryItems> {
        @Override
        public int compare(CategoryItems a, CategoryItems b) {
            return a.getSorting().compareTo(b.getSorting()) >= 1 ? 1 : -1;
        }
    }

    /**
     * Posts {"mod":"IMAGE_SLIDER","data_arr":{"banner_name":"Shop"}} to master-list with the
     * shared API headers; Volley sends it as POST because a body is given. Each element of
     * data.success becomes an entry with a fixed id and an image from image_path, appended to the
     * shared category list.
     */
    public void loadDummyData() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mod", "IMAGE_SLIDER");
            JSONObject dataObject = new JSONObject();
            dataObject.put("banner_name", "Shop");
            jsonObject.put("data_arr", dataObject);
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Constants.API_DOMAIN + "master-list", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                JSONArray jsonArray = response.optJSONObject("data").optJSONArray("success");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject sliderJson = jsonArray.optJSONObject(i);
                                    CategoryItems ci = new CategoryItems();
                                    ci.setId("-1234567890");
                                    ci.setCategory_image(sliderJson.optString("image_path"));
                                    categoryItems.add(ci);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {

                            }

                        }
                    }, new Response.ErrorListener() {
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

            // A timeout of 0 with one retry allowed: a failed attempt is sent once more before the
            // error listener runs.
            int socketTimeout = 0;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
