/*
 * Binds a list of categories into rows that are either a full-width banner image or an icon, title
 * and expandable subcategory panel. Tapping a category that has subcategories makes it the single
 * expanded row, tracked in lastSelectedPosition, and each bind of such an item refills its panel
 * through attachSubcategoy. Tapping a category without subcategories tells the optional
 * SetOnItemClick listener and opens ProductsScreen with fixed "All Products" extras. Subcategory
 * taps go through onSubCategoryClick to the same listener before opening ProductsScreen for that
 * subcategory, and navigation still happens while no listener is set.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.ProductsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.CategoryItems;
import com.dalvolin.blueberry.models.SubCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CategotyItemAdapter extends RecyclerView.Adapter<CategotyItemAdapter.ViewHolder> {

    Context context;
    /**
     * Position of the single expanded row, or -1 when none is open; every non-banner bind reads it
     * to show or hide the subcategory panel and rotate the arrow.
     */
    int lastSelectedPosition = -1;
    /**
     * The constructor stores the caller's list by reference, so the adapter reads whatever the
     * caller's list holds at bind time.
     */
    List<CategoryItems> itemsList = new ArrayList<>();
    /**
     * Used only by attachSubcategoy to inflate subcategory rows; row views themselves come from
     * LayoutInflater.from in onCreateViewHolder.
     */
    private final LayoutInflater inflater;
    /**
     * Stays null until SetOnItemClickListner is called, and both places that use it check for null
     * first.
     */
    SetOnItemClick setOnItemClick;

    public CategotyItemAdapter(Context context, List<CategoryItems> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CategotyItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_category, parent, false);
        return new CategotyItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategotyItemAdapter.ViewHolder holder, final int position) {
        holder.txtName.setText(itemsList.get(position).getTitle());

        // Items whose id equals this literal, compared ignoring case, are drawn as a banner: only
        // the image is loaded, and this branch sets no click listener or expansion state.
        if (itemsList.get(position).getId().equalsIgnoreCase("-1234567890")) {
            holder.bannerView.setVisibility(View.VISIBLE);
            holder.mainViewHolder.setVisibility(View.GONE);
            Glide.with(context).load(itemsList.get(position).getCategory_image())
                    .into(holder.bannerView);
        } else {
            holder.bannerView.setVisibility(View.GONE);
            holder.mainViewHolder.setVisibility(View.VISIBLE);

            // An image value of "all" in any case uses the bundled drawable; any other value is
            // handed to Glide unchanged.
            if (itemsList.get(position).getCategory_image().equalsIgnoreCase("all")){
                holder.imgHeader.setImageResource(R.drawable.ic_cat_all);
            }else{
                Glide.with(context)
                        .load(itemsList.get(position).getCategory_image())
                        .into(holder.imgHeader);
            }

            // The arrow shows for items with subcategories and for items whose title contains "All
            // Products", but only the first kind gets its panel rebuilt here.
            if (itemsList.get(position).isContainSubCategory()) {
                holder.moreCategory.setVisibility(View.VISIBLE);
                attachSubcategoy(itemsList.get(position).getId(),
                        itemsList.get(position).getTitle(),
                        position, holder);
            } else {
                if(itemsList.get(position).getTitle().contains("All Products")){
                    holder.moreCategory.setVisibility(View.VISIBLE);
                }else {
                    holder.moreCategory.setVisibility(View.GONE);
                }
            }

            // The listener keeps the position from this bind; expandable items toggle selection,
            // while all others notify the listener and navigate.
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemsList.get(position).isContainSubCategory()) {
                        // Tapping the open row collapses it, and tapping another row moves the
                        // selection. For example, with row 2 open, tapping row 5 sets
                        // lastSelectedPosition to 5 and rebinds rows 2 and 5.
                        if (lastSelectedPosition == position) {
                            lastSelectedPosition = -1;
                            notifyItemChanged(position);
                        } else {
                            int previousSelectedPosition = lastSelectedPosition;
                            lastSelectedPosition = position;
                            notifyItemChanged(previousSelectedPosition);
                            notifyItemChanged(position);
                        }
                    }else{
                        if (setOnItemClick != null) {
                            setOnItemClick.onRootCategory(position);
                        }

                        // This path sends empty ids and the "All Products" names, so the target
                        // screen gets no specific category id.
                        String catId = "";
                        String CategoryName = "All Products";
                        String SubCatId = "";
                        String SubCatName = "All Products";
                        String SubCategoriesList = "{}";
                        try {
                            // Builds a one-entry JSON object; if building it throws, the list
                            // extra stays "{}".
                            JSONObject jsonObject = new JSONObject();
                            String tempList = "{}";

                            jsonObject.put("", "All Products");
                            tempList = jsonObject.toString();

                            SubCategoriesList = tempList;

                        } catch (Exception ex) {

                        }

                        // The extra keys match those sent from attachSubcategoy, so both paths
                        // open ProductsScreen the same way.
                        Intent intent = new Intent(context, ProductsScreen.class);
                        intent.putExtra("cat_id", catId);
                        intent.putExtra("parent_category_name", CategoryName);
                        intent.putExtra("sub_category_name", SubCatName);
                        intent.putExtra("sub_cat_id",SubCatId);
                        intent.putExtra("sub_cat_list", SubCategoriesList);
                        intent.putExtra("search_key", "");
                        context.startActivity(intent);
                    }
                }
            });

            // Runs on every non-banner bind, so a recycled holder never keeps another row's
            // expanded state or arrow rotation.
            if (lastSelectedPosition == position) {
                holder.linearSubcategory.setVisibility(View.VISIBLE);
                holder.moreCategory.setRotation(90);
            } else {
                holder.linearSubcategory.setVisibility(View.GONE);
                holder.moreCategory.setRotation(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    /**
     * Holds both layouts of a row, the banner image and the main view with icon, name, arrow and
     * subcategory panel; onBindViewHolder shows one and hides the other.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View mainView, mainViewHolder;
        LinearLayout linearSubcategory;
        ImageView imgHeader, moreCategory,bannerView;
        TextView txtName;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.view_category_a_main);
            mainViewHolder = itemView.findViewById(R.id.mainView);
            linearSubcategory = itemView.findViewById(R.id.linear_category_a_subcategory);
            imgHeader = itemView.findViewById(R.id.img_category_a_icon);
            txtName = itemView.findViewById(R.id.txt_category_a_name);
            moreCategory = itemView.findViewById(R.id.view_category_more);
            bannerView = itemView.findViewById(R.id.bannerView);
        }
    }


    /**
     * Adds one text view per subcategory of the item at position. A tap reports it to the listener
     * through onSubCategoryClick, then opens ProductsScreen for that subcategory and passes its
     * siblings along.
     */
    public void attachSubcategoy(String cat_id, String cat_name, int position, CategotyItemAdapter.ViewHolder holder) {
        // Copies the item's subcategories into a final list so the click listeners created below
        // can still read it later.
        final ArrayList<SubCategory> subCategory = new ArrayList<>();
        subCategory.addAll(itemsList.get(position).getSubCategory());

        // Clearing first stops repeated binds of the same holder from stacking duplicate
        // subcategory rows.
        holder.linearSubcategory.removeAllViews();
        for (int i = 0; i < subCategory.size(); i++) {
            View view = inflater.inflate(R.layout.view_subcategory_textview, null);
            TextView viewSubCategory = view.findViewById(R.id.viewSubCategory);
            viewSubCategory.setText(subCategory.get(i).getSub_category_name());
            // The tag holds the parent row position, which onSubCategoryClick parses back into an
            // int.
            viewSubCategory.setTag(position);
            viewSubCategory.setOnClickListener(onSubCategoryClick);
            holder.linearSubcategory.addView(view);


            // Each loop pass captures its own id and name for the listener created below.
            final String sub_cat_id = subCategory.get(i).getSub_category_id();
            final String sub_cat_name = subCategory.get(i).getSub_category_name();


            // Replaces the listener set just above; it calls onSubCategoryClick itself first, so
            // the callback still fires before navigation.
            viewSubCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubCategoryClick.onClick(v);

                    //to check all subcategories
                    String SubCategoriesList = "{}";
                    try {
                        JSONObject jsonObject = new JSONObject();
                        String tempList = "{}";
                        // Puts every sibling into one JSON object keyed by subcategory id, and a
                        // repeated id keeps only the last name. For example, ids 7 and 9 named A
                        // and B give {"7":"A","9":"B"}. If any put throws, SubCategoriesList stays
                        // "{}".
                        for (int i = 0; i < subCategory.size(); i++) {
                            jsonObject.put(subCategory.get(i).getSub_category_id(),
                                    subCategory.get(i).getSub_category_name());
                            tempList = jsonObject.toString();
                        }
                        SubCategoriesList = tempList;
                    } catch (Exception ex) {

                    }


                    Intent intent = new Intent(context, ProductsScreen.class);
                    intent.putExtra("cat_id", cat_id);
                    intent.putExtra("parent_category_name", cat_name);
                    intent.putExtra("sub_category_name", sub_cat_name);
                    intent.putExtra("sub_cat_id",sub_cat_id);
                    intent.putExtra("sub_cat_list", SubCategoriesList);
                    intent.putExtra("search_key", "");
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Reads the parent position back from the tag and sends it, with the trimmed text, to the
     * listener; a tag that is not an integer string makes parseInt throw.
     */
    View.OnClickListener onSubCategoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView view = (TextView) v;
            int position = Integer.parseInt(view.getTag().toString());
            if (setOnItemClick != null) {
                setOnItemClick.onSubCategory(position, view.getText().toString().trim());
            }
        }
    };

    public void SetOnItemClickListner(SetOnItemClick clickListner) {
        setOnItemClick = clickListner;
    }

    /**
     * onRootCategory reports taps on items without subcategories; onSubCategory reports the parent
     * position and the tapped subcategory's trimmed name.
     */
    public interface SetOnItemClick {
        void onRootCategory(int position);

        void onSubCategory(int rootPosition, String subcategory);
    }
}
