/*
 * Lists the signed-in customer's complaints, fetched from the server each time the screen resumes.
 * The add button opens NewComplaintActivity with this screen's order_id, and the reload in
 * onResume shows a new complaint on return. The customer comes from the first stored Customer row,
 * and the list request sends only that customer id with paging values.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvolin.blueberry.adapters.ComplaintAdapter;
import com.dalvolin.blueberry.models.Complaint;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderComplaintListingActivity extends AppCompatActivity {

    private String order_id, customer_id;
    private FloatingActionButton add;
    private RecyclerView recyclerView;
    /**
     * Backing list shared with ComplaintAdapter; handleData clears and refills it in place so the
     * adapter keeps the same list reference.
     */
    private ArrayList<Complaint> complaints = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private JSONObject inputObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_complaint_listing);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        add = findViewById(R.id.add);
        recyclerView = findViewById(R.id.recyclerView);

        adapter = new ComplaintAdapter(this, this, complaints);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The caller must supply "order_id"; here it is only passed on to NewComplaintActivity and
        // is not part of the list request.
        order_id = getIntent().getExtras().getString("order_id");

        // The list is still empty at this point; rows appear once the request started from
        // onResume returns.
        adapter.notifyDataSetChanged();

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderComplaintListingActivity.this, NewComplaintActivity.class);
                intent.putExtra("order_id", order_id);
                startActivity(intent);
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

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first load happens here, and each later
        // return to the screen refetches.
        setLogin();
    }

    private void setLogin() {
        try {
            List<Customer> customer_list = new Select()
                    .from(Customer.class)
                    .execute();
            if (customer_list != null){
                // With no stored customer, or a failed query, nothing is requested and the list
                // keeps whatever it showed before.
                if (customer_list.size() > 0){
                    Customer customer = customer_list.get(0);
                    customer_id = customer.getCustomer_id();
                    setInputObject();
                }
            }
        } catch (Exception e){

        }
    }

    private void setInputObject() {
        try{
            inputObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("searchKey", "");
            dataObject.put("initiate_id", customer_id);
            // Asks for the first page only: start "0" and limit "30" return at most 30 complaints,
            // with an empty searchKey.
            dataObject.put("start", "0");
            dataObject.put("limit", "30");
            inputObject.put("mod", "COMPLAINT_LIST");
            inputObject.put("data_arr", dataObject);
            loadComplaints(Constants.API_DOMAIN + "complaint");
        }catch (Exception e){

        }
    }

    private void loadComplaints(String url) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try{
                            handleData(jsonObject);
                        } catch (Exception e){

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(OrderComplaintListingActivity.this, "Something went wrong...");
            }
        });
        // Uses Volley's default retry policy, unlike the complaint post, which turns retries off.
        requestQueue.add(jsonObjReq);
    }

    private void handleData(JSONObject jsonObject) {
        try{
            if (jsonObject.optString("status_message").equalsIgnoreCase("success")){
                // Expects {"status_message":"success","data":{"success":[...]}}, with one object
                // per complaint.
                JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONArray("success");
                // Clearing before the loop means a refetch replaces the old rows instead of
                // appending duplicates.
                complaints.clear();
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject object = jsonArray.getJSONObject(i);

                    Complaint complaint = new Complaint();
                    complaint.setId(object.optString("complaint_id"));
                    complaint.setDate(object.optString("date_added"));
                    complaint.setSubject(object.optString("subject_name"));
                    // getString throws when subject_id is missing, unlike the optString calls
                    // above. The catch then shows the error toast, and the rows added before it
                    // stay in the list.
                    complaint.setSubject_id(object.getString("subject_id"));
                    complaints.add(complaint);
                    // Notifies once per added row, so the list refreshes as it fills.
                    adapter.notifyDataSetChanged();
                }
            } else {
                GlobalMethods.showToast(OrderComplaintListingActivity.this, jsonObject.optString("status_message"));
            }
        } catch(Exception e){
            GlobalMethods.showToast(OrderComplaintListingActivity.this, "Something went wrong...");
        }
    }

}
