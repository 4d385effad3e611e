/*
 * Shows featured banner images in a RecyclerView, loading each image with Glide from the item's
 * subtitle value. Tapping a banner opens ProductsScreen for a fixed "new" listing, with empty
 * category ids and search key and a one-entry JSON map of sub-categories. The tap does this only
 * when a ViewPager was given to the constructor.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.ProductsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.FeaturedListItems;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedList_Adapter extends RecyclerView.Adapter<FeaturedList_Adapter.ViewHolder> {

    Context context;
    List<FeaturedListItems> itemsList = new ArrayList<>();

    /**
     * Used only as a switch: when it is null, banner taps do nothing.
     */
    private ViewPager viewPager;

    public FeaturedList_Adapter(Context context, List<FeaturedListItems> itemsList, ViewPager viewPager) {
        this.context = context;
        this.itemsList = itemsList;
        this.viewPager = viewPager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_featured, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The subtitle value is what Glide loads as the image source for the banner.
        Glide.with(context).load(itemsList.get(position).getSubTitle()).into(holder.imgHeader);

        holder.imgHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    // Builds {"new":"All Products"}, which is sent in string form as sub_cat_list.
                    // put fails only on a null key, which these literals are not.
                    JSONObject subCategoryList = new JSONObject();
                    try {
                        subCategoryList.put("new", "All Products");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(context, ProductsScreen.class);
                    // Every extra is a string. The category ids and search key go out empty, while
                    // special_flag carries "new" and the names carry fixed labels.
                    intent.putExtra("cat_id", "");
                    intent.putExtra("parent_category_name", "This Week on BlueBury");
                    intent.putExtra("sub_category_name", "New");
                    intent.putExtra("sub_cat_id", "");
                    intent.putExtra("sub_cat_list", subCategoryList.toString());
                    intent.putExtra("search_key", "");
                    intent.putExtra("special_flag", "new");
                    context.startActivity(intent);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgHeader;
        TextView txtTitle, txtSubtitle;

        public ViewHolder(View itemView) {
            super(itemView);

            imgHeader = itemView.findViewById(R.id.img_featured_a_header);
            txtTitle = itemView.findViewById(R.id.txt_featured_a_title);
            txtSubtitle = itemView.findViewById(R.id.txt_featured_a_subtitle);
        }
    }

}
