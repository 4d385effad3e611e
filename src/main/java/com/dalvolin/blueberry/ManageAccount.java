/*
 * Lets the signed-in customer edit their profile and password through the remote
 * customer-update-detail endpoint. The locally stored Customer row supplies the id and any fields
 * that are not edited. onCreate fills the form from that row. The save button checks the input and
 * calls setInputObject, which builds the JSON body in the shared inputObject field and passes it
 * to callApi. A password change is sent first, and a profile update follows only when the server
 * answers success. A successful profile update rewrites the local Customer row, and logout deletes
 * every stored Customer row and closes the screen.
 */
package com.dalvolin.blueberry;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.CustomDialog;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class ManageAccount extends AppCompatActivity {

    private EditText username, email, mobile;
    private EditText password_1,password_2;
    private TextView save, logout;
    private CustomDialog progressDialog;
    /**
     * Request body shared by setInputObject and callApi; it is rebuilt before each request, so
     * callApi must run only after setInputObject has filled it.
     */
    private JSONObject inputObject;
    /**
     * Both this and customer are filled by setUser from the first stored Customer; they stay null
     * when no row exists, and the profile branch of setInputObject then throws inside its catch
     * and sends nothing.
     */
    private String customer_id;
    private Customer customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);
        username=findViewById(R.id.user_name);
        email=findViewById(R.id.email);
        mobile=findViewById(R.id.mobile);
        save=findViewById(R.id.save);
        logout=findViewById(R.id.logout);
        password_1=findViewById(R.id.password_1);
        password_2=findViewById(R.id.password_2);
        // Must run after the views are bound, because it writes into them.
        setUser();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made on each click; callApi shows it after queueing the request,
                // and both the response and the error path dismiss it.
                progressDialog = new CustomDialog(ManageAccount.this);
                // If either password field is non-empty, the password path is taken; if both are
                // empty, only the profile update is sent. Example: password_1 "secret1" with
                // password_2 empty passes the length check, then fails the match and flags
                // password_2.
                if(!password_1.getText().toString().isEmpty() || !password_2.getText().toString().isEmpty() ){
                    if(isValidEmail(email.getText().toString())) {
                        // EditText.length() counts characters, so "abc12" (5) is rejected and
                        // "abc123" (6) passes.
                        if (password_1.length() >= 6) {
                            if (password_1.getText().toString().equals(password_2.getText().toString())) {
                                setInputObject(password_1.getText().toString());
                            } else {
                                password_2.setError("Password doesn't match.");
                                password_2.requestFocus();
                            }
                        } else {
                            password_1.setError("Minimum 6 characters required.");
                            password_1.requestFocus();
                        }
                    }else{
                        email.setError("Not a valid Email.");
                        email.requestFocus();
                    }
                }else{
                    if(isValidEmail(email.getText().toString())) {
                        // The empty string tells setInputObject to build the profile update
                        // instead of the password one.
                        setInputObject("");
                    }else {
                        email.setError("Not a valid Email.");
                        email.requestFocus();
                    }
                }
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes all Customer rows, the rows setUser reads as the signed-in user, then
                // leaves the screen.
                Delete delete=new Delete();
                delete.from(Customer.class).execute();
                finish();
            }
        });
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            Matcher phone = Patterns.PHONE.matcher(target);
            phone.matches();
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    /**
     * Closes the screen; the clicked view is not read.
     */
    public void onCloseClick(View view) {
        finish();
    }


    /**
     * Reads the first Customer row; with an empty table get(0) throws, the catch swallows it and
     * the form stays blank.
     */
    private void setUser(){
        try {
            Select select = new Select();
            List<Customer> customerList = select.from(Customer.class).execute();
            customer=customerList.get(0);
            customer_id=customer.getCustomer_id();

            // Shows title, first and last name joined by single spaces; this combined text is what
            // the profile update later sends as name.
            username.setText(customer.getTitle()+" "+customer.getFirst_name()+" "+customer.getLast_name());
            email.setText(customer.getEmail());
            mobile.setText(customer.getMobile());
        }catch (Exception e){
        }
    }


    /**
     * An empty password builds mod UPDATE_PROFILE with the name, the stored mobile, the form email
     * and the device id from shared preferences; any other value builds mod UPDATE_PASSWORD with
     * only customer_id and password. Both go to the same endpoint, and the boolean passed to
     * callApi tells its listener which one was sent.
     */
    private void setInputObject(String password){
        String google_device_id= GlobalMethods.getFromSharedPreferences(this,"device_id");
        try {
            if(password.isEmpty()) {
                Log.e("TAG", "setInputObject: corwin" );
                inputObject = new JSONObject();
                inputObject.put("mod", "UPDATE_PROFILE");
                JSONObject dataArray = new JSONObject();
                dataArray.put("customer_id", customer_id);
                dataArray.put("name", username.getText().toString());
                // The mobile comes from the stored Customer, not the mobile field, so edits to
                // that field are not sent.
                dataArray.put("mobile", customer.getMobile());
                dataArray.put("email", email.getText().toString());
                dataArray.put("google_device_id",google_device_id);
                inputObject.put("data_arr", dataArray);

                callApi(Constants.API_DOMAIN + "customer-update-detail",false);
            }else{
                inputObject = new JSONObject();
                inputObject.put("mod", "UPDATE_PASSWORD");
                JSONObject dataArray = new JSONObject();
                dataArray.put("customer_id", customer_id);
                dataArray.put("password", password);
                inputObject.put("data_arr", dataArray);
                callApi(Constants.API_DOMAIN + "customer-update-detail",true);
            }

        }catch (Exception e){}
    }

    /**
     * Posts inputObject with the shared API headers on a new RequestQueue made for this call, then
     * shows the progress dialog.
     */
    private void callApi(String Url,final boolean isPasswordUpdate) {
        RequestQueue requestQueue= Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.e("TAG", "onResponse: "+response );
                progressDialog.dismiss();
                try {
                    // A successful password update leads straight into the profile update, which
                    // calls callApi again and shows the dialog once more. Any other reply,
                    // including a failed password update, goes to handleData, which toasts the
                    // status_message; e.g. status_message "Invalid" shows "Invalid".
                    if(isPasswordUpdate && response.optString("status_message").equalsIgnoreCase("success")){
                        setInputObject("");
                    }else {
                        handleData(response);
                    }
                }catch (Exception e){
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                progressDialog.dismiss();
                // Volley errors only show a toast; inputObject and the stored Customer are left as
                // they were.
                GlobalMethods.showToast(ManageAccount.this,error.getMessage());
            }


        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }

        };

        requestQueue.add(request);
        progressDialog.show();
    }

    /**
     * Success is matched without regard to case, so "SUCCESS" also counts.
     */
    private void handleData(JSONObject response) {
        progressDialog.dismiss();

        try {
            String status = response.optString("status_message");
            if(status.equalsIgnoreCase("success")){
                // Only the email is taken from the form; title, names and mobile are copied from
                // the stored record, so the local name stays as it was.
                saveDetails(customer_id,customer.getTitle(),customer.getFirst_name(),customer.getLast_name(),email.getText().toString(),customer.getMobile());
            }else {
                GlobalMethods.showToast(this,response.optString("status_message"));
            }
        }catch (Exception e){
            GlobalMethods.showToast(this,e.getMessage());

        }

    }

    /**
     * Replaces rather than updates: all Customer rows are deleted first, so exactly one row, the
     * new one, remains for setUser to read.
     */
    private void saveDetails(String id, String title, String fname, String lname, String email, String mobile) {
        Delete delete=new Delete();
        delete.from(Customer.class).execute();

        Customer customer=new Customer(id,title,fname,lname,email,mobile);
        customer.save();
        GlobalMethods.showToast(this,"Profile Updated.");
    }
}
