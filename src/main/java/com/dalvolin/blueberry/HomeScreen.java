/*
 * Main screen activity that shows one fragment at a time in a frame layout, picked from a side
 * navigation drawer, with a cart badge showing a local count of CartProduct rows. Drawer clicks
 * swap the fragment and switch the action bar between logo mode and a text title. backPressStatus
 * records which mode is active, so the back key either returns to the Dashboard or closes the
 * activity. Profile, orders and favourites need a stored Customer row; without one a login dialog
 * starts LoginScreen with request code 100, 200 or 300, and onActivityResult opens the matching
 * fragment on success. On creation it also sets up a notification channel, subscribes to a
 * messaging topic and fetches a banner image from the server.
 */
package com.dalvolin.blueberry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvolin.blueberry.fragments.Dashboard;
import com.dalvolin.blueberry.fragments.Favorite;
import com.dalvolin.blueberry.fragments.MyOrders;
import com.dalvolin.blueberry.fragments.News;
import com.dalvolin.blueberry.fragments.ProfileFragment;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.models.FeaturedListItems;
import com.dalvolin.blueberry.utilities.BadgeDrawable;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreen extends AppCompatActivity {

    /**
     * 0 means the Dashboard is showing, so back finishes the activity; 1 means another drawer
     * fragment is showing, so back returns to the Dashboard first.
     */
    private int backPressStatus = 0;
    private TextView txtActionbarTitle;
    private ImageView viewActionbarLogo;
    private TextView viewActionbarLabel;
    private ImageView banner;
    private ImageView imgHomeCart;
    /**
     * Cart icon drawable taken in onCreate; setBadgeCount replaces its ic_badge layer, so every
     * badge update relies on onCreate having assigned it.
     */
    private LayerDrawable layerDrawable;
    /**
     * Static, so the last counted value is shared by every instance and readable from other
     * classes without a reference to this activity.
     */
    public static int badgeCounter = 0;
    /**
     * Filled only as a side effect of isLoggedIn when a Customer row exists.
     */
    private String customer_id;
    private NotificationManager mManager;

    public String ANDROID_CHANNEL_ID = "com.sidereal.bluebury.ANDROID";
    public String ANDROID_CHANNEL_NAME = "BLUEBERRY_CHANNEL";

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Counts the cart rows whose instance column matches the stored "instance" response
            // value; if the query throws, the previous count is kept and still shown below.
            badgeCounter = new Select().from(CartProduct.class).where("instance=?", GlobalMethods.getResponse("instance")).execute().size();
        } catch (Exception e) {
        }
        // Runs on every return to this screen, so cart changes made in CartScreen appear when the
        // user comes back.
        setBadgeCount(this, layerDrawable, String.valueOf(badgeCounter));
    }

    public void updateBadgeCount() {
        try {
            // Unlike onResume, this counts every CartProduct row with no instance filter.
            badgeCounter = new Select().from(CartProduct.class).execute().size();
        } catch (Exception e) {
        }


        setBadgeCount(this, layerDrawable, String.valueOf(badgeCounter));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        // The status bar colour, light-status flag, channel creation and topic subscription all
        // sit inside this API 21 check, so on older devices none of them run; createChannels
        // catches any Throwable, so a failure there is only logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(Color.WHITE);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            createChannels();
            FirebaseMessaging.getInstance().subscribeToTopic("devicesBlueBury");
            // Runs createChannels a second time on API 26 and above; NotificationManager accepts a
            // channel id that already exists without adding a second channel.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                createChannels();
            }

        }
        // The returned boolean is not used here; the call only fills customer_id when a Customer
        // row exists.
        isLoggedIn();
        txtActionbarTitle = (TextView) findViewById(R.id.action_bar_title);
        viewActionbarLogo = (ImageView) findViewById(R.id.action_bar_logo);
        viewActionbarLabel = (TextView) findViewById(R.id.action_bar_logo_label);
        banner = (ImageView) findViewById(R.id.banner);
        imgHomeCart = (ImageView) findViewById(R.id.img_home_cart);

        // The cast requires the img_home_cart drawable from the layout to be a layer list; any
        // other drawable type throws ClassCastException here.
        layerDrawable = (LayerDrawable) imgHomeCart.getDrawable();
        // Starts the asynchronous banner fetch; banner must already be assigned above because the
        // response handler loads into it.
        loadDummyData();
        // Dashboard is the start fragment, matching the initial backPressStatus of 0.
        replaceFragment(new Dashboard());
    }


    public void onCartPress(View v) {
        Intent i = new Intent(HomeScreen.this, CartScreen.class);
        startActivity(i);
    }

    /**
     * Opens SearchScreen unfiltered: every extra is empty except the parent category name "All
     * Products".
     */
    public void onSearchClick(View view) {
        Intent i = new Intent(this, SearchScreen.class);
        i.putExtra("cat_id", "");
        i.putExtra("parent_category_name", "All Products");
        i.putExtra("sub_category_name", "");
        i.putExtra("sub_cat_id", "");
        i.putExtra("sub_cat_list", "");
        i.putExtra("search_key", "");
        i.putExtra("special_flag", "");
        startActivity(i);
    }

    public void onNavigationItemClick(View view) {
        // Shared handler for drawer entries, dispatched by view id; the drawer is closed first for
        // any tapped view, including ids that match no branch.
        int id = view.getId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Home restores logo mode and backPressStatus 0, the same state onBackPressed restores.
        if (id == R.id.nav_home) {
            viewActionbarLogo.setVisibility(View.VISIBLE);
            viewActionbarLabel.setVisibility(View.VISIBLE);
            txtActionbarTitle.setVisibility(View.GONE);
            backPressStatus = 0;
            replaceFragment(new Dashboard());
        } else if (id == R.id.nav_profile) {
            if (isLoggedIn()) {
                backPressStatus = 1;
                replaceFragment(new ProfileFragment());
                viewActionbarLogo.setVisibility(View.GONE);
                viewActionbarLabel.setVisibility(View.GONE);
                txtActionbarTitle.setVisibility(View.VISIBLE);
                txtActionbarTitle.setText("Profile");
            } else {
                // The dialog's LoginScreen launch carries 100, which onActivityResult maps back to
                // ProfileFragment; orders use 200 and favourites 300 the same way.
                showLoginPopup(100);
            }
        } else if (id == R.id.nav_orders) {
            if (isLoggedIn()) {
                viewActionbarLogo.setVisibility(View.GONE);
                txtActionbarTitle.setVisibility(View.VISIBLE);
                viewActionbarLabel.setVisibility(View.GONE);
                txtActionbarTitle.setText("My Orders");
                backPressStatus = 1;
                replaceFragment(new MyOrders());
            } else {
                showLoginPopup(200);
            }
        } else if (id == R.id.nav_news) {
            // News needs no login, so it has no request code and never goes through the dialog.
            viewActionbarLogo.setVisibility(View.GONE);
            txtActionbarTitle.setVisibility(View.VISIBLE);
            viewActionbarLabel.setVisibility(View.GONE);
            txtActionbarTitle.setText("News");
            backPressStatus = 1;
            replaceFragment(new News());
        } else if (id == R.id.nav_favorite) {
            if (isLoggedIn()) {
                viewActionbarLogo.setVisibility(View.GONE);
                txtActionbarTitle.setVisibility(View.VISIBLE);
                viewActionbarLabel.setVisibility(View.GONE);
                txtActionbarTitle.setText("Favourites");
                backPressStatus = 1;
                replaceFragment(new Favorite());
            } else {
                showLoginPopup(300);
            }
        } else if (id == R.id.bannerowerby) {
            // startActivity throws ActivityNotFoundException if no installed app handles
            // ACTION_VIEW for this URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example")));
        }
    }

    public void onNavigationClick(View view) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Toggles the drawer on the start edge: open closes, closed opens.
        if (drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else
            drawer.openDrawer(Gravity.START);
    }

    public void onNavigationClose(View view) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does backPressStatus
        // decide what happens.
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);

        } else {
            if (backPressStatus == 0) {
                finish();
            } else {
                // From any non-Dashboard fragment, back returns to the Dashboard in logo mode
                // instead of leaving the activity.
                viewActionbarLogo.setVisibility(View.VISIBLE);
                viewActionbarLabel.setVisibility(View.VISIBLE);
                txtActionbarTitle.setVisibility(View.GONE);
                backPressStatus = 0;
                replaceFragment(new Dashboard());
            }
        }
    }

    public void replaceFragment(Fragment fragment) {
        // Each call commits a replace without addToBackStack, so the fragment manager keeps no
        // history and back navigation rests entirely on backPressStatus.
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_home, fragment).commit();
    }

    private boolean isLoggedIn() {
        try {
            // Takes the first Customer row; with an empty table get(0) throws
            // IndexOutOfBoundsException, which the catch turns into false, so no rows means logged
            // out.
            Customer customer = new Select().from(Customer.class).execute().get(0);
            if (customer != null) {
                customer_id = customer.getCustomer_id();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * requestCode is the one returned to onActivityResult. Both the login and sign-up buttons open
     * LoginScreen with it.
     */
    public void showLoginPopup(final int requestCode) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_checkout_login, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(v);
        final AlertDialog alertDialog = alertBuilder.create();
        TextView message = (TextView) v.findViewById(R.id.message);
        message.setText("Login to your account or Sign Up for a new account.");
        v.findViewById(R.id.view_checkout_login_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Both buttons below behave the same way: they start LoginScreen for a result with the
        // caller's code and then close the dialog.
        TextView loginTxt = (TextView) v.findViewById(R.id.btn_checkout_login_login);

        TextView signupTxt = (TextView) v.findViewById(R.id.btn_checkout_login_signup);
        signupTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iLogin = new Intent(HomeScreen.this, LoginScreen.class);
                startActivityForResult(iLogin, requestCode);
                alertDialog.dismiss();
            }
        });
        loginTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iLogin = new Intent(HomeScreen.this, LoginScreen.class);
                startActivityForResult(iLogin, requestCode);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with code 100, 200 or 300 changes the screen; a cancelled login leaves
        // the current fragment and action bar as they were.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            backPressStatus = 1;
            replaceFragment(new ProfileFragment());
            viewActionbarLogo.setVisibility(View.GONE);
            viewActionbarLabel.setVisibility(View.GONE);
            txtActionbarTitle.setVisibility(View.VISIBLE);
            txtActionbarTitle.setText("Profile");
        }
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            backPressStatus = 1;
            replaceFragment(new MyOrders());
            viewActionbarLogo.setVisibility(View.GONE);
            viewActionbarLabel.setVisibility(View.GONE);
            txtActionbarTitle.setVisibility(View.VISIBLE);
            txtActionbarTitle.setText("Orders");
        }
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            backPressStatus = 1;
            replaceFragment(new Favorite());
            viewActionbarLogo.setVisibility(View.GONE);
            viewActionbarLabel.setVisibility(View.GONE);
            txtActionbarTitle.setVisibility(View.VISIBLE);
            txtActionbarTitle.setText("Favourites");
        }
    }



    /**
     * Static so it works on any LayerDrawable that has an ic_badge layer; it reuses a
     * BadgeDrawable already in that layer, or else creates one, sets the count text and writes it
     * back into the layer.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {

        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // mutate gives this drawable its own state, so swapping the layer does not change other
        // views that share the same drawable resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    public void createChannels() {
        // Any Throwable from building or registering the channel is caught and logged at info
        // level, so notification setup cannot stop onCreate.
        try {
            // create android channel
            NotificationChannel  androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            androidChannel.enableVibration(true);
            // Sets the notification light color for notifications posted to this channel
            androidChannel.setLightColor(Color.BLUE);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getManager().createNotificationChannel(androidChannel);
        }
        catch (Throwable t){
            Log.i("Notification  Service", "Error occurred: " +t.getMessage());
        }
    }
    /**
     * Fetches the system NotificationManager on first use and caches it in mManager for later
     * calls.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }
    /**
     * Posts a CUSTOMER_DEVICE body with the customer id and the current Firebase instance token to
     * the google-device-reg endpoint; both listeners ignore the outcome, and exceptions while
     * building the body are swallowed.
     */
    private void callDeviceRegApi(String cusId) {
        try {

            JSONObject js = new JSONObject();
            js.put("mod", "CUSTOMER_DEVICE");
            JSONObject jsData = new JSONObject();
            jsData.put("customer_id", cusId);
            jsData.put("device_id", FirebaseInstanceId.getInstance().getToken());
            js.put("data_arr", jsData);
            // Each call builds a new Volley request queue for this one request.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Constants.API_DOMAIN + "google-device-reg", js, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
        }

    }
    public void loadDummyData() {

        try {
            // Requests the IMAGE_SLIDER module from the master-list endpoint with an empty
            // data_arr, and shows the returned slider image in the banner view.
            JSONObject js = new JSONObject();
            js.put("mod", "IMAGE_SLIDER");
            JSONObject jsData = new JSONObject();

            js.put("data_arr", jsData);
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Constants.API_DOMAIN + "master-list", js, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {


                        // Expected shape is data.success[0].slider_image, an array of objects with
                        // image_path; if any level is missing, an opt call returns null and the
                        // next call throws NullPointerException, caught below, so the banner stays
                        // unchanged.
                        JSONArray slider_arr = response.optJSONObject("data").optJSONArray("success").optJSONObject(0).optJSONArray("slider_image");
                        // Every entry loads into the same banner view, and Glide cancels an
                        // earlier request on a target when a new one starts, so with three slider
                        // entries the third image is the one shown.
                        for (int comp_i = 0; comp_i < slider_arr.length(); comp_i++) {
                            JSONObject sliderObj = slider_arr.optJSONObject(comp_i);
                            FeaturedListItems item = new FeaturedListItems();
                            final String slide_pic_path = sliderObj.optString("image_path");
                            item.setTitle("");
                            // The path is stored as the item's subtitle and read straight back for
                            // Glide, so the item only passes the value through.
                            item.setSubTitle(slide_pic_path);
                            Glide.with(HomeScreen.this).load(item.getSubTitle()).into(banner);
                        }

                    } catch (Exception e) {


                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Sends the shared API headers from GlobalMethods with this request.
                    return GlobalMethods.getApiHeaders();
                }
            };
            // The 0 ms timeout reaches the HttpURLConnection, where 0 means no timeout; the
            // default retry count and backoff multiplier apply.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
