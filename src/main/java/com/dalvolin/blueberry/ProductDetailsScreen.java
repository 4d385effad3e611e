/*
 * Shows one product's details. Product fields come from intent extras, or from an "id" query
 * parameter of a deep link. The screen posts a PRODUCT_DETAIL request and fills the price,
 * discount, descriptions, image pager and related products from the reply. Cart state lives in
 * ActiveAndroid CartProduct rows keyed by product_id and the "instance" value from
 * GlobalMethods.getResponse. decideCart switches between the Add button and the quantity stepper,
 * updateCart edits rows, and setCartCount redraws the badge on the cart icon's LayerDrawable.
 * Favourites are kept both as local FavouriteProduct rows and on the server through
 * changeFavoriteFlag. onCreate must call initV before touching views, and handleResponse
 * overwrites the fields that Add to Cart later copies.
 */
package com.dalvolin.blueberry;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.dalvolin.blueberry.adapters.RelatedProductAdapter;
import com.dalvolin.blueberry.adapters.ViewPagerItemAdapter;
import com.dalvolin.blueberry.fragments.ProductImageView;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.FavouriteProduct;
import com.dalvolin.blueberry.models.RelatedProduct;
import com.dalvolin.blueberry.utilities.BadgeDrawable;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single product. Most fields are views bound in onCreate and initV. The product_*
 * strings start from extras and are partly replaced by the server reply.
 */
public class ProductDetailsScreen extends AppCompatActivity {

    private TextView txtName, txtCategory, txtCount, txtPrice, txtOriginalPrice, txtDescription, txtIngeradients, txtQty, txtTitle, txtAddToCart;
    private View viewDescription, viewSimilar, viewIngradients, imgDescription, imgIngradients, imgSimilar, viewMinus, viewPlus, viewInCart;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private ArrayList<String> image_urls = new ArrayList<>();

    private RecyclerView recyclerViewSimilar;
    private ImageView imgFavorite, imgShareicon;

    /**
     * Static, so every instance shares it. setCartCount sets it to the number of cart rows for the
     * current instance, which counts distinct products rather than total quantity.
     */
    public static int badgeCounter;
    /**
     * These values are copied into CartProduct and FavouriteProduct. They start from extras, which
     * may be null, and handleResponse overwrites all but product_id.
     */
    private String product_id, product_name, selling_price, brand_name, product_size, product_unit, product_image_url;

    /**
     * Mirrors whether a FavouriteProduct row exists for product_id. It is set once in onCreate and
     * flipped by the heart's click handler.
     */
    private boolean isFavourite = false;

    private FavouriteProduct favouriteProduct;
    /**
     * Null while the product is not in the cart. decideCart and the Add button set it, and minus
     * and plus hand it to updateCart.
     */
    private CartProduct cartProduct;

    /**
     * The same list object is held by the adapter, so handleResponse appends to it and then
     * notifies rather than replacing it.
     */
    private ArrayList<RelatedProduct> relatedProducts = new ArrayList<>();

    private RecyclerView.Adapter relatedProductAdapter;
    private ImageView imgHomeCart;

    private TextView mrptxt_product_d_price, ratingreviewcounttext;

    private MaterialRatingBar appCompatRatingBar;

    private ShimmerFrameLayout shimmerFrameLayout;

