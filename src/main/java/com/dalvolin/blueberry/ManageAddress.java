/*
 * Shows the signed-in customer's saved addresses from the customer-address endpoint and lets the
 * user delete one by swiping it left. onCreate reads the customer id from the first stored
 * Customer row, wires the add-new button and attaches the swipe helper. Every onResume posts an
 * ADDRESS_LIST request, and handleData merges the reply into addressItems, then refreshes the
 * adapter. A swipe sends REMOVE_ADDRESS through callRemoveApi and drops the row from the adapter
 * at once, without waiting for the reply. Both requests share one RequestQueue, created on first
 * use and stopped in onDestroy.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.adapters.AddressItemViewAdapter;
import com.dalvolin.blueberry.models.Address;
import com.dalvolin.blueberry.models.AddressItem;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAddress extends AppCompatActivity {

    RecyclerView recyclerView;
    private AddressItemViewAdapter mAdapter;
    /**
     * Backing data for the list: handleData appends to it, and onSwiped looks items up in it by
     * adapter position.
     */
    ArrayList<AddressItem> addressItems = new ArrayList<>();
    private String customer_id;
    /**
     * Request body, filled just before each call to callApi or callRemoveApi.
     */
    private JSONObject inputObject;
    private ProgressBar progressBar;
    private TextView noAddresses;
    /**
     * Created on the first request and reused afterwards; onDestroy stops it so its dispatcher
     * threads end with the screen.
     */
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_address);
        // Runs before the list is loaded in onResume, which always follows onCreate, so
        // customer_id is set when the first ADDRESS_LIST request is built.
        setCustomerId();

        findViewById(R.id.view_checkout_address_addnew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AddNewAddress returns, onResume reloads the list, so a new address appears
                // with no extra code here.
                Intent addNewAddress = new Intent(ManageAddress.this, AddNewAddress.class);
                startActivity(addNewAddress);
            }
        });


        recyclerView=(RecyclerView)findViewById(R.id.recyclerview_manage_address);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        noAddresses=(TextView)findViewById(R.id.noAddresses);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // handleData appends to addressItems and then calls notifyDataSetChanged on this adapter.
        mAdapter = new AddressItemViewAdapter(addressItems, this);
        recyclerView.setAdapter(mAdapter);
        setUpItemTouchHelper();
    }

    private void setUpItemTouchHelper() {
        // Drag directions 0 and swipe direction LEFT only, so rows can be swiped left but not
        // reordered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {


            // Created once by init on the first draw and reused on every frame after; the
            // initiated flag guards that.
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(getResources().getColor(R.color.light_grey));
                xMark = ContextCompat.getDrawable(ManageAddress.this, R.drawable.ic_delete_cart_item);
                xMarkMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                initiated = true;
            }

            // not important, we don't want drag & drop
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }



            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }


            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The position is taken from the adapter at swipe time, and the item is read from
                // addressItems before the adapter removes it, so the request carries that item's
                // id.
                int position = viewHolder.getAdapterPosition();
                AddressItem item = addressItems.get(position);

                removeAddress(item);

                AddressItemViewAdapter dataAdapter = (AddressItemViewAdapter) recyclerView.getAdapter();
                // The row leaves the list at once, whatever the server answers later;
                // callRemoveApi only logs the reply.
                dataAdapter.remove(position);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                View itemView = viewHolder.itemView;

                // skip view holders that were already swiped away
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initiated) {
                    init();
                }

                // draw background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                // The strip runs from the right edge plus dX back to the right edge, over the
                // row's full height; dX is negative on a left swipe, e.g. right 1080 and dX -200
                // give a strip from 880 to 1080.
                background.draw(c);

                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();

                // The icon sits xMarkMargin in from the right edge and is centred vertically: for
                // a row from 0 to 200 with intrinsicHeight 48, top is 0 + (200 - 48) / 2 = 76 and
                // bottom is 124.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                // Called last, after the background and icon are drawn, so the default handling
                // can move the row by dX on top of them.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void setUpAnimationDecoratorHelper() {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.WHITE);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }


        });
    }


    /**
     * Closes the screen; the clicked view is not read.
     */
    public void onCloseClick(View view) {
        finish();
    }


    /**
     * With no stored Customer, get(0) throws and the catch leaves customer_id null; org.json then
     * stores nothing for that key, so the list request goes out without an id.
     */
    private void setCustomerId(){
        try {
            Select select = new Select();
            List<Customer> customerList = select.from(Customer.class).execute();
            Customer customer=customerList.get(0);
            customer_id=customer.getCustomer_id();
        }catch (Exception e){
        }
    }

    /**
     * Builds the ADDRESS_LIST body and sends it; if building the JSON fails, the exception is
     * swallowed and no request goes out.
     */
    private void setInputObject(){
        try {

            inputObject = new JSONObject();
            inputObject.put("mod", "ADDRESS_LIST");
            JSONObject dataArray=new JSONObject();
            dataArray.put("customer_id",customer_id);
            inputObject.put("data_arr",dataArray);

            callApi(Constants.API_DOMAIN+"customer-address");
        }catch (Exception e){}
    }

    private void callApi(String Url) {
        // Reused across list and remove requests, so one queue serves the whole screen.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleData(response);
                }catch (Exception e){
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                // On a network or HTTP error this only shows a toast; the progress bar is not
                // hidden on this path.
                GlobalMethods.showToast(ManageAddress.this,error.getMessage());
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
    }

    private void handleData(JSONObject response) {
        try {
            String status = response.optString("status_message");

            if(status.equalsIgnoreCase("success")){

                // Expects data.success to be an array of address objects; if data or success is
                // missing, the null dereference lands in the catch below, which still hides the
                // progress bar and sets the empty message.
                JSONObject jsonData=response.optJSONObject("data");
                JSONArray jsonArray=jsonData.optJSONArray("success");
                Log.e("TAG", "handleData: "+jsonArray );
                for(int i=0; i<jsonArray.length(); i++) {
                    Log.e("TAG", "handleData: "+jsonArray);
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    System.out.print(jsonItem.toString());
                    // Any missing key becomes an empty string through optString.
                    Address address = new Address(jsonItem.optString("address_id"),
                            jsonItem.optString("address"),
                            jsonItem.optString("is_default"),
                            jsonItem.optString("country"),
                            jsonItem.optString("state"),
                            jsonItem.optString("city"),
                            jsonItem.optString("area"),
                            jsonItem.optString("paci_number"),
                            jsonItem.optString("latitude"),
                            jsonItem.optString("longitude"),
                            jsonItem.optString("city_id"),
                            jsonItem.optString("area_id"));
                    AddressItem addressItem = new AddressItem();
                    addressItem.setName(address.getAddress_name());
                    addressItem.setTitle(jsonItem.optString("address_title"));
                    addressItem.setId(address.getAddress_id());
                    addressItem.setStatus("neutral");
                    // contains relies on AddressItem.equals, so an item already present from an
                    // earlier onResume is not added twice; each new item triggers a full refresh
                    // of the adapter.
                    if (!addressItems.contains(addressItem)) {
                        addressItems.add(addressItem);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Sorts by title with AddressTitleComparator once all items are added, e.g. "Home"
                // before "Work".
                Collections.sort(addressItems,new AddressTitleComparator());
            }
            // Runs after both a success reply and a non-success status, so the spinner is hidden
            // and the empty message matches whatever addressItems now holds.
            progressBar.setVisibility(View.GONE);
            if(addressItems.isEmpty()){
                noAddresses.setVisibility(View.VISIBLE);
            }else{
                noAddresses.setVisibility(View.GONE);
            }
        }catch (Exception e){
            progressBar.setVisibility(View.GONE);
            if(addressItems.isEmpty()){
                noAddresses.setVisibility(View.VISIBLE);
            }else{
                noAddresses.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
    }

    /**
     * Reads the customer id again from the first stored Customer rather than from the field, then
     * sends REMOVE_ADDRESS with that id and the item's id; with no stored Customer the exception
     * is printed and no request is sent.
     */
    private void removeAddress(AddressItem address) {
        Log.e("TAG", "removeAddress: "+address );
        try {
            Select select = new Select();
            List<Customer> customerList = select.from(Customer.class).execute();
            Customer customer = customerList.get(0);
            String customer_id =customer.getCustomer_id();

            inputObject = new JSONObject();
            inputObject.put("mod", "REMOVE_ADDRESS");

            JSONObject dataArray=new JSONObject();
            dataArray.put("customer_id", customer_id);
            dataArray.put("address_id", address.getId());

            inputObject.put("data_arr",dataArray);
            callRemoveApi(Constants.API_DOMAIN + "customer-address");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same POST and headers as callApi, but the reply is only logged; the list is not reloaded, so
     * the earlier removal from the adapter stays.
     */
    private void callRemoveApi(String Url) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Url, inputObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.e("TAG", "onResponse: "+response );

                }catch (Exception e){
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                GlobalMethods.showToast(ManageAddress.this,error.getMessage());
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate and each return from
        // AddNewAddress; existing items are kept and only new ones are appended.
        setInputObject();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when no request was ever made, hence the check.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Orders items by String.compareTo on their titles, which is case-sensitive, and turns the
     * result into -1, 0 or 1. Example: "Home" vs "Work" gives 'H' - 'W' = 72 - 87 = -15, so -1 and
     * Home comes first; "home" vs "Work" gives 104 - 87 = 17, so 1 and it comes after.
     */
    class AddressTitleComparator implements Comparator<AddressItem> {
        @Override
        public int compare(AddressItem o1, AddressItem o2) {
            if (o1.getTitle().compareTo(o2.getTitle()) >= 1) {
                return 1;
            } else if (o1.getTitle().compareTo(o2.getTitle()) == 0) {
                return 0;
            } else {
                return -1;
            }
        }

    }
}
