/*
 * Shows the product results for one search term in a two-column grid and lets the user re-sort
 * them or open the cart. onCreate reads the term from the "search_key" extra and posts the first
 * request through performSearchnew. Each JSON reply is parsed into Product objects that are
 * appended to the products list, the same list the adapter draws from. When the sort screen
 * returns code 100, onActivityResult turns the stored "sort_flag" into sort field and order,
 * clears the list and reloads through loadData, fetchData and handleData. Each resume recounts
 * local cart rows for the badge on the cart icon.
 */
package com.dalvolin.blueberry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.adapters.ProductsAdapter;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.Product;
import com.dalvolin.blueberry.utilities.BadgeDrawable;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsSearchScreen extends AppCompatActivity {
    private TextView search_for;

    private View fabView;

    private RecyclerView recyclerView;
    private ProductsAdapter mAdapter;
    /**
     * Backs the grid adapter: the parsers append to it, a re-sort clears it, and the adapter must
     * be notified after each change.
     */
    ArrayList<Product> products = new ArrayList<>();
    private ProgressBar progressBar;
    private JSONObject inputObject;
    /**
     * Paging offset and page size, sent to the server as strings; start_id is only ever set back
     * to "0" here.
     */
    private String start_id = "0", limit = "20";
    /**
     * Set to true when a request is queued and to false only after a reply has been fully parsed.
     */
    private boolean currently_loading = false;
    private String search_key;
    private LayerDrawable layerDrawable;
    /**
     * Static, so one cart count is shared by every instance of this screen; written by
     * setCartCount.
     */
    public static int badgeCounter = 0;
    /**
     * Both start empty, so the first request asks for no sorting; they are filled from preferences
     * only after a sort choice comes back.
     */
    private String sort_by = "";
    private String sort_pattern = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_search_screen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        search_for = (TextView) findViewById(R.id.search_for);
        // The launching intent must carry extras; a missing bundle throws here before any view is
        // set up.
        search_key = getIntent().getExtras().getString("search_key");
        search_for.setText(search_key);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_products);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The cart icon's drawable must be a LayerDrawable holding an ic_badge layer, or this cast
        // fails.
        layerDrawable = (LayerDrawable) ((ImageView) findViewById(R.id.img_products_cart)).getDrawable();
        products.clear();
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ProductsAdapter(this, products);
        recyclerView.setAdapter(mAdapter);

        // The first page always goes out with empty sort fields and start "0".
        performSearchnew(search_key);
    }

    // Back press
    public void onBackPress(View view) {
        finish();
    }


    // Cart click
    public void onCartClick(View view) {
        startActivity(new Intent(ProductsSearchScreen.this, CartScreen.class));
    }


    // On click filter
    public void onFilterClick(View view) {
        Intent intent = new Intent(ProductsSearchScreen.this, SortbyScreen.class);
        // Request code 1 makes the sort screen's answer come back through onActivityResult.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 1);
        // Kept in a field so onActivityResult can show and animate the same button again.
        fabView = view;
        Animation animScaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        fabView.startAnimation(animScaleDown);
        animScaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button is removed only once the scale-down has finished, so the animation
                // stays visible.
                fabView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    // On activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, including a cancelled sort screen, so the filter button always
        // reappears.
        fabView.setVisibility(View.VISIBLE);
        Animation animScaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        fabView.startAnimation(animScaleUp);

        // Only result code 100 triggers a reload; any other code just restores the button.
        if (resultCode == 100) {
            try {
                // Maps the stored flag to a field and direction: "1" and "5" brand asc, "2" brand
                // desc, "3" price asc, "4" price desc. A missing flag reads as "" and hits the
                // default branch.
                switch (getValueFromSharedPreferences("sort_flag")) {
                    case "1":
                        saveValueInSharedPreferences("sort_by", "brand");
                        saveValueInSharedPreferences("sort_pattern", "asc");
                        break;

                    case "2":
                        saveValueInSharedPreferences("sort_by", "brand");
                        saveValueInSharedPreferences("sort_pattern", "desc");
                        break;

                    case "3":
                        saveValueInSharedPreferences("sort_by", "price");
                        saveValueInSharedPreferences("sort_pattern", "asc");
                        break;

                    case "4":
                        saveValueInSharedPreferences("sort_by", "price");
                        saveValueInSharedPreferences("sort_pattern", "desc");
                        break;

                    case "5":
                        saveValueInSharedPreferences("sort_by", "brand");
                        saveValueInSharedPreferences("sort_pattern", "asc");
                        break;

                    // Unknown sort flag: keep the current results
                    default:
                        return;
                }

                // Paging is reset and the list emptied before the reload, so the sorted page
                // replaces the old rows instead of being appended after them.
                progressBar.setVisibility(View.VISIBLE);
                start_id = "0";
                products.clear();
                mAdapter.notifyDataSetChanged();
                // Read back from preferences into the fields that loadData puts into the request.
                sort_by = getValueFromSharedPreferences("sort_by");
                sort_pattern = getValueFromSharedPreferences("sort_pattern");
                loadData();
            } catch (Throwable ignored) {

            }
        }
    }


    private String getValueFromSharedPreferences(String key) {
        // A key never saved returns "", which callers treat as no value.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
    }


    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is already stored when the next line reads it.
        editor.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Recounting on every resume makes the badge current again after returning from the cart
        // screen.
        setCartCount();
    }


    public void setCartCount() {
        try {
            // Counts CartProduct rows whose instance column equals the stored "instance" response;
            // any failure leaves the badge as it was.
            badgeCounter = new Select().from(CartProduct.class).where("instance=?", GlobalMethods.getResponse("instance")).execute().size();
            setBadgeCount(this, layerDrawable, String.valueOf(badgeCounter));
        } catch (Exception ignored) {

        }
    }


    /**
     * Puts the count text into the icon's ic_badge layer, reusing an existing BadgeDrawable when
     * that layer already is one.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // mutate gives this icon its own drawable state, so changing the layer does not alter
        // other users of the same drawable resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }


    /**
     * Reloads the current page with the chosen sort. Filters other than searchKey are sent empty;
     * only the search text, paging and sort fields carry values.
     */
    private void loadData() {
        String customer_id = "";
        // The customer id comes from the first stored Customer row; with no rows it is sent as "".
        List<Customer> customers = new Select().from(Customer.class).execute();
        try {
            inputObject = new JSONObject();
            JSONObject data_arr = new JSONObject();
            if (!customers.isEmpty()) customer_id = customers.get(0).getCustomer_id();

            data_arr.put("customer_id", customer_id);
            data_arr.put("searchKey", search_key);
            data_arr.put("brandId", "");
            data_arr.put("mainCate", "");
            data_arr.put("subCate", "");
            data_arr.put("amount_start", "");
            data_arr.put("amount_end", "");
            data_arr.put("start", start_id);
            data_arr.put("limit", limit);
            data_arr.put("sorting", sort_by);
            data_arr.put("ordering", sort_pattern);

            inputObject.put("mod", "PRODUCT_LIST");
            inputObject.put("data_arr", data_arr);

            // The request body is inputObject, so it must be fully built before fetchData runs.
            fetchData(Constants.API_DOMAIN + "product-search");
            Log.d("DATA DATA", inputObject.toString());
        } catch (Exception ignored) {

        }

        // Refreshes the grid right away, which shows the cleared list while the request is still
        // pending.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Posts inputObject as the JSON body (Volley's JsonObjectRequest uses POST when a body is
     * given) with the app's API headers. A new request queue is made for each call.
     */
    private void fetchData(String url) {
        Response.Listener<JSONObject> reponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // The spinner is hidden before parsing, so it disappears even when parsing fails.
                progressBar.setVisibility(View.GONE);
                try {
                    handleData(jsonObject);
                } catch (Exception ignored) {

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error nothing is added and currently_loading stays true.
                VolleyLog.e("Error: ", error.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject, reponseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };
        Volley.newRequestQueue(this).add(jsonObjReq);
        // Set right after queuing; handleData sets it back to false once parsing completes.
        currently_loading = true;
    }


    /**
     * Expects {"data":{"success":[...]}}. A missing "data" or "success" throws inside the try and
     * nothing is added. A price that does not parse stops the loop: rows added so far stay, and
     * currently_loading remains true.
     */
    private void handleData(JSONObject jsonObject) {
        try {
            JSONObject data_obj = jsonObject.optJSONObject("data");
            JSONArray success_arr = data_obj.optJSONArray("success");
            for (int i = 0; i < success_arr.length(); i++) {
                JSONObject temp_obj = success_arr.optJSONObject(i);
                Product product = new Product();
                product.setProduct_id(temp_obj.optString("product_id"));
                product.setProduct_name(temp_obj.optString("pro_name"));
                product.setProduct_brand(temp_obj.optString("brand_name"));
                product.setProduct_size(temp_obj.optString("pro_size"));
                product.setProduct_unit_name(temp_obj.optString("unit_name"));
                product.setProduct_mrp(temp_obj.optString("pro_mrp"));
                product.setProduct_price(temp_obj.optString("selling_price"));
                product.setProduct_available_qty(temp_obj.optString("pro_qty"));
                product.setProduct_image(temp_obj.optString("product_image"));
                // Discount is the percentage off MRP rounded to a whole number, e.g. mrp 200 and
                // price 150 give (50 * 100) / 200 = 25, stored as "25".
                float mrp = Float.parseFloat(temp_obj.optString("pro_mrp"));
                float price = Float.parseFloat(temp_obj.optString("selling_price"));
                product.setProduct_discount(String.valueOf(Math.round(((mrp - price) * 100) / mrp)));
                // contains relies on Product's equals, so a row the list already holds is skipped
                // rather than shown twice.
                if (!products.contains(product)) {
                    products.add(product);
                }
                mAdapter.notifyDataSetChanged();
            }
            currently_loading = false;
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds a Solr query that matches any word against meta_tag, e.g. "red shirt" becomes
     * "meta_tag:*red* OR meta_tag:*shirt*&rows=100000". The reply is only cached through
     * GlobalMethods.saveResponse, keyed by the URL, and the grid is not changed.
     */
    private void performSearch(String query) {
        try {
            StringBuilder searchString = new StringBuilder();
            query.trim().replaceAll(" +", " ").toLowerCase();
            StringTokenizer st = new StringTokenizer(query, " ");
            while (st.hasMoreElements()) {
                searchString.append("meta_tag:*" + st.nextToken() + "* OR ");
            }

            // Deleting last ' OR '
            searchString.deleteCharAt(searchString.toString().length() - 1);
            searchString.deleteCharAt(searchString.toString().length() - 1);
            searchString.deleteCharAt(searchString.toString().length() - 1);
            searchString.deleteCharAt(searchString.toString().length() - 1);

            // Asks for up to 100000 rows in one reply.
            searchString.append("&rows=100000");
            Log.i(ProductsSearchScreen.class.getSimpleName(), searchString.toString());

            final String url = Constants.SOLR_DOMAIN + "select?q=" + searchString.toString();
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressBar.setVisibility(View.GONE);
                            GlobalMethods.saveResponse(url, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return GlobalMethods.getSolrApiHeaders();
                }
            };
            Volley.newRequestQueue(this).add(stringRequest);
        } catch (Exception e) {

        }
    }

    /**
     * Builds the same PRODUCT_LIST payload as loadData from the current paging and sort fields,
     * posts it, and hands the reply to handleDataNew. The catch around the payload build prints
     * the error but still sends whatever inputObject holds.
     */
    private void performSearchnew(String search_key) {
        String url = Constants.API_DOMAIN + "product-search";
        String customer_id = "";
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            // With no stored customer, get(0) throws and the catch leaves customer_id as "".
            if (!customers.get(0).getCustomer_id().equalsIgnoreCase("")) {
                customer_id = customers.get(0).getCustomer_id();
            }
        } catch (Exception ignored) {

        }

        try {
            inputObject = new JSONObject();
            JSONObject data_arr = new JSONObject();
            data_arr.put("customer_id", customer_id);
            data_arr.put("searchKey", search_key);
            data_arr.put("brandId", "");
            data_arr.put("mainCate", "");
            data_arr.put("subCate", "");
            data_arr.put("amount_start", "");
            data_arr.put("amount_end", "");
            data_arr.put("start", start_id);
            data_arr.put("limit", limit);
            data_arr.put("sorting", sort_by);
            data_arr.put("ordering", sort_pattern);

            inputObject.put("mod", "PRODUCT_LIST");
            inputObject.put("data_arr", data_arr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> reponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                progressBar.setVisibility(View.GONE);
                Log.e("TAG", "onResponse: " + jsonObject);
                try {
                    handleDataNew(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        };
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject, reponseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };
        Volley.newRequestQueue(this).add(jsonObjReq);
        currently_loading = true;
    }

    /**
     * Parses the reply exactly as handleData does, with the same discount rule, duplicate check
     * and failure behaviour.
     */
    private void handleDataNew(JSONObject jsonObject) {
        try {
            JSONObject data_obj = jsonObject.optJSONObject("data");
            JSONArray success_arr = data_obj.optJSONArray("success");
            for (int i = 0; i < success_arr.length(); i++) {
                JSONObject temp_obj = success_arr.optJSONObject(i);
                Product product = new Product();
                product.setProduct_id(temp_obj.optString("product_id"));
                product.setProduct_name(temp_obj.optString("pro_name"));
                product.setProduct_brand(temp_obj.optString("brand_name"));
                product.setProduct_size(temp_obj.optString("pro_size"));
                product.setProduct_unit_name(temp_obj.optString("unit_name"));
                product.setProduct_mrp(temp_obj.optString("pro_mrp"));
                product.setProduct_price(temp_obj.optString("selling_price"));
                product.setProduct_available_qty(temp_obj.optString("pro_qty"));
                product.setProduct_image(temp_obj.optString("product_image"));
                float mrp = Float.parseFloat(temp_obj.optString("pro_mrp"));
                float price = Float.parseFloat(temp_obj.optString("selling_price"));
                product.setProduct_discount(String.valueOf(Math.round(((mrp - price) * 100) / mrp)));
                if (!products.contains(product)) {
                    products.add(product);
                }
                mAdapter.notifyDataSetChanged();
            }
            currently_loading = false;
        } catch (Exception ignored) {

        }
    }
}
