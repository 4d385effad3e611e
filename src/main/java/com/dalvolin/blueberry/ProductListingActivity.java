/*
 * Shows the products of one sub-category in a two-column grid, paged in from a server endpoint,
 * with filters and a search term chosen in a sliding panel. Every load goes through loadData,
 * which builds a JSON body from the shared filter fields. fetchData then queues that body on
 * Volley, and handleData appends the reply to the products list that the adapter draws. Each
 * action that starts a fresh list clears products and resets start_id to "0" before calling
 * loadData. The currently_loading flag stops scrolling from sending a second request while one is
 * pending. The cart count, read from the local CartProduct table, controls the checkout button and
 * the badge on the cart menu item.
 */
package com.dalvolin.blueberry;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;
import com.dalvolin.blueberry.adapters.ProductAdapter;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Product;
import com.dalvolin.blueberry.providers.SearchSuggestionProvider;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.views.LightEditText;
import com.dalvolin.blueberry.views.RegularTextView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @file ProductListingActivity.java
 * @brief This file has definition for ProductListingActivity class
 * Functions: handleData, loadData, onBackPressed, onNewIntent,
 * onCreate, onCreateOptionsMenu, onOptionsItemSelected, fetchData, showFilters
 */

public class ProductListingActivity extends AppCompatActivity {
    /**
     * These three fields are static, so a new instance of this activity replaces them, and they
     * hold their values beyond a single instance's lifetime.
     */
    public static FloatingActionButton check_out_fab;
    /**
     * This is set in onCreateOptionsMenu. updateCartSize skips the badge while it is still null.
     */
    public static Menu main_menu;
    public static BadgeStyle badgeStyle;
    /**
     * cat_id and sub_cat_id are sent as main_cate and sub_cate on every request. The two names
     * only build the category label.
     */
    private String cat_id, sub_cat_id, sub_category_name, parent_category_name;
    private String searchKey, city_id, area_id;
    private RecyclerView.Adapter adapter;
    /**
     * inputObject holds the body of the latest request. The scroll listener reads searchKey back
     * from it, so each further page keeps the search term.
     */
    private JSONObject inputObject,  outputObject;
    private SearchView searchView;
    private RelativeLayout close;
    private Button apply;
    private Button reset;
    private Button hide;
    private Button search;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CardView filterLayout;
    private LinearLayout category_filter;
    private RelativeLayout brand_filter_layout, size_filter, price_filter, rating_filter;
    private RegularTextView category_value, brand_value, size_value, price_value, rating_value;
    private LightEditText search_view;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private CardView check_out;
    private AppCompatSpinner see, price_range_spinner, brand_filter;
    private ArrayList<String> sees = new ArrayList<>();
    private ArrayList<String> price_range = new ArrayList<>();
    private ArrayList<String> brand_filters = new ArrayList<>();;
    private ArrayList<String> size_filters = new ArrayList<>();
    private ArrayList<String> rating_filters = new ArrayList<>();
    private ArrayAdapter<String> sees_adapter, price_range_adapter, brand_filter_adapter;
    private ArrayList<Product> products = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Paging cursor and page size, both sent as strings. start_id of "0" asks for the first page,
     * and any other value is the id of the last product already shown.
     */
    private String start_id = "0", limit = "10";
    private String brand = "";
    /**
     * These are empty when the filter is off. They are sent as is, so an empty string means no
     * filter is applied.
     */
    private String mrp_start = "", mrp_end = "", see_flag = "";

    /**
     * This is true from the moment a request is queued until its reply is handled or it fails.
     */
    private boolean currently_loading = false;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_listing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        filterLayout = (CardView) findViewById(R.id.filterLayout);
        close = (RelativeLayout) findViewById(R.id.close);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry these four extras. The first two select the products,
        // and the names only build the category label.
        Bundle extras = getIntent().getExtras();
        cat_id = extras.getString("cat_id");
        sub_cat_id = extras.getString("sub_cat_id");
        sub_category_name = extras.getString("sub_category_name");
        parent_category_name = extras.getString("parent_category_name");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // If no city or area has been stored, "1" is used for both.
        city_id = preferences.getString("city_id", "1");
        area_id = preferences.getString("area_id", "1");

        apply = (Button) findViewById(R.id.apply);
        reset = (Button) findViewById(R.id.reset_search);

        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        check_out_fab = (FloatingActionButton) findViewById(R.id.fab);

