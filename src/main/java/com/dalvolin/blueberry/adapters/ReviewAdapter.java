/*
 * Shows a list of product reviews and lets the user edit their own through one review dialog built
 * when the adapter is created. Binding fills each row from a Review; rows marked editable get an
 * edit icon whose tap copies that review's ids, rating, title and text into the dialog and the
 * adapter's fields. Pressing Submit reads the dialog text, builds an ADD_REVIEW JSON body from
 * those shared fields and posts it with Volley, showing a progress dialog until a reply or error
 * arrives. A "Success" status message recreates the activity.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.Review;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.LightTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.ArrayList;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONObject;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

    private ArrayList<Review> reviews;
    private Context context;
    private Activity activity;
    /**
     * Single dialog shared by every row; the last edit tap decides which review it submits.
     */
    private MaterialDialog ratingDialog;
    private MaterialDialog progressDialog;
    /**
     * Request body rebuilt on each Submit by setInputObject and read by rateProduct.
     */
    private JSONObject inputObject;
    /**
     * Rating sent on submit; starts at "4" and is replaced by the listener below with
     * String.valueOf(float), e.g. 3.5f becomes "3.5", or by the edit tap with the review's own
     * rating string.
     */
    private String rating_value_str = "4";
    private String title_str = "";
    private String product_id;
    private String customer_id;
    private String review_str = "";

    //Dialog Items
    private MaterialEditText title_edit_text;
    private MaterialRatingBar ratingBar;
    private MaterialEditText review_edit_text;
    private LightTextView rating_value_text;

    public ReviewAdapter(Activity activity, Context context, ArrayList<Review> reviews) {
        this.activity = activity;
        this.context = context;
        this.reviews = reviews;


        // The second argument of customView wraps the layout in a scroll view; its child views are
        // looked up once below and reused for every edit.
        ratingDialog = new MaterialDialog.Builder(context)
                .title("Review")
                .customView(R.layout.custom_review_dialog, true)
                .positiveText("Submit")
                .build();

        progressDialog = new MaterialDialog.Builder(context)
                .title("Processing...")
                .content("Please Wait...")
                .progress(true, 0)
                .build();


        View dialogView = ratingDialog.getCustomView();
        ratingBar = (MaterialRatingBar) dialogView.findViewById(R.id.rating);
        rating_value_text = (LightTextView) dialogView.findViewById(R.id.rating_text);
        title_edit_text = (MaterialEditText) dialogView.findViewById(R.id.title);
        review_edit_text = (MaterialEditText) dialogView.findViewById(R.id.description);


        // Maps the star value to a label by lower bounds: 1.5 gives "Average", 2.5 "Satisfactory",
        // 3.5 "Good", 4.5 "Very Good" and 5 "Excellent"; the value is also kept as the rating to
        // submit.
        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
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
                rating_value_str = String.valueOf(rating);
            }
        });

        // Submit copies the current title and description into the fields, then setInputObject
        // posts them together with the ids stored by the last edit tap.
        ratingDialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                title_str = title_edit_text.getText().toString();
                review_str = review_edit_text.getText().toString();
                setInputObject(customer_id,product_id);

            }
        });

    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_view, parent, false);
        return new ReviewViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {

        // review is final so the edit listener below captures this row's data.
        final Review review = reviews.get(position);

        // Any exception in binding, for example from parsing a non-numeric rating, is logged and
        // the rest of the row, including the edit listener, is left as it was.
        try {

            // Only "0" reads as not verified; any other value is shown as verified, so a recycled
            // view never keeps the label of an earlier review.
            if (review.getVerify_purchase().equalsIgnoreCase("0")) {
                holder.verified_purchase.setText("Not Verified Purchase");
            } else {
                holder.verified_purchase.setText("Verified Purchase");
            }
            holder.title.setText(review.getReview_title());

            holder.description.setText(review.getReview_description());

            // Only an editable value of "yes" (any case) labels the review as the user's own and
            // shows the edit control; otherwise the author name is shown and the control is
            // hidden.
            if (review.getEditable().equalsIgnoreCase("yes")) {
                holder.by_and_date.setText("By Me on " + review.getDate_added());
                holder.editable_view.setVisibility(View.VISIBLE);
            } else {
                holder.by_and_date.setText("By " + review.getCustomer_name() + " on " + review.getDate_added());
                holder.editable_view.setVisibility(View.GONE);
            }

            // The row's bar only displays the stored rating and does not take input.
            holder.ratingBar.setEnabled(false);
            // The rating string is parsed once and reused by the edit tap to preset the dialog's
            // bar.
            final float rating_value = Float.parseFloat(review.getRating());
            holder.ratingBar.setRating(rating_value);

            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Stores this review's customer and product ids and rating in adapter fields,
                    // since the Submit callback reads them later instead of receiving them.
                    customer_id = review.getCustomer_id();
                    product_id = review.getProduct_id();
                    rating_value_str = review.getRating();
                    title_edit_text.setText(review.getReview_title());
                    ratingBar.setRating(rating_value);
                    review_edit_text.setText(review.getReview_description());
                    ratingDialog.show();
                }
            });

        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    /**
     * Holds the view lookups of one review row; onBindViewHolder reads the fields directly.
     */
    public class ReviewViewHolder extends RecyclerView.ViewHolder {

        private BoldTextView title;
        private LightTextView by_and_date;
        private LightTextView verified_purchase;
        private RegularTextView description;
        private MaterialRatingBar ratingBar;
        private RelativeLayout editable_view;
        private ImageView edit;

        ReviewViewHolder(View itemView) {
            super(itemView);

            ratingBar = (MaterialRatingBar) itemView.findViewById(R.id.rating);
            title = (BoldTextView) itemView.findViewById(R.id.title);
            by_and_date = (LightTextView) itemView.findViewById(R.id.by_and_date);
            verified_purchase = (LightTextView) itemView.findViewById(R.id.verified_purchase);
            description = (RegularTextView) itemView.findViewById(R.id.description);
            editable_view = (RelativeLayout) itemView.findViewById(R.id.editable_layout);
            edit = (ImageView) itemView.findViewById(R.id.edit);
        }


    }

    /**
     * Builds {"mod":"ADD_REVIEW","data_arr":{...}} with product_id, customer_id, rating,
     * review_title and description, then posts it; rating, title and text come from the adapter
     * fields, not parameters.
     */
    private void setInputObject(String customer_id, String product_id) {
        try {
            inputObject = new JSONObject();
            String mod = "ADD_REVIEW";
            JSONObject data_arr = new JSONObject();
            data_arr.put("product_id", product_id);
            data_arr.put("customer_id", customer_id);
            data_arr.put("rating", rating_value_str);
            data_arr.put("review_title", title_str);
            data_arr.put("description", review_str);
            inputObject.put("data_arr", data_arr);
            inputObject.put("mod", mod);

            rateProduct(Constants.API_DOMAIN + "product-review");

        } catch (Exception e) {

        }
    }

    /**
     * Posts inputObject to url on a new Volley queue created for this call; the progress dialog is
     * shown before queuing and dismissed on both the response and error paths, even if handleData
     * throws.
     */
    private void rateProduct(final String url) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (url, inputObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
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
                        GlobalMethods.showToast(context, "Something Went Wrong....");
                        progressDialog.dismiss();
                    }
                });

        progressDialog.show();
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    /**
     * optString returns "" when status_message is absent, so the comparison cannot throw; only
     * "Success" in any case shows the toast and recreates the hosting activity, while other
     * statuses pass without notice.
     */
    private void handleData(JSONObject response) {
        try {
            String status = response.optString("status_message");
            if (status.equalsIgnoreCase("Success")) {
                GlobalMethods.showToast(context,"Review Submitted Successfully.");
                activity.recreate();
            }

        } catch (Exception e) {

        }
    }


}
