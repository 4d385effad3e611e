/*
 * Shows a product's reviews with its star-rating summary, and lets a signed-in customer go on to
 * write a review. onCreate reads the product from the intent extras and the customer id from the
 * first stored Customer row. It then posts two requests to the same product-review endpoint: a
 * paged REVIEW_LIST and a RATING_LIST summary. Each review reply is appended to the reviews list
 * and the adapter is notified, while the rating reply fills the counts, bars and average. The
 * scroll listener, getReviews and handleReviews share the paging state in start, currently_loading
 * and loading_on. The write-review button either opens the editor or shows a login dialog.
 */
package com.dalvolin.blueberry;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.adapters.ReviewAdapter;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.Review;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductReviewsListingActivity extends AppCompatActivity {
    //progress
    private RegularTextView total_count, total_vs_avg;
    /**
     * One bar per star level; each takes the server's percent for that level as its progress.
     */
    private ProgressBar progress_1, progress_2, progress_3, progress_4, progress_5;
    private MaterialRatingBar average;
    /**
     * Holds the last rating summary received; handleRatings overwrites all of these values on each
     * reply.
     */
    private int total_ratings_given, five_given, four_given, three_given, two_given, one_given;
    private float average_rating;

    //data
    private JSONObject inputObject,ratingInputObject;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Holds every review loaded so far across pages; its size is the offset for the next page.
     */
    private ArrayList<Review> reviews = new ArrayList<>();

    /**
     * start and limit are sent as strings. start advances by the number of loaded reviews while
     * limit stays "10". customer_id stays empty until a stored Customer is found.
     */
    private String product_id, product_name, customer_id = "", start = "0", limit = "10";
    /**
     * currently_loading blocks a second page request while one is outstanding. loading_on turns
     * off for good once the server reports no more records.
     */
    private boolean currently_loading = false, loading_on = true;
    private ImageView writereviewOnClick;
    private BoldTextView count_5, count_4, count_3, count_2, count_1;
    /**
     * Created on first use by getReviews or getRating and shared by both; onDestroy stops it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_reviews_listing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      average = (MaterialRatingBar) findViewById(R.id.average);
        total_count = (RegularTextView) findViewById(R.id.total_count);
        total_vs_avg = (RegularTextView) findViewById(R.id.total_vs_avg);
        count_5 = (BoldTextView) findViewById(R.id.count_5);
        count_4 = (BoldTextView) findViewById(R.id.count_4);
        count_3 = (BoldTextView) findViewById(R.id.count_3);
        count_2 = (BoldTextView) findViewById(R.id.count_2);
        count_1 = (BoldTextView) findViewById(R.id.count_1);
        progress_5 = (ProgressBar) findViewById(R.id.progress_5);
        progress_4 = (ProgressBar) findViewById(R.id.progress_4);
        progress_3 = (ProgressBar) findViewById(R.id.progress_3);
        progress_2 = (ProgressBar) findViewById(R.id.progress_2);
        progress_1 = (ProgressBar) findViewById(R.id.progress_1);
        writereviewOnClick=(ImageView) findViewById(R.id.writereviewedit);
        // The average bar is display only, so taps must not change the shown rating.
        average.setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // The caller must pass product_id and product_name as extras.
        Bundle extras = getIntent().getExtras();
        product_id = extras.getString("product_id");
        product_name = extras.getString("product_name");

        getSupportActionBar().setTitle(product_name);

        // customer_id is read before the first request is built, so the first page already carries
        // it and handleReviews can mark this customer's reviews editable.
        List<Customer> customer = new Select().from(Customer.class).execute();
        if (customer != null && customer.size() > 0) {
            Customer customer1 = customer.get(0);
            customer_id = customer1.getCustomer_id();
        }

        // The first page goes out with start "0"; the rating request below reuses the same start
        // and limit.
        setInputObject();

        setInputObject("RATING_LIST");

        // Volley delivers responses on the main thread after onCreate returns, so the adapter is
        // attached before handleReviews can notify it.
        adapter = new ReviewAdapter(ProductReviewsListingActivity.this,this,reviews);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        writereviewOnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLoggedIn also refreshes customer_id from the stored Customer.
                if (isLoggedIn()) {
                    Intent i=new Intent(ProductReviewsListingActivity.this,ProductWriteReviewActivity.class);
                    i.putExtra("product_id",product_id);
                    startActivity(i);
                } else {
                    // The request code is passed on to startActivityForResult, but
                    // onActivityResult only calls super, so the login result changes nothing on
                    // this screen.
                    showLoginPopup(100);
                }
            }
        });
        // Loads the next page of reviews while scrolling down
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Any downward scroll counts, whatever the position in the list, as long as paging
                // is still on.
                if (loading_on && dy > 0) {

                    if (!currently_loading) {

                        // The next offset is the number of loaded reviews, e.g. 10 loaded
                        // reviews give start "10".
                        start = String.valueOf(reviews.size());

                        setInputObject();
                    }
                }
            }
        });
    }

    /**
     * Returns true only when a Customer row exists, and then updates customer_id as a side effect.
     * With no rows, get(0) throws, the catch swallows it and false is returned.
     */
    private boolean isLoggedIn() {
        boolean status = false;


        try {


            List<Customer> customer = new Select().from(Customer.class).execute();

            Customer customer1 = customer.get(0);

            if (customer1 != null) {
                customer_id = customer1.getCustomer_id();
                status = true;
            }

        } catch (Exception e) {

        }

        return status;
    }

    /**
     * The login and sign-up buttons both open LoginScreen with requestCode and dismiss the dialog;
     * the close view only dismisses it.
     */
    public void showLoginPopup(final int requestCode) {
        View dialogView = LayoutInflater.from(ProductReviewsListingActivity.this).inflate(R.layout.dialog_checkout_login, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductReviewsListingActivity.this);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText("Login to your account or Sign Up for a new account.");
        View view_checkout_login_close = dialogView.findViewById(R.id.view_checkout_login_close);
        view_checkout_login_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        TextView btn_checkout_login_login = (TextView) dialogView.findViewById(R.id.btn_checkout_login_login);
        TextView btn_checkout_login_signup = (TextView) dialogView.findViewById(R.id.btn_checkout_login_signup);
        btn_checkout_login_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ProductReviewsListingActivity.this, LoginScreen.class);
                startActivityForResult(i, requestCode);
                alertDialog.dismiss();
            }
        });

        btn_checkout_login_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ProductReviewsListingActivity.this, LoginScreen.class);
                startActivityForResult(i, requestCode);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when no request was ever sent. Otherwise it is stopped so it
        // dispatches nothing further.
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Home is handled as Back, and the item is still passed on to super.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the REVIEW_LIST body from the current paging fields and sends it at once. Example:
     * after 20 reviews are loaded, data_arr holds start "20" and limit "10". A JSON error is
     * swallowed and no request is sent.
     */
    private void setInputObject() {

        try {

            inputObject = new JSONObject();

            JSONObject data_arr = new JSONObject();
            data_arr.put("product_id", product_id);
            data_arr.put("customer_id", customer_id);
            data_arr.put("start", start);
            data_arr.put("limit", limit);

            inputObject.put("mod", "REVIEW_LIST");
            inputObject.put("data_arr", data_arr);

            getReviews(Constants.API_DOMAIN + "product-review");

        } catch (Exception e) {

        }

    }
    /**
     * Builds the rating summary body with the given mod and sends it. customer_id is always sent
     * empty here, unlike in the review list request.
     */
    private void setInputObject(String mod) {

        try {

            ratingInputObject= new JSONObject();

            JSONObject data_arr = new JSONObject();
            data_arr.put("product_id", product_id);
            data_arr.put("customer_id", "");
            data_arr.put("start", start);
            data_arr.put("limit", limit);

            ratingInputObject.put("mod", mod);
            ratingInputObject.put("data_arr", data_arr);

            getRating(Constants.API_DOMAIN + "product-review");

        } catch (Exception e) {

        }

    }
    /**
     * The screen's one Volley queue is created on the first call. currently_loading is set as soon
     * as the request is queued.
     */
    private void getReviews(String url) {

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        handleReviews(response);

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        currently_loading = false;
                    }

                });
        // A zero initial timeout is given to DefaultRetryPolicy; the retry count and backoff keep
        // Volley's defaults.
        int socketTimeout = 0;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        requestQueue.add(jsonObjReq);

        // add only queues the request and the reply arrives later on the main thread, so this flag
        // is set before handleReviews can clear it.
        currently_loading = true;
    }
    private void getRating(String url) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, ratingInputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        handleRatings(response);

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed summary request is only logged; the summary views keep whatever
                        // they showed before.
                        VolleyLog.e("Error: ", error.getMessage());
                    }

                });
        // Uses the same retry policy as the review list request.
        int socketTimeout = 0;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        requestQueue.add(jsonObjReq);
    }
    /**
     * Clears currently_loading first, so the next scroll can page again even if parsing fails
     * below. A "No Records Found" status message turns paging off before the array is read.
     */
    private void handleReviews(JSONObject result) {
        Log.d("REVIEW ",result.toString());

        currently_loading = false;


        if (result.optString("status_message").equalsIgnoreCase("No Records Found")) {

            loading_on = false;
        }

        try {

            JSONObject data=result.optJSONObject("data");
            // A missing data object or success array throws inside the try, which ends parsing
            // with nothing added.
            JSONArray messages = data.optJSONArray("success");




            for (int i = 0; i < messages.length(); i++) {

                JSONObject item = messages.optJSONObject(i);

                Review review = new Review();
                review.setReview_id(item.optString("id"));
                review.setProduct_id(item.optString("product_id"));
                review.setCustomer_id(item.optString("customer_id"));
                review.setCustomer_name(item.optString("customer_name"));
                review.setReview_title(item.optString("review_title"));
                review.setReview_description(item.optString("review_description"));
                review.setRating(item.optString("rating"));
                review.setVerify_purchase(item.optString("verify_purchase"));
                review.setDate_added(item.optString("date_added"));
                // A review is editable only when its customer_id matches this screen's
                // customer_id, ignoring case.
                review.setEditable("no");

                if (review.getCustomer_id().equalsIgnoreCase(customer_id)) {

                    review.setEditable("yes");
                }

                reviews.add(review);

                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {

        }

    }
    /**
     * Reads user_count, avg_rating, the five star counts and their percents from data.success. If
     * data or success is missing, the first read throws and the exception is swallowed before any
     * view changes.
     */
    private void handleRatings(JSONObject result) {
        try {

            Log.d("RATINGS",result.toString());
            JSONObject data=result.optJSONObject("data");
            JSONObject success = data.optJSONObject("success");
                total_ratings_given = success.optInt("user_count");
                // avg_rating goes from double to text to float, and a missing value gives NaN.
                // Example: 4.25 becomes 4.25f and is shown as "4.25 out of 5 Stars".
                average_rating = Float.parseFloat(String.valueOf(success.optDouble("avg_rating")));

                five_given = success.optInt("five_star");
                four_given = success.optInt("four_star");
                three_given = success.optInt("three_star");
                two_given = success.optInt("two_star");
                one_given = success.optInt("one_star");

                count_5.setText(String.valueOf(five_given));
                count_4.setText(String.valueOf(four_given));
                count_3.setText(String.valueOf(three_given));
                count_2.setText(String.valueOf(two_given));
                count_1.setText(String.valueOf(one_given));

                total_vs_avg.setText(String.valueOf(average_rating) + " out of 5 Stars");
                total_count.setText(String.valueOf(total_ratings_given));

                progress_5.setProgress(success.optInt("five_star_percent"));
                progress_4.setProgress(success.optInt("four_star_percent"));
                progress_3.setProgress(success.optInt("three_star_percent"));
                progress_2.setProgress(success.optInt("two_star_percent"));
                progress_1.setProgress(success.optInt("one_star_percent"));

                average.setRating(average_rating);

                // The bar is disabled again after the rating is set, so it stays display only.
                average.setEnabled(false);


        } catch (Exception e) {

        }
    }

}
