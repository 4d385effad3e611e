/*
 * Binds each Ingredient's name and quantity into a row inflated from ingredient_view, one row per
 * list entry, in list order.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.Ingredient;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.ArrayList;

public class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.IngredientViewHolder> {

    private ArrayList<Ingredient> ingredients;
    private Activity activity;
    private Context context;

    public IngredientAdapter(Activity activity, Context context, ArrayList<Ingredient> ingredients){
        this.activity = activity;
        this.context = context;
        this.ingredients = ingredients;
    }
    @Override
    public IngredientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one. attachToRoot is false
        // because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ingredient_view, parent, false);
        return new IngredientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IngredientViewHolder holder, int position) {
        Ingredient ingredient = ingredients.get(position);

        holder.ingredient_name.setText(ingredient.getIngredient_name());
        holder.ingredient_qty.setText(ingredient.getIngredient_qty());



    }

    @Override
    public int getItemCount() {
        // The list is held by reference, not copied. Changes made to it by the owner appear only
        // after the owner notifies the adapter.
        return ingredients.size();
    }

    public class IngredientViewHolder extends RecyclerView.ViewHolder{

        private RegularTextView ingredient_name, ingredient_qty;

        public IngredientViewHolder(View itemView) {
            super(itemView);
            // The casts require these ids to be RegularTextView in the layout; otherwise creating
            // the holder throws ClassCastException.
            ingredient_name = (RegularTextView)itemView.findViewById(R.id.ingredient_name);
            ingredient_qty = (RegularTextView)itemView.findViewById(R.id.ingredient_qty);

        }
    }
}