    private TextView percentagedisctxtdet;
    private TextView txt_product_washcare, txt_product_sizemesure;
    private LayerDrawable layerDrawable;
    private Chip size;
    private String discopunttextval;
    private ChipGroup sizeGroup;
    /**
     * Stays null until handleResponse reads product_share_link from the reply.
     */
    private String sharelinkk;
    private TextView writereviewtextviewOnClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // White status bar with the light-status-bar flag, so the system icons are drawn dark
        // against it.
        setContentView(R.layout.activity_product_details_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        imgHomeCart = findViewById(R.id.img_product_d_cart);

        appCompatRatingBar = findViewById(R.id.productReviewStar);

        /*Shimmer Effect*/
        shimmerFrameLayout = findViewById(R.id.productdetailshimmer);

        writereviewtextviewOnClick = findViewById(R.id.writereviewtextOnClick);

        mrptxt_product_d_price = findViewById(R.id.mrptxt_product_d_price);
        ratingreviewcounttext = findViewById(R.id.reviewCountText);
        percentagedisctxtdet = findViewById(R.id.percentagedisctxtdet);

        /*Cart icon layers, used for the badge*/
        layerDrawable = (LayerDrawable) imgHomeCart.getDrawable();

        /*Chip Group*/
        size = findViewById(R.id.size);
        sizeGroup = findViewById(R.id.sizeGroup);

        // initV must run before anything below, since txtTitle, recyclerViewSimilar and the other
        // views are only bound there.
        initV();

        // A deep link may carry only a data Uri, with no extras.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // With no extras, getString on the empty Bundle returns null, so these fields stay null
        // until handleResponse fills them.
        product_id = bundle.getString("product_id");
        product_name = bundle.getString("product_name");
        selling_price = bundle.getString("selling_price");
        brand_name = bundle.getString("brand_name");
        product_size = bundle.getString("product_size");
        product_unit = bundle.getString("product_unit");
        product_image_url = bundle.getString("product_image_url");
        discopunttextval = bundle.getString("percentagedisctxt");

        // A deep link carrying an "id" query parameter overrides the product_id from the extras.
        // With no data Uri, or one without an "id", the exception falls back to the extras value.
        try {
            product_id = Objects.requireNonNull(getIntent().getData().getQueryParameter("id"));
            Log.e("TAG", "onCreate: " + product_id);
        } catch (Exception e) {
            e.printStackTrace();
            product_id = bundle.getString("product_id");
        }

        // Shows the passed name at once; handleResponse replaces it with pro_name from the reply.
        txtTitle.setText(product_name);
        txtName.setText(product_name);

        // Horizontal list with reverseLayout true, so items are laid out starting from the right
        // end.
        recyclerViewSimilar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        relatedProductAdapter = new RelatedProductAdapter(this, this, relatedProducts);
        recyclerViewSimilar.setAdapter(relatedProductAdapter);

        // The request is asynchronous, so everything set up below runs before handleResponse and
        // sees the extras-based values.
        loadProductDetails(Constants.API_DOMAIN + "product-search");

        // Description starts expanded with its icon turned 45 degrees; its row's click handler is
        // empty, so it stays open.
        txtDescription.setVisibility(View.VISIBLE);
        imgDescription.animate().rotation(45).start();
        viewDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        /*Write Review*/
        writereviewtextviewOnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writereviewOnClick();
            }
        });

        viewIngradients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the ingredients text, turning the icon to 45 degrees when open and back
                // to 0 when closed.
                if (txtIngeradients.isShown()) {
                    txtIngeradients.setVisibility(View.GONE);
                    imgIngradients.setRotation(0);
                    imgIngradients.animate().rotation(0).start();
                } else {
                    txtIngeradients.setVisibility(View.VISIBLE);
                    imgIngradients.animate().rotation(45).start();
                }
            }
        });

        appCompatRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Every rating change, whether by user or code, is stored as a string under
                // "starseletedsave"; for example 4 stars is saved as "4.0".
                GlobalMethods.saveValueInSharedPreferences(ProductDetailsScreen.this, "starseletedsave", String.valueOf(rating));
            }
        });

        // Clicking the rating bar opens the same reviews list as the write-review text.
        appCompatRatingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writereviewOnClick();
            }
        });

        recyclerViewSimilar.setVisibility(View.VISIBLE);
        viewSimilar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Runs before the buttons are wired, so cartProduct already holds any existing row when
        // minus or plus is pressed.
        decideCart();

        txtAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built with quantity "1" from the current fields, so if the reply has arrived,
                // its name, price, size, unit and first image are used. updateCart saves it when
                // no row exists, or adds 1 to the existing row.
                cartProduct = new CartProduct(product_id, product_name, brand_name,
                        product_size, selling_price, "1", product_unit, product_image_url, GlobalMethods.getResponse("instance"));
                updateCart(cartProduct, 1);
            }
        });

        viewMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the row loaded by decideCart, which is the only way the stepper is visible.
                updateCart(cartProduct, -1);
            }
        });

        viewPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCart(cartProduct, 1);
            }
        });

        // Captures the field values as they are at this point in onCreate; save() in the heart
        // handler stores this object.
        favouriteProduct = new FavouriteProduct(product_id, product_name, brand_name,
                product_size, selling_price, "1", product_unit, product_image_url);

        isFavourite = isInFavourite();
        if (isFavourite) {
            imgFavorite.setImageResource(R.drawable.ic_heart_red);
        } else {
            imgFavorite.setImageResource(R.drawable.ic_heart_grey);
        }

        // The heart is hidden for guests, that is when getCustomerId returns "".
        if (getCustomerId().isEmpty()) {
            imgFavorite.setVisibility(View.GONE);
        } else {
            imgFavorite.setVisibility(View.VISIBLE);
        }

        imgShareicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares the product link from the reply as plain text through a chooser with no
                // title.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "" + sharelinkk);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        imgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Icon, local row and server call change in that order, and the flag flips last.
                // Any exception skips the remaining steps without notice.
                try {
                    if (isFavourite) {
                        imgFavorite.setImageResource(R.drawable.ic_heart_grey);
                        // Deletes every local favourite row with this product_id.
                        new Delete().from(FavouriteProduct.class).where("product_id=?", product_id).execute();
                        changeFavoriteFlag(product_id, "REMOVE_FAVORITE");
                        isFavourite = false;
                    } else {
                        imgFavorite.setImageResource(R.drawable.ic_heart_red);
                        favouriteProduct.save();
                        changeFavoriteFlag(product_id, "ADD_FAVORITE");
                        isFavourite = true;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * executeSingle returns null when no row matches. A failing query is also treated as not
     * favourite.
     */
    private boolean isInFavourite() {
        boolean isFavourite = false;
        try {
            FavouriteProduct favoriteProduct = new Select().from(FavouriteProduct.class)
                    .where("product_id=?", product_id)
                    .executeSingle();
            if (favoriteProduct != null) {
                isFavourite = true;
            }
        } catch (Exception ignore) {

        }
        return isFavourite;
    }

    /**
     * Loads the row for this product and instance into cartProduct, which is null when none
     * exists. It then shows either the Add button or the stepper. INVISIBLE keeps each view's
     * space, so the two swap in place.
     */
    private void decideCart() {
        cartProduct = new Select()
                .from(CartProduct.class)
                .where("product_id=? AND instance=?", product_id, GlobalMethods.getResponse("instance"))
                .executeSingle();
        if (cartProduct != null) {
            txtAddToCart.setVisibility(View.INVISIBLE);
            viewInCart.setVisibility(View.VISIBLE);
            // Quantity is stored as a string; for example, "3" is shown as 3.
            int qty = Integer.parseInt(cartProduct.getProduct_qty());
            txtQty.setText(String.valueOf(qty));
        } else {
            txtAddToCart.setVisibility(View.VISIBLE);
            viewInCart.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds views by id; onCreate calls it before setting texts and listeners.
     */
    public void initV() {
        tabLayout = findViewById(R.id.tablayout_product_details);
        viewPager = findViewById(R.id.viewpager_product_details);
        txtTitle = findViewById(R.id.txt_product_d_title);
        txtName = findViewById(R.id.txt_product_d_name);
        txtCategory = findViewById(R.id.txt_product_d_category);
        txtCount = findViewById(R.id.txt_product_d_count);
        txtPrice = findViewById(R.id.txt_product_d_price);
        txtOriginalPrice = findViewById(R.id.txt_product_d_original_price);
        txtDescription = findViewById(R.id.txt_product_d_discription);
        txt_product_sizemesure = findViewById(R.id.txt_product_sizemesure);
        txt_product_washcare = findViewById(R.id.txt_product_washcare);

        txtIngeradients = findViewById(R.id.txt_product_d_ingredients);
        viewDescription = findViewById(R.id.view_product_d_discription);
        viewSimilar = findViewById(R.id.view_product_d_similar);

        recyclerViewSimilar = findViewById(R.id.recyclerview_product_d_similar);
        imgSimilar = findViewById(R.id.img_product_d_similar);
        viewIngradients = findViewById(R.id.view_product_d_ingredients);
        imgDescription = findViewById(R.id.img_product_d_discription);
        imgIngradients = findViewById(R.id.img_product_d_ingredients);
        txtAddToCart = findViewById(R.id.txt_product_d_add_to_cart);
        txtQty = findViewById(R.id.txt_product_d_qty);
        viewMinus = findViewById(R.id.view_product_d_minus);
        viewPlus = findViewById(R.id.view_product_d_plus);
        viewInCart = findViewById(R.id.view_product_d_in_cart);
        imgFavorite = findViewById(R.id.img_product_d_favorite);
        imgShareicon = findViewById(R.id.img_product_d_share);
    }

    /**
     * Adds one ProductImageView page per URL, in reply order, with empty titles, and links the tab
     * layout to the pager as its indicator. handleResponse calls it after filling image_urls.
     */
    public void setUpViewpager() {
        ViewPagerItemAdapter pagerAdapter = new ViewPagerItemAdapter(getSupportFragmentManager());
        for (int i = 0; i < image_urls.size(); i++) {
            pagerAdapter.addFrag(getFragment(image_urls.get(i)), "");
        }
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The fragment receives its URL in the "image" argument.
     */
    public Fragment getFragment(String url) {
        ProductImageView view = new ProductImageView();
        Bundle bundle = new Bundle();
        bundle.putString("image", url);
        view.setArguments(bundle);
        return view;
    }

    /**
     * Takes a View so it fits the click-handler signature; it opens the cart screen.
     */
    public void onCartPress(View view) {
        Intent intent = new Intent(this, CartScreen.class);
        startActivity(intent);
    }

    public void onBackPress(View view) {
        finish();
    }

    /**
     * Posts {"mod":"PRODUCT_DETAIL","data_arr":{"customer_id","product_id"}} with headers from
     * GlobalMethods.getApiHeaders. The progress dialog is dismissed on both success and error.
     */
    private void loadProductDetails(final String url) {
        // Stays "" for guests, or when the first customer's id is empty.
        String customer_id = "";
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            // An empty Customer table throws on get(0). The catch leaves customer_id as "".
            if (!customers.get(0).getCustomer_id().equalsIgnoreCase(""))
                customer_id = customers.get(0).getCustomer_id();
        } catch (Exception ignored) {

        }
        final CustomDialog customDialog = new CustomDialog(this);

        JSONObject jsonObject = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            object.put("customer_id", customer_id);
            object.put("product_id", product_id);

            jsonObject.put("data_arr", object);
            jsonObject.put("mod", "PRODUCT_DETAIL");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Creates a new request queue on each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Volley sends a POST here because a non-null body is passed.
        JsonObjectRequest objectRequest = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                customDialog.dismiss();
                Log.e("", "onResponse: " + response);
                handleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                customDialog.dismiss();
                GlobalMethods.getResponse(url);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };
        queue.add(objectRequest);
        // Showing after queuing is safe for ordering, because Volley delivers the reply on the
        // main thread only after this method returns.
        customDialog.show();
    }


    /**
     * Reads everything from data.success. A missing data or success object throws and the outer
     * catch ends the method silently. The inner try lets images and related products still load
     * when price or text parsing fails.
     */
    private void handleResponse(JSONObject response) {
        try {
            Log.e("PRODUCT_DETAILS", String.valueOf(response));
            txtTitle.setText(response.optJSONObject("data").optJSONObject("success").optString("pro_name"));
            txtName.setText(response.optJSONObject("data").optJSONObject("success").optString("pro_name"));

            Log.e("TAG", "handleResponse: " + response.optJSONObject("data").optJSONObject("success").optString("product_id"));
            JSONObject object_info = response.optJSONObject("data").optJSONObject("success");
            // Add to Cart saves these and the first image below from the reply, as some callers (related products,
            // notifications) send them empty and a deep link sends none.
            product_name = object_info.optString("pro_name");
            brand_name = object_info.optString("brand_name");
            product_size = object_info.optString("pro_size");
            product_unit = object_info.optString("unit_name");
            selling_price = object_info.optString("pro_sell_price");
            try {
                //discount
                float sellPriceval = Float.parseFloat(response.optJSONObject("data").optJSONObject("success").optString("pro_sell_price"));
                float mrpval = Float.parseFloat(response.optJSONObject("data").optJSONObject("success").optString("pro_mrp"));
                // Discount percent of MRP. For example, MRP 500 and sell 400 give (100 × 100) /
                // 500 = 20, shown as "20%\n off".
                float precont = ((mrpval - sellPriceval) * 100) / mrpval;

                if (sellPriceval < mrpval) {
                    // %.0f rounds to whole rupees. The strike starts at index 2 to skip the "₹ "
                    // prefix, so in "₹ 500" only "500" is struck.
                    String mrptextvalue = "₹ " + String.format("%.0f", mrpval);
                    SpannableString spanString = new SpannableString(mrptextvalue);
                    spanString.setSpan(new StrikethroughSpan(), 2, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    percentagedisctxtdet.setText(String.format("%.0f", precont) + "%\n off");
                    txtPrice.setText("₹ " + response.optJSONObject("data").optJSONObject("success").optString("pro_sell_price"));
                    mrptxt_product_d_price.setText(spanString);
                } else {
                    // With no discount, only the selling price is set; the MRP and percentage
                    // views keep their layout text.
                    txtPrice.setText("₹ " + response.optJSONObject("data").optJSONObject("success").optString("pro_sell_price"));
                }

                txtCategory.setText(response.optJSONObject("data").optJSONObject("success").optString("brand_name"));

                // Each section is shown only when its text is non-empty, and optString gives ""
                // for a missing key. A bold label is prepended to the HTML body.
                if (!response.optJSONObject("data").optJSONObject("success").optString("pro_display_content").equalsIgnoreCase("")) {
                    txtDescription.setVisibility(View.VISIBLE);
                    txtDescription.setText(Html.fromHtml("<HTML>" + "<b>" + "Description" + " " + "</b>" + "</HTML>" + response.optJSONObject("data").optJSONObject("success").optString("pro_display_content")));
                }

                if (!response.optJSONObject("data").optJSONObject("success").optString("washcare_desc").equalsIgnoreCase("")) {
                    txt_product_washcare.setVisibility(View.VISIBLE);
                    txt_product_washcare.setText(Html.fromHtml("<HTML>" + "<b>" + "Washcare" + " " + "</b>" + "</HTML>" + response.optJSONObject("data").optJSONObject("success").optString("washcare_desc")));
                }

                if (!response.optJSONObject("data").optJSONObject("success").optString("measurement_desc").equalsIgnoreCase("")) {
                    txt_product_sizemesure.setVisibility(View.VISIBLE);
                    txt_product_sizemesure.setText(Html.fromHtml("<HTML>" + "<b>" + "Size Measurement" + "</b>" + "</HTML>" + response.optJSONObject("data").optJSONObject("success").optString("measurement_desc")));
                }
                /*share link*/
                sharelinkk = Objects.requireNonNull(response.optJSONObject("data")).optJSONObject("success").optString("product_share_link");
                // The size chip shows pro_size_unit.
                sizeGroup.setVisibility(View.VISIBLE);
                size.setText(response.optJSONObject("data").optJSONObject("success").optString("pro_size_unit"));
            } catch (Exception e) {
                e.printStackTrace();

            }

            // When product_image is missing, optJSONArray returns null and the loop throws into
            // the outer catch, skipping the pager and related products.
            JSONArray jsonArray = response.optJSONObject("data").optJSONObject("success").optJSONArray("product_image");
            for (int i = 0; i < jsonArray.length(); i++) {
                image_urls.add(jsonArray.optString(i));
            }
            // The first image is kept for the cart row; an empty array gives "".
            product_image_url = jsonArray.optString(0);

            setUpViewpager();


            try {
                // A missing related_product array throws here and is caught, leaving the list
                // unchanged.
                JSONArray relatedArray = response.optJSONObject("data").optJSONObject("success").optJSONArray("related_product");
                for (int i = 0; i < relatedArray.length(); i++) {
                    JSONObject jsonObject = relatedArray.optJSONObject(i);
                    RelatedProduct relatedProduct = new RelatedProduct();
                    relatedProduct.setProduct_id(jsonObject.optString("product_id"));
                    relatedProduct.setProduct_name(jsonObject.optString("pro_name"));
                    relatedProduct.setImage(jsonObject.optString("product_image"));
                    relatedProducts.add(relatedProduct);
                }

                relatedProductAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The similar-products section is shown only when at least one related product was
            // parsed.
            if (!relatedProducts.isEmpty()) {
                recyclerViewSimilar.setVisibility(View.VISIBLE);
                findViewById(R.id.view_product_d_similar).setVisibility(View.VISIBLE);
            }

            JSONObject jsonObjectIngered = response.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optJSONObject("ingredient_data");
        } catch (Exception e) {

        }
    }

    /**
     * qtyChange is +1 or -1. A row keyed by product_id and instance is adjusted in
     * place. A result of 0 or less deletes the row, which swaps the stepper back to the add
     * button. With no row, the passed product is saved as given, with its own quantity.
     */
    private void updateCart(CartProduct product, int qtyChange) {
        try {


            // Looks up the row by product_id and the current instance, the same key decideCart
            // uses.
            CartProduct existingProduct = new Select().from(CartProduct.class).where("product_id=? AND instance=?",
                    product.getProduct_id(), GlobalMethods.getResponse("instance")).executeSingle();
            if (existingProduct != null) {
                int currentQty = Integer.parseInt(existingProduct.getProduct_qty());
                // For example, a stored "2" with qtyChange -1 gives 1, and a stored "1" gives 0.
                int newQty = currentQty + qtyChange;

                // Update product quantity


                if (newQty <= 0) {
                    // At 0 or below the row is deleted, and decideCart then finds none and shows
                    // the Add button again.
                    txtQty.setText(String.valueOf(newQty));
                    new Delete().from(CartProduct.class).where("product_id=? AND instance=?",
                            product.getProduct_id(), GlobalMethods.getResponse("instance")).execute();
                    decideCart();
                } else {
                    txtQty.setText(String.valueOf(newQty));
                    // Writes the new quantity back as a string; for example, 2 + 1 stores "3".
                    new Update(CartProduct.class)
                            .set("product_qty=?", String.valueOf(newQty))
                            .where("product_id=? AND instance=?", product.getProduct_id(), GlobalMethods.getResponse("instance"))
                            .execute();
                    decideCart();
                }
            } else {
                // No row yet, so the passed product is stored with its own quantity, "1" from the
                // Add button.
                product.save();
                decideCart();
            }
            // The badge counts rows, so it only changes when a row is added or deleted.
            setCartCount();
        } catch (Exception ignored) {

        }
    }


    /**
     * Takes the first Customer row; it returns "" when the table is empty, the id is null or the
     * query throws.
     */
    private String getCustomerId() {
        String customer_id = "";
        try {
            Customer customer = new Select().from(Customer.class).execute().get(0);
            if (customer.getCustomer_id() != null)
                customer_id = customer.getCustomer_id();
        } catch (Exception ignored) {

        }
        return customer_id;
    }


    /**
     * mod is either "ADD_FAVORITE" or "REMOVE_FAVORITE". Only the server is told here; the heart's
     * click handler adds or removes the local FavouriteProduct row. Errors are only logged.
     */
    private void changeFavoriteFlag(String product_id, String mod) {
        // Fire-and-forget POST to favorite-product. The reply is ignored and errors are only
        // logged, so local and server state can differ.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("customer_id", getCustomerId());
            object.put("product_id", product_id);
            jsonObject.put("mod", mod);
            jsonObject.put("data_arr", object);

            String url = Constants.API_DOMAIN + "favorite-product";

            RequestQueue queue = Volley.newRequestQueue(this);
            JsonObjectRequest request = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                }
            });
            queue.add(request);

        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge on each return to this screen, for example after editing the cart
        // elsewhere.
        setCartCount();
    }

    public void setCartCount() {
        try {
            List<CartProduct> products = new Select().from(CartProduct.class).where("instance=?"
                    , GlobalMethods.getResponse("instance")).execute();
            // One per CartProduct row for the current instance.
            badgeCounter = products.size();

            setBadgeCount(this, layerDrawable, String.valueOf(badgeCounter));
        } catch (Exception ignored) {

        }
    }


    /**
     * Reuses the BadgeDrawable already in the ic_badge layer when there is one, otherwise creates
     * a new one. mutate() keeps the change from spreading to other drawables that share the same
     * constant state.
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
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /*open the reviews list for this product*/
    public void writereviewOnClick() {
        // Opens the reviews list, passing product_id and the current product_name.
        Intent review = new Intent(ProductDetailsScreen.this, ProductReviewsListingActivity.class);
        review.putExtra("product_id", product_id);
        review.putExtra("product_name", product_name);
        startActivity(review);
    }
}
