/*
 * Lists the current customer's orders with paging on scroll, using the same ORDER_LIST request as
 * MyOrders but with pages of six. The first page is requested once from onCreateView rather than
 * on each resume. The list is never cleared, so rows accumulate for the life of the fragment. The
 * reply's success field is read as an object whose values are orders, and each one becomes a
 * MyOrder appended to the shared list. currently_loading is set when a request is queued and
 * cleared on error or when handleData finishes, so scrolling does not send overlapping requests.
 */
package com.dalvolin.blueberry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.dalvolin.blueberry.adapters.MyOrderAdapter;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.MyOrder;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyOrdersFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private JSONObject inputObject;
    /**
     * Shared with MyOrderAdapter by reference; this class only appends to it.
     */
    private List<MyOrder> myOrderList = new ArrayList<>();
    private boolean currently_loading = false;
    private String start = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_orders_fragment_view, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        adapter = new MyOrderAdapter(getActivity(), getContext(), myOrderList);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any downward scroll while idle requests the next page, starting at the current
                // row count.
                if (dy > 0 && !currently_loading) {
                    start = String.valueOf(myOrderList.size());
                    setInputObject();
                }
            }
        });
        // start is not reset here, so on a recreated view the first request uses whatever offset
        // the last scroll set, and earlier rows are still in the list.
        adapter.notifyDataSetChanged();
        setInputObject();
        return view;
    }

    private void setInputObject() {
        try {
            List<Customer> customerDetails = new Select().from(Customer.class).execute();
            // With no stored Customer no request is sent and currently_loading stays false.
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
                // Pages of six, so start moves in steps of up to six, e.g. 0, 6, 12.
                dataObject.put("limit","6");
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
                        try {
                            handleData(response);
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag on error lets the next scroll retry, and the offset is the
                // same because the row count has not changed.
                VolleyLog.e("Error: ", error.getMessage());
                currently_loading = false;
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
        // Set once the request is queued. The reply or the error clears it, so scrolling can ask
        // again.
        currently_loading = true;
    }

    private void handleData(JSONObject response) {
        try {
            JSONObject dataJson = response.optJSONObject("data");
            // Here success is an object keyed by order rather than an array; its length is the
            // number of keys.
            JSONObject successJson = dataJson.optJSONObject("success");
            for (int i=0; i<successJson.length(); i++){
                // names() is called again on each pass, and index i picks the i-th key. An empty
                // success object ends the loop before names() is reached, which matters because
                // names() returns null for an empty object.
                String orderKey = successJson.names().optString(i);
                JSONObject orderObject = successJson.optJSONObject(orderKey);
                MyOrder order = new MyOrder();
                order.setOrder_id(orderObject.optString("order_id"));
                order.setOrder_type(orderObject.optString("order_type"));
                order.setInvoice_no(orderObject.optString("invoice_no"));
                order.setOrder_split(orderObject.optString("order_split"));
                order.setCustomer_id(orderObject.optString("customer_id"));
                order.setCustomer_name(orderObject.optString("customer_name"));
                order.setCustomer_mobile(orderObject.optString("customer_mobile"));
                order.setCustomer_email(orderObject.optString("customer_email"));
                order.setPayment_type(orderObject.optString("payment_type"));
                order.setPayment_transaction_id(orderObject.optString("payment_transaction_id"));
                // Keys differ from MyOrders: total_amount, status_id, status_name, delivery_date
                // and delivery_time.
                order.setTotal_amount(orderObject.optString("total_amount"));
                order.setCurrency_id(orderObject.optString("currency_id"));
                order.setCurrency_code(orderObject.optString("currency_code"));
                order.setStatus_id(orderObject.optString("status_id"));
                order.setStatus_name(orderObject.optString("status_name"));
                order.setDate_added(orderObject.optString("date_added"));
                order.setDate_modify(orderObject.optString("date_modify"));
                order.setDelivery_date(orderObject.optString("delivery_date"));
                order.setDelivery_time(orderObject.optString("delivery_time"));
                order.setComplete_date(orderObject.optString("complete_date"));
                order.setComplete_time(orderObject.optString("complete_time"));
                // Duplicates are skipped only as far as MyOrder.equals matches them.
                if (!myOrderList.contains(order)) {
                    myOrderList.add(order);
                }
                adapter.notifyDataSetChanged();
            }
            // The reply listener does not clear the flag itself, so both this line and the catch
            // do, which lets paging continue after a malformed reply.
            currently_loading = false;
        } catch (Exception e) {
            currently_loading = false;
        }
    }
}
