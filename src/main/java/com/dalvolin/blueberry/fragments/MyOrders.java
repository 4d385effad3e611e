/*
 * Lists the current customer's orders a page at a time and loads more while scrolling. Every
 * onResume empties the list, resets the offset and calls setInputObject. setInputObject builds an
 * ORDER_LIST body from the first stored Customer, with empty filters, the offset and a limit of
 * 15, and passes it to fetchOrders, which posts it to order-search with the API headers.
 * handleData turns each entry of the reply's success array into a MyOrder, hides the spinner and
 * toggles the empty text. currently_loading is set when a request is queued and cleared on reply
 * or error, which keeps scrolling from sending overlapping requests.
 */
package com.dalvolin.blueberry.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.adapters.OrdersItemAdapter;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.MyOrder;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrders  extends Fragment {

    /**
     * Written by setInputObject just before fetchOrders reads it as the request body.
     */
    private JSONObject inputObject;
    private OrdersItemAdapter mAdapter;
    private RecyclerView recyclerView;
    ArrayList<MyOrder>myOrderList = new ArrayList<>();
    /**
     * True from queueing a request until its reply or error; scroll events are ignored meanwhile.
     */
    private boolean currently_loading = false;
    /**
     * Offset sent as text. Before each scroll fetch it becomes the row count, e.g. after one full
     * page of 15 rows the next request asks from 15.
     */
    private String start = "0";
    private ProgressBar progressBar;
    private TextView noOrders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_my_orders, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview_orders);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noOrders = (TextView) rootView.findViewById(R.id.noOrders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new OrdersItemAdapter(getActivity(),myOrderList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any downward scroll movement while idle asks for the next page, not only
                // reaching the last row.
                if (dy > 0 && !currently_loading) {
                    start = String.valueOf(myOrderList.size());
                    setInputObject();
                }
            }
        });
        return rootView;
    }

    private void setInputObject() {
        try {
            List<Customer> customerDetails = new Select().from(Customer.class).execute();
            // With no stored Customer nothing is sent, so the spinner stays visible and
            // currently_loading stays false.
            if (customerDetails != null && customerDetails.size() > 0) {
                String customer_id = customerDetails.get(0).getCustomer_id();
                inputObject = new JSONObject();
                inputObject.put("mod","ORDER_LIST");
                JSONObject dataObject = new JSONObject();
                dataObject.put("customer_id",customer_id);
                dataObject.put("searchKey","");
                dataObject.put("order_type","");
                dataObject.put("order_split","");
                dataObject.put("startDate","");
                dataObject.put("endDate","");
                dataObject.put("amountStart","");
                dataObject.put("amountEnd","");
                dataObject.put("status","");
                dataObject.put("store_id","");
                dataObject.put("van_id","");
                dataObject.put("start",start);
                dataObject.put("limit","15");
                inputObject.put("data_arr",dataObject);
                final String REQUEST_URL = Constants.API_DOMAIN+"order-search";
                fetchOrders(REQUEST_URL);
            }
        } catch (Exception e) {
        }
    }

    private void fetchOrders(String url) {
        // A new request queue is created for every fetch.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        JsonObjectRequest fullOrderRequest = new JsonObjectRequest(url,
                inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so an exception in handleData cannot leave
                        // scroll paging blocked.
                        currently_loading = false;
                        try {
                            handleData(response);
                            Log.e("TAG,", "onResponse: "+response );
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                currently_loading = false;
                VolleyLog.e("Error: ", error.getMessage());
            }
        }){

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };
        requestQueue.add(fullOrderRequest);
        // Set after queueing. Volley delivers the reply on the main thread later, so the listener
        // cannot clear the flag before this line runs.
        currently_loading = true;
    }

    private void handleData(JSONObject response) {
        Log.e("TAG", "handleData: "+response);
        try {
            JSONObject dataJson = response.optJSONObject("data");
            // success is read as an array here. If it or data is missing this throws and the
            // remaining orders are skipped, but the spinner and empty text below are still
            // updated.
            JSONArray successArr = dataJson.optJSONArray("success");
            for (int i=0; i<successArr.length(); i++){
                // Pick an order
                JSONObject orderJsonObject = successArr.optJSONObject(i);
                // Order
                MyOrder order = new MyOrder();
                // Set order details
                {
                    Log.e("TAG", "orderObject: "+orderJsonObject);
                    order.setOrder_id(orderJsonObject.optString("order_id"));
                    order.setOrder_type(orderJsonObject.optString("order_type"));
                    order.setInvoice_no(orderJsonObject.optString("invoice_no"));
                    order.setOrder_split(orderJsonObject.optString("order_split"));
                    order.setCustomer_id(orderJsonObject.optString("customer_id"));
                    order.setCustomer_name(orderJsonObject.optString("customer_name"));
                    order.setCustomer_mobile(orderJsonObject.optString("customer_mobile"));
                    order.setCustomer_email(orderJsonObject.optString("customer_email"));
                    order.setPayment_type(orderJsonObject.optString("payment_type"));
                    order.setPayment_transaction_id(orderJsonObject.optString("payment_transaction_id"));
                    // The total comes from net_amount, and the status and delivery fields below
                    // come from order_status, order_status_name and the schedule keys.
                    order.setTotal_amount(orderJsonObject.optString("net_amount"));
                    order.setCurrency_id(orderJsonObject.optString("currency_id"));
                    order.setCurrency_code(orderJsonObject.optString("currency_code"));
                    order.setStatus_id(orderJsonObject.optString("order_status"));
                    order.setStatus_name(orderJsonObject.optString("order_status_name"));
                    order.setDate_added(orderJsonObject.optString("date_added"));
                    order.setDate_modify(orderJsonObject.optString("date_modify"));
                    order.setDelivery_date(orderJsonObject.optString("schedule_date"));
                    order.setDelivery_time(orderJsonObject.optString("schedule_time_slot"));
                    order.setComplete_date(orderJsonObject.optString("complete_date"));
                    order.setComplete_time(orderJsonObject.optString("complete_time"));
                }
                // Duplicates are skipped only as far as MyOrder.equals matches them.
                if (!myOrderList.contains(order)) {
                    myOrderList.add(order);
                }
                mAdapter.notifyDataSetChanged();
            }
            currently_loading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs for every reply handled, parsed or not, so the spinner hides once the first page's
        // answer arrives.
        progressBar.setVisibility(View.GONE);
        if(myOrderList.isEmpty()) {
            noOrders.setVisibility(View.VISIBLE);
        } else {
            noOrders.setVisibility(View.GONE);
        }
    }

    public void onResume() {
        super.onResume();
        // The list is refilled from the first page on every resume.
        myOrderList.clear();
        // Notifying right after clearing keeps the adapter's count in step with the emptied list
        // until new rows come in.
        mAdapter.notifyDataSetChanged();
        start = "0";
        // Unlike the scroll path, this call does not check currently_loading first.
        setInputObject();
    }

}
