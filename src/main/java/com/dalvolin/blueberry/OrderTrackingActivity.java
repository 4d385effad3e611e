/*
 * Shows an order's progress as three stages (placed, shipped and completed) using the history_info
 * array from order-detail/<order_id>. handleData fills the stages by array position: entry 0 is
 * placed, entry 1 is shipped and entry 2 is completed. Each present entry sets its stage image
 * background, a caption with its date_added, and the status line. Later entries overwrite
 * order_status, so it ends up showing the status_name of the last entry present.
 */
package com.dalvolin.blueberry;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderTrackingActivity extends AppCompatActivity {

    private RegularTextView order_status;

    private BoldTextView pending_text;
    private BoldTextView processing_text;
    private BoldTextView completed_text;

    private ImageView pending_image;
    private ImageView processing_image;
    private ImageView completed_image;

    /**
     * progress1 is filled to 100 only when a second history entry exists, and progress2 only when
     * a third exists.
     */
    private ProgressBar progress1;
    private ProgressBar progress2;

    private String order_id;
    private String invoice;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_tracking);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        order_status = (RegularTextView) findViewById(R.id.order_status);

        pending_text = (BoldTextView) findViewById(R.id.pending_text);
        processing_text = (BoldTextView) findViewById(R.id.processing_text);
        completed_text = (BoldTextView) findViewById(R.id.completed_text);

        pending_image = (ImageView) findViewById(R.id.pending_image);
        processing_image = (ImageView) findViewById(R.id.processing_image);
        completed_image = (ImageView) findViewById(R.id.completed_image);

        progress1 = (ProgressBar) findViewById(R.id.progress1);
        progress2 = (ProgressBar) findViewById(R.id.progress2);

        // order_id builds the request URL and invoice becomes the toolbar title; both come from
        // the launching Intent's extras.
        Bundle extras = getIntent().getExtras();
        order_id=extras.getString("order_id");
        invoice=extras.getString("invoice");

        // The request only gets queued here; its reply arrives later on the main thread, so the
        // remaining lines of onCreate run before handleData.
        fetchOrderStatus(Constants.API_DOMAIN+"order-detail/"+order_id);

        getSupportActionBar().setTitle(invoice);
        // The placed stage is highlighted before any reply arrives, so it shows even when the
        // request fails or returns no history.
        pending_image.setBackgroundResource(R.drawable.circular_background);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * GET request whose body goes to handleData; the error listener is empty, so on failure the
     * screen keeps its initial state.
     */
    private void fetchOrderStatus(String url) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(OrderTrackingActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });
        requestQueue.add(stringRequest);
    }

    private void handleData(String response) {
        try {
            // Each opt call returns null for a missing key, and the next call on that null throws.
            // A reply without data, success or history_info therefore ends in the catch with
            // nothing updated.
            JSONArray historyInfo=new JSONObject(response).optJSONObject("data").optJSONObject("success").optJSONArray("history_info");
            // optJSONObject returns null for an index past the end, so a two-entry history, for
            // example, fills placed and shipped and leaves completed and progress2 untouched.
            JSONObject placed=historyInfo.optJSONObject(0);
            JSONObject shipped=historyInfo.optJSONObject(1);
            JSONObject completed=historyInfo.optJSONObject(2);
            String date_added;
            String status_name;
            if(placed!=null){
                date_added=placed.optString("date_added");
                status_name=placed.optString("status_name");
                pending_image.setBackgroundResource(R.drawable.circular_background);
                pending_text.setText("Order Placed"+"\n"+"On "+date_added);
                order_status.setText(status_name);
            }

            if(shipped!=null){
                date_added=shipped.optString("date_added");
                status_name=shipped.optString("status_name");
                processing_image.setBackgroundResource(R.drawable.circular_background);
                processing_text.setText("Order Shipped"+"\n"+"On "+date_added);
                order_status.setText(status_name);
                progress1.setProgress(100);
            }

            if(completed!=null){
                date_added=completed.optString("date_added");
                status_name=completed.optString("status_name");
                completed_image.setBackgroundResource(R.drawable.circular_background);
                completed_text.setText("Order Completed"+"\n"+"On "+date_added);
                order_status.setText(status_name);
                progress2.setProgress(100);
            }
        } catch (Exception e) {
        }
    }

}
