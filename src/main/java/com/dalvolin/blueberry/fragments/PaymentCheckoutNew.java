/*
 * Shows the checkout screen for the cart of the current "instance" and sends the order to the
 * server. On creation it fills the delivery date and time from preferences, loads the customer id
 * and posts the cart to get its tax. When the tax answer arrives it fills the totals and stores
 * the payable amount. Tapping a payment tile stores its code in value. Place-order then sends an
 * ORDER_PAYMENT request whose answer either opens the success screen or a payment page in a web
 * view. The two network calls share the progressDialog field.
 */
package com.dalvolin.blueberry.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.paytm.pgsdk.PaytmPGService;
import com.shreyaspatil.EasyUpiPayment.EasyUpiPayment;
import com.shreyaspatil.EasyUpiPayment.listener.PaymentStatusListener;
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails;
import com.dalvolin.blueberry.PaymentSucess;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.WebViewActivity;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.utilities.Helper;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkout fragment; value holds the chosen payment tile, and paymentDone changes what place-order
 * sends for tiles 1 to 3.
 */
public class PaymentCheckoutNew extends Fragment {
    private TextView cart_value,sub_total,delivery_charge,total_amount,you_save,date_view,time_view,address_view;
    private EditText code;
    private ImageView apply_code;
    private TextView gst_value;
    private View cod,card;
    private CustomDialog progressDialog;
    private JSONObject inputObject;
    private String customer_id;

    /**
     * Payment choice: -1 none yet, 0 cod tile, 1 knet tile, 2 card tile, 3 card1 tile; read by the
     * place-order click and the UPI success callback.
     */
    int value = -1;


