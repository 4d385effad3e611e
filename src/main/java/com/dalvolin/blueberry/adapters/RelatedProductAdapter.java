/*
 * Feeds a RecyclerView with one row per related product, showing its name and an image loaded
 * through Glide. Tapping a row opens ProductDetailsScreen for that product, passing the values the
 * related product holds as Intent extras. The adapter keeps the caller's list by reference rather
 * than a copy, so the caller must notify it after changing that list.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.RelatedProduct;

import java.util.ArrayList;

public class RelatedProductAdapter extends RecyclerView.Adapter<RelatedProductAdapter.RelatedProductViewHolder> {

    private ArrayList<RelatedProduct> relatedProducts;
    private Context context;
    private Activity activity;

    public RelatedProductAdapter(Activity activity, Context context, ArrayList<RelatedProduct> relatedProducts) {
        this.activity = activity;
        this.context = context;
        this.relatedProducts = relatedProducts;
    }

    @Override
    public RelatedProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.related_product_view, parent, false);
        return new RelatedProductViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RelatedProductViewHolder holder, int position) {

        // relatedProduct is final so the click listener created below captures this row's item;
        // each bind replaces the listener, so a recycled view opens the product it now shows.
        final RelatedProduct relatedProduct = relatedProducts.get(position);

        holder.name.setText(relatedProduct.getProduct_name());

        // Glide loads the image URL asynchronously into the row's ImageView, tied to the lifecycle
        // of context.
        Glide.with(context).load(relatedProduct.getImage()).into(holder.image);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProductDetailsActivity(relatedProduct);
            }
        });



    }

    /**
     * Only the name, id and image URL come from the related product; brand, size, unit and selling
     * price are put as empty strings, so all seven extras are present in the Intent.
     */
    private void startProductDetailsActivity(RelatedProduct relatedProduct) {
        Intent iProductDetailsScreen = new Intent(context, ProductDetailsScreen.class);
        iProductDetailsScreen.putExtra("product_name", relatedProduct.getProduct_name());
        iProductDetailsScreen.putExtra("brand_name", "");
        iProductDetailsScreen.putExtra("product_id", relatedProduct.getProduct_id());
        iProductDetailsScreen.putExtra("product_size", "");
        iProductDetailsScreen.putExtra("product_unit", "");
        iProductDetailsScreen.putExtra("selling_price", "");
        iProductDetailsScreen.putExtra("product_image_url", relatedProduct.getImage());

        context.startActivity(iProductDetailsScreen);
    }

    @Override
    public int getItemCount() {
        return relatedProducts.size();
    }

    /**
     * Caches the name and image views found once per inflated row so binding does not repeat
     * findViewById.
     */
    public class RelatedProductViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private ImageView image;

        RelatedProductViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.related_product_image);
            name = (TextView) itemView.findViewById(R.id.related_product_name);
        }


    }
}
