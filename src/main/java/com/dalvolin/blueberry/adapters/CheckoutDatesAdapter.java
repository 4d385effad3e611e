/*
 * Shows a row of selectable delivery dates for ScheduleCheckout and keeps one choice in
 * lastSelectedPosition. Each item is a date string, displayed as weekday and day of month through
 * Helper.changeDateFormate, while dates_map turns it into the value saved as "delivery_date" and
 * passed to loadTimeSlots. Choosing a new date rebinds the old and new rows, writes the default
 * shared preferences and sets the date_selected flag, and only then asks ScheduleCheckout for time
 * slots.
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

import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.fragments.ScheduleCheckout;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.utilities.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckoutDatesAdapter extends RecyclerView.Adapter<CheckoutDatesAdapter.ViewHolder> {

    Context context;
    /**
     * -1 means no date has been chosen yet; a click sets it and the rebinds draw the highlight.
     */
    int lastSelectedPosition = -1;
    List<String> itemsList = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Maps each list entry to the value that is saved and sent for time slots; an entry missing
     * from the map yields null.
     */
    private Map<String, String> dates_map;
    private ScheduleCheckout scheduleCheckout;

    public CheckoutDatesAdapter(Context context, List<String> itemsList, Map<String,String> dates_map, ScheduleCheckout scheduleCheckout) {
        this.context = context;
        this.itemsList = itemsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.dates_map = dates_map;
        this.scheduleCheckout = scheduleCheckout;

    }

    @Override
    public CheckoutDatesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_checkoutdates, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckoutDatesAdapter.ViewHolder holder, final int position) {
        holder.txtDay.setText(Helper.changeDateFormate(itemsList.get(position),"EEE"));
        holder.txtDate.setText(Helper.changeDateFormate(itemsList.get(position),"dd"));


        // Once a date is chosen, every bind rewrites both preferences from the selected entry, not
        // from the row being bound.
        if(lastSelectedPosition != -1) {

            saveValueInSharedPreferences("delivery_date", dates_map.get(itemsList.get(lastSelectedPosition)));
            saveValueInSharedPreferences("delivery_date_name", Helper.changeDateFormate(itemsList.get(lastSelectedPosition), "EEE") + " " + Helper.changeDateFormate(itemsList.get(lastSelectedPosition), "dd"));
        }

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the date that is already selected does nothing, so its time slots are
                // not loaded again.
                if (lastSelectedPosition != position) {
                    int previousSelectedPosition = lastSelectedPosition;
                    lastSelectedPosition = position;
                    notifyItemChanged(previousSelectedPosition);
                    notifyItemChanged(position);

                    saveValueInSharedPreferences("delivery_date", dates_map.get(itemsList.get(position)));
                    // The display name is rebuilt from the row's two text views; for example,
                    // "Mon" and "05" give "Mon 05".
                    saveValueInSharedPreferences("delivery_date_name", holder.txtDay.getText().toString()+" "+holder.txtDate.getText().toString());
                    GlobalMethods.saveBooleanValueInSharedPreferences(context, "date_selected", true);
                    // Runs last, after both preferences and the flag are written.
                    scheduleCheckout.loadTimeSlots(dates_map.get(itemsList.get(position)));
                }

            }
        });


        // Both branches set all three colours, so a recycled row loses any stale highlight.
        if (lastSelectedPosition == position) {
            holder.mainView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            holder.txtDate.setTextColor(Color.WHITE);
            holder.txtDay.setTextColor(Color.WHITE);
        } else {
            holder.mainView.setBackgroundColor(Color.WHITE);
            holder.txtDate.setTextColor(Color.parseColor("#000000"));
            holder.txtDay.setTextColor(Color.parseColor("#3f6373"));
        }
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View mainView;
        TextView txtDay, txtDate;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.view_checkoutdates_a_main);
            txtDate = itemView.findViewById(R.id.txt_checkoutdates_date);
            txtDay = itemView.findViewById(R.id.txt_checkoutdates_day);
        }
    }

    /**
     * commit writes synchronously and returns only after the value is stored.
     */
    private void saveValueInSharedPreferences(String key, String value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
