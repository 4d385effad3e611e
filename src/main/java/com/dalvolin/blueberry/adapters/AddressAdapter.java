/*
 * Lists saved delivery addresses as cards and lets the user pick one only if its city matches the
 * shopping city stored in default SharedPreferences. Picking a matching card highlights it,
 * records its id in GlobalData.order_address_id and shows the activity's next button. Cards in
 * other cities show a "shop here" button instead. That button stashes the card's city and area in
 * fields and opens a confirm dialog; on Yes, the dialog deletes the cart, stores those values as
 * the new shopping location and restarts HomeActivity. The highlighted card is tracked in a static
 * field shared by all instances.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dalvolin.blueberry.HomeActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.Address;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {
    private Context context;
    /**
     * Because it is static, it outlives this adapter and holds a view; clicking a card turns
     * whichever card it points at back to white.
     */
    public static CardView lastAddressSelected;
    private ArrayList<Address> addresses;
    private Activity activity;
    private FloatingActionButton nextFab;
    private SharedPreferences sharedPreferences;
    /**
     * city_name and area_name are read once in the constructor. The new_address_* fields are
     * filled by the last "shop here" click and read by the dialog's Yes handler.
     */
    private String city_name, area_name, new_address_city_name, new_address_area_name, new_address_city_id, new_address_area_id;
    private MaterialDialog.Builder mBuilder;

    public AddressAdapter(Activity activity, Context context, ArrayList<Address> addresses) {
        this.activity = activity;
        this.context = context;
        this.addresses = addresses;
        // This is looked up in the activity's layout, so the hosting activity must contain a view
        // with id nextFab.
        nextFab = (FloatingActionButton) activity.findViewById(R.id.nextFab);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // "not_available" is the fallback when no shopping city was saved; every card is then
        // treated as out of area unless its city equals that text.
        city_name = sharedPreferences.getString("city_name", "not_available");
        area_name = sharedPreferences.getString("area_name", "not_available");

        mBuilder = new MaterialDialog.Builder(context)
                .title("Confirm...")
                .content("Your Cart will be deleted, Do you want to continue?")
                .positiveText("Yes")
                .negativeText("NO");

        mBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                // Every CartProduct row is deleted before the location changes, as the dialog text
                // warns.
                new Delete().from(CartProduct.class).execute();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("city_id", new_address_city_id);
                editor.putString("city_name", new_address_city_name);
                editor.putString("area_id", new_address_area_id);
                editor.putString("area_name", new_address_area_name);
                // commit writes synchronously, so the HomeActivity started next reads the new city
                // and area.
                editor.commit();

                Intent intent = new Intent(context, HomeActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public AddressAdapter.AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_view, parent, false);
        return new AddressAdapter.AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AddressAdapter.AddressViewHolder holder, int position) {
        final Address address = addresses.get(position);
        holder.address_name.setText(address.getAddress_name());
        holder.full_address.setText(address.getAddress_name() + "\n" + address.getArea() + ", " + address.getCity()
                + "\n" + address.getState() + " " + address.getCountry());

        // The test uses equalsIgnoreCase, so "springfield" and "Springfield" count as the same
        // city. A mismatch marks the card undeliverable and offers the switch button.
        if (!city_name.equalsIgnoreCase(address.getCity())) {
            holder.status.setText("Can't deliver here.");
            holder.shop_here.setVisibility(View.VISIBLE);
        } else {
            holder.status.setText("");
            holder.shop_here.setVisibility(View.GONE);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 100 ms buzz confirms every tap, deliverable or not.
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                try {
                    if (city_name.equalsIgnoreCase(address.getCity())) {
                        GlobalData.order_address_id = address.getAddress_id();
                        // Only one card is highlighted at a time: the previous card goes back to
                        // white, and this one turns grey-blue and becomes the tracked selection.
                        if (lastAddressSelected == null) {
                            holder.cardView.setCardBackgroundColor(Color.parseColor("#B0BEC5"));
                            lastAddressSelected = holder.cardView;
                        } else {
                            lastAddressSelected.setCardBackgroundColor(Color.parseColor("#ffffff"));
                            holder.cardView.setCardBackgroundColor(Color.parseColor("#B0BEC5"));
                            lastAddressSelected = holder.cardView;
                        }
                        // The next button appears only after a deliverable address has been
                        // chosen.
                        nextFab.show();
                    } else {
                        Snackbar.make(activity.findViewById(R.id.recyclerView), "This Address is not in your Current Shopping Location: " + city_name + ", " + area_name + ".", Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                }

            }
        });

        holder.shop_here.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card's values go into shared fields because the dialog's Yes handler is
                // built once in the constructor and has no row of its own; the last card tapped
                // wins.
                new_address_city_name = address.getCity();
                new_address_city_id = address.getCity_id();
                new_address_area_name = address.getArea();
                new_address_area_id = address.getArea_id();
                mBuilder.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {
        private BoldTextView address_name, status;
        private RegularTextView full_address;
        private CardView cardView;
        private Button shop_here;

        public AddressViewHolder(View view) {
            super(view);

            address_name = (BoldTextView) view.findViewById(R.id.address_name);
            full_address = (RegularTextView) view.findViewById(R.id.full_address);
            cardView = (CardView) view.findViewById(R.id.card_view);
            status = (BoldTextView) view.findViewById(R.id.address_status);
            shop_here = (Button) view.findViewById(R.id.shop_here);
        }
    }

    // Method to add an item to a position
    public void addItem(int position, Address address) {
        addresses.add(position, address);
        notifyItemInserted(position);
        // Rows from position to the end are rebound because their indices shifted by one.
        notifyItemRangeChanged(position, addresses.size());
    }

    // Method to remove an item from a position
    public void removeItem(int position) {
        addresses.remove(position);
        notifyItemRemoved(position);
        // Likewise, after a removal every following row moves up one index and is rebound.
        notifyItemRangeChanged(position, addresses.size());
    }
}
