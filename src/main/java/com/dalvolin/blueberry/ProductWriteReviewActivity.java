/*
 * Lets the signed-in customer submit a star rating and review text for one product. onCreate takes
 * product_id from the intent and the customer id from the first stored Customer, and preloads the
 * rating bar from a saved preference. The rating listener keeps startcount current. submitReview
 * builds an ADD_REVIEW body from startcount and the text field and posts it through callApi. On a
 * "200" status callApi closes the screen; otherwise it shows the reply in a toast.
 */
package com.dalvolin.blueberry;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONObject;

public class ProductWriteReviewActivity extends AppCompatActivity {

    MaterialRatingBar appCompatRatingBar;
    EditText editTextreview;
    /**
     * startcount holds the chosen rating as text, such as "4.0" for four stars, and stays null
     * until the bar reports a change.
     */
    String startcount, product_id, customer_id;
    String textreviewString;
    private Customer customer;
    private CustomDialog progressDialog;
    JSONObject inputObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_reviews_write);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appCompatRatingBar = findViewById(R.id.productReviewStar);
        editTextreview = findViewById(R.id.edittextreview);

        product_id = getIntent().getStringExtra("product_id");

        // Expects at least one stored Customer row; with none, get(0) throws here outside any try.
        customer = new Select().from(Customer.class).execute().get(0);
        customer_id = customer.getCustomer_id();

        progressDialog = new CustomDialog(ProductWriteReviewActivity.this);

        Log.e("TAG", "onCreate: " + GlobalMethods.getFromSharedPreferences(ProductWriteReviewActivity.this, "starseletedsave"));
        try {
            // The listener is set before setRating, so the preloaded value also reaches
            // startcount.
            appCompatRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    startcount = String.valueOf(rating);
                }
            });

            // The initial rating comes from the "starseletedsave" preference, and the listener
            // above copies it into startcount. A missing or non-numeric value throws and is
            // caught below.
            appCompatRatingBar.setRating(Float.parseFloat(GlobalMethods.getFromSharedPreferences(ProductWriteReviewActivity.this, "starseletedsave")));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void submitReview(View view) {
        submitdataApi();
    }

    /**
     * A JSON error is swallowed and nothing is sent.
     */
    public void submitdataApi() {
        try {

            inputObject = new JSONObject();

            inputObject.put("mod", "ADD_REVIEW");

            JSONObject data_arr = new JSONObject();

            data_arr.put("product_id", product_id);
            data_arr.put("customer_id", customer_id);
            // If the rating never changed, startcount is null, and org.json's put then removes the
            // key instead of sending a null.
            data_arr.put("rating", startcount);
            data_arr.put("review_title", editTextreview.getText().toString());
            // The description is always sent empty; the text field's content goes in as the title.
            data_arr.put("description", "");

            inputObject.put("data_arr", data_arr);

            String url = Constants.API_DOMAIN + "product-review";

            callApi(url);

        } catch (Exception e) {

        }
    }

    private void callApi(String url) {
        progressDialog.show();
        // Each call builds its own request queue.
        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        // A reply without a data object, such as an error body, reads as an empty one.
                        JSONObject data=response.optJSONObject("data") != null ? response.optJSONObject("data") : new JSONObject();
                        String status=response.optString("status");
                        Log.e("TAG", "onResponse: "+data.optString("success") );
                        // The status is compared as text, so a numeric 200 in the reply also
                        // matches, because optString turns it into "200".
                        if (status.equalsIgnoreCase("200")) {
                            Toast.makeText(ProductWriteReviewActivity.this, ""+data.optString("success"), Toast.LENGTH_SHORT).show();
                            ProductWriteReviewActivity.this.finish();
                        } else {
                            // The failure toast shows the raw data object as JSON text.
                            Toast.makeText(ProductWriteReviewActivity.this, ""+data.toString(), Toast.LENGTH_SHORT).show();

                        }


                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure dismisses the dialog and shows Volley's error
                        // message, and the screen stays open for another try.
                        progressDialog.dismiss();
                        VolleyLog.e("Error: ", error.getMessage());
                        GlobalMethods.showToast(ProductWriteReviewActivity.this, error.getMessage());
                    }

                });
        queue.add(jsonObjReq);
        progressDialog.show();
    }

}
