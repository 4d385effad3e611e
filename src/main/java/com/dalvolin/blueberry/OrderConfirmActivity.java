/*
 * Shows the cart total built from the locally stored CartProduct rows and, on confirm, sends a
 * cash-on-delivery order to the order-place endpoint. A confirm click runs setInputObject, which
 * packs the cart items and the order fields held in GlobalData into the inputObject field, and
 * then callApi, which sends that object and passes the reply to handleData. setInputObject has to
 * run first because callApi only reads inputObject. On a Success status the screen content is
 * replaced by a logo, every cart row is deleted, and after five seconds the home screen is
 * started; any other status text is shown in a Snackbar.
 */
package com.dalvolin.blueberry;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.BoldTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderConfirmActivity extends AppCompatActivity {

    private Button confirm;
    private Button cancel;
    private Button apply_coupon;
    private RelativeLayout content_order_confirmation;
    private LinearLayout linearBottom;
    private LinearLayout linearMiddle;
    private ImageView imageView;
    /**
     * Indeterminate progress dialog built at the end of onCreate; callApi shows it before queueing
     * the request, and both response callbacks dismiss it.
     */
    private MaterialDialog processingDialog;
    /**
     * Set once in onCreate by setCartAmount and not refreshed afterwards, so it reflects the cart
     * as it was when this screen opened.
     */
    private BoldTextView order_total;

    //Common Use
    private JSONObject inputObject;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        confirm = (Button) findViewById(R.id.confirm);
        cancel = (Button) findViewById(R.id.cancel);
        linearBottom = (LinearLayout) findViewById(R.id.linearBottom);
        linearMiddle = (LinearLayout) findViewById(R.id.linearMiddle);
        imageView = (ImageView) findViewById(R.id.image_view);
        content_order_confirmation = (RelativeLayout) findViewById(R.id.content_order_confirmation);
        order_total = (BoldTextView) findViewById(R.id.order_total);
        apply_coupon = (Button) findViewById(R.id.apply_coupon);

        // setCartAmount only needs order_total, which is bound just above; it does not depend on
        // the dialogs created later in onCreate.
        setCartAmount();

        progressDialog = new ProgressDialog(OrderConfirmActivity.this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);

        //Set Confirm Click
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment type is fixed to cash on delivery and stored in shared GlobalData,
                // where setInputObject reads it along with the other order fields.
                GlobalData.order_payment_type="cod";
                setInputObject();
                // callApi sends whatever inputObject holds at this moment, which is why
                // setInputObject is called on the line before.
                callApi(Constants.API_DOMAIN + "order-place");
            }
        });

        //Set Cancel Button CLick
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Set Apply Coupon Click
        apply_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an input dialog whose keyboard uses the phone input type, so the user is
                // offered digits for the coupon number.
                new MaterialDialog.Builder(OrderConfirmActivity.this)
                        .title("Enter Coupon Number")
                        .content("")
                        .inputType(InputType.TYPE_CLASS_PHONE)
                        .input("Coupon Number Here", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                            }
                        }).show();
            }
        });

        //Initialize MaterialDialog
        processingDialog=new MaterialDialog.Builder(this)
                .title("Processing...")
                .content("Please Wait...")
                .progress(true, 0)
                .build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is routed to the back action; the call still falls through to the
        // superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the request body as {mod: DEFAULT_ORDER, data_arr: {...}}, with data_arr holding the
     * cart items from getProductArray and the customer, address, delivery and payment fields read
     * from GlobalData at click time. A new JSONObject replaces inputObject on every call, so a
     * second confirm rebuilds the body from the current cart. If a put throws, the catch ends the
     * method and inputObject keeps only the keys added before that point.
     */
    private void setInputObject() {
        try {
            inputObject = new JSONObject();
            JSONObject jsonObjectData_arr = new JSONObject();

            inputObject.put("mod", "DEFAULT_ORDER");
            // When getProductArray returns null, JSONObject.put with a null value removes the key,
            // so proItemArr is then absent from data_arr rather than sent as null.
            jsonObjectData_arr.put("proItemArr", getProductArray());
            jsonObjectData_arr.put("customer_id", GlobalData.order_customer_id);
            jsonObjectData_arr.put("address_id", GlobalData.order_address_id);
            jsonObjectData_arr.put("delivery_date", GlobalData.order_date);
            jsonObjectData_arr.put("delivery_time", GlobalData.order_time);
            jsonObjectData_arr.put("payment_type", GlobalData.order_payment_type);
            jsonObjectData_arr.put("transaction_id", GlobalData.order_transaction_id);

            inputObject.put("data_arr", jsonObjectData_arr);
            Log.d("DATA",inputObject.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Creates a new Volley queue on each call and sends inputObject as the JSON body;
     * JsonObjectRequest uses POST when the body is non-null. The success listener hands the reply
     * to handleData and dismisses processingDialog even if handling throws; the error listener
     * logs the error, shows a toast and dismisses the dialog.
     */
    private void callApi(String url) {
        RequestQueue mRequestQueue = Volley.newRequestQueue(OrderConfirmActivity.this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleData(response);
                    processingDialog.dismiss();
                } catch (Exception e) {
                    processingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(OrderConfirmActivity.this, "Something Went Wrong....");
                processingDialog.dismiss();
            }
        });
        // The dialog is shown before the request is queued, so it is already on screen for the
        // whole round trip.
        processingDialog.show();
        // The initial timeout passed to DefaultRetryPolicy is 0 ms, while the retry count and
        // backoff multiplier keep the library defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjReq);
    }

    /**
     * Success is matched case-insensitively on status_message; a reply without that key gives an
     * empty string from optString, which goes to the else branch and shows a Snackbar with empty
     * text.
     */
    private void handleData(JSONObject response) {
        try {

            if (response.optString("status_message").equalsIgnoreCase("Success")) {
                Snackbar.make(confirm, "Order has been Placed...", Snackbar.LENGTH_INDEFINITE).show();
                getSupportActionBar().setTitle("Order Placed");
                // Every child of the confirmation layout is removed and replaced by one logo image
                // that fills the layout.
                content_order_confirmation.removeAllViews();
                ImageView logo=new ImageView(this);
                logo.setImageResource(R.drawable.blueburylogo);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                content_order_confirmation.addView(logo);
                // The cart is deleted only after a Success reply, so an order the server rejects
                // leaves the cart rows in place for another try.
                clearCart();
               // The Handler is created on the main thread, where Volley delivers responses, so
               // the Runnable that starts HomeActivity runs on that thread 5000 ms later.
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       Intent i=new Intent(OrderConfirmActivity.this,HomeActivity.class);
                       i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       startActivity(i);
                   }
               },5000);
            } else
                Snackbar.make(confirm, response.optString("status_message"), Snackbar.LENGTH_INDEFINITE).show();
        } catch (Exception e) {
            GlobalMethods.showToast(OrderConfirmActivity.this, "Something Went Wrong....");
        }
    }

    /**
     * Reads every CartProduct row and maps each row to {product_id, qty} in query order. An empty
     * cart gives an empty array, while any exception gives null, which setInputObject then passes
     * on to put.
     */
    private JSONArray getProductArray() {
        try {
            JSONArray jsonArray = new JSONArray();
            List<CartProduct> products = new Select().from(CartProduct.class).execute();
            for (int i=0;i<products.size();i++) {
                JSONObject jsonObjectProduct = new JSONObject();
                jsonObjectProduct.put("product_id",products.get(i).getProduct_id());
                jsonObjectProduct.put("qty",products.get(i).getProduct_qty());
                jsonArray.put(jsonObjectProduct);
            }
            return jsonArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes all CartProduct rows with no where clause, so the cart is emptied for every
     * instance.
     */
    public void clearCart() {
        new Delete().from(CartProduct.class).execute();
    }

    /**
     * Sums price times quantity over all cart rows, parsing both values from strings with
     * Float.parseFloat, and shows the sum with a KD suffix. For example, rows (1.5, 2) and (0.25,
     * 4) give 3.0 + 1.0 = 4.0, shown as "Total Amount: 4.0 KD". If any value fails to parse, the
     * exception skips setText and the layout's own text stays.
     */
    private void setCartAmount() {
        try {
            float amount=0;
            List<CartProduct> cartProducts=new Select().from(CartProduct.class).execute();
            for (int i=0;i<cartProducts.size();i++) {
                float subtotal=Float.parseFloat(cartProducts.get(i).getProduct_price())*Float.parseFloat(cartProducts.get(i).getProduct_qty());
                amount=amount+subtotal;
            }
            // String.valueOf(float) keeps Java's default float formatting, so a whole sum shows as
            // 4.0 and no rounding to a fixed number of decimals is applied.
            String strAmount=String.valueOf(amount);
            order_total.setText("Total Amount: "+strAmount+" KD");
        } catch (Exception e) {

        }
    }

}
