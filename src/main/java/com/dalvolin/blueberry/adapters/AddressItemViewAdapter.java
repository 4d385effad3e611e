/*
 * Shows the customer's addresses as swipeable rows; one can be chosen as the delivery address, and
 * any can be edited or deleted. The chosen row's index lives in lastSelectedPosition. A tap
 * updates it, redraws the old and new rows and writes the choice to default SharedPreferences, and
 * the rebind writes further ids for rows whose status is "true". Deleting slides the row out;
 * remove then sends a REMOVE_ADDRESS request through Volley and drops the row locally without
 * waiting for the reply, shifting the selection index to match.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.swipe.SwipeLayout;
import com.dalvolin.blueberry.AddNewAddress;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.AddressItem;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AddressItemViewAdapter extends RecyclerView.Adapter<AddressItemViewAdapter.AddressItemViewHolder> {

    /**
     * -1 means no row is chosen. The value is an adapter index, so remove keeps it aligned when
     * rows above it are deleted.
     */
    private int lastSelectedPosition = -1;
    private ArrayList<AddressItem> addressItems;
    private Context context;

    /**
     * Each call commits on its own, so one selection performs several synchronous commits in a
     * row.
     */
    private void saveValueInSharedPreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        editor.commit();
    }

    public AddressItemViewAdapter(ArrayList<AddressItem> addressItems, Context context) {
        this.addressItems = addressItems;
        this.context = context;
    }

    @Override
    public AddressItemViewAdapter.AddressItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_item_view, parent, false);
        return new AddressItemViewAdapter.AddressItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AddressItemViewHolder holder, final int position) {
        holder.address_name.setText(addressItems.get(position).getName());
        holder.address_title.setText(addressItems.get(position).getTitle());
        // Recycled views may arrive with the delete button swiped open, so each bind closes it.
        holder.swipeLayout.close();

        try {
            if (lastSelectedPosition == position) {
                // A chosen row with status "false" is not kept: the index moves to the next row
                // and both rows are redrawn. For example, choosing row 2 makes the rebind select
                // row 3 instead.
                if (addressItems.get(position).getStatus().equalsIgnoreCase("false")) {
                    notifyItemChanged(++lastSelectedPosition);
                    notifyItemChanged(position);
                } else if (addressItems.get(position).getStatus().equalsIgnoreCase("true")) {
                    holder.view_address_a_content.setBackgroundColor(context.getResources().getColor(R.color.divider));

                    // lastSelectedPosition equals position here, so all five keys come from this
                    // row; delivery_address_name takes its title.
                    saveValueInSharedPreferences("delivery_address_id", addressItems.get(lastSelectedPosition).getId());
                    saveValueInSharedPreferences("delivery_address_name", addressItems.get(lastSelectedPosition).getTitle());
                    saveValueInSharedPreferences("selected_state_id", addressItems.get(lastSelectedPosition).getState_id());
                    saveValueInSharedPreferences("selected_city_id", addressItems.get(lastSelectedPosition).getCity_id());
                    saveValueInSharedPreferences("selected_area_id", addressItems.get(lastSelectedPosition).getArea_id());
                }
            } else {
                // Unchosen rows are reset to white because recycled views may still carry the
                // chosen background; a status of "false" shows the name in red.
                holder.view_address_a_content.setBackgroundColor(Color.WHITE);
                if (addressItems.get(position).getStatus().equalsIgnoreCase("false")) {
                    holder.address_name.setTextColor(Color.RED);
                } else {
                    holder.address_name.setTextColor(Color.parseColor("#808080"));
                }
            }
        } catch (Exception e) {

        }

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is removed when the slide ends; its item is looked up again then, as
                // other rows may have gone.
                final AddressItem item = addressItems.get(position);
                Animation slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_cart_right_to_left);

                holder.viewContent.startAnimation(slideOutAnimation);
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        remove(addressItems.indexOf(item));
                    }
                });
            }
        });

        holder.view_address_a_content.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Tapping the already chosen row does nothing. Otherwise the previous row is
                // redrawn unselected (index -1 when nothing was chosen), and this row's bind
                // applies the highlight.
                if (lastSelectedPosition != position) {
                    int previousSelectedPosition = lastSelectedPosition;
                    lastSelectedPosition = position;

                    notifyItemChanged(previousSelectedPosition);
                    notifyItemChanged(position);

                    // Only the id and name are saved on a tap; the state, city and area ids follow
                    // when this row rebinds with status "true".
                    saveValueInSharedPreferences("delivery_address_id", addressItems.get(position).getId());
                    saveValueInSharedPreferences("delivery_address_name", addressItems.get(lastSelectedPosition).getName());
                    GlobalMethods.saveBooleanValueInSharedPreferences(context, "address_selected", true);
                }
            }
        });

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddNewAddress.class);
                intent.putExtra("address_id", addressItems.get(position).getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addressItems.size();
    }

    /**
     * viewContent and view_address_a_content both point at the same view: the first is animated on
     * delete, and the second takes clicks and the background colour.
     */
    public class AddressItemViewHolder extends RecyclerView.ViewHolder {
        private TextView address_name, address_title;
        private View viewContent, btnDelete, edit, view_address_a_content;
        private SwipeLayout swipeLayout;

        AddressItemViewHolder(View itemView) {
            super(itemView);

            address_name = (TextView) itemView.findViewById(R.id.address_name);
            address_title = (TextView) itemView.findViewById(R.id.address_title);
            viewContent = itemView.findViewById(R.id.view_address_a_content);
            btnDelete = itemView.findViewById(R.id.img_cart_a_delete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipelayout_car_a_main);
            view_address_a_content = itemView.findViewById(R.id.view_address_a_content);
            edit = itemView.findViewById(R.id.edit);
        }
    }

    public void remove(int position) {
        // The server request goes out first and is not awaited, so the row disappears locally even
        // if the request fails or is never sent.
        AddressItem item = addressItems.get(position);
        removeAddress(item.getId());
        if (addressItems.contains(item)) {
            addressItems.remove(position);
            // This keeps the index on the same item: removing the chosen row clears it, and
            // removing one above shifts it down, e.g. with row 4 chosen, removing row 1 leaves it
            // at 3.
            if (lastSelectedPosition == position) lastSelectedPosition = -1;
            else if (lastSelectedPosition > position) lastSelectedPosition--;
            // A full refresh rebinds every row, so the position each row's listeners captured
            // matches the shorter list.
            notifyDataSetChanged();
        }
    }

    private void removeAddress(String addressId) {
        try {
            // The customer id comes from the first stored Customer row; if there is none, get(0)
            // throws and the exception is swallowed, so no request is sent.
            String customer_id = ((Customer) new Select().from(Customer.class).execute().get(0)).getCustomer_id();
            JSONObject requestObject = new JSONObject();
            // The body has the shape
            // {"mod":"REMOVE_ADDRESS","data_arr":{"customer_id":...,"address_id":...}}.
            requestObject.put("mod", "REMOVE_ADDRESS");

            JSONObject data_arr = new JSONObject();
            data_arr.put("customer_id", customer_id);
            data_arr.put("address_id", addressId);
            requestObject.put("data_arr", data_arr);

            callRemoveApi(Constants.API_DOMAIN + "customer-address", requestObject);
        } catch (Exception e) {

        }
    }

    private void callRemoveApi(String url, JSONObject requestObject) {
        Log.e("TAG", "swwwww: " + url);
        // A new request queue is built on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // Volley sends a JsonObjectRequest with a non-null body as POST. The success reply is
        // ignored; on error, its message is logged and shown as a toast.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (url, requestObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        GlobalMethods.showToast(context, error.getMessage());
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GlobalMethods.getApiHeaders();
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
