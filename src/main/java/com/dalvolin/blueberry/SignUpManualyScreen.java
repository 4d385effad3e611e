/*
 * Registers a customer for a phone number that was verified earlier. onCreate reads the number
 * from the intent extra "mobile_number", and onRegisterClick checks the name and email fields.
 * callRegisterApi then posts both, with the stored "firebaseAuthId", to the customer-reg endpoint.
 * On an "Authorized" reply the local Customer rows are replaced by the returned customer and the
 * activity finishes with RESULT_OK. Any other reply, a network error or a thrown exception only
 * shows a toast and leaves the screen open for another try.
 */
package com.dalvolin.blueberry;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONObject;

/**
 * Sign-up for a verified number that has no account yet: name and email are registered with
 * MOBILE_REG_FB and the returned customer is saved as the logged-in Customer.
 */
public class SignUpManualyScreen extends AppCompatActivity {

    private EditText name;
    private EditText email;
    private CustomDialog progressDialog;
    /**
     * Comes only from the launching intent, so it is null when the caller did not pass the extra;
     * it is both shown and sent as "mobile".
     */
    private String mobile_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_manualy_screen);
        setTitle("Sign up");

        mobile_number = getIntent().getStringExtra("mobile_number");
        TextView mobile = (TextView) findViewById(R.id.mobile);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        progressDialog = new CustomDialog(this);
        mobile.setText(mobile_number);
    }

    @Override
    public void onBackPressed() {
        // Backing out gives up this verification, so LoginScreen does not try the login again.
        GlobalMethods.saveValueInSharedPreferences(SignUpManualyScreen.this, "logintype", "");
        super.onBackPressed();
    }

    public void onRegisterClick(View view) {
        if (name.getText().toString().trim().isEmpty()) {
            name.setError("This is required.");
            name.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            email.setError("Not a valid Email.");
            email.requestFocus();
        } else {
            callRegisterApi(name.getText().toString().trim(), email.getText().toString());
        }
    }

    private void callRegisterApi(String firstname, String mail) {
        try {
            String url = Constants.API_DOMAIN + "customer-reg";
            JSONObject jsonBody = new JSONObject();

            JSONObject data_arr = new JSONObject();
            // The key is the uid that VerifyNumberScreen stores after a successful code check; if
            // it was never stored, whatever the preference helper returns for a missing key is
            // sent.
            data_arr.put("register_key", GlobalMethods.getFromSharedPreferences(SignUpManualyScreen.this, "firebaseAuthId"));
            data_arr.put("mobile", mobile_number);
            data_arr.put("firstname", firstname);
            // Only one name field is collected, so the last name goes out empty.
            data_arr.put("lastname", "");
            data_arr.put("email", mail);
            jsonBody.put("data_arr", data_arr);
            jsonBody.put("mod", "MOBILE_REG_FB");

            // With a non-null body this Volley constructor sends a POST, and both listeners run on
            // the main thread after this method has returned.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressDialog.dismiss();
                    try {
                        // Success is decided only by this status text, compared without case; any
                        // other status is shown to the user as the toast message.
                        if (response.optString("status_message").equalsIgnoreCase("Authorized")) {
                            // If "data" is absent, optJSONObject returns null and this line throws
                            // a NullPointerException; the catch below turns it into a toast.
                            JSONObject customer_info = response.optJSONObject("data").optJSONObject("customer_info");
                            // Removing every existing row first leaves the new customer as the
                            // only row, and so the first row, which the Customer model treats as
                            // the current user.
                            new Delete().from(Customer.class).execute();
                            new Customer(customer_info.optString("customer_id"),
                                    customer_info.optString("title"),
                                    customer_info.optString("firstname"),
                                    customer_info.optString("lastname"),
                                    customer_info.optString("email"),
                                    customer_info.optString("mobile")).save();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            GlobalMethods.showToast(SignUpManualyScreen.this, response.optString("status_message"));
                        }
                    } catch (Exception e) {
                        GlobalMethods.showToast(SignUpManualyScreen.this, e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every network failure dismisses the dialog and shows the same "No Internet
                    // Connection" text, whatever the cause in the VolleyError.
                    progressDialog.dismiss();
                    VolleyLog.e("Error: ", error.getMessage());
                    GlobalMethods.showToast(SignUpManualyScreen.this, "No Internet Connection");
                }
            });
            // The request is queued before the dialog is shown. The dismiss calls run in later
            // main-thread callbacks, so show always happens before dismiss.
            Volley.newRequestQueue(this).add(jsonObjReq);
            progressDialog.show();
        } catch (Exception e) {
            GlobalMethods.showToast(SignUpManualyScreen.this, e.getMessage());
        }
    }
}