    public PaymentCheckoutNew() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_checkout_new, container, false);
        cart_value= view.findViewById(R.id.cart_value);
        sub_total= view.findViewById(R.id.sub_total);
        delivery_charge= view.findViewById(R.id.delivery_charges);
        total_amount= view.findViewById(R.id.total_amount);
        you_save= view.findViewById(R.id.you_save);
        date_view= view.findViewById(R.id.date_view);
        time_view= view.findViewById(R.id.time_view);
        address_view= view.findViewById(R.id.address_view);
        code = view.findViewById(R.id.code);
        apply_code = view.findViewById(R.id.apply_code);
        gst_value= view.findViewById(R.id.gst_value);
        Helper.changeDateFormate(getValueFromSharedPreferences("delivery_date"),"yyyy-MM-dd","dd-MM-yyyy");
        PaytmPGService.getStagingService("s");


        // The delivery date and time are shown exactly as stored, with no reformatting.
        String deliveryDate = GlobalMethods.getFromSharedPreferences(getActivity(),"delivery_date");
        String deliveryTime = GlobalMethods.getFromSharedPreferences(getActivity(),"delivery_time_name");
        date_view.setText(deliveryDate);
        time_view.setText(deliveryTime);
        // The tax request runs first, because its answer drives setCartAmount and so the totals
        // and amountToPay.
        getTaxInfo();
        setCustomerId();

        View txt= view.findViewById(R.id.txt_checkout_payment_place_order);
        View knet= view.findViewById(R.id.view_checkout_payment_knet);
        View card= view.findViewById(R.id.view_checkout_payment_card);
        View cod= view.findViewById(R.id.view_checkout_payment_cod);
        View card1= view.findViewById(R.id.view_checkout_payment_card1);




        // Each tile listener records its code and draws the accent border on its own tile only,
        // clearing the other three so one tile looks selected at a time.
        cod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                value = 0;
                cod.setBackground(getResources().getDrawable(R.drawable.bg_accent_border_without_radius));
                card.setBackground(null);
                knet.setBackground(null);
                card1.setBackground(null);
            }
        });

        knet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                value = 1;

                knet.setBackground(getResources().getDrawable(R.drawable.bg_accent_border_without_radius));
                card.setBackground(null);
                cod.setBackground(null);
                card1.setBackground(null);

            }
        });

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                value = 2;

                card.setBackground(getResources().getDrawable(R.drawable.bg_accent_border_without_radius));
                cod.setBackground(null);
                knet.setBackground(null);
                card1.setBackground(null);
            }
        });
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                value = 3;

                card1.setBackground(getResources().getDrawable(R.drawable.bg_accent_border_without_radius));
                cod.setBackground(null);
                knet.setBackground(null);
                card.setBackground(null);
            }
        });



        // Any non-empty code shows a dialog for one second and then reports it invalid; no request
        // is made. An empty field gets an inline error instead.
        apply_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (code.getText().toString().isEmpty()){
                    code.setError("Enter Coupon Code");
                    code.requestFocus();
                }else {
                    final CustomDialog customDialog = new CustomDialog(getContext());
                    customDialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            customDialog.hide();
                            GlobalMethods.showToast(getContext(),"Invalid Coupon Code");
                        }
                    },1000);
                }
            }
        });


        // No tile chosen shows a toast. Tile 0 sends "cod". Tiles 1 to 3 send "paytm" until
        // paymentDone is set by the UPI callbacks, and "cod" after that.
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (value == -1) {
                    Toast.makeText(getContext(),"Select Payment Method",Toast.LENGTH_SHORT).show();
                } else if (value == 0) {
                    setInputObject("cod");
                } else if (value == 1 || value == 2 || value == 3) {
                    if (paymentDone){
                        setInputObject("cod");
                    }else {
                        setInputObject("paytm");
                    }

                }
            }
        });
        return view;
    }


    /**
     * Posts a DEFAULT_ORDER for the cart and opens the returned URL in WebViewActivity. Unlike
     * callApiOrder, it adds no API headers and shows no dialog.
     */
    public void startpaymentPaytm(){
        // Delivery date and time come from the device clock at call time, such as "05-03-2024" and
        // "14:30:00", not from the stored delivery slot.
        String currentDate = String.valueOf(DateFormat.format("dd-MM-yyyy", new Date()));
        String time = String.valueOf(DateFormat.format("HH:mm:ss", new Date()));
        try {

            JSONObject mainJson=new JSONObject();
            JSONObject dataObject=new JSONObject();

            mainJson.put("mod","DEFAULT_ORDER");
            dataObject.put("proItemArr", getProductArray());
            dataObject.put("customer_id", customer_id);
            dataObject.put("address_id", getValueFromSharedPreferences("delivery_address_id"));
            dataObject.put("delivery_date", currentDate);
            dataObject.put("delivery_time", time);
            dataObject.put("payment_type","online");
            dataObject.put("transaction_id", "");
            mainJson.put("data_arr", dataObject);

            String url = Constants.API_DOMAIN+"order-payment-url";

            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            JsonObjectRequest jsonRequest = new JsonObjectRequest(url, mainJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("TAG", "onResponse: "+response.toString() );
                    try {

                        // The payment URL is read from data.success; a missing data object throws
                        // and is only logged.
                        String paymentUrl = response.getJSONObject("data").optString("success");
                        Log.e("TAG", "onResponse: "+paymentUrl );
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("url",paymentUrl);
                        startActivity(intent);

                    }catch (Exception e){e.printStackTrace();}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    GlobalMethods.showToast(getContext(), error.getMessage());
                    // Dismisses whichever dialog progressDialog last held, set by getTaxInfo or
                    // callApiOrder.
                    progressDialog.dismiss();
                }
            });

            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonRequest);

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds one {product_id, qty} object per cart row of the current instance, in query order.
     * Returns an empty array for an empty cart and null if the query or JSON fails.
     */
    private JSONArray getProductArray() {
        try {
            JSONObject productObject;
            JSONArray productKeyValueArray = new JSONArray();
            List<CartProduct> productList = new Select()
                    .from(CartProduct.class)
                    .where("instance=?",GlobalMethods.getResponse("instance"))
                    .execute();

            for (int i = 0; i < productList.size(); i++) {
                productObject = new JSONObject();
                productObject.put("product_id",productList.get(i).getProduct_id());
                productObject.put("qty",productList.get(i).getProduct_qty());
                productKeyValueArray.put(productObject);
            }
            return productKeyValueArray;
        }catch (Exception e){
            return null;
        }
    }


      /**
       * Takes the id of the first stored Customer row. With no rows the exception is swallowed and
       * customer_id keeps its old value, null at first.
       */
      private void setCustomerId() {
        try {
            List<Customer> datalist = new Select().from(Customer.class).execute();
            customer_id = datalist.get(0).getCustomer_id();
        }catch (Exception e){
        }
    }

    /**
     * Builds the ORDER_PAYMENT body from the saved order_id and the given mode, then posts it to
     * order-place-checkout.
     */
    private void setInputObject(String payment_mode) {
        // The customer is re-read here, outside the try, so an empty Customer table throws to the
        // click handler instead of showing the error toast.
        List<Customer> datalist = new Select().from(Customer.class).execute();
        customer_id = datalist.get(0).getCustomer_id();

        try {
            inputObject = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            inputObject.put("mod","ORDER_PAYMENT");
            jsonObject.put("customer_id",customer_id);
            jsonObject.put("order_id", GlobalMethods.getFromSharedPreferences(getActivity(),"order_id"));
            jsonObject.put("order_source","Android");
            jsonObject.put("order_flag","");
            jsonObject.put("payment_mode",payment_mode);
            inputObject.put("data_arr",jsonObject);
            callApiOrder(Constants.API_DOMAIN + "order-place-checkout");
            // The body is logged after callApiOrder has queued it; the request runs
            // asynchronously.
            Log.e("DATA",inputObject.toString());
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Posts inputObject with the shared API headers and keeps a new dialog open until the answer
     * or an error arrives.
     */
    private void callApiOrder(String url) {
        progressDialog = new CustomDialog(getContext());
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        // The request reads inputObject when it is built, so setInputObject must fill the field
        // before calling this.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleData(response);
                  // handleData catches its own exceptions, so the dialog is normally dismissed
                  // here. That includes status values other than 200 or 202, which change nothing.
                  progressDialog.dismiss();
                } catch (Exception e) {
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(getContext(), error.getMessage());
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };

        progressDialog.show();
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonRequest);


    }

    /**
     * Routes the order answer. Status "200" opens PaymentSucess with invoice_no and a message.
     * Status "202" opens data.success.payment_url in WebViewActivity and finishes the host
     * activity.
     */
    private void handleData(JSONObject object) {
        Log.e("TAG", "handleData: "+object );

        try {
            if (object.optString("status").equalsIgnoreCase("200")) {
                String invoice_no = object.getJSONObject("data").optJSONObject("success").optString("invoice_no");
                String message = object.getJSONObject("data").optJSONObject("success").optString("message");
                Intent intent = new Intent(getActivity(), PaymentSucess.class);
                intent.putExtra("invoice_no",invoice_no);

                // Wholesale orders show a fixed text in place of the server's message.
                if (GlobalMethods.getResponse("instance").equalsIgnoreCase("wholesale")){
                    intent.putExtra("message","Order has been successfully placed!");
                }else {
                    intent.putExtra("message",message);
                }
                // CLEAR_TOP with NEW_TASK starts the success screen fresh, above no checkout
                // screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else if (object.optString("status").equalsIgnoreCase("202")) {
                String payment_url = object.getJSONObject("data").optJSONObject("success").optString("payment_url");
                Log.e("TAG", "handleData: "+payment_url );
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url",payment_url);
                startActivity(intent);
                getActivity().finish();
            }

        }catch (Exception e){
            GlobalMethods.showToast(getContext(),e.getMessage());
        }

    }


    /**
     * Reads from the app's default preferences; a missing key yields an empty string.
     */
    private String getValueFromSharedPreferences(String key) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return mPrefs.getString(key, "");
    }


    /**
     * commit() writes synchronously, so the value is stored before this returns.
     */
    private void saveValueInSharedPreferences(String key,String value) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    /**
     * Sums price times qty over the cart, shows it net of totalTax as sub-total and cart value,
     * and shows the gross plus delivery charges as the total. It also sets amountToPay. Example:
     * two rows 50 x 2 and 25 x 4 give 200; with totalTax 20 the sub-total shows 180.00; with
     * delivery 15 the total shows 215.00 and amountToPay becomes "215.0".
     */
    public void setCartAmount() {
        try {
            List<CartProduct> tasksList = new Select()
                    .from(CartProduct.class)
                    .where("instance=?",GlobalMethods.getResponse("instance"))
                    .execute();

            float total=0;
            for (int j=0;j<tasksList.size();j++) {
                float price = Float.parseFloat(tasksList.get(j).getProduct_price());
                float qty = Float.parseFloat(tasksList.get(j).getProduct_qty());
                total = total + (price*qty);

            }
            // An empty or non-numeric delivery_charges throws NumberFormatException. The catch
            // then skips every later step, so the address, totals and amountToPay stay unset.
            Float del_charges =  Float.parseFloat(getValueFromSharedPreferences("delivery_charges"));
            String deliveryLocationName =  getValueFromSharedPreferences("delivery_address_name");
            address_view.setText(deliveryLocationName);

            String kd = getResources().getString(R.string.KD);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");

            // Tax is taken out for the sub-total lines and added back afterwards, so the grand
            // total uses the tax-inclusive cart sum.
            total = total - (float)totalTax;

            delivery_charge.setText(Html.fromHtml(kd+" "+decimalFormat.format(del_charges)+"</b>"));
            sub_total.setText(Html.fromHtml(kd+" "+decimalFormat.format(total)+"</b>"));
            cart_value.setText(Html.fromHtml(kd+" "+decimalFormat.format(total)+"</b>"));

            total = total + (float)totalTax;

            float total_amount_data = total + del_charges;
            total_amount.setText(Html.fromHtml(kd+" "+decimalFormat.format(total_amount_data)+"</b>"));

            // String.valueOf(float) drops the two-decimal format, so this is "215.0", not
            // "215.00".
            amountToPay = String.valueOf(total_amount_data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the URL in a Chrome Custom Tab tinted with the app's primary colours, then finishes
     * the host activity.
     */
    private void redirectUsingCustomTab(String url) {
        Uri uri = Uri.parse(url);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        builder.setSecondaryToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getContext(), uri);
        getActivity().finish();
    }


    /**
     * Removes only the cart rows of the current instance; rows of other instances stay.
     */
    private void clearCart(){
        new Delete().from(CartProduct.class).where("instance=?",GlobalMethods.getResponse("instance")).execute();
    }

    private String upiId = "merchant00000000000@examplebank";
    private String payeeName = "BharatPe Merchant";
    /**
     * Starts at "0.000" and is overwritten by setCartAmount once the tax answer has arrived.
     */
    private String amountToPay = "0.000";
    private boolean paymentDone = false;
    /**
     * Filled from the UPI transaction details when a UPI payment completes.
     */
    private String transaction_id,gateway_name,card_name,gateway_amount;

    /**
     * Starts a UPI intent payment to the fixed payee for amountToPay. Each call uses fresh random
     * transaction and reference ids. If the tax answer has not come back, the amount is still the
     * default.
     */
    private void startUPIPayment() {

        EasyUpiPayment easyUpiPayment = new EasyUpiPayment.Builder()
                .with(getActivity())
                .setPayeeVpa(upiId)
                .setPayeeName(payeeName)
                .setTransactionId(UUID.randomUUID().toString())
                .setTransactionRefId(UUID.randomUUID().toString())
                .setDescription("Order Payment")
                .setAmount(amountToPay)
                .build();
        easyUpiPayment.startPayment();
        easyUpiPayment.setPaymentStatusListener(new PaymentStatusListener() {
            @Override
            public void onTransactionCompleted(TransactionDetails transactionDetails) {
                transaction_id = transactionDetails.getTransactionId();
                gateway_name = "UPI";
                card_name = transactionDetails.getApprovalRefNo();
            }

            @Override
            public void onTransactionSuccess() {
                paymentDone = true;
                if (value == 1){
                    setInputObject("cod");
                }
            }

            @Override
            public void onTransactionSubmitted() {

            }

            @Override
            public void onTransactionFailed() {
                if (Constants.API_DOMAIN.contains("demostore")){
                    transaction_id = "Test_"+UUID.randomUUID().toString(); //Test value
                    gateway_name = "UPI";
                    card_name = "5123456789000001"; //Test value
                    paymentDone = true;
                    if (value == 1){
                        setInputObject("cod");
                    }
                }
            }

            @Override
            public void onTransactionCancelled() {
                if (Constants.API_DOMAIN.contains("demostore")){
                    transaction_id = "Test_"+UUID.randomUUID().toString(); //Test value
                    gateway_name = "UPI";
                    card_name = "5123456789000001"; //Test value
                    paymentDone = true;
                    if (value == 1){
                        setInputObject("cod");
                    }
                }
            }
        });
    }

    /**
     * Sum of total_tax_amount over the cart items from the last tax answer; setCartAmount uses it
     * to split net and gross.
     */
    private double totalTax = 0;

    /**
     * Posts the cart as CART_PRO_TAX to order-place, sums the returned per-item tax, shows it and
     * the savings, and then fills the totals.
     */
    private void getTaxInfo(){
        try {
            JSONObject inputObject = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("proItemArr", getProductArray());
            inputObject.put("mod", "CART_PRO_TAX");
            inputObject.put("data_arr", jsonObject);

            progressDialog = new CustomDialog(getContext());
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Constants.API_DOMAIN + "order-place", inputObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        // If data, success or proItemArr is missing, a NullPointerException lands
                        // in the catch. The dialog closes with the totals left unfilled.
                        JSONArray jsonArray = response.optJSONObject("data").optJSONObject("success").optJSONArray("proItemArr");

                        totalTax = 0;
                        for (int i=0; i<jsonArray.length(); i++){
                            // optDouble yields NaN for an item without total_tax_amount, which
                            // makes the sum and every total built from it NaN.
                            totalTax = totalTax + jsonArray.optJSONObject(i).optDouble("total_tax_amount");
                        }
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        gst_value.setText("Rs. "+decimalFormat.format(totalTax));
                        // Runs before the dialog closes, so the totals are filled before the
                        // screen becomes usable.
                        setCartAmount();
                        progressDialog.dismiss();

                        // Savings are read after the totals are shown; an error in this step
                        // leaves the totals in place.
                        double grand_save = response.optJSONObject("data").optJSONObject("success").optDouble("grand_save");
                        you_save.setText("Rs. "+decimalFormat.format(grand_save));


                    } catch (Exception e) {
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    GlobalMethods.showToast(getContext(), error.getMessage());
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
