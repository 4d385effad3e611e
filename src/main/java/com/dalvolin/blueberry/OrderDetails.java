/*
 * Shows one order's invoice, date, status and total as passed in the launching Intent, then loads
 * the order's products from order-detail/<order_id> and lists them through OrderProductsAdapter.
 * The same reply decides whether the cancel control appears: it starts hidden and becomes visible
 * only when detail_info.status_id is 1. cancelOrder posts a status change for this order and, on
 * success, reloads the details and hides the control again. Both requests use one Volley queue
 * that is created on first use and stopped in onDestroy.
 */
package com.dalvolin.blueberry;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.adapters.OrderProductsAdapter;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.Product;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderDetails extends AppCompatActivity  {

    private String order_id;
    private View cancel;

    private TextView order_invoice;
    private TextView date_time;
    private TextView status_view;
    private TextView total_amount;

    private String total;
    private String date;
    private String invoice;
    private String status;
    private RecyclerView recyclerView;
    /**
     * Backing list shared with mAdapter; handleData appends to this same instance and then
     * notifies the adapter, so the adapter must keep this reference rather than a copy.
     */
    ArrayList<Product> products=new ArrayList<>();
    private OrderProductsAdapter mAdapter;
    /**
     * Created on first use by loadData or cancelOrder and stopped in onDestroy, so its dispatchers
     * end along with the screen.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        // All five values come from the launching Intent's extras; getExtras returns null when no
        // extras were sent, so the caller must supply them.
        Bundle extras = getIntent().getExtras();
        order_id=extras.getString("order_id");
        invoice=extras.getString("invoice");
        date=extras.getString("date");
        total=extras.getString("total");
        status=extras.getString("status");
        order_invoice = (TextView) findViewById(R.id.order_invoice);
        date_time = (TextView) findViewById(R.id.date_time);
        status_view = (TextView) findViewById(R.id.status);
        total_amount = (TextView) findViewById(R.id.total_amount);
        cancel = findViewById(R.id.cancel);
        // Hidden until handleData reads status_id 1, so an order in any other state never shows
        // the cancel control.
        cancel.setVisibility(View.GONE);

        order_invoice.setText(invoice);
        date_time.setText(date);
        status_view.setText(status);
        // The total string is shown exactly as received, followed by KD, with no number
        // formatting.
        total_amount.setText(total+" KD");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_order_products);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new OrderProductsAdapter(this, products);
        recyclerView.setAdapter(mAdapter);

        // The order id is appended as a path segment, and the GET reply is parsed by handleData.
        loadData(Constants.API_DOMAIN+"order-detail/"+order_id);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a queue that some request actually created needs stopping.
        if (requestQueue != null) requestQueue.stop();
    }

    public void onCloseClick(View view) {
        finish();
    }

    /**
     * GET request whose string body goes to handleData; the error listener does nothing, so on
     * failure the list simply stays as it was.
     */
    private void loadData(String url) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(OrderDetails.this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }

    private void handleData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Only a status_message of OK, in any letter case, is processed; getString throws if
            // the key is missing, and the catch then leaves the screen unchanged.
            if (jsonObject.getString("status_message").equalsIgnoreCase("OK")) {
                // product_info is read as an object keyed by names, not as an array, so products
                // are taken in the order that names() returns.
                JSONObject jsonObjectProducts=jsonObject.getJSONObject("data").getJSONObject("success").getJSONObject("product_info");
                String status_id = jsonObject.getJSONObject("data").getJSONObject("success").optJSONObject("detail_info").optString("status_id");
                // Only the value 1 shows the cancel control; optString returns an empty string
                // when status_id is absent, which keeps the control hidden.
                if(status_id.equalsIgnoreCase("1")){
                    cancel.setVisibility(View.VISIBLE);
                }
                for (int i=0;i<jsonObjectProducts.length();i++) {
                    JSONObject productObject = jsonObjectProducts.getJSONObject(jsonObjectProducts.names().getString(i));
                    Product product=new Product();
                    product.setProduct_id(productObject.optString("id"));
                    product.setProduct_name(productObject.optString("product_name"));
                    product.setProduct_image(productObject.optString("product_image"));
                    product.setProduct_price(productObject.optString("qty"));
                    // contains compares entries using Product.equals, so whether a reload after
                    // cancelOrder adds the same products again depends on how Product defines
                    // equality.
                    if(!products.contains(product)) {
                        products.add(product);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the id of the first stored Customer row. With no rows, get(0) throws, the catch
     * leaves the default in place, and an empty string is returned.
     */
    private String getcusid() {
        String cus_id="";
        try {
            Customer customer=(Customer) new Select().from(Customer.class).execute().get(0);
            if(customer != null){
                cus_id=customer.getCustomer_id();
            }
        }catch (Exception e){}
        return cus_id;
    }

    /**
     * Sends data_arr with this order's id, status_id 5, cust_notify 0, the stored customer id as
     * added_by and an empty comment; the body is non-null, so it is posted as JSON. The
     * CustomDialog is shown just before the request is queued and is dismissed in both callbacks.
     * On a Success reply the order is reloaded; otherwise the server's status_message is shown in
     * an alert.
     */
    private void cancelOrder(){
        try {
            final CustomDialog progressDialog=new CustomDialog(OrderDetails.this);
            String url=Constants.API_DOMAIN + "order-status-change";
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectData_arr = new JSONObject();
            jsonObjectData_arr.put("order_id",order_id);
            jsonObjectData_arr.put("status_id","5");
            jsonObjectData_arr.put("cust_notify","0");
            jsonObjectData_arr.put("added_by",getcusid());
            jsonObjectData_arr.put("added_type","Customer");
            jsonObjectData_arr.put("comment","");
            jsonObject.put("data_arr", jsonObjectData_arr);
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(OrderDetails.this);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(response.optString("status_message").equalsIgnoreCase("Success")){
                            GlobalMethods.showAlert(OrderDetails.this,"Order Cancelled");
                            loadData(Constants.API_DOMAIN+"order-detail/"+order_id);
                            // Hidden right away; the reload's handleData can show it again only if
                            // status_id is still 1.
                            cancel.setVisibility(View.GONE);
                        }else{
                            GlobalMethods.showAlert(OrderDetails.this,response.optString("status_message"));
                        }
                    } catch (Exception e) {
                        GlobalMethods.showToast(OrderDetails.this,e.getMessage());
                    }finally {
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    GlobalMethods.showToast(OrderDetails.this,error.getMessage());
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjReq);
        } catch (Exception e) {e.printStackTrace();}
    }


}
