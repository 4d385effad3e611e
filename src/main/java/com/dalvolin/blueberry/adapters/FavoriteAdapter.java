/*
 * Shows a list of favourite products as RecyclerView rows, each with name, image, brand, size,
 * price and the quantity already in the cart. The cart is a local ActiveAndroid table of
 * CartProduct rows, keyed by product id plus the value of GlobalMethods.getResponse("instance").
 * While a row is bound, isInCart and getCountInCart read that table. When the add, plus or minus
 * views are tapped, updateCart writes to it, then the rows are redrawn and the hosting HomeScreen
 * refreshes its badge. Tapping a row opens ProductDetailsScreen with the product's fields.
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

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.HomeScreen;
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.FavouriteProduct;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    Context context;
    List<FavouriteProduct> itemsList = new ArrayList<>();
    String currency = "";

    public FavoriteAdapter(Context context, List<FavouriteProduct> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
        // The currency label is read once from the KD string resource and placed, followed by a
        // space, in front of every price shown.
        this.currency = context.getString(R.string.KD);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_favorite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.txtName.setText(itemsList.get(position).getProduct_name());

        Glide.with(context)
                .load(itemsList.get(position).getProduct_image_url())
                .placeholder(R.drawable.default_image)
                .into(holder.imgProduct);

        holder.txtCategory.setText(itemsList.get(position).getProduct_brand());
        holder.txtCounter.setText(itemsList.get(position).getProduct_size() + " " + itemsList.get(position).getProduct_unit_name());
        holder.txtPrice.setText(currency + " " + itemsList.get(position).getProduct_price());

        // A row counts as in the cart when a CartProduct row exists with this product id and
        // instance. INVISIBLE hides the marker but keeps its space, so the row layout does not
        // shift.
        if (isInCart(itemsList.get(position))) {
            holder.viewInCart.setVisibility(View.VISIBLE);
        } else {
            holder.viewInCart.setVisibility(View.INVISIBLE);
        }

        // Add-to-cart and plus both add one. notifyItemChanged then rebinds this row, so the
        // quantity and the in-cart marker are read again from the table.
        holder.viewAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(itemsList.get(position), 1);
                notifyItemChanged(position);
            }
        });

        // Minus subtracts one. When the cart quantity drops to zero or below, updateCart deletes
        // the cart row instead of storing the new number.
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(itemsList.get(position), -1);
                notifyItemChanged(position);
            }
        });

        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(itemsList.get(position), 1);
                notifyItemChanged(position);
            }
        });

        // Shows the cart quantity, or "0" when the product is not in the cart or the lookup fails.
        holder.txtQty.setText(getCountInCart(itemsList.get(position)));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProductDetailsActivity(itemsList.get(position));
            }
        });
    }

    /**
     * Passes the favourite's fields as string-keyed extras. The receiving screen finds them only
     * under these exact keys, so renaming a key here means renaming it wherever it is read.
     */
    private void startProductDetailsActivity(FavouriteProduct favouriteProduct) {
        Intent intent = new Intent(context, ProductDetailsScreen.class);
        intent.putExtra("product_name", favouriteProduct.getProduct_name());
        intent.putExtra("brand_name", favouriteProduct.getProduct_brand());
        intent.putExtra("product_id", favouriteProduct.getProduct_id());
        intent.putExtra("product_size", favouriteProduct.getProduct_size());
        intent.putExtra("product_unit", favouriteProduct.getProduct_unit_name());
        intent.putExtra("selling_price", favouriteProduct.getProduct_price());
        intent.putExtra("product_image_url", favouriteProduct.getProduct_image_url());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding only has to set values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgProduct;
        TextView txtName, txtCategory, txtCounter, txtPrice;
        View viewAddToCart, viewInCart, minus,plus;
        TextView txtQty;

        public ViewHolder(View itemView) {
            super(itemView);
            viewAddToCart = itemView.findViewById(R.id.view_favorite_a_add_to_cart);
            viewInCart = itemView.findViewById(R.id.view_favorite_a_in_cart);
            minus = itemView.findViewById(R.id.view_favorite_a_minus);
            plus = itemView.findViewById(R.id.view_favorite_a_plus);
            imgProduct = itemView.findViewById(R.id.img_favorite_a_image);
            txtName = itemView.findViewById(R.id.txt_favorite_a_name);
            txtCategory = itemView.findViewById(R.id.txt_favorite_a_category);
            txtCounter = itemView.findViewById(R.id.txt_favorite_a_counter);
            txtPrice = itemView.findViewById(R.id.txt_favorite_a_price);
            txtQty = itemView.findViewById(R.id.txt_favorite_a_qty);
        }
    }

    /**
     * Any exception during the query is swallowed and reported as not in the cart.
     */
    private boolean isInCart(FavouriteProduct favouriteProduct) {
        try {
            CartProduct cartProduct = new Select().from(CartProduct.class).
                    where("product_id=? AND instance=?", favouriteProduct.getProduct_id(),
                            GlobalMethods.getResponse("instance")).executeSingle();
            if (cartProduct != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Applies a quantity change to this product's cart row. A stored "2" with qty -1 gives 1 and
     * the row is updated. A stored "1" with qty -1 gives 0 and the row is deleted. With no row, a
     * new CartProduct is saved holding qty as its quantity plus the favourite's details. Whether
     * the write succeeds or fails, the context is then cast to HomeScreen to refresh its badge, so
     * the adapter must be created with a HomeScreen context.
     */
    private void updateCart(FavouriteProduct favouriteProduct, int qty) {
        try {

            CartProduct cartProduct = new Select().from(CartProduct.class).
                    where("product_id=? AND instance=?", favouriteProduct.getProduct_id(),
                            GlobalMethods.getResponse("instance")).executeSingle();
            if (cartProduct != null) {
                // The quantity is stored as text. A value that is not an integer throws
                // NumberFormatException, which lands in the catch below and leaves the table
                // unchanged.
                int oldQty = Integer.parseInt(cartProduct.getProduct_qty());
                int newQty = oldQty + qty;
                if (newQty <= 0) {

                    new Delete().from(CartProduct.class).
                            where("product_id=? AND instance=?", favouriteProduct.getProduct_id(),
                                    GlobalMethods.getResponse("instance")).execute();
                } else {

                    new Update(CartProduct.class)
                            .set("product_qty=?", String.valueOf(newQty))
                            .where("product_id=? AND instance=?", favouriteProduct.getProduct_id(),
                                    GlobalMethods.getResponse("instance"))
                            .execute();
                }
            } else {
                cartProduct = new CartProduct(favouriteProduct.getProduct_id(),
                        favouriteProduct.getProduct_name(), favouriteProduct.getProduct_brand(),
                        favouriteProduct.getProduct_size(), favouriteProduct.getProduct_price(),
                        String.valueOf(qty), favouriteProduct.getProduct_unit_name(),
                        favouriteProduct.getProduct_image_url(), GlobalMethods.getResponse("instance"));
                cartProduct.save();
            }
            // Redraws every row, since all rows read the same cart table.
            notifyDataSetChanged();
            updateCartSize();
        } catch (Exception e) {
            notifyDataSetChanged();
        }
        ((HomeScreen)context).updateBadgeCount();
    }

    public void updateCartSize() {

    }

    /**
     * Parsing and re-formatting normalizes the stored text, so "05" becomes "5". A non-numeric
     * value or a failed query leaves the default "0".
     */
    private String getCountInCart(FavouriteProduct favouriteProduct) {
        String quantity = "0";
        try {
            CartProduct cartProduct = new Select().from(CartProduct.class).
                    where("product_id=? AND instance=?", favouriteProduct.getProduct_id(),
                            GlobalMethods.getResponse("instance")).executeSingle();
            if (cartProduct != null) {
                quantity = String.valueOf(Integer.parseInt(cartProduct.getProduct_qty()));
            }
        } catch (Exception e) {
        }
        return quantity;
    }

}
