/*
 * Handles customer sign-in by mobile number. On the main path, the typed number is validated and
 * VerifyNumberScreen is opened. On return, the screen reads the "logintype" and "firebaseAuthId"
 * preferences and posts a CUSTOMER_LOGIN request. A status of 200 with a customer id saves the
 * customer and registers the device; a missing id or status 410 opens SignUpManualyScreen instead.
 * A password path posts CUSTOMER_DETAIL, and an "Authorized" reply is saved the same way. All
 * requests go through Volley behind one progress dialog, and two of them take their body from the
 * shared inputObject field. Closing the screen updates the static Flags login state through the
 * finish override.
 */
package com.dalvolin.blueberry;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.Flags;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.Map;

import org.json.JSONObject;

public class LoginScreen extends AppCompatActivity {

    private EditText mobile;
    private EditText password;
    private TextView message;
    private CustomDialog progressDialog;
    /**
     * Shared request body, rewritten by setLoginInputObject and setDeviceRegInputObject. callApi
     * and callDeviceRegApi send whatever it holds when they are called.
     */
    private JSONObject inputObject;
    /**
     * The sign-up launches also use the literal 1, and onActivityResult compares against the
     * number 1, not this field.
     */
    int REQUEST_VERIFY = 1;
    int REQUEST_FACEBOOKLOGIN = 2;
    /**
     * Request code for the verification screen started by phoneLogin.
     */
    public static int APP_REQUEST_CODE = 99;
    private String firebaseAuthId;
    private String phoneNumberString;
    String device_id;

    /**
     * Becomes true once verification has marked "logintype" as "done". After that, onForgetClick
     * retries the login instead of verifying again, and onLoginClick does nothing.
     */
    private boolean verified = false;

