/*
 * Shows a list of strings as tappable text rows and reports the tapped string to the hosting
 * SelectItemActivity through onItemSelected.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.SelectItemActivity;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {


    private ArrayList<String> cityList;
    private Context context;

    /**
     * The context must be a SelectItemActivity, because row taps cast it to one.
     */
    public ItemAdapter(ArrayList<String> cityList, Context context) {
        this.cityList = cityList;
        this.context = context;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_view, parent, false);
        return new ItemViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Made final for the click listener. A tap reports the untrimmed string, so a row stored
        // as " Name " shows "Name" but reports " Name ".
        final String name = cityList.get(position);
        holder.name.setText(name.trim());
        // Every bind resets the label background to white.
        holder.name.setBackgroundColor(Color.parseColor("#ffffff"));
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectItemActivity) context).onItemSelected(name);
            }
        });

    }

    @Override
    public int getItemCount() {
        return cityList.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView name;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
        }
    }
}
