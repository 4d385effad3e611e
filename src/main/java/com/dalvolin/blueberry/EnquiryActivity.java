/*
 * Lets a customer post an enquiry with a title, a description and an optional photo. Tapping post
 * checks the title and then the description, reads the first stored Customer for name, email and
 * mobile, and builds a JSON body. It sends the body with Volley and closes the screen on a success
 * status. The photo goes from add_photo through a permission check and a camera-or-gallery popup
 * to onActivityResult, which compresses the image, shows it, and stores it Base64-encoded under
 * "file_data" in default SharedPreferences. setInputObject reads that value back only when
 * image_added is true, so the preference and the flag together carry the photo to the request.
 */
package com.dalvolin.blueberry;

import android.Manifest;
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
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.activeandroid.query.Select;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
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
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnquiryActivity extends AppCompatActivity {

    private AppCompatButton add_photo;
    private AppCompatButton cancel;
    private AppCompatButton post;
    private BoldEditText title;
    private BoldEditText description;
    private ImageView query_image;
    private String name;
    private String email;
    private String mobile;
    private ProgressDialog progressDialog;
    /**
     * Request body, rebuilt by setInputObject each time and read by postEnquiry.
     */
    private JSONObject inputObject;

    /**
     * Set only after an image has been compressed and saved; it decides whether the stored
     * "file_data" is sent.
     */
    private boolean image_added = false;
    /**
     * The file: URI string of the camera's target file, written by createImageFile and parsed in
     * onActivityResult.
     */
    private String mCurrentPhotoPath;
    private Uri imageUri;
    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult.
     */
    private static final int TAKE_PICTURE = 200;
    private static final int SELECT_PHOTO = 300;
    private static final int CAMERA_AND_STORAGE_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        add_photo = findViewById(R.id.add_photo);
        cancel = findViewById(R.id.cancel);
        post = findViewById(R.id.post);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        query_image = findViewById(R.id.query_image);
        progressDialog = new ProgressDialog(EnquiryActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is checked first, so with both fields empty only the title shows an
                // error. Text is not trimmed, so a single space passes.
                if (title.getText().toString().length() > 0) {
                    if (description.getText().toString().length() > 0) {
                        setLogin();
                    } else {
                        description.setError("Please give detailed description.");
                    }
                } else {
                    title.setError("Please give a title to this enquiry.");
                }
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
    }

    /**
     * Any exception from the database query is treated like having no customer, and opens the
     * login screen instead of posting.
     */
    private void setLogin() {
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            if (customers != null) {
                if (customers.size() > 0) {
                    Customer customer = customers.get(0);
                    name = customer.getFirst_name() + " " + customer.getLast_name();
                    email = customer.getEmail();
                    mobile = customer.getMobile();
                    setInputObject();
                } else {
                    startLoginActivity();
                }
            } else {
                startLoginActivity();
            }
        } catch (Exception e) {
            startLoginActivity();
        }
    }

    /**
     * Sets Flags.LOG_IN_REQUESTED before launching LoginScreen with from=enquiry. The enquiry is
     * not sent on this path.
     */
    private void startLoginActivity() {
        Flags.LOG_IN_REQUESTED = true;
        Intent intent = new Intent(EnquiryActivity.this, LoginScreen.class);
        intent.putExtra("from", "enquiry");
        EnquiryActivity.this.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Body shape: mod ADD_ENQUIRY plus data_arr. data_arr holds subject, name, email, mobile,
     * reply_msg and an attachment array of one object with file_name and file_data. If building
     * the body throws, the catch ends the method with no request and no message.
     */
    private void setInputObject() {
        try {
            inputObject = new JSONObject();
            JSONObject data_arr = new JSONObject();
            data_arr.put("subject", title.getText().toString());
            data_arr.put("name", this.name);
            data_arr.put("email", this.email);
            data_arr.put("mobile", this.mobile);
            data_arr.put("reply_msg", description.getText().toString());
            JSONArray data_array = new JSONArray();
            JSONObject imageObject = new JSONObject();
            imageObject.put("file_name", "query_image.jpg");
            // Reads the image saved under "file_data" in default preferences when one was added on
            // this screen, or "" otherwise. The attachment entry is always sent.
            imageObject.put("file_data", image_added ? getValueFromSharedPreferences("file_data") : "");
            data_array.put(imageObject);
            data_arr.put("attachment", data_array);
            inputObject.put("mod", "ADD_ENQUIRY");
            inputObject.put("data_arr", data_arr);
            postEnquiry(Constants.API_DOMAIN + "enquiry");
        } catch (Exception e) {

        }
    }

    /**
     * Volley's JsonObjectRequest sends a POST when given a non-null body. The dialog is a local
     * one, dismissed by either listener.
     */
    private void postEnquiry(String url) {
        final ProgressDialog progressDialog = new ProgressDialog(EnquiryActivity.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        RequestQueue requestQueue = Volley.newRequestQueue(EnquiryActivity.this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, inputObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        progressDialog.dismiss();
                        try {
                            handleData(jsonObject);
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(EnquiryActivity.this, "Something went wrong...");
                progressDialog.dismiss();
            }
        });

        // A 20-second timeout with zero retries, so a slow server gets one attempt and then the
        // error toast.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);
        // Shown after queueing. The callbacks run later on the main thread, so the dialog is
        // visible before either one can dismiss it.
        progressDialog.show();
    }

    /**
     * optString gives "" for a missing status_message, which is not "success", so the else branch
     * then shows an empty toast.
     */
    private void handleData(JSONObject jsonObject) {
        try {
            String resultMessage = jsonObject.optString("status_message");
            if (resultMessage.equalsIgnoreCase("success")) {
                GlobalMethods.showToast(EnquiryActivity.this, "Enquiry posted");
                finish();
            } else {
                GlobalMethods.showToast(EnquiryActivity.this, jsonObject.optString("status_message"));
            }
        } catch (Exception e) {
            GlobalMethods.showToast(EnquiryActivity.this, "Something went wrong...");
        }
    }

    /**
     * Inflates the camera/gallery menu. Returning false from the click listener does not stop
     * either action, because each one starts before the return.
     */
    private void showPopUpMenu(View view) {
        PopupMenu popup = new PopupMenu(EnquiryActivity.this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.intent_popup, popup.getMenu());
        popup.show();
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.camera) {
                    startCamera();
                } else if (item.getItemId() == R.id.gallery) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }
                return false;
            }
        });
    }

    /**
     * CAMERA and WRITE_EXTERNAL_STORAGE must both already be granted to show the menu; otherwise
     * both are requested together.
     */
    private void checkCameraAndStoragePermissions() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showPopUpMenu(add_photo);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_AND_STORAGE_PERMISSIONS);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case CAMERA_AND_STORAGE_PERMISSIONS:

                // Results follow the order of the request array, so index 0 is CAMERA and index 1
                // is WRITE_EXTERNAL_STORAGE; both must be granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showPopUpMenu(add_photo);
                } else {
                    GlobalMethods.showToast(EnquiryActivity.this, "You need to give this app required permissions.");
                }

                break;
        }
    }

    /**
     * The camera writes its full image to imageUri through EXTRA_OUTPUT. The authority string must
     * match a FileProvider declared in the manifest. Any failure, including file creation, leaves
     * the camera unopened and shows no message.
     */
    private void startCamera() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageUri = FileProvider.getUriForFile(EnquiryActivity.this, "com.dalvolin.blueberry.provider", createImageFile());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, TAKE_PICTURE);
        } catch (Exception e) {

        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // createTempFile inserts generated characters between prefix and suffix, so each capture
        // gets its own JPEG_<timestamp>_...jpg file in the external storage root.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                new File(Environment.getExternalStorageDirectory(), "")      /* directory */
        );

        // Remember the file: path to read the photo back after capture
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * commit() writes synchronously, so the value is stored before image_added is set.
     */
    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EnquiryActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" when the key was never stored.
     */
    private String getValueFromSharedPreferences(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EnquiryActivity.this);
        return preferences.getString(key, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        try {
            if (requestCode == TAKE_PICTURE) {
                if (resultCode == RESULT_OK) {
                    // With EXTRA_OUTPUT the camera returns no image in the intent, so the photo is
                    // read from the remembered file path. getPath() drops the file: scheme.
                    Uri selectedImage = Uri.parse(mCurrentPhotoPath);

                    try {
                        Bitmap bitmap = SiliCompressor.with(EnquiryActivity.this).getCompressBitmap(selectedImage.getPath(), true);
                        query_image.setImageBitmap(bitmap);

                        // Base64.DEFAULT wraps lines every 76 characters. The encoded bitmap
                        // overwrites any earlier "file_data".
                        saveValueInSharedPreferences("file_data", Base64.encodeToString(DbBitmapUtility.getBytes(bitmap), Base64.DEFAULT));
                        image_added = true;

                    } catch (Exception e) {
                        GlobalMethods.showToast(EnquiryActivity.this, "Failed to load Image. Please try again.");
                        // Returning here skips the super call at the end of the method.
                        return;
                    }

                } else {
                    GlobalMethods.showToast(EnquiryActivity.this, "Failed to load Image. Please try again.");
                }
            } else if (requestCode == SELECT_PHOTO) {
                // Resolves the picked content URI to a file path through MediaStore's DATA column,
                // then compresses the image the same way as a camera photo.
                Uri selectedImage = imageReturnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = EnquiryActivity.this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);

                Bitmap bitmap = SiliCompressor.with(EnquiryActivity.this).getCompressBitmap(picturePath, true);
                query_image.setImageBitmap(bitmap);

                saveValueInSharedPreferences("file_data", Base64.encodeToString(DbBitmapUtility.getBytes(bitmap), Base64.DEFAULT));
                image_added = true;
            }
        } catch (Exception e) {
            // The exception message is appended to the toast text.
            GlobalMethods.showToast(EnquiryActivity.this, "Failed to load Image. Please try again." + e.getMessage());
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }
}
