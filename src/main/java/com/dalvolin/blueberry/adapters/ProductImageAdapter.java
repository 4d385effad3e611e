/*
 * Shows a product's image URLs as thumbnails. Tapping one loads that URL into the activity's large
 * productImage view with a fade-in and records it in the static GlobalData.selected_image_url,
 * where other code can read it. The large view is looked up once, in the constructor, and shared
 * by every thumbnail's tap handler.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.utilities.GlobalData;

import java.util.ArrayList;

public class ProductImageAdapter extends RecyclerView.Adapter<ProductImageAdapter.ProductImageViewHolder> {

    private Context context;
    private Activity activity;
    private ArrayList<String> images;
    private ImageView selected_image;

    public ProductImageAdapter(Context context,
                               Activity activity,
                               ArrayList<String> images) {

        this.context = context;
        this.activity = activity;
        this.images = images;

        // The activity must already have a content view containing productImage when the adapter
        // is built; otherwise this lookup gives null and taps have no view to load into.
        selected_image = (ImageView) activity.findViewById(R.id.productImage);

    }

    @Override
    public ProductImageViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_image_view, parent, false);

        return new ProductImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductImageViewHolder holder, final int position) {

        final String image_url = images.get(position);

        Glide.with(context)
                .load(image_url)
                .into(holder.product_image);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same URL is loaded again at full view size, so the large image comes from
                // the thumbnail's source, not from its scaled bitmap.
                Glide.with(context)
                        .load(image_url)
                        .into(selected_image);

                // This static field holds the last tapped URL, not necessarily the image shown
                // first.
                GlobalData.selected_image_url = image_url;

                // The animation is loaded again on every tap, so each new selection fades in.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.image_fade_in);
                selected_image.startAnimation(animation);
            }
        });

    }

    @Override
    public int getItemCount() {

        return images.size();
    }

    public class ProductImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView product_image;

        public ProductImageViewHolder(View view) {

            super(view);

            product_image = (ImageView) view.findViewById(R.id.product_image);
        }
    }

}
