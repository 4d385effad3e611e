/*
 * Lists delivery time-slot labels and keeps a single selection in lastSelectedPosition. A click on
 * a new slot rebinds the old and new rows and sets the time_selected flag. The delivery_time and
 * delivery_time_name preferences are not written in the click handler but when the selected row is
 * bound again.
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
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

public class CheckoutTimesAdapter extends RecyclerView.Adapter<CheckoutTimesAdapter.ViewHolder> {

    Context context;
    int lastSelectedPosition = -1;
    List<String> itemsList = new ArrayList<>();
    private final LayoutInflater inflater;


    public CheckoutTimesAdapter(Context context, List<String> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CheckoutTimesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_checkouttimes, parent, false);
        return new CheckoutTimesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckoutTimesAdapter.ViewHolder holder, final int position) {
        holder.txtDate.setText(itemsList.get(position));

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected slot again does nothing; otherwise notifyItemChanged
                // rebinds this row, and that bind writes the slot to preferences.
                if (lastSelectedPosition != position) {
                    int previousSelectedPosition = lastSelectedPosition;
                    lastSelectedPosition = position;
                    notifyItemChanged(previousSelectedPosition);
                    notifyItemChanged(position);

                    GlobalMethods.saveBooleanValueInSharedPreferences(context, "time_selected", true);
                }

            }
        });

        // The save below reads characters 0 to 4, so a label shorter than five characters throws.
        // For example, "09:00 - 11:00" stores "09:00" as delivery_time and the full label as
        // delivery_time_name.
        if (lastSelectedPosition == position) {
            holder.mainView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            holder.txtDate.setTextColor(Color.WHITE);

            // the first five characters of the slot label are its start time
            saveValueInSharedPreferences("delivery_time", String.valueOf(itemsList.get(position).charAt(0))
                    +String.valueOf(itemsList.get(position).charAt(1))
                    +String.valueOf(itemsList.get(position).charAt(2))
                    +String.valueOf(itemsList.get(position).charAt(3))
                    +String.valueOf(itemsList.get(position).charAt(4)));

            saveValueInSharedPreferences("delivery_time_name", itemsList.get(position));

        } else {
            // Unselected rows only reset their colours; the preferences keep the last selected
            // slot.
            holder.mainView.setBackgroundColor(Color.WHITE);
            holder.txtDate.setTextColor(Color.parseColor("#3f6373"));


        }
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View mainView;
        TextView txtDate;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.view_checkouttimes_a_main);
            txtDate = itemView.findViewById(R.id.txt_checkouttimes_a_time);
        }
    }

    /**
     * commit runs synchronously on the thread that binds the row.
     */
    private void saveValueInSharedPreferences(String key, String value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
