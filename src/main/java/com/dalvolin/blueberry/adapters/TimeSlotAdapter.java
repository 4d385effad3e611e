/*
 * Shows delivery time slots as cards and lets the user pick one. Each bind writes the slot text
 * and id into the card. It marks a slot whose status is not "Available" red and disables its card.
 * It also wires a click that vibrates, stores the slot id in GlobalData.order_time, moves the grey
 * highlight from the previously chosen card to this one and reveals the activity's next button.
 * The highlighted card is held in a static field, so the selection is shared by every adapter
 * instance and outlives any one of them.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.TimeSlot;
import com.dalvolin.blueberry.utilities.GlobalData;

import java.util.ArrayList;

public class TimeSlotAdapter extends RecyclerView.Adapter<TimeSlotAdapter.TimeSlotsViewHolder> {

    private Context context;
    private ArrayList<TimeSlot> timeSlots;
    private FloatingActionButton nextFab;
    private Activity activity;

    /**
     * Card that is currently highlighted; null until the first click, and that null check decides
     * whether a previous card must be reset to white.
     */
    public static CardView lastSlotSelected;

    public TimeSlotAdapter(ArrayList<TimeSlot> timeSlots, Context context, Activity activity) {
        super();
        this.context = context;
        this.timeSlots = timeSlots;
        this.activity = activity;
        // Looked up once from the host activity, so the activity's layout must contain
        // R.id.nextFab for nextFab.show() in the click handler to work.
        nextFab = (FloatingActionButton) activity.findViewById(R.id.nextFab);
    }

    @Override
    public TimeSlotsViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        //create a view, via inflater, from XML associated with a view holder
        View timeSlotsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_slots_view, parent, false);

        //send individual card view and context of activity to ViewHolder
        return new TimeSlotsViewHolder(timeSlotsView, context);
    }

    @Override
    public void onBindViewHolder(TimeSlotsViewHolder holder, final int position) {

        //get individual time slot from list of time slots
        final TimeSlot timeSlot = timeSlots.get(position);

        holder.time.setText(timeSlot.getTime_slot());
        // The tag keeps the slot id next to the visible slot text.
        holder.time.setTag(timeSlot.getTime_slot_id());
        // The match is exact and case-sensitive: a status such as "Blocked" or "available" turns
        // the text red and disables the card, so its click listener does not fire.
        if (!timeSlot.getStatus().equals("Available")) {
            holder.time.setTextColor(Color.parseColor("#ff0000"));
            holder.cardView.setEnabled(false);
        }
        holder.blocked.setText(timeSlot.getStatus());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                GlobalData.order_time = timeSlot.getTime_slot_id();

                // The first selection only highlights. Later ones reset the previous card to white
                // before highlighting the new one, so at most one card is grey; tapping A then B
                // leaves A white, B grey and lastSlotSelected pointing at B.
                if (lastSlotSelected == null) {
                    holder.cardView.setCardBackgroundColor(Color.parseColor("#B0BEC5"));
                    lastSlotSelected = holder.cardView;
                }
                else {
                    lastSlotSelected.setCardBackgroundColor(Color.parseColor("#ffffff"));
                    holder.cardView.setCardBackgroundColor(Color.parseColor("#B0BEC5"));
                    lastSlotSelected = holder.cardView;
                }

                nextFab.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return timeSlots.size();
    }

    @Override
    public long getItemId(int i) {
        // The item id is simply the adapter position.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is never reused for a different
        // position.
        return position;
    }

    //provides private variables referencing components in each individual item view
    public static class TimeSlotsViewHolder extends RecyclerView.ViewHolder {

        private TextView time;
        private TextView blocked;
        private CardView cardView;

        private Context context;

        public TimeSlotsViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            time = itemView.findViewById(R.id.time);
            blocked = itemView.findViewById(R.id.blocked);
            cardView = itemView.findViewById(R.id.time_slot_card_view2);
        }
    }

}
