/*
 * Lets a signed-in customer file a complaint against an order, with a subject, a description and
 * an optional photo. On start it fetches the complaint subjects into the spinner, and it reads
 * order_id from the launching intent. Tapping post reads the stored customer and builds an
 * ADD_COMPLAINT request, or opens the login screen when no customer row exists. A photo comes from
 * the camera or the gallery after the permission check. It is compressed, shown, and stored
 * Base64-encoded in the default shared preferences under "file_data", and the image_added flag
 * decides whether that stored value goes into the request.
 */
package com.dalvolin.blueberry;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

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
import com.iceteck.silicompressorr.SiliCompressor;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.DbBitmapUtility;
import com.dalvolin.blueberry.utilities.Flags;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.BoldEditText;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class NewComplaintActivity extends AppCompatActivity {

    private AppCompatButton add_photo, cancel, post;
    private AppCompatSpinner complaint_subject_spinner;
    private BoldEditText description;
    /**
     * subject_id is filled only by the spinner listener, so it stays null until a subject is
     * selected; mCurrentPhotoPath keeps the camera target file with a "file:" prefix for
     * onActivityResult.
     */
    private String mCurrentPhotoPath, name, mobile, email, customer_id, order_id, subject_id;
    /**
     * Request codes that tie startActivityForResult and requestPermissions calls to their
     * callbacks below.
     */
    private final static int TAKE_PICTURE = 200, CAMERA_AND_STORAGE_PERMISSIONS = 100, SELECT_PHOTO = 300;
    private Uri imageUri;
    private ImageView query_image;
    private ProgressDialog progressDialog;
    /**
     * Maps each subject's display text back to its server id; the list below holds the same texts
     * in arrival order for the adapter.
     */
    private Map<String, String> complaint_subjects_map = new HashMap<>();
    private ArrayList<String> complaint_subjects = new ArrayList<>();
    private ArrayAdapter<String> complaint_subjects_adapter;
    /**
     * Set only once an image has been loaded on this screen, so a "file_data" value left in
     * preferences from earlier is not sent unless a new image replaces it.
     */
    private boolean image_added = false;
    private JSONObject inputObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_complaint);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        add_photo = (AppCompatButton)findViewById(R.id.add_photo);
        cancel = (AppCompatButton)findViewById(R.id.cancel);
        post = (AppCompatButton)findViewById(R.id.post);
        complaint_subject_spinner = findViewById(R.id.complaint_subject_spinner);
        description = (BoldEditText)findViewById(R.id.description);
        query_image = (ImageView) findViewById(R.id.query_image);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");

        // The adapter wraps complaint_subjects directly, so adding to that list and calling
        // notifyDataSetChanged is enough to refresh the spinner.
        complaint_subjects_adapter = new ArrayAdapter<String>(this,R.layout.dark_spinner_item, complaint_subjects);
        complaint_subject_spinner.setAdapter(complaint_subjects_adapter);

        // Starts the asynchronous subject fetch; the spinner stays empty until the response
        // arrives, and stays empty for good if the request fails.
        setComplaintSubjectsInputObject();

        // The launching screen must pass an "order_id" extra; it becomes ref_object_id in the
        // posted complaint.
        order_id = getIntent().getExtras().getString("order_id");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewComplaintActivity.this.finish();
            }
        });

        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLogin();
            }
        });

        add_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraAndStoragePermissions();
            }
        });

        query_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        complaint_subject_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks up the server id by the visible text, for example selecting "Damaged" from
                // a map entry "Damaged" -> "3" sets subject_id to "3".
                subject_id = complaint_subjects_map.get(complaint_subject_spinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Treats the first stored Customer row as the signed-in user. An empty table, a null result or
     * a failed query all lead to the login screen instead of a post.
     */
    private void setLogin() {
        try {
            List<Customer> customer_list = new Select()
                    .from(Customer.class)
                    .execute();
            if (customer_list != null){
                if (customer_list.size() > 0){
                    Customer customer = customer_list.get(0);
                    // Only customer_id is placed in the request below; name, email and mobile are
                    // kept in fields but not sent by setInputObject.
                    name = customer.getFirst_name() + " " + customer.getLast_name();
                    email = customer.getEmail();
                    mobile = customer.getMobile();
                    customer_id = customer.getCustomer_id();
                    setInputObject();
                } else {
                    startLoginActivity();
                }
            } else {
                startLoginActivity();
            }
        } catch (Exception e){
            startLoginActivity();
        }
    }

    private void startLoginActivity() {
        // Raises a shared flag before opening the login screen, and the "from" extra tells that
        // screen it was opened from this enquiry flow.
        Flags.LOG_IN_REQUESTED = true;
        Intent intent = new Intent(NewComplaintActivity.this, LoginScreen.class);
        intent.putExtra("from", "enquiry");
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The attachment entry is always sent. file_data holds the image saved to preferences when one
     * was added on this screen, or an empty string otherwise. Any exception here is swallowed, so
     * no request goes out and no message is shown.
     */
    private void setInputObject() {
        try {
            inputObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            // Subject, order, customer and message text are all read at the moment post is tapped,
            // so the latest spinner choice and description are used.
            dataObject.put("subject", subject_id);
            dataObject.put("ref_object_id", order_id);
            dataObject.put("initiate_id", customer_id);
            dataObject.put("reply_msg", description.getText().toString());
            JSONArray attach_array = new JSONArray();
            JSONObject fileObject = new JSONObject();
            fileObject.put("file_name", "complaint_image.jpg");
            fileObject.put("file_data", image_added ? getValueFromSharedPreferences("file_data") : "");
            attach_array.put(fileObject);

            dataObject.put("attachment", attach_array);
            // The request body has the form {"mod":"ADD_COMPLAINT","data_arr":{...}}, with the
            // fields built above nested under data_arr.
            inputObject.put("mod", "ADD_COMPLAINT");
            inputObject.put("data_arr", dataObject);
            postComplaint(Constants.API_DOMAIN + "complaint");
        }catch (Exception e){

        }
    }

    private void postComplaint(String url) {
        // A new local dialog is built for each post, separate from the progressDialog field, and
        // both listeners close this local one.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        progressDialog.dismiss();
                        try{
                            handleData(jsonObject);
                        } catch (Exception e){

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(NewComplaintActivity.this, "Something went wrong...");
                progressDialog.dismiss();
            }
        });
        // A 20-second timeout with zero retries, so a slow post fails once to the error toast
        // instead of being sent again.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
        // Shown after queuing; since the dialog cannot be cancelled, the screen stays blocked
        // until one of the two listeners dismisses it.
        progressDialog.show();
    }

    private void handleData(JSONObject jsonObject) {
        try{
            // A case-insensitive "success" closes the screen. Any other status text, including the
            // empty string optString returns when the key is missing, is shown as a toast.
            if (jsonObject.optString("status_message").equalsIgnoreCase("success")){
                GlobalMethods.showToast(NewComplaintActivity.this, "Complaint posted");
                finish();
            } else {
                GlobalMethods.showToast(NewComplaintActivity.this, jsonObject.optString("status_message"));
            }
        } catch(Exception e){
            GlobalMethods.showToast(NewComplaintActivity.this, "Something went wrong...");
        }
    }

    /**
     * Opens the same camera and gallery menu as add_photo, anchored to the given view, but skips
     * the permission check.
     */
    public void startCameraOrGallery(View view) {
        showPopUpMenu(view);
    }

    private void showPopUpMenu(View view) {
        final PopupMenu popupMenu = new PopupMenu(NewComplaintActivity.this, view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.intent_popup, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The camera path goes through startCamera and TAKE_PICTURE; the gallery path asks
                // for any image type and comes back as SELECT_PHOTO.
                if (item.getItemId() == R.id.camera){
                    startCamera();
                }  else if (item.getItemId() == R.id.gallery){
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }
                // Returning false marks the click as not consumed; the chosen action has already
                // started.
                return false;
            }
        });
    }

    private void checkCameraAndStoragePermissions(){
        // The menu opens only when both camera and external storage write are granted; if either
        // is missing, both are requested together.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            // you need to request permissions...

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA,
                            WRITE_EXTERNAL_STORAGE}, CAMERA_AND_STORAGE_PERMISSIONS);
        } else {
            showPopUpMenu(add_photo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_AND_STORAGE_PERMISSIONS: {
                // grantResults follow the order of the request array, so index 0 is CAMERA and
                // index 1 is WRITE_EXTERNAL_STORAGE; both must be granted to open the menu.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showPopUpMenu(add_photo);
                } else {
                    GlobalMethods.showToast(this, "You need to give this app required permissions.");
                }
            }
        }
    }

    private void startCamera(){
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageFile = createImageFile();
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and the catch below silently drops the camera launch.
            imageUri = FileProvider.getUriForFile(NewComplaintActivity.this,
                    "com.dalvolin.blueberry.provider",
                    imageFile);
            // The camera app writes the full image to this file, so the result is read from
            // mCurrentPhotoPath instead of from the returned intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, TAKE_PICTURE);
        } catch (Exception e){

        }
    }

    private File createImageFile() throws IOException {
        // Gives names such as "JPEG_yyyyMMdd_HHmmss_" followed by the random digits createTempFile
        // adds, and then ".jpg", so repeated captures do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory(), "");

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The "file:" prefix lets Uri.parse in onActivityResult produce a file-scheme Uri whose
        // getPath returns this absolute path again.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void saveValueInSharedPreferences(String key, String value){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, value);
        // commit writes synchronously, so the encoded image is persisted before image_added is set
        // by the caller.
        editor.commit();
    }

    private String getValueFromSharedPreferences(String key){
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns an empty string when the key was never saved.
        return pref.getString(key, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if (requestCode == TAKE_PICTURE) {
                if (resultCode == Activity.RESULT_OK) {
                    // Rebuilds the path of the file created in createImageFile; it relies on
                    // mCurrentPhotoPath still holding that value when the result comes back.
                    Uri selectedImage = Uri.parse(mCurrentPhotoPath);
                    try {
                        Bitmap selectedBitmap = SiliCompressor.with(this)
                                .getCompressBitmap(selectedImage.getPath(), true);
                        query_image.setImageBitmap(selectedBitmap);
                        // The compressed bitmap is turned into bytes by DbBitmapUtility,
                        // Base64-encoded and stored under "file_data" for setInputObject to read
                        // back.
                        saveValueInSharedPreferences("file_data", Base64.encodeToString(DbBitmapUtility.getBytes(selectedBitmap), Base64.DEFAULT));
                        image_added = true;
                    } catch (Exception e) {
                        GlobalMethods.showToast(NewComplaintActivity.this, "Failed to load Image. Please try again.");
                        // Returning here skips super.onActivityResult, unlike the other paths,
                        // which all reach it.
                        return;
                    }
                } else {
                    GlobalMethods.showToast(NewComplaintActivity.this, "Failed to load Image. Please try again.");
                }
            } else if (requestCode == SELECT_PHOTO){
                Uri selectedImage = data.getData();
                // Resolves the picked content Uri to a file path through the MediaStore DATA
                // column, because the compressor is given a path, not a Uri.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                Bitmap selectedBitmap = SiliCompressor.with(this)
                        .getCompressBitmap(picturePath, true);
                query_image.setImageBitmap(selectedBitmap);
                saveValueInSharedPreferences("file_data", Base64.encodeToString(DbBitmapUtility.getBytes(selectedBitmap), Base64.DEFAULT));
                image_added = true;
            }
        } catch (Exception e){
            // Unlike the camera paths, this toast appends the exception message to the usual text.
            GlobalMethods.showToast(NewComplaintActivity.this, "Failed to load Image. Please try again." + e.getMessage());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setComplaintSubjectsInputObject() {
        try{
            loadComplaintSubjects(Constants.API_DOMAIN + "status-master/COMPLAINT_SUBJECT");
        } catch (Exception e){
        }
    }

    private void loadComplaintSubjects(String url) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                handleComplaintSubjectsData(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(strReq);

    }

    private void handleComplaintSubjectsData(String response){
        try{
            JSONObject jsonObject = new JSONObject(response);
            // Expects {"status_message":"success","data":{"success":{id: text, ...}}}; each key is
            // a subject id and each value the label shown in the spinner.
            if (jsonObject.optString("status_message").equalsIgnoreCase("success")){
                JSONObject object = jsonObject.optJSONObject("data").optJSONObject("success");
                for (int i = 0; i < object.names().length(); i++){
                    String key = object.names().getString(i);
                    String value = object.getString(key);
                    complaint_subjects.add(value);
                    // Two ids with the same label add two spinner rows, but the map keeps only the
                    // id put last, so both rows resolve to that id.
                    complaint_subjects_map.put(value, key);
                }
                complaint_subjects_adapter.notifyDataSetChanged();
            } else {
                GlobalMethods.showToast(NewComplaintActivity.this, jsonObject.optString("status_message"));
            }
        } catch(Exception e){
            GlobalMethods.showToast(NewComplaintActivity.this, "Something went wrong...");
        }
    }

}
