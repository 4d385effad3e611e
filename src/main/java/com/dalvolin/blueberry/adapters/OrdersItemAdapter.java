/*
 * Shows a list of MyOrder records as cards, one row per order, and opens the OrderDetails screen
 * when a row is tapped. onCreateViewHolder inflates the adapter_orders layout, the ViewHolder
 * looks up its views once, and onBindViewHolder fills them from the order at that position and
 * attaches the tap handler. The list passed to the constructor is kept by reference, so the rows
 * follow the caller's changes only after a notify call. A callback can be registered through
 * SetOnItemClickListner.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.OrderDetails;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.MyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that lists the user's orders and opens the order details on click
 */
public class OrdersItemAdapter  extends RecyclerView.Adapter<OrdersItemAdapter.ViewHolder>{

    SetOnItemClick setOnItemClick;
    int lastSelectedPosition =-1;
    List<MyOrder> itemsList =new ArrayList<>();
    Context context;
    private final LayoutInflater inflater;

    /**
     * The context given here both inflates the rows and starts the details activity, so it is held
     * for the adapter's whole life.
     */
    public OrdersItemAdapter(Context context, List<MyOrder> itemsList) {
        this.context =context;
        this.itemsList =itemsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_orders, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        // These labels are built by string concatenation, so a null field shows as the text "null"
        // instead of failing the bind.
        holder.txtNumber.setText("Order No " + itemsList.get(position).getInvoice_no());
        holder.txtDate.setText(itemsList.get(position).getDate_added());
        holder.txtProducts.setText("Scheduled Date: " + itemsList.get(position).getDelivery_date());
        holder.txtTime.setText("Scheduled Time: " + itemsList.get(position).getDelivery_time());
        // The view named for total items receives the order type here.
        holder.txt_order_a_total_items.setText(itemsList.get(position).getOrder_type());
        holder.txtAmount.setText("Rs. " + itemsList.get(position).getTotal_amount());
        holder.txtStatus.setText(itemsList.get(position).getStatus_name());

        // The listener reads the list again on click using the position captured at bind time, so
        // it relies on rows being rebound whenever the list changes.
        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(context, OrderDetails.class);
                // Only these five fields reach the details screen, under these string keys; the
                // scheduled date, scheduled time and order type are not passed.
                intent.putExtra("order_id",itemsList.get(position).getOrder_id());
                intent.putExtra("invoice",itemsList.get(position).getInvoice_no());
                intent.putExtra("date",itemsList.get(position).getDate_added());
                intent.putExtra("total",itemsList.get(position).getTotal_amount());
                intent.putExtra("status",itemsList.get(position).getStatus_name());
                context.startActivity(intent);

            }
        });


    }

    @Override
    public int getItemCount() {

        return itemsList.size();
    }


    /**
     * Holds the row's views so findViewById runs once per inflated row rather than on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View mainView;
        TextView txtNumber;
        TextView txtDate;
        TextView txtProducts;
        TextView txtTime;
        TextView txtAmount;
        TextView txtStatus;
        TextView txt_order_a_total_items;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.view_order_a_main);
            txtNumber = itemView.findViewById(R.id.txt_order_a_number);
            txtDate = itemView.findViewById(R.id.txt_order_a_date);
            txtProducts = itemView.findViewById(R.id.txt_order_a_products);
            txtTime = itemView.findViewById(R.id.txt_order_a_time);
            txtAmount = itemView.findViewById(R.id.txt_order_a_total_price);
            txtStatus = itemView.findViewById(R.id.txt_order_a_status);
            txt_order_a_total_items = itemView.findViewById(R.id.txt_order_a_total_items);

        }
    }

    public interface SetOnItemClick {
        void onItemClick(int position);
    }

    /**
     * Stores the callback in the setOnItemClick field, replacing any earlier one.
     */
    public void SetOnItemClickListner(SetOnItemClick setOnItemClick){
        this.setOnItemClick=setOnItemClick;
    }
}
