/*
 * Lists saved addresses for the user to pick one for delivery, keeping the chosen row in
 * lastSelectedPosition (-1 when none). A tap on a clickable row moves the selection, rebinds the
 * old and new rows and writes the delivery address id and name to shared preferences. Binding the
 * selected row writes its set of ids again, or drops the selection if its status has become
 * "false". remove deletes a row locally, shifts the selection to match and sends a REMOVE_ADDRESS
 * request whose reply is not examined.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.AddressItem;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectAddressItemViewAdapter extends RecyclerView.Adapter<SelectAddressItemViewAdapter.AddressItemViewHolder> {

    private ArrayList<AddressItem> addressItems;
    private Context context;
    /**
     * Adapter index of the chosen address, or -1 when none is chosen; it must be shifted whenever
     * rows are removed above it.
     */
    private int lastSelectedPosition = -1;

    public SelectAddressItemViewAdapter(ArrayList<AddressItem> addressItems, Context context) {
        this.addressItems = addressItems;
        this.context = context;
    }

    @Override
    public AddressItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_address_item_view, parent, false);
        return new AddressItemViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final AddressItemViewHolder holder, final int position) {

        holder.address_name.setText(addressItems.get(position).getName());
        holder.address_title.setText(addressItems.get(position).getTitle());

        // Exceptions in the selection styling, such as from a null status, are caught so the click
        // handling below is still set up.
        try {
            if (lastSelectedPosition == position) {

                // A selected row with status "false" loses the selection and is bound again as an
                // unselected row, so the address must be chosen again.
                if (addressItems.get(position).getStatus().equalsIgnoreCase("false") ) {
                    lastSelectedPosition = -1;
                    GlobalMethods.saveBooleanValueInSharedPreferences(context,"address_selected",false);
                    onBindViewHolder(holder, position);

                }
                else if(addressItems.get(position).getStatus().equalsIgnoreCase("true")){
                    // The selected row is highlighted, and its id, title, state, city and area ids
                    // are written each time it is bound, keeping the stored delivery data in step
                    // with the row's current contents.
                    holder.view_address_a_content.setBackgroundColor(context.getResources().getColor(R.color.divider));

                    GlobalMethods.saveValueInSharedPreferences(context,"selectedaddressid",addressItems.get(lastSelectedPosition).getId());

                    saveValueInSharedPreferences("delivery_address_id", addressItems.get(lastSelectedPosition).getId());
                    saveValueInSharedPreferences("delivery_address_name", addressItems.get(lastSelectedPosition).getTitle());
                    saveValueInSharedPreferences("selected_state_id", addressItems.get(lastSelectedPosition).getState_id());
                    saveValueInSharedPreferences("selected_city_id", addressItems.get(lastSelectedPosition).getCity_id());
                    saveValueInSharedPreferences("selected_area_id", addressItems.get(lastSelectedPosition).getArea_id());

                }

            } else {
                // Unselected rows get a white background; rows with status "false" use one text
                // colour pair and all others another.
                holder.view_address_a_content.setBackgroundColor(Color.WHITE);

                if (addressItems.get(position).getStatus().equalsIgnoreCase("false") ) {
                    holder.address_name.setTextColor(Color.parseColor("#FF5252"));
                    holder.address_title.setTextColor(Color.parseColor("#FF5252"));
                }
                else {
                    holder.address_name.setTextColor(Color.parseColor("#808080"));
                    holder.address_title.setTextColor(Color.parseColor("#3f6373"));
                }

            }

        }
        catch (Exception e){}

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.view_address_a_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the already selected row does nothing. The old index is copied before it
                // is overwritten so both the old and new rows are rebound; with no earlier
                // selection the old index is -1.
                if(lastSelectedPosition != position) {
                    int copyOfLastCheckedPosition = lastSelectedPosition;
                    lastSelectedPosition =  position;
                    notifyItemChanged(copyOfLastCheckedPosition);
                    notifyItemChanged(position);

                    saveValueInSharedPreferences("delivery_address_id", addressItems.get(position).getId());
                    saveValueInSharedPreferences("delivery_address_name", addressItems.get(lastSelectedPosition).getName());
                    GlobalMethods.saveBooleanValueInSharedPreferences(context,"address_selected",true);


                }

            }
        });

        // setClickable runs after setOnClickListener, which marks the view clickable, so rows
        // whose status is not "true" end up not accepting taps and cannot be selected.
        if(addressItems.get(position).getStatus().equalsIgnoreCase("true")){

            holder.view_address_a_content.setClickable(true);
        }

        else {

            holder.view_address_a_content.setClickable(false);

        }

    }

    @Override
    public int getItemCount() {
        return addressItems.size();
    }

    /**
     * viewContent and view_address_a_content are looked up by the same id and refer to one view.
     */
    public class AddressItemViewHolder extends RecyclerView.ViewHolder {

        private TextView address_name;
        private TextView address_title;
        private View viewContent;
        private View btnDelete;
        private View view_address_a_content;

        AddressItemViewHolder(View itemView) {
            super(itemView);

            address_name = (TextView) itemView.findViewById(R.id.address_name);
            address_title = (TextView) itemView.findViewById(R.id.address_title);
            viewContent = itemView.findViewById(R.id.view_address_a_content);
            btnDelete = itemView.findViewById(R.id.img_cart_a_delete);
            view_address_a_content = itemView.findViewById(R.id.view_address_a_content);

        }


    }

    /**
     * Writes to the app's default SharedPreferences with commit, which stores synchronously on the
     * calling thread; the returned success flag is not checked.
     */
    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Used to delete address from view.
     */
    public void remove(int position){

        // The server request is started before the local list changes and is not awaited, so the
        // row disappears whether or not the server removal succeeds. Example: with
        // lastSelectedPosition 3, removing position 1 moves the selection to 2.
        AddressItem item = addressItems.get(position);
        String addressId = item.getId();

        //call api for remove
        removeAddress(addressId);


        if (addressItems.contains(item)) {
            addressItems.remove(position);
            // The selection follows its row; removing the selected row clears it.
            if (position < lastSelectedPosition) {
                lastSelectedPosition--;
            } else if (position == lastSelectedPosition) {
                lastSelectedPosition = -1;
                GlobalMethods.saveBooleanValueInSharedPreferences(context,"address_selected",false);
            }
            // A full rebind is used because every row after position changes index.
            notifyDataSetChanged();
        }
    }

    /**
     * Used to send inputObject to server
     */
    private void removeAddress(String addressId){

        JSONObject inputObject;
        try {

            JSONObject data_arr = new JSONObject();
            // Reads customer_id from the first stored Customer row; if none exists, get(0) throws,
            // the exception is swallowed and no request is sent.
            String customer_id = ((Customer)new Select().from(Customer.class).execute().get(0)).getCustomer_id();

            // The body has the shape
            // {"mod":"REMOVE_ADDRESS","data_arr":{"customer_id","address_id"}} and is posted to
            // API_DOMAIN + "customer-address".
            inputObject = new JSONObject();
            inputObject.put("mod", "REMOVE_ADDRESS");

            data_arr.put("customer_id", customer_id);
            data_arr.put("address_id",addressId);
            inputObject.put("data_arr",data_arr);
            callRemoveApi(Constants.API_DOMAIN+"customer-address",inputObject);

        }

        catch (Exception e)
        {

        }

    }


    /**
     * Queues the POST on a new Volley queue; a successful reply is ignored and an error shows its
     * message in a toast.
     */
    private void callRemoveApi(final String url, final JSONObject inputObject) {

        RequestQueue requestQueue = Volley.newRequestQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (url, inputObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        GlobalMethods.showToast(context,error.getMessage());

                    }
                });

          requestQueue.add(jsObjRequest);
    }
}
