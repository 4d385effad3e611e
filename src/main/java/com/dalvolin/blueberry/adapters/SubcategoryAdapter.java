/*
 * Shows one row per subcategory with its name and a Glide-loaded image. Tapping a row opens
 * ProductListingActivity with the parent category id and name and the subcategory id and name as
 * Intent extras.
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
import com.dalvolin.blueberry.ProductListingActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.SubCategory;

import java.util.ArrayList;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.SubcategoryViewHolder>{

    /**
     * The caller's list is kept by reference, so changes to it need a notify call before they
     * show.
     */
    private ArrayList<SubCategory> subCategories;
    private Context context;
    private Activity activity;

    public SubcategoryAdapter(Context context, Activity activity, ArrayList<SubCategory> subCategories) {
        this.context = context;
        this.activity = activity;
        this.subCategories = subCategories;
    }

    @Override
    public SubcategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcategory_view, parent, false);
        return new SubcategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubcategoryViewHolder holder, int position) {

        // Final so the click listener captures this row's subcategory; each bind replaces the
        // listener, so a recycled view opens what it currently displays.
        final SubCategory subCategory = subCategories.get(position);

        // Glide fetches the image asynchronously into the row's ImageView, tied to the lifecycle
        // of context.
        Glide.with(context).load(subCategory.getSub_category_image()).into(holder.sub_category_image);
        holder.sub_category_name.setText(subCategory.getSub_category_name());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ProductListingActivity.class);
                intent.putExtra("cat_id", subCategory.getParent_category_id());
                intent.putExtra("sub_cat_id", subCategory.getSub_category_id());
                intent.putExtra("sub_category_name", subCategory.getSub_category_name());
                intent.putExtra("parent_category_name", subCategory.getParent_category_name());
                context.startActivity(intent);

            }
        });


    }

    @Override
    public int getItemCount() {
        return subCategories.size();
    }

    /**
     * Holds the name and image views found once per inflated row so binding does not repeat
     * findViewById.
     */
    public class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView sub_category_name;
        private ImageView sub_category_image;

        public SubcategoryViewHolder(View itemView) {
            super(itemView);
            sub_category_image = (ImageView) itemView.findViewById(R.id.sub_category_image);
            sub_category_name = (TextView) itemView.findViewById(R.id.sub_category_name);
        }


    }
}