    public void phoneLogin(String countryCode, String phoneNumber, String iso) {
        Intent intent = new Intent(this, VerifyNumberScreen.class);
        intent.putExtra("mobileNumber", phoneNumber);
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        message = (TextView) findViewById(R.id.message);
        mobile = (EditText) findViewById(R.id.mobile);
        password = (EditText) findViewById(R.id.password);
        progressDialog = new CustomDialog(this);
        mobile.requestFocus();

        mobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key or the IME Done action acts like the forget button. Returning
                // false lets the keyboard still run its default action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onForgetClick(mobile);
                }
                return false;
            }
        });
    }

    /**
     * Null gives false. Otherwise the whole text must match Patterns.PHONE, which also accepts
     * separators such as spaces; that is why onForgetClick adds a length cap.
     */
    public final static boolean isValidPhone(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.PHONE.matcher(target).matches();
        }
    }

    /**
     * commit writes synchronously before returning.
     */
    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        editor.commit();
    }

    private String getValueFromSharedPreferences(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
        // A missing key yields an empty string.
        return settings.getString(key, "");
    }

    public void onForgetClick(View view) {
        if (verified) {
            callloginApi(firebaseAuthId, phoneNumberString);
        } else {
            if (isValidPhone(mobile.getText().toString())) {
                // The length counts every character. "9876543210" (10 characters) passes, while
                // "98765 43210" (11) and "+919876543210" (13) are rejected.
                if (mobile.getText().toString().length() > 10) {
                    mobile.setError("Please enter a valid 10-digit number");
                    mobile.requestFocus();
                } else {
                    // The outcome of VerifyNumberScreen is not read from its result intent.
                    // onActivityResult reads it from SharedPreferences instead.
                    phoneLogin("+91", mobile.getText().toString(), "IN");
                }
            } else {
                mobile.setError("Please enter a valid 10-digit number");
                mobile.requestFocus();
            }
        }
    }

    public void onLoginClick(View view) {
        if (!verified) {
            if (isValidPhone(mobile.getText().toString())) {
                if (password.getText().toString().isEmpty()) {
                    password.setError("Please Enter Password.");
                    password.requestFocus();
                } else {
                    // Sends a CUSTOMER_DETAIL request carrying the mobile number and password.
                    setLoginInputObject(mobile.getText().toString(), password.getText().toString());
                }
            } else {
                mobile.setError("Not a valid Mobile Number.");
                mobile.requestFocus();
            }
        }
    }

    public void onBackPress(View view) {
        onBackPressed();
    }

    @Override
    public void finish() {
        // Leaving while a login is still requested (saveDetails clears it) means it was declined.
        Flags.LOGGED_IN_REJECTED = Flags.LOG_IN_REQUESTED;
        // The rejection flag must be copied before LOG_IN_REQUESTED is reset, or it would always
        // read false.
        Flags.LOG_IN_REQUESTED = false;
        super.finish();
    }

    private void setLoginInputObject(String mob, String pass) {
        try {
            inputObject = new JSONObject();
            inputObject.put("mod", "CUSTOMER_DETAIL");

            JSONObject data_arr = new JSONObject();
            data_arr.put("mobile", mob);
            data_arr.put("password", pass);
            inputObject.put("data_arr", data_arr);

            // With isLogin true, the reply is routed to handleLoginData.
            callApi(Constants.API_DOMAIN + "customer-reg", true);
        } catch (Exception e) {

        }
    }

    private void callApi(String url, final boolean isLogin) {
        // Both listeners dismiss the dialog. Exceptions thrown by the handlers are swallowed.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (isLogin) {
                        handleLoginData(response);
                    } else {
                        handleData(response);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(LoginScreen.this, error.getMessage());
            }
        });
        Volley.newRequestQueue(this).add(jsonObjReq);
        progressDialog.show();
    }

    private void handleLoginData(JSONObject response) {
        progressDialog.dismiss();
        try {
            // The status is compared case-insensitively. A reply with no "data" or "customer_info"
            // object throws, and the catch shows the exception message.
            if (response.optString("status_message").equalsIgnoreCase("Authorized")) {
                JSONObject customer_info = response.optJSONObject("data").optJSONObject("customer_info");
                saveDetails(customer_info.optString("customer_id"),
                        customer_info.optString("title"),
                        customer_info.optString("firstname"),
                        customer_info.optString("lastname"),
                        customer_info.optString("email"),
                        customer_info.optString("mobile"));
            } else {
                GlobalMethods.showToast(LoginScreen.this, "Invalid Mobile Number or Password.");
            }
        } catch (Exception e) {
            GlobalMethods.showToast(LoginScreen.this, e.getMessage());
        }
    }

    private void handleData(JSONObject response) {
        progressDialog.dismiss();
        try {
            // On success the profile keys are cleared to empty strings, the mobile is kept, and
            // verification starts with REQUEST_VERIFY.
            if (response.optString("status_message").equalsIgnoreCase("success")) {
                saveValueInSharedPreferences("title", "");
                saveValueInSharedPreferences("first_name", "");
                saveValueInSharedPreferences("last_name", "");
                saveValueInSharedPreferences("email", "");
                saveValueInSharedPreferences("mobile", mobile.getText().toString());

                Intent i = new Intent(LoginScreen.this, VerifyNumberScreen.class);
                i.putExtra("mobileNumber", mobile.getText().toString());
                startActivityForResult(i, REQUEST_VERIFY);
            } else {
                GlobalMethods.showToast(LoginScreen.this, response.optString("status_message"));
            }
        } catch (Exception e) {
            GlobalMethods.showToast(LoginScreen.this, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // This check runs for every request code, whether the returning screen is verification
            // or sign-up. A "done" login type locks the number field, sets verified, and calls the
            // login only if a non-empty firebaseAuthId was stored.
            if (GlobalMethods.getFromSharedPreferences(LoginScreen.this, "logintype").equalsIgnoreCase("done")) {
                firebaseAuthId = GlobalMethods.getFromSharedPreferences(LoginScreen.this, "firebaseAuthId");
                mobile.setEnabled(false);
                verified = true;
                phoneNumberString = mobile.getText().toString();
                if (!firebaseAuthId.equalsIgnoreCase("")) {
                    callloginApi(firebaseAuthId, phoneNumberString);
                }
            } else {
                // Otherwise the screen closes. RESULT_OK is passed on only for request code 1 with
                // an OK result; any other case leaves the default cancelled result.
                if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }
    }

    private void saveDetails(String cust_id, String title, String f_name, String l_name, String email, String mobile) {
        // Replaces every Customer row, so exactly one customer is stored after this.
        new Delete().from(Customer.class).execute();
        new Customer(cust_id, title, f_name, l_name, email, mobile).save();

        // Device registration is fire-and-forget; nothing waits for its reply before the screen
        // finishes.
        saveDeviceId(cust_id);

        // LOG_IN_REQUESTED is cleared before finish so the override records LOGGED_IN_REJECTED as
        // false. The customer id is also copied to GlobalData.order_customer_id.
        if (Flags.LOG_IN_REQUESTED) {
            Flags.LOG_IN_REQUESTED = false;
            GlobalData.order_customer_id = cust_id;
            setResult(Activity.RESULT_OK);
            finish();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void saveDeviceId(String cust_id) {
        // The device id comes from the "device_id" preference.
        setDeviceRegInputObject(GlobalMethods.getFromSharedPreferences(LoginScreen.this, "device_id"), cust_id);
    }

    private void setDeviceRegInputObject(String device_id, String cust_id) {
        try {
            // Overwrites the shared inputObject that the password login used.
            inputObject = new JSONObject();
            inputObject.put("mod", "CUSTOMER_DEVICE");

            JSONObject data_arr = new JSONObject();
            data_arr.put("customer_id", cust_id);
            data_arr.put("device_id", device_id);
            inputObject.put("data_arr", data_arr);
            callDeviceRegApi(Constants.API_DOMAIN + "google-device-reg");
        } catch (Exception e) {

        }
    }

    private void callDeviceRegApi(String url) {
        // Both listeners are empty, so success and failure are both ignored and no dialog is
        // shown.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Volley.newRequestQueue(this).add(jsonObjReq);
    }

    private void callRegisterApi(String firebaseAuthId, final String mobile_number) {
        try {
            String url = Constants.API_DOMAIN + "customer-reg";
            JSONObject jsonBody = new JSONObject();

            JSONObject data_arr = new JSONObject();
            data_arr.put("register_key", firebaseAuthId);
            data_arr.put("mobile", mobile_number);
            jsonBody.put("data_arr", data_arr);
            // Request body: mod MOBILE_REG_FB, with register_key and mobile inside data_arr.
            jsonBody.put("mod", "MOBILE_REG_FB");

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i(LoginScreen.class.getSimpleName(), response.toString());

                    progressDialog.hide();
                    try{
                        if(response.optString("status_message").equalsIgnoreCase("Authorized")){
                            JSONObject customer_info = response.optJSONObject("data").optJSONObject("customer_info");

                            // An "Authorized" reply with no first name opens sign-up with the
                            // mobile and customer id under request code 1. Otherwise the customer
                            // is saved, using the passed mobile number rather than the server's.
                            if (customer_info.optString("firstname").isEmpty()) {
                                Intent i = new Intent(LoginScreen.this, SignUpManualyScreen.class);
                                i.putExtra("mobile_number", mobile_number);
                                i.putExtra("customer_id", customer_info.optString("customer_id"));
                                startActivityForResult(i, 1);
                            } else {
                                saveDetails(customer_info.optString("customer_id"),
                                        customer_info.optString("title"),
                                        customer_info.optString("firstname"),
                                        customer_info.optString("lastname"),
                                        customer_info.optString("email"),
                                        mobile_number);
                            }
                        }else{
                            GlobalMethods.showToast(LoginScreen.this, response.optString("status_message"));
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.i(LoginScreen.class.getSimpleName(), e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every Volley error, whatever its cause, is reported as "No Internet
                    // Connection".
                    GlobalMethods.showToast(LoginScreen.this, "No Internet Connection");
                    progressDialog.dismiss();
                }
            });
            Volley.newRequestQueue(this).add(jsonObjReq);
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    private void callloginApi(String firebaseAuthId, final String mobile_number){
        // Re-read on each call and sent as google_device_id.
        device_id = GlobalMethods.getFromSharedPreferences(LoginScreen.this, "device_id");
        try {
            String url = Constants.API_DOMAIN + "customer-reg";
            JSONObject jsonBody = new JSONObject();

            JSONObject data_arr = new JSONObject();
            data_arr.put("username", mobile_number);
            data_arr.put("register_key", firebaseAuthId);
            data_arr.put("google_device_id", device_id);
            // Latitude and longitude are always sent as empty strings.
            data_arr.put("latitude", "");
            data_arr.put("longitude", "");
            jsonBody.put("data_arr", data_arr);
            jsonBody.put("mod", "CUSTOMER_LOGIN");

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i(LoginScreen.class.getSimpleName(), response.toString());

                    progressDialog.hide();
                    Log.e("TAG", "onResponse: "+response );
                    try{
                        // optString converts a numeric status to text, so both 200 and "200" in
                        // the JSON pass this test.
                        if(response.optString("status").equalsIgnoreCase("200")){
                            JSONObject customer_info = response.optJSONObject("data").optJSONObject("success");
                            Log.e("TAG", "customer_info: "+customer_info );

                            // A success object without a customer_id opens sign-up, passing an
                            // empty customer_id extra.
                            if (customer_info.optString("customer_id").isEmpty()) {
                                Intent i = new Intent(LoginScreen.this, SignUpManualyScreen.class);
                                i.putExtra("mobile_number", mobile_number);
                                i.putExtra("customer_id", customer_info.optString("customer_id"));
                                startActivityForResult(i, 1);
                            } else {
                                // Title and last name are read under an empty key, so they come
                                // out as empty strings unless the reply has such a key. The
                                // server's "name" fills the first-name slot.
                                saveDetails(customer_info.optString("customer_id"),
                                        customer_info.optString(""),
                                        customer_info.optString("name"),
                                        customer_info.optString(""),
                                        customer_info.optString("email"),
                                        mobile_number);
                            }
                        }else if(response.optString("status").equalsIgnoreCase("410")){
                            // Status 410 opens sign-up with the mobile number only, with no
                            // customer_id extra.
                            Intent i = new Intent(LoginScreen.this, SignUpManualyScreen.class);
                            i.putExtra("mobile_number", mobile_number);
                            startActivityForResult(i, 1);

                        }else{
                            GlobalMethods.showToast(LoginScreen.this, response.optString("status_message"));
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.i(LoginScreen.class.getSimpleName(), e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    GlobalMethods.showToast(LoginScreen.this, "No Internet Connection");
                    progressDialog.dismiss();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Only this request sends the headers from GlobalMethods.getApiHeaders; the
                    // other requests use Volley's defaults.
                    return GlobalMethods.getApiHeaders();
                }
            };
            Volley.newRequestQueue(this).add(jsonObjReq);
            // The dialog is hidden on a reply and dismissed on an error.
            progressDialog.show();
        } catch (Exception e) {

        }
    }
}
