/*
 * Binds categories to rows, each of which holds a horizontal nested list of subcategories. On each
 * bind, onBindViewHolder parses the category's subcategory JSON string into SubCategory objects
 * tagged with the parent's id and name. It then hands them, with the context and activity, to a
 * new SubcategoryAdapter.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.Category;
import com.dalvolin.blueberry.models.SubCategory;

import java.util.ArrayList;

import org.json.JSONObject;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Context context;
    private ArrayList<Category> categories;
    private Activity activity;

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private  TextView category_name, product_count;
        private RecyclerView recyclerView;

        public CategoryViewHolder(View view) {
            super(view);
            category_name = view.findViewById(R.id.category_name);
            recyclerView = view.findViewById(R.id.recyclerView);
            product_count = view.findViewById(R.id.product_count);
        }
    }

    public CategoryAdapter(ArrayList<Category> categories, Context context, Activity activity) {
        this.context = context;
        this.categories = categories;
        this.activity = activity;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_view, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.category_name.setText(category.getName());
        holder.product_count.setText(category.getProduct_count() + " Products");
        // A fresh layout manager and adapter are set on every bind, so a reused row never keeps
        // the previous category's subcategories.
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        ArrayList<SubCategory> subCategories = new ArrayList<>();

        try {
            // Expects an object keyed by subcategory id whose values hold name and image:
            // {"7":{"name":"Apples","image":"a.png"}} yields one SubCategory with id "7".
            JSONObject subCat = new JSONObject(category.getSubCategories());

            for (int i = 0; i < subCat.names().length(); i++) {
                String subcategory_id = subCat.names().optString(i);
                JSONObject sub = subCat.optJSONObject(subcategory_id);
                subCategories.add(new SubCategory(subcategory_id, category.getCategory_id(), sub.optString("name"), sub.optString("image"),category.getName()));
            }

        } catch (Exception e) {
        }

        // If parsing fails, including on an empty object whose names() is null, the nested list
        // shows only the entries added before the failure, possibly none.
        holder.recyclerView.setAdapter(new SubcategoryAdapter(context, activity, subCategories));

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a holder only for the
        // position it was created at.
        return position;
    }

}
