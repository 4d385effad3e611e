/*
 * Lists the products of an order, showing each Product's name, price text and image. The image is
 * loaded by Glide, with a default placeholder shown while it loads. A SetOnItemClickListner can be
 * registered through SetOnItemClick and is kept in a field.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.Product;

import java.util.ArrayList;
import java.util.List;

public class OrderProductsAdapter extends RecyclerView.Adapter<OrderProductsAdapter.ViewHolder> {

    Context context;
    List<Product> itemsList = new ArrayList<>();
    String currency = "";
    SetOnItemClickListner setOnItemClickListner;

    public OrderProductsAdapter(Context context, List<Product> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
        this.currency = context.getString(R.string.KD);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_orderproducts, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.txtName.setText(itemsList.get(position).getProduct_name());
        // The price text is shown exactly as the Product returns it, with no currency label added.
        holder.txtPrice.setText(itemsList.get(position).getProduct_price());

        // Glide ties the load to this view, so rebinding a recycled row replaces the earlier
        // request instead of showing a stale image.
        Glide.with(context)
                .load(itemsList.get(position).getProduct_image())
                .placeholder(R.drawable.default_image)
                .into(holder.imgProduct);
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgProduct;
        TextView txtName, txtPrice;

        public ViewHolder(View itemView) {
            super(itemView);

            imgProduct = itemView.findViewById(R.id.img_orderpro_a_image);
            txtName = itemView.findViewById(R.id.txt_orderpro_a_name);
            txtPrice = itemView.findViewById(R.id.txt_orderpro_a_price);
        }
    }

    /**
     * Callback with a single method, onTotalUpdate, that the owner implements to learn of total
     * changes.
     */
    public interface SetOnItemClickListner{
        void onTotalUpdate();
    }

    /**
     * Stores the listener, replacing any earlier one; passing null unsets it.
     */
    public void SetOnItemClick(SetOnItemClickListner setOnItemClickListner){
        this.setOnItemClickListner = setOnItemClickListner;
    }
}
