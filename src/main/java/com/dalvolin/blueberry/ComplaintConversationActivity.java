/*
 * Shows the reply thread of one complaint and lets the customer post a new reply. onCreate reads
 * complaint_id, subject and subject_id from the intent extras, then setLogin loads the first
 * stored Customer. setInputObject builds a COMPLAINT_DETAIL request, loadReplies posts it, and
 * handleData refills complaintReplies for the adapter. Send builds a COMPLAINT_REPLY request from
 * the typed text, clears the box and posts it. Success reloads the whole thread, and failure puts
 * the saved text back.
 */
package com.dalvolin.blueberry;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.adapters.ComplaintReplyAdapter;
import com.dalvolin.blueberry.models.ComplaintReply;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.BoldEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplaintConversationActivity extends AppCompatActivity {

    private String complaint_id;
    private String subject;
    private String subject_id;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private ArrayList<ComplaintReply> complaintReplies = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private BoldEditText reply_text;
    private ImageView send;
    private String customer_id;
    private String customer_name;
    private String reply_text_value;
    private ComplaintReply complaintReply;
    private JSONObject inputObject;
    private JSONObject replyInputObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_conversation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras returns null when the launching intent has no extras, so this screen needs
        // complaint_id, subject and subject_id to be passed.
        Bundle extras = getIntent().getExtras();

        complaint_id = extras.getString("complaint_id");
        subject = extras.getString("subject");
        subject_id = extras.getString("subject_id");

        // The readable subject titles the screen, while subject_id is what setReplyInputObject
        // sends.
        getSupportActionBar().setTitle(subject);

        reply_text = (BoldEditText) findViewById(R.id.reply_text);
        send = (ImageView) findViewById(R.id.send);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new ComplaintReplyAdapter(complaintReplies, this, this);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        setLogin();
        setInputObject();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empty text is blocked; a reply of spaces still gets sent.
                if(reply_text.getText().toString().length()>0){
                    setReplyInputObject();
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLogin() {
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            // With no stored Customer, customer_id and customer_name stay null, and org.json's put
            // with a null value drops the key from the request.
            if (customers != null && customers.size() > 0) {
                Customer customer = customers.get(0);
                // First name "A" and last name "B" give "A B", sent as replied_by.
                customer_name = customer.getFirst_name() + " " + customer.getLast_name();
                customer_id = customer.getCustomer_id();
            }
        } catch (Exception e) {

        }
    }
    private void setInputObject() {
        try {
            inputObject = new JSONObject();
            JSONObject data_arr = new JSONObject();

            data_arr.put("viewer_id", customer_id);
            data_arr.put("complaint_id", complaint_id);


            inputObject.put("mod", "COMPLAINT_DETAIL");
            inputObject.put("data_arr", data_arr);

            loadReplies(Constants.API_DOMAIN + "complaint");
        } catch (Exception e) {

        }
    }

    private void loadReplies(String url) {
        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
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
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(ComplaintConversationActivity.this, "Something went wrong...");
            }
        });
        queue.add(request);
    }

    private void handleData(JSONObject response) {

        try {
            // Cleared before the status check, so a non-success reply leaves an empty thread with
            // no toast.
            complaintReplies.clear();
            adapter.notifyDataSetChanged();
            String status_message = response.optString("status_message");

            if (status_message.equalsIgnoreCase("success")) {
                JSONObject data = response.optJSONObject("data");
                // Here "success" is an object holding the reply_info array, unlike the address
                // list where "success" is the array itself.
                JSONObject success = data.optJSONObject("success");
                JSONArray replyInfo = success.optJSONArray("reply_info");
                for(int i = 0; i<replyInfo.length();i++){
                    ComplaintReply reply = new ComplaintReply();
                    // getJSONObject throws when an element is not an object, and the catch then
                    // shows the toast with the rows added so far.
                    JSONObject replyObject = replyInfo.getJSONObject(i);
                    // Every reply built from the server is marked not queued.
                    reply.setQueued(false);
                    // Each field is read with optString, so a missing key gives "" instead of an
                    // exception.
                    reply.setMsg_type(replyObject.optString("text"));
                    reply.setMsg_content(replyObject.optString("reply_msg"));
                    reply.setMsg_status(replyObject.optString("sendStatus"));
                    reply.setDate_added(replyObject.optString("data_added"));
                    reply.setSender(replyObject.optString("name"));
                    complaintReplies.add(reply);
                    adapter.notifyDataSetChanged();
                }

            }
        } catch (Exception e) {
            GlobalMethods.showToast(this, "Something went wrong...");
        }
    }


    private void setReplyInputObject() {
        try {

            replyInputObject = new JSONObject();
            JSONObject reply_arr = new JSONObject();
            reply_arr.put("replied_by", customer_name);
            reply_arr.put("replied_by_id", customer_id);
            reply_arr.put("reply_msg", reply_text.getText().toString());
            reply_arr.put("complaint_id", complaint_id);
            reply_arr.put("subject", subject_id);

            replyInputObject.put("mod", "COMPLAINT_REPLY");
            replyInputObject.put("data_arr", reply_arr);
            // Saved before the box is cleared so that every failure path can put the text back.
            reply_text_value = reply_text.getText().toString();
            reply_text.setText("");
            // Both the builder and sendReply use the "complaint" endpoint with the same envelope
            // as the detail request, differing only in mod and data_arr.
            sendReply(Constants.API_DOMAIN + "complaint");
        } catch (Exception e) {

        }
    }

    private void sendReply(String url) {
        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(url, replyInputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleReplyData(response);
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(ComplaintConversationActivity.this, "Something went wrong...");
                // On a network or server error the typed reply comes back into the box so the user
                // can send it again.
                reply_text.setText(reply_text_value);
            }
        });
        queue.add(request);
    }

    private void handleReplyData(JSONObject response) {

        try {
            String status_message = response.optString("status_message");

            if (status_message.equalsIgnoreCase("success")) {
                GlobalMethods.showToast(this, "Reply posted");
                // setLogin runs again before the reload so setInputObject has the current
                // customer_id for viewer_id; the reload then refetches the whole thread, including
                // the new reply.
                setLogin();
                setInputObject();

            } else {
                GlobalMethods.showToast(this, "Something went wrong...");
                // A non-success status keeps the reply unposted and restores the saved text.
                reply_text.setText(reply_text_value);
            }
        } catch (Exception e) {
            GlobalMethods.showToast(this, "Something went wrong...");
            reply_text.setText(reply_text_value);
        }
    }
}
