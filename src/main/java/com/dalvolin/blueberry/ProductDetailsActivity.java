/*
 * Shows one product's details and lets the user add it to or remove it from the cart, and submit a
 * review. onCreate first fills the views from the intent extras, then fetches the product detail
 * API; handleResponse overwrites those views and fills the image, related-product and ingredient
 * lists that the three RecyclerView adapters display. A review flows from the rating dialog
 * through setInputObject to rateProduct, which posts it and passes the reply to handleData. When
 * no customer is stored locally, the login screen is opened and onResume sends the pending review
 * on return. handleFab keeps the cart button in step with the CartProduct table and also builds
 * the progress dialog that rateProduct shows.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.dalvolin.blueberry.adapters.IngredientAdapter;
import com.dalvolin.blueberry.adapters.ProductImageAdapter;
import com.dalvolin.blueberry.adapters.RelatedProductAdapter;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.Ingredient;
import com.dalvolin.blueberry.models.RelatedProduct;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.Flags;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.LightTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONObject;

public class ProductDetailsActivity extends AppCompatActivity {

    private ImageView product_image;
    private RegularTextView product_name_view, product_price_view;
    private LightTextView product_brand_view, product_size_view, product_category_view;
    private MaterialRatingBar product_rating, ratingBar;
    private FloatingActionButton fab;
    private MaterialDialog progressDialog, ratingDialog;
    private Button review, review_count;
    private LightTextView rating_value_text;
    private MaterialEditText title_edit_text, review_edit_text;
    /**
     * rating_value_str starts at "4" and is sent unchanged if the user never moves the dialog's
     * rating bar; title_str and review_str are read from the dialog only when Submit is pressed.
     */
    private String product_id, product_name, brand_name, selling_price, product_size, product_unit, product_image_url, url, rating_value_str = "4"
            , title_str = "", review_str = "";

    /**
     * images is handed by reference to ProductImageAdapter, so rows added in handleResponse appear
     * once the adapter is notified.
     */
    private ArrayList<String> images = new ArrayList<>(), dummy_images = new ArrayList<>();
    private RecyclerView imageRecyclerView, recyclerView, ingredientsRecyclerView;
    private RecyclerView.Adapter productImagesAdapter, relatedProductAdapter, ingredientsAdapter;
    private RecyclerView.LayoutManager ingredientsLayoutManager;
    /**
     * ingredients and relatedProducts are shared with their adapters the same way as images, and
     * they are only ever appended to.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();
    private ArrayList<RelatedProduct> relatedProducts = new ArrayList<>();

    private int startIndex, endIndex, currentIndex;
    private JSONObject inputObject;
    /**
     * Set when Submit had to open the login screen instead of posting, so that onResume knows a
     * review is still pending.
     */
    private boolean rating_clicked = false;
    private int[] imageArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //RECEIVING VALUES VIA INTENT
        Bundle bundle = getIntent().getExtras();
        // These extras let the screen show name, brand, price and size at once, before the network
        // reply; getExtras() must not be null here, or the calls below throw.
        product_id = bundle.getString("product_id");
        product_name = bundle.getString("product_name");
        selling_price = bundle.getString("selling_price");
        brand_name = bundle.getString("brand_name");
        product_size = bundle.getString("product_size");
        product_unit = bundle.getString("product_unit");
        product_image_url = bundle.getString("product_image_url");
        getSupportActionBar().setTitle(product_name);

        //INITIALISATIONS
        product_image = findViewById(R.id.productImage);
        product_name_view = findViewById(R.id.product_name);
        product_price_view = findViewById(R.id.product_price);
        product_size_view = findViewById(R.id.product_size);
        product_category_view = findViewById(R.id.product_category);
        product_brand_view = findViewById(R.id.product_brand);
        product_rating = findViewById(R.id.product_rating);
        product_rating.setEnabled(false);
        product_name_view.setText(product_name);
        product_brand_view.setText(brand_name);
        product_price_view.setText(selling_price + " Rs.");
        product_size_view.setText(product_size + " " + product_unit);

        // The dialog is built once, and its custom view's rating bar, label and two text fields
        // are looked up from it below and reused on every show.
        ratingDialog = new MaterialDialog.Builder(this)
                .title("Review")
                .customView(R.layout.custom_review_dialog, true)
                .positiveText("Submit")
                .build();

        review_count = findViewById(R.id.review_count);

        review = findViewById(R.id.review);

        View view = ratingDialog.getCustomView();
        ratingBar = view.findViewById(R.id.rating);
        rating_value_text = view.findViewById(R.id.rating_text);
        title_edit_text = view.findViewById(R.id.title);
        review_edit_text = view.findViewById(R.id.description);

        //RATING CHANGE LISTENER FOR CUSTOM RATING DIALOG
        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // Maps the star value to a label by lower bound, for example 3.5 fails < 2 and < 3
                // but passes < 4, so it shows "Good"; only 5 reaches "Excellent".
                if (rating < 2) {
                    rating_value_text.setText("Average");
                } else if (rating < 3) {
                    rating_value_text.setText("Satisfactory");
                } else if (rating < 4) {
                    rating_value_text.setText("Good");
                } else if (rating < 5) {
                    rating_value_text.setText("Very Good");
                } else {
                    rating_value_text.setText("Excellent");
                }
                // The float is stored as text, for example 3.5 becomes "3.5", which is the value
                // later put into the review payload.
                rating_value_str = String.valueOf(rating);
            }
        });

        //LOADING PRODUCT MAIN IMAGE
        Glide.with(this)
                .load(product_image_url)
                .into(product_image);
        // Clicking the image starts ImageViewActivity with no extras, so this shared field is what
        // holds the current main image URL; handleResponse later replaces it with the first
        // gallery image.
        GlobalData.selected_image_url = product_image_url;

        //ON THE PRODUCT IMAGE CLICK VIEWING THE IMAGE IN BIG SCREEN
        product_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductDetailsActivity.this, ImageViewActivity.class);
                startActivity(intent);
            }
        });

        //INITIALIZING PRODUCT IMAGE LIST INDEXES
        startIndex = 0;
        endIndex = 5;

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Must run after product_id is read, since it queries the cart by that id; it also builds
        // progressDialog, which rateProduct needs before any review is sent.
        handleFab();

        imageRecyclerView = findViewById(R.id.imageRecyclerView);
        recyclerView = findViewById(R.id.recyclerView);
        ingredientsRecyclerView = findViewById(R.id.ingredientsRecyclerView);

        // Each adapter gets its list before any data arrives; the lists are filled later and the
        // adapters notified, rather than new adapters being set.
        productImagesAdapter = new ProductImageAdapter(this, this, images);
        imageRecyclerView.setAdapter(productImagesAdapter);
        imageRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        relatedProductAdapter = new RelatedProductAdapter(this, this, relatedProducts);
        recyclerView.setAdapter(relatedProductAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        ingredientsAdapter = new IngredientAdapter(this, this, ingredients);
        ingredientsLayoutManager = new LinearLayoutManager(this);
        ingredientsRecyclerView.setAdapter(ingredientsAdapter);
        ingredientsRecyclerView.setLayoutManager(ingredientsLayoutManager);

        //PREPARING API URL TO FETCH PRODUCT DETAILS
        url = Constants.API_DOMAIN + "get-product-detail/" + product_id;

        //EXECUTING PRODUCT DETAILS API URL
        loadProductDetails(url);

        // The Submit callback reads the dialog's text fields first, so the values sent are the
        // ones typed at the moment of pressing.
        ratingDialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                //SETTING PRODUCT TITLE TEXT VALUE
                title_str = title_edit_text.getText().toString();
                //SETTING PRODUCT REVIEW TEXT VALUE
                review_str = review_edit_text.getText().toString();
                //REQUESTING LOGGED IN USER ID FROM LOCAL DB IF PRESENT
                //ELSE OPENING THE LOGIN SCREEN.
                List<Customer> customer = new Select().from(Customer.class).execute();
                // Only the first stored Customer row is used as the reviewer; a null or empty
                // result leads to the same login path in both branches below.
                if (customer != null) {
                    if (customer.size() > 0) {
                        setInputObject(customer.get(0).getCustomer_id());
                        ratingDialog.dismiss();
                    } else {
                        Intent intent = new Intent(ProductDetailsActivity.this, LoginScreen.class);
                        intent.putExtra("from", "product_details_activity");
                        // The flag and rating_clicked are set before startActivity so they are
                        // already in place when this activity resumes after login.
                        Flags.LOG_IN_REQUESTED = true;
                        rating_clicked = true;
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(ProductDetailsActivity.this, LoginScreen.class);
                    intent.putExtra("from", "product_details_activity");
                    Flags.LOG_IN_REQUESTED = true;
                    rating_clicked = true;
                    startActivity(intent);
                }
            }
        });

        //ON CLICK OF REVIEW BUTTON OF A PRODUCT, RATING DIALOG IS BEING SHOWN.
        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.show();
            }
        });

        //ON CLICK OF REVIEW COUNT BUTTON , CLIENT WILL BE RE-DIRECTED TO A REVIEWS LIST
        //FOR THIS CLICKED PRODUCT ON LISTING ACTIVITY.
        review_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductDetailsActivity.this, ProductReviewsListingActivity.class);
                intent.putExtra("product_id", product_id);
                intent.putExtra("product_name", product_name);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A set LOGGED_IN_REJECTED flag is cleared and nothing is sent; otherwise a pending review
        // is posted once and rating_clicked is reset so later resumes do not resend it.
        if (Flags.LOGGED_IN_REJECTED) {
            Flags.LOGGED_IN_REJECTED = false;
        } else {
            if (rating_clicked) {
                rating_clicked = false;
                // After login the customer id comes from GlobalData.order_customer_id, not from
                // the local Customer table used in the Submit callback.
                setInputObject(GlobalData.order_customer_id);
            }
        }
    }

    private void handleFab() {
        // executeSingle returns null when the product is not in the cart, which picks the add
        // icon; a found row picks the remove icon.
        final CartProduct cartProduct = new Select().from(CartProduct.class).where("product_id=?", product_id).executeSingle();
        if (cartProduct != null) {
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cart_remove));
        } else {
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.add_to_cart_fab));
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cartProduct was captured when this listener was bound, so the click acts on the
                // cart state from the last handleFab call.
                if (cartProduct != null) {
                    //removing from cart
                    new Delete().from(CartProduct.class).where("product_id=?", product_id).execute();
                } else {
                    //adding to cart
                    new CartProduct(product_id, product_name, brand_name, product_size, selling_price, "1", product_unit, product_image_url
                            , GlobalMethods.getResponse("instance")).save();
                }

                // Calling handleFab again re-reads the cart row, swaps the icon and binds a new
                // listener that holds the new state, so repeated taps alternate between add and
                // remove.
                handleFab();
            }
        });

        //PROGRESS DIALOG SHOWN WHILE A REVIEW IS BEING SUBMITTED.
        progressDialog = new MaterialDialog.Builder(this)
                .title("Processing...")
                .content("Please Wait...")
                .progress(true, 0)
                .build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // There is a single case, so no break is needed; the call still falls through to
                // super.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadProductDetails(final String url) {
        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A successful reply is stored under its URL, which is the key the error
                        // listener reads back when a later request fails.
                        GlobalMethods.saveResponse(url, response);
                        handleResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //FALLING BACK TO THE LAST STORED RESPONSE FOR THIS URL
                String store_response = GlobalMethods.getResponse(url);
                // A null result means no earlier reply was stored, so the views keep the intent
                // values.
                if (store_response != null) {
                    handleResponse(store_response);
                }
            }
        }
        );
        queue.add(request);
    }

    private void handleResponse(String response) {
        try {
            Log.d("PRODUCT_DETAILS", response);
            // Any exception in this method, such as a missing "data" or "success" object, stops
            // the rest of the parsing; the catch at the end swallows it, so any views set before
            // that point keep their new values.
            JSONObject object = new JSONObject(response);
            //SETTING THE PRODUCT SELLING PRICE
            product_price_view.setText(object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optString("sell_price") + " Rs.");
            //SETTING THE PRODUCT BRAND NAME
            product_brand_view.setText(object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optString("brand_name"));
            //SETTING THE PRODUCT SIZE DETAILS
            product_size_view.setText(object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optString("size") + object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optString("unit_name"));
            //SETTING THE PRODUCT TITLE NAME
            product_name_view.setText(object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optString("name"));

            //SETTING THE PRODUCT TITLE NAME TO TOOL BAR
            getSupportActionBar().setTitle(product_name_view.getText().toString());
            try {
                String rating = object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optString("rating");
                // The stars show only for a non-empty value other than "0", for example "4.5"
                // shows four and a half stars; a non-numeric value makes parseFloat throw and the
                // catch hides the bar.
                if (!rating.equalsIgnoreCase("") && !product_rating.equals(null) && !rating.equalsIgnoreCase("0")) {
                    product_rating.setRating(Float.parseFloat(rating));
                    product_rating.setVisibility(View.VISIBLE);
                } else {
                    product_rating.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                product_rating.setVisibility(View.GONE);
            }
            try {
                String count = object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optString("review_count");
                // A count of "12" shows "12 Reviews" and enables the button; an empty or "0" count
                // shows "0 Reviews" and disables it, so the reviews list cannot be opened.
                if (!count.equalsIgnoreCase("") && !product_rating.equals(null) && !count.equalsIgnoreCase("0")) {
                    review_count.setText(count + " Reviews");
                    review_count.setEnabled(true);
                } else {
                    review_count.setText("0 Reviews");
                    review_count.setEnabled(false);
                }
            } catch (Exception e) {
                review_count.setText("0 Reviews");
                review_count.setEnabled(false);
            }


            // Both objects are keyed by id; imagesObject is read from data.success, not from
            // basicDetail.
            JSONObject imagesObject = object.optJSONObject("data").optJSONObject("success").optJSONObject("proImageArr");
            JSONObject related_product = object.optJSONObject("data").optJSONObject("success").optJSONObject("releated_product");

            // Keys of "releated_product" are the related product ids, and each value holds
            // product_name and image. names() returns null for an empty or absent object, which
            // adds no related product.
            for (int i = 0; related_product != null && related_product.names() != null && i < related_product.names().length(); i++) {
                RelatedProduct product = new RelatedProduct();
                product.setProduct_id(related_product.names().optString(i));
                product.setProduct_name(related_product.getJSONObject(related_product.names().optString(i)).getString("product_name"));
                product.setImage(related_product.getJSONObject(related_product.names().optString(i)).getString("image"));
                relatedProducts.add(product);
            }

            relatedProductAdapter.notifyDataSetChanged();
            //PRODUCT IMAGES LIST ADDING INTO THE ARRAY LIST
            for (int i = 0; i < imagesObject.names().length(); i++) {
                images.add(imagesObject.optJSONObject(imagesObject.names().optString(i)).optString("image_path"));
                productImagesAdapter.notifyDataSetChanged();
            }

            // The first gallery image replaces the intent image as the main picture and becomes
            // the shared selected URL; an empty list throws here and skips the ingredients.
            Glide.with(this).load(images.get(0)).into(product_image);
            GlobalData.selected_image_url = images.get(0);

            JSONObject ingredients_array = object.optJSONObject("data").optJSONObject("success").optJSONObject("basicDetail").optJSONObject("ingredient_data");
            // Each key is the ingredient's name and its value object gives the amount, for example
            // a key "Sugar" with value "10" and unit_name "g" becomes an Ingredient of "Sugar" and
            // "10 g".
            for (int i = 0; i < ingredients_array.names().length(); i++) {
                String key = ingredients_array.names().optString(i);
                JSONObject ingredientsObject = ingredients_array.optJSONObject(key);
                Ingredient ingredient = new Ingredient(key, ingredientsObject.optString("value") + " " + ingredientsObject.optString("unit_name"));
                ingredients.add(ingredient);
            }
            ingredientsAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }


    }

    private void setInputObject(String id) {
        try {
            // Builds {"mod":"ADD_REVIEW","data_arr":{product_id, customer_id, rating,
            // review_title, description}} from the fields captured when Submit was pressed; a
            // JSONException makes it return without posting.
            inputObject = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("product_id", product_id);
            object.put("customer_id", id);
            object.put("rating", rating_value_str);
            object.put("review_title", title_str);
            object.put("description", review_str);
            inputObject.put("data_arr", object);
            inputObject.put("mod", "ADD_REVIEW");
            rateProduct(Constants.API_DOMAIN + "product-review");
        } catch (Exception e) {
        }
    }

    private void rateProduct(final String url) {
        RequestQueue queue = Volley.newRequestQueue(this);

        // Passing a non-null JSON body with no method makes Volley send this request as a POST
        // with inputObject as its body.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress dialog is dismissed on both the success and the exception
                        // path, so it cannot stay open after a reply.
                        try {
                            handleData(response);
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        // Any network or server error gives the same toast and closes the progress
                        // dialog.
                        GlobalMethods.showToast(ProductDetailsActivity.this, "Something Went Wrong....");
                        progressDialog.dismiss();
                    }
                });

        // The dialog is shown before the request is queued and is closed only by one of the two
        // listeners above.
        progressDialog.show();
        // The first argument is the initial timeout in milliseconds, with Volley's default retry
        // count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);
    }

    private void handleData(JSONObject response) {
        try {
            // Only a status_message equal to "Success", in any letter case, shows the
            // confirmation; any other reply closes the progress dialog with no message.
            if (response.optString("status_message").equalsIgnoreCase("Success")) {
                GlobalMethods.showToast(ProductDetailsActivity.this, "Review Submitted Successfully.");
            }
        } catch (Exception e) {
        }
    }
}
