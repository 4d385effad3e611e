/*
 * Shown after a successful payment: it reads a message from the Intent, deletes the current
 * instance's cart rows and loads up to two banner images. Both banners, the continue button and
 * the back key start HomeScreen with NEW_TASK and CLEAR_TOP and then finish this screen.
 * loadDummyData posts an IMAGE_SLIDER request and loads the first two slider image URLs into
 * banner1 and banner2 with Glide.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentSucess extends AppCompatActivity {


    private String invoice_no;
    private TextView message;
    private ImageView banner1,banner2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_sucess);
        invoice_no = getIntent().getExtras().getString("invoice_no");
        // The cart is cleared as soon as this screen is created, before any view is bound or any
        // request is made.
        clearCart();
        message = (TextView) findViewById(R.id.message);
        banner1 = (ImageView) findViewById(R.id.banner1);
        banner2 = (ImageView) findViewById(R.id.banner2);
        loadDummyData();
        // The message extra is shown as given; when it is missing, getString returns null, which
        // TextView shows as empty text.
        message.setText(getIntent().getExtras().getString("message"));
        banner1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(PaymentSucess.this,HomeScreen.class);
                // CLEAR_TOP removes any activities above an existing HomeScreen in the task, so
                // this screen is not kept behind it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                PaymentSucess.this.finish();
            }
        });
        banner2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(PaymentSucess.this,HomeScreen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                PaymentSucess.this.finish();
            }
        });
    }

    public void onContinueClick(View view) {
        Intent i=new Intent(this,HomeScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Back does not return to the payment flow; it goes to HomeScreen just like the continue
     * button.
     */
    @Override
    public void onBackPressed() {
        Intent i=new Intent(this,HomeScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Deletes only the CartProduct rows whose instance column equals the value
     * GlobalMethods.getResponse returns for the instance key.
     */
    private void clearCart(){
        new Delete().from(CartProduct.class).where("instance=?", GlobalMethods.getResponse("instance")).execute();
    }

    /**
     * Posts {mod: IMAGE_SLIDER, data_arr: {banner_name: Order Confirm}} to fetch-address-library;
     * the body is non-null, so the request is a POST. From data.success[0].slider_image, index 0
     * goes to banner1 and index 1 goes to banner2, and any further entries are ignored. If any
     * level is missing, the reply handling throws into the catch and the banners stay unchanged.
     */
    public void loadDummyData() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectData_arr = new JSONObject();
            jsonObject.put("mod", "IMAGE_SLIDER");
            jsonObjectData_arr.put("banner_name", "Order Confirm");
            jsonObject.put("data_arr", jsonObjectData_arr);
            RequestQueue mRequestQueue = Volley.newRequestQueue(PaymentSucess.this);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Constants.API_DOMAIN + "fetch-address-library", jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray jsonArray = response.optJSONObject("data").optJSONArray("success").optJSONObject(0).optJSONArray("slider_image");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonobj = jsonArray.optJSONObject(i);
                            String image_full_path = jsonobj.optString("image_full_path");
                            if(i==0){
                                Glide.with(PaymentSucess.this).load(image_full_path).into(banner1);
                            }else if(i==1){
                                Glide.with(PaymentSucess.this).load(image_full_path).into(banner2);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    GlobalMethods.showToast(PaymentSucess.this, error.getMessage());
                }
            });

            // The initial timeout is set to 0 ms, and the retry count and backoff multiplier keep
            // Volley's defaults.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mRequestQueue.add(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the URI in whatever app handles ACTION_VIEW for it; this screen stays open underneath.
     */
    public void powerClick(View view) {

        Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.poweredby.example"));
        startActivity(i);
    }
}