        check_out_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProductListingActivity.this, DeliverySchedulerActivity.class));
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilters();
            }
        });


        see = (AppCompatSpinner) findViewById(R.id.see);
        price_range_spinner = (AppCompatSpinner) findViewById(R.id.sort);
        brand_filter = (AppCompatSpinner) findViewById(R.id.filter);

        // "All Brands" is added before the loop, so it stays at index 0 even if reading the brand
        // list throws. Any exception leaves the list with only the brands added so far.
        try {
            brand_filters.add("All Brands");
            for(int i = 0; i < GlobalData.brandListObject.length(); i++) {
                // brandListObject is a JSON object whose values each carry a "name". Its keys are
                // only used to look those values up.
                JSONObject brand_object = GlobalData.brandListObject.optJSONObject(GlobalData.brandListObject.names().optString(i));
                String brand_name = brand_object.optString("name");
                brand_filters.add(brand_name);
            }
        } catch ( Exception e) {}

        sees.add("All");
        sees.add("New");
        sees.add("On Sale");
        sees_adapter = new ArrayAdapter<>(this, R.layout.bigger_spinner_item, sees);
        see.setAdapter(sees_adapter);

        // These labels must match the strings that the Apply handler and the price dialog compare
        // against, or the price fields stay unchanged.
        price_range.add("All");
        price_range.add("< 0.5 KD");
        price_range.add("0.5 KD - 1 KD");
        price_range.add("1 KD - 2 KD");
        price_range.add("> 2 KD");
        price_range_adapter = new ArrayAdapter<>(this, R.layout.bigger_spinner_item, price_range);
        price_range_spinner.setAdapter(price_range_adapter);

        brand_filter_adapter = new ArrayAdapter<String>(this, R.layout.bigger_spinner_item, brand_filters);
        brand_filter.setAdapter(brand_filter_adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new ProductAdapter(products, this, this);
        // The grid uses two columns.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        badgeStyle = ActionItemBadge.BadgeStyles.BLUE.getStyle();
        badgeStyle.setCorner(-4);
        badgeStyle.setColor(getResources().getColor(R.color.colorAccent));

        size_filters.add("Extra Small");
        size_filters.add("Small");
        size_filters.add("Medium");
        size_filters.add("Large");
        size_filters.add("Extra Large");

        rating_filters.add("Average");
        rating_filters.add("Satisfactory");
        rating_filters.add("Good");
        rating_filters.add("Very Good");
        rating_filters.add("Excellent");

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.md_yellow_200);
        // Pull to refresh starts again from the first page with the current filters kept.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                products.clear();
                start_id = "0";
                loadData();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging works by passing the id of the last loaded product as "start", so the
                // next page continues after it, with the search term of the request before. While
                // currently_loading is true, further scroll events send no request.
                if (dy > 0 && !currently_loading) {
                    start_id = String.valueOf(products.get(products.size() - 1).getProduct_id());
                    searchKey = inputObject.optString("searchKey");
                    loadData();
                }

                // The checkout button hides while scrolling down and shows again when scrolling
                // up.
                if(dy > 0) {
                    check_out_fab.hide();
                } else if(dy < 0) {
                    check_out_fab.show();
                }
            }
        });

        // Apply takes the brand, price and "see" values from the three spinners, replacing any
        // brand or price chosen in the row dialogs. It then reloads from the first page.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brand_filter.getSelectedItem().toString().equalsIgnoreCase("All Brands"))
                    brand = "";
                else
                    brand = brand_filter.getSelectedItem().toString();
                String price_range = price_range_spinner.getSelectedItem().toString();
                // Each price label maps to a pair of bounds. For example, "0.5 KD - 1 KD" gives
                // mrp_start "0.5" and mrp_end "1.0", and "> 2 KD" gives "2.0" to "200". A label
                // that matches none leaves the previous bounds in place.
                if (price_range.equalsIgnoreCase("All")) {
                    mrp_start = mrp_end = "";
                } else if (price_range.equalsIgnoreCase("< 0.5 KD")) {
                    mrp_start = "0.0";
                    mrp_end = "0.5";
                } else if (price_range.equalsIgnoreCase("0.5 KD - 1 KD")) {
                    mrp_start = "0.5";
                    mrp_end = "1.0";
                } else if (price_range.equalsIgnoreCase("1 KD - 2 KD")) {
                    mrp_start = "1.0";
                    mrp_end = "2.0";
                } else if (price_range.equalsIgnoreCase("> 2 KD")) {
                    mrp_start = "2.0";
                    mrp_end = "200";
                }
                // "All" clears see_flag. "New" or "On Sale" is sent as the flag text itself.
                String see = ProductListingActivity.this.see.getSelectedItem().toString();
                if (see.equalsIgnoreCase("All"))
                    see_flag = "";
                else
                    see_flag = see;
                start_id = "0";
                products.clear();
                loadData();
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // Reset clears the filter fields, the search key and the row labels, then reloads. The
        // spinner selections are left as they are, so the next Apply uses them again.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brand_value.setText("Brand");
                size_value.setText("Size");
                price_value.setText("Price");
                rating_value.setText("Rating");
                searchKey = "";
                start_id = "0";
                brand = mrp_start = mrp_end = see_flag = "";
                products.clear();
                loadData();
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // This reads the panel's current state, not newState. On collapse the button is
                // shown only if the cart has items, and on expand it is hidden.
                if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    updateCartSize();
                if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    check_out_fab.hide();
                }
            }
        });

        category_filter = (LinearLayout) findViewById(R.id.category_filter);
        brand_filter_layout = (RelativeLayout) findViewById(R.id.brand_filter);
        size_filter = (RelativeLayout) findViewById(R.id.size_filter);
        price_filter = (RelativeLayout) findViewById(R.id.price_filter);
        rating_filter = (RelativeLayout) findViewById(R.id.rating_filter);

        category_value = (RegularTextView) findViewById(R.id.category_value);
        category_value.setText(parent_category_name + " > "
            + sub_category_name);
        brand_value = (RegularTextView) findViewById(R.id.brand_value);
        size_value = (RegularTextView) findViewById(R.id.size_value);
        price_value = (RegularTextView) findViewById(R.id.price_value);
        rating_value = (RegularTextView) findViewById(R.id.rating_value);

        search_view = (LightEditText) findViewById(R.id.search_view);
        search = (Button) findViewById(R.id.search);

        // Tapping the category row finishes this activity and returns to the screen below it in
        // the back stack.
        category_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductListingActivity.this.finish();
            }
        });

        brand_filter_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog offers brand_filters as a multi-choice list, and "All Brands" is one
                // of the options.
                new MaterialDialog.Builder(ProductListingActivity.this)
                    .title("Brand")
                    .items(brand_filters)
                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            // The selected names are joined with commas. For example, choosing "A"
                            // and "B" gives brand "A,B". Only a selection of "All Brands" alone
                            // clears the brand. Any other text is stored, and the label shows it.
                            String brand_text = "";
                            for(int i = 0; i < text.length; i++) {
                                Log.d("FILTER LOGGER:", text.toString());
                                if(i > 0)
                                    brand_text += "," + text[i].toString();
                                else
                                    brand_text = text[i].toString();
                            }
                            if (brand_text.equalsIgnoreCase("All Brands")) {
                                brand = "";
                            } else {
                                brand = brand_text;
                                brand_value.setText("Brand : " + brand_text);
                            }

                            return true;
                        }
                    })
                    .positiveText("OK")
                    .show();
            }
        });

        size_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size choice is accepted and the dialog closes, but no field here is changed.
                new MaterialDialog.Builder(ProductListingActivity.this)
                    .title("Size")
                    .items(size_filters)
                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            return true;
                        }
                    })
                    .positiveText("OK")
                    .show();
            }
        });

        price_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(ProductListingActivity.this)
                    .title("Price")
                    .items(price_range)
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            String price_range = text.toString();
                            if (price_range.equalsIgnoreCase("All")) {
                                mrp_start = mrp_end = "";
                            } else {
                                if (price_range.equalsIgnoreCase("< 0.5 KD")) {
                                    mrp_start = "0.0";
                                    mrp_end = "0.5";
                                } else if (price_range.equalsIgnoreCase("0.5 KD - 1 KD")) {
                                    mrp_start = "0.5";
                                    mrp_end = "1.0";
                                } else if (price_range.equalsIgnoreCase("1 KD - 2 KD")) {
                                    mrp_start = "1.0";
                                    mrp_end = "2.0";
                                } else if (price_range.equalsIgnoreCase("> 2 KD")) {
                                    mrp_start = "2.0";
                                    mrp_end = "200";
                                }

                                // The label changes only when a range other than "All" is chosen.
                                price_value.setText("Price : " + text);
                            }

                            return true;
                        }
                    })
                    .positiveText("Choose")
                    .show();
            }
        });

        rating_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(ProductListingActivity.this)
                        .title("Rating")
                        .items(rating_filters)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The chosen rating is shown on the row label only, and it is not
                                // added to the request.
                                rating_value.setText("Rating : " + text);
                                return true;
                            }
                        })
                        .positiveText("Choose")
                        .show();
            }
        });

        // The search button starts a fresh list using the typed text as the search key. loadData
        // sends it and clears it, and later pages recover it from inputObject.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start_id = "0";
                searchKey = search_view.getText().toString();
                products.clear();
                loadData();
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    /**
     * loadData builds the request body from the current filter fields and cursor, then hands it to
     * fetchData. Callers must set start_id and clear products first when they want a fresh list.
     */
    private void loadData() {
        try {
            inputObject = new JSONObject();
            inputObject.put("city_id", city_id);
            inputObject.put("area_id", area_id);
            inputObject.put("main_cate", cat_id);
            inputObject.put("sub_cate", sub_cat_id);
            // org.json drops a key whose value is null. So before the first search, when searchKey
            // is unset, the body has no searchKey entry, and optString later reads it back as an
            // empty string.
            inputObject.put("searchKey", searchKey);
            inputObject.put("brand_id", "");
            inputObject.put("brand_name", brand);
            inputObject.put("mrp_start", mrp_start);
            inputObject.put("mrp_end", mrp_end);
            inputObject.put("start", start_id);
            inputObject.put("limit", limit);
            inputObject.put("falg", see_flag);
            // Reset search querey afterwards
            searchKey = "";

            fetchData(Constants.API_DOMAIN + "fetch-sort-product");
            Log.d("DATA DATA", inputObject.toString());
        } catch (Exception e) {

        }
        // The request is asynchronous, so these lines run before any reply arrives. They redraw
        // the list just after a clear and stop the refresh spinner at once.
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void fetchData(String url) {
        // The queue is created on first use and reused for every later request until onDestroy
        // stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Volley sends this as POST because a JSON body is given. The reply is passed to
        // handleData, and any exception it throws is swallowed.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleData(response);
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, so the list keeps what it had, and scrolling asks again.
                VolleyLog.e("Error: ", error.getMessage());
                currently_loading = false;
            }
        });
        requestQueue.add(jsonObjectRequest);
        // Volley delivers responses on the main thread, so handleData cannot run before this flag
        // is set, even though the request is queued on the line above. The flag is cleared when the
        // reply is handled or the request fails.
        currently_loading = true;
    }

    /**
     * The reply is expected as data.success, an object keyed by product id, with each value
     * holding one product's fields. Every field is read with optString, so a missing field becomes
     * an empty string.
     */
    private void handleData(JSONObject response) {
        try {
            JSONObject data_object = response.optJSONObject("data");
            JSONObject success_object = data_object.optJSONObject("success");
            for (int i = 0; i < success_object.length(); i++) {
                String product_id = success_object.names().optString(i);
                JSONObject single_product = success_object.optJSONObject(product_id);
                Product product = new Product();
                product.setProduct_id(product_id);
                product.setProduct_name(single_product.optString("name"));
                product.setProduct_brand(single_product.optString("brand_name"));
                product.setProduct_size(single_product.optString("size"));
                product.setProduct_unit_name(single_product.optString("unit_name"));
                product.setProduct_mrp(single_product.optString("mrp"));
                product.setProduct_price(single_product.optString("product_sell_price"));
                product.setProduct_available_qty(single_product.optString("qty"));
                product.setProduct_image(single_product.optString("image"));
                // contains uses Product's equals method, so whether a product that is already
                // listed is skipped depends on how Product defines equality.
                if(!products.contains(product))
                    products.add(product);
                // The adapter is notified after each product rather than once at the end.
                adapter.notifyDataSetChanged();
            }
            currently_loading = false;
        } catch (Exception e) {
            currently_loading = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only search intents are handled. The activity is paused before it receives a new intent,
        // so the onResume that follows calls loadData with this query as the search key.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
            // The authority and mode here must match those the suggestion provider was set up
            // with, or recent queries are not saved.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(query, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.product_listing_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search view is set up from the searchable configuration of this activity's
        // component, so submitted queries come back through onNewIntent.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The menu is kept so updateCartSize can badge the cart item. The count is drawn now
        // because the menu did not exist during the earlier calls.
        main_menu = menu;
        updateCartSize();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each time the activity comes to the front, the list is rebuilt from the first page with the
     * current filters, and the cart count is refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        products.clear();
        start_id = "0";
        loadData();
        searchKey = "";
        updateCartSize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still returns the result of super, whether or not the item was handled
        // here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.action_search) {
            onSearchRequested();
        } else if (item.getItemId() == R.id.action_filter) {
            showFilters();
        } else if(item.getItemId() == R.id.action_cart) {
            startActivity(new Intent(this, CartScreen.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search view, and only a second back press leaves the
        // activity.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    private void showFilters() {
        if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            // Expand panel, ie show filter options
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * doSearch only stores the query. The load that uses it happens later in loadData.
     */
    private void doSearch(String query) {
        searchKey = query;
    }

    /**
     * updateCartSize counts every row in the CartProduct table. A count of zero hides the checkout
     * button, and any other count shows it. The same count is drawn on the cart item badge.
     */
    public void updateCartSize() {
        List<CartProduct> result = new Select().from(CartProduct.class).execute();
        int number = result.size();
        if(number == 0) {
            check_out_fab.hide();
        } else {
            check_out_fab.show();
        }
        if(main_menu != null)
            ActionItemBadge.update(this, main_menu.findItem(R.id.action_cart), getResources().getDrawable(R.drawable.menu_cart_icon), badgeStyle, number);
    }
}
