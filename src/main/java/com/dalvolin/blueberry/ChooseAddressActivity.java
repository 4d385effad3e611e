/*
 * Lists the logged-in customer's saved addresses from the server and lets the user delete one by
 * swiping its row. Each time the screen resumes, setInputObject builds an ADDRESS_LIST request for
 * the first stored Customer, callApi posts it with Volley, and handleData refills the addresses
 * list that the adapter shows. A swipe either way takes the row out at once and shows a Snackbar
 * whose "No" action restores it. After 2000 ms, removeAddress sends a REMOVE_ADDRESS request
 * unless "No" was pressed. Both request builders overwrite the shared inputObject just before
 * their call method reads it.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dalvolin.blueberry.adapters.AddressAdapter;
import com.dalvolin.blueberry.models.Address;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseAddressActivity extends AppCompatActivity {

    /**
     * Request body read by callApi and callRemoveApi; setInputObject or removeAddress must fill it
     * right before the matching call.
     */
    private JSONObject inputObject;
    private RecyclerView recyclerView;
    private AddressAdapter adapter;
    /**
     * handleData and the Snackbar "No" action change this list and then call notifyDataSetChanged
     * on the adapter built from it.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;


    private boolean add = false;
    private Paint swipePaint = new Paint();
    private Paint spareSwipePaint = new Paint();
    private FloatingActionButton nextFab;
    private int swipedPosition;
    private View view;
    private int edit_position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nextFab = (FloatingActionButton) findViewById(R.id.nextFab);
        // The button starts hidden; tapping it once shown opens OrderConfirmActivity.
        nextFab.hide();
        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ChooseAddressActivity.this, OrderConfirmActivity.class));
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new AddressAdapter(this, this, addresses);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Runs after setAdapter because initSwipe attaches its touch helper to this recyclerView.
        initSwipe();

    }


    /**
     * Reloading here rather than in onCreate refreshes the list each time the screen comes back to
     * the front, for example after an address is added in AddNewAddress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setInputObject();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the action_add item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.choose_adress_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_add) {
            startActivity(new Intent(this, AddNewAddress.class));
        }

        // Both handled items still return the superclass result, so nothing here reports an item
        // as consumed.
        return super.onOptionsItemSelected(item);
    }

    private void setInputObject() {
        try {
            String customer_id;
            // The first stored Customer counts as the logged-in one; if none is stored, get(0)
            // throws, the empty catch ends the method, no request is sent and the list is left as
            // it was.
            List<Customer> loginInfo = new Select().from(Customer.class).execute();
            customer_id = loginInfo.get(0).getCustomer_id();

            inputObject = new JSONObject();
            // "mod" picks the operation at the "customer-address" endpoint, which removeAddress
            // also posts to with REMOVE_ADDRESS.
            inputObject.put("mod", "ADDRESS_LIST");

            JSONObject data_arr = new JSONObject();
            data_arr.put("customer_id", customer_id);

            inputObject.put("data_arr", data_arr);
            Log.d("DATA DATA", inputObject.toString());
            callApi(Constants.API_DOMAIN + "customer-address");
        } catch (Exception e) {

        }
    }

    private void callApi(String requestUrl) {


        // A new Volley queue is created for every call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // With a non-null JSON body this Volley constructor sends a POST.
        JsonObjectRequest request = new JsonObjectRequest(requestUrl, inputObject, new Response.Listener<JSONObject>() {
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
                VolleyLog.e("Error: ", error.getMessage());
                // On a network or server error only the toast appears; the list keeps whatever it
                // last showed.
                GlobalMethods.showToast(ChooseAddressActivity.this, "Something went wrong...");
            }
        });
        queue.add(request);
    }

    /**
     * Expects data.success to be an array of addresses, each holding its address_id and fields.
     * If "data" or "success" is missing, the lookups below throw and the catch shows a toast.
     */
    private void handleData(JSONObject response) {
        try {
            // Clearing before the status check means a non-success reply leaves an empty list,
            // with the server's own status_message shown as the toast below.
            addresses.clear();
            adapter.notifyDataSetChanged();
            // optString gives "" when the key is absent, so this comparison never throws; a
            // missing status goes to the else branch and shows an empty toast.
            String status_message = response.optString("status_message");
            if (status_message.equalsIgnoreCase("success")) {


                JSONObject data = response.optJSONObject("data");
                JSONArray success = data.optJSONArray("success");

                int i = 0;
                for (i = 0; i < success.length(); i++) {
                    JSONObject addressInfo = success.optJSONObject(i);
                    String address_id = addressInfo.optString("address_id");
                    // Any key missing from an entry becomes "" through optString, so an entry with
                    // only address_id still makes an Address.
                    Address address = new Address(address_id, addressInfo.optString("address"), addressInfo.optString("is_default"), addressInfo.optString("country"),
                            addressInfo.optString("state"), addressInfo.optString("city"), addressInfo.optString("area"), addressInfo.optString("paci_number"),
                            addressInfo.optString("latitude"), addressInfo.optString("longitude"), addressInfo.optString("city_id"), addressInfo.optString("area_id"));
                    addresses.add(address);
                    adapter.notifyDataSetChanged();
                }
            } else {
                GlobalMethods.showToast(this, response.optString("status_message"));
            }

        } catch (Exception e) {
            GlobalMethods.showToast(this, "Something went TERRIBLY wrong...");
            e.printStackTrace();
        }
    }

    private void initSwipe() {
        // Drag flags 0 and swipe flags LEFT | RIGHT: rows can be swiped off in both directions but
        // never dragged.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT
                | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses every move, so the list order cannot be changed by
                // dragging.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();


                // The row leaves the list at once, and the server call waits for the delayed task
                // below. swipedAddress and remove belong to this swipe, so that a second swipe within
                // the delay doesn't change what the first one's Snackbar action and task act on.
                final Address swipedAddress = addresses.get(position);
                final boolean[] remove = {true};
                adapter.removeItem(position);
                swipedPosition = position;
                final Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.recyclerView), "Sure to delete Address?", Snackbar.LENGTH_LONG);
                snackbar.setAction("No", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        remove[0] = false;
                        // ArrayList.add appends, so the restored address goes to the end of
                        // addresses, not back to its old index; for example, undoing a swipe of
                        // row 0 out of 3 puts that address at index 2.
                        addresses.add(swipedAddress);
                        adapter.notifyDataSetChanged();

                    }
                });
                snackbar.show();
                // Delete on the server unless the user pressed "No" within the delay; the Snackbar
                // goes with it, so "No" can't bring back an address deleted on the server.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snackbar.dismiss();
                        if (remove[0]) {
                            removeAddress(swipedAddress);
                        }
                    }
                }, 2000);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Background and icon are drawn only while a swipe is in progress; other action
                // states go straight to the superclass.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    // The icon is a square one third of the row height, inset by that same size;
                    // for a 150 px row it is 50 px, placed 50 px from the top, bottom and
                    // swiped-from edge.
                    float width = height / 3;

                    // Positive dX is a swipe to the right; dX of 0 takes the else branch, which
                    // then draws a zero-width background.
                    if (dX > 0) {
                        swipePaint.setColor(Color.parseColor("#D32F2F"));
                        RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                        c.drawRect(background, swipePaint);
                        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.nav_delete);
                        RectF dst = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);
                        c.drawBitmap(largeIcon, null, dst, swipePaint);

                    } else {
                        swipePaint.setColor(Color.parseColor("#D32F2F"));
                        // dX is negative here, so getRight() + dX lies left of the right edge;
                        // with right 1080 and dX -300 the red strip covers x 780 to 1080.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRect(background, swipePaint);

                        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.nav_delete);
                        RectF dst = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                        c.drawBitmap(largeIcon, null, dst, swipePaint);

                    }
                }

                // Called after the background so the superclass moves the row itself by dX,
                // sliding it over the red strip.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Detaches view from its parent when it has one; the parent check avoids removing a view that
     * sits in no layout.
     */
    private void removeView() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Builds the same envelope as setInputObject with mod REMOVE_ADDRESS and the swiped
     * address_id, overwriting inputObject; with no stored Customer the catch ends it and nothing
     * is sent.
     */
    private void removeAddress(Address item) {
        try {
            String customer_id;
            List<Customer> loginInfo = new Select().from(Customer.class).execute();
            customer_id = loginInfo.get(0).getCustomer_id();
            inputObject = new JSONObject();
            inputObject.put("mod", "REMOVE_ADDRESS");

            JSONObject data_arr = new JSONObject();
            data_arr.put("customer_id", customer_id);
            data_arr.put("address_id", item.getAddress_id());

            inputObject.put("data_arr", data_arr);
            callRemoveApi(Constants.API_DOMAIN + "customer-address");
        } catch (Exception e) {

        }
    }

    private void callRemoveApi(String requestUrl) {


        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(requestUrl, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(ChooseAddressActivity.this, "Something went wrong...");
            }
        });
        queue.add(request);
    }


}
