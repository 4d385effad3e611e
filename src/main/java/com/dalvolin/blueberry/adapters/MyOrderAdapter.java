/*
 * Lists orders and shows each MyOrder's invoice number, total, status, date and payment type.
 * Tapping a row opens OrderTrackingActivity with the order id and invoice. The complaint button
 * opens OrderComplaintListingActivity with the order id. Both screens are started through the
 * context given to the constructor.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.OrderComplaintListingActivity;
import com.dalvolin.blueberry.OrderTrackingActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.MyOrder;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.LightTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.List;

public class MyOrderAdapter extends RecyclerView.Adapter<MyOrderAdapter.MyOrderViewHolder> {

    Activity activity;
    Context context;
    List<MyOrder> myOrders;


    public MyOrderAdapter(Activity activity, Context context, List<MyOrder> myOrders) {
        this.activity = activity;
        this.context = context;
        this.myOrders = myOrders;
    }


    @Override
    public MyOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myorders_view, parent, false);
        return new MyOrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyOrderViewHolder holder, int position) {

        final MyOrder myOrder = myOrders.get(position);

        // Labels are built by plain string concatenation. Invoice "A12" shows as "Invoice: A12",
        // and a total of 250 shows as "Total Amount: 250 Rs.".
        holder.invoice.setText("Invoice: "+myOrder.getInvoice_no());
        holder.order_total.setText("Total Amount: "+myOrder.getTotal_amount()+" Rs."  );
        holder.status.setText(myOrder.getStatus_name());
        holder.time.setText("Placed on: "+myOrder.getDate_added());
        holder.payment_type.setText(myOrder.getPayment_type());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // myOrder is final, so this listener keeps the order bound to this row and passes that
        // order's id and invoice.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context,OrderTrackingActivity.class);
                i.putExtra("order_id",myOrder.getOrder_id());
                i.putExtra("invoice",myOrder.getInvoice_no());

                context.startActivity(i);
            }
        });

        // Passes only the order id, while the tracking screen also receives the invoice.
        holder.complaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, OrderComplaintListingActivity.class);
                i.putExtra("order_id",myOrder.getOrder_id());

                context.startActivity(i);
            }
        });

    }

    @Override
    public int getItemCount() {
        return myOrders.size();
    }

    public class MyOrderViewHolder extends RecyclerView.ViewHolder {

        private BoldTextView invoice;
        private RegularTextView order_total;
        private Button complaint;
        private LightTextView status, time, payment_type;

        /**
         * Each cast must match the widget type in myorders_view; a mismatch throws
         * ClassCastException when a row is created.
         */
        public MyOrderViewHolder(View itemView) {
            super(itemView);
            invoice = (BoldTextView)itemView.findViewById(R.id.invoice);
            order_total = (RegularTextView)itemView.findViewById(R.id.order_total);
            complaint = (Button)itemView.findViewById(R.id.complaint);
            status = (LightTextView)itemView.findViewById(R.id.order_status);
            time = (LightTextView)itemView.findViewById(R.id.order_time);
            payment_type = (LightTextView)itemView.findViewById(R.id.payment_type);
        }
    }
}
