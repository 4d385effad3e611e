/*
 * Binds the cart's stored products to list rows and lets the plus and minus controls change each
 * quantity through ActiveAndroid queries on CartProduct rows keyed by product_id. A quantity
 * change is written to the database first, mirrored into the in-memory list, and the row's
 * quantity text is then refreshed through decideViews. checkCartEmpty runs after every click. It
 * switches the empty image, the button and the total card, which the constructor looks up in the
 * host activity, and recomputes the total from the list.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.GlobalMethods;
import com.dalvolin.blueberry.views.LightTextView;

import java.util.List;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {
    /**
     * Holds the same list object the caller passed in, so rows removed here are removed from the
     * caller's list too, and setCartAmount sums over it.
     */
    List<CartProduct> cartProducts;
    private Context context;
    private Activity activity;
    /**
     * These views sit outside the list and belong to the host activity; checkCartEmpty switches
     * them between the empty and non-empty cart states.
     */
    private ImageView cart_empty;
    private FloatingActionButton fab;
    private LightTextView cart_total;
    private CardView cart_total_holder;

    public class CartViewHolder extends RecyclerView.ViewHolder {
        private ImageView product_image;
        private Button add;
        private TextView minus, plus, qty;
        private TextView product_name, product_brand, product_size, product_price;
        private View btnDelete;
        private View viewContent;

        public CartViewHolder(View view) {
            super(view);
            product_image = view.findViewById(R.id.product_image);
            add = view.findViewById(R.id.add);
            minus = view.findViewById(R.id.minus);
            qty = view.findViewById(R.id.qty);
            plus = view.findViewById(R.id.plus);
            product_name = view.findViewById(R.id.product_name);
            product_brand = view.findViewById(R.id.product_brand);
            product_size = view.findViewById(R.id.product_size);
            product_price = view.findViewById(R.id.product_price);
        }
    }

    public CartAdapter(final Context context, Activity activity, List<CartProduct> products) {
        this.context = context;
        this.activity = activity;
        this.cartProducts = products;
        // These views are looked up only once, here, so their ids must already be in the
        // activity's layout when the adapter is built; otherwise the fields stay null for
        // checkCartEmpty.
        cart_empty = activity.findViewById(R.id.cart_empty);
        fab = activity.findViewById(R.id.fab);
        cart_total = activity.findViewById(R.id.cart_total);
        cart_total_holder = activity.findViewById(R.id.cart_total_holder);
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_product_view, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CartViewHolder holder, final int position) {
        // The listeners below capture this item and this position. When a row is removed,
        // notifyItemRangeChanged rebinds the later rows, which replaces their captured positions.
        final CartProduct cartProduct = cartProducts.get(position);

        Glide.with(context).load(cartProduct.getProduct_image_url()).into(holder.product_image);
        holder.product_name.setText(cartProduct.getProduct_name());
        holder.product_size.setText("Size: " + cartProduct.getProduct_size() + " " + cartProduct.getProduct_unit_name());
        holder.product_brand.setText("Brand " + cartProduct.getProduct_brand());
        holder.product_price.setText("Price " + cartProduct.getProduct_price() + " Rs.");
        // The quantity is stored as a string, and updateCart parses it as an int.
        holder.qty.setText(cartProduct.getProduct_qty());

        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkCartEmpty follows each change so the total and the empty-state views
                // reflect the new quantity or the removed row.
                updateCart(holder, cartProduct, 1, position);
                checkCartEmpty();
            }
        });

        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(holder, cartProduct, -1, position);
                checkCartEmpty();
            }
        });

    }

    /**
     * Changes the stored quantity by count and matches the row by product_id only. With no stored
     * row, it saves a new one whose quantity is count. Otherwise it adds count: stored "2" with -1
     * gives "1" and updates the row and the listed item, while stored "1" with -1 gives 0, which
     * deletes the row and drops it from the list.
     */
    private void updateCart(CartViewHolder holder, CartProduct cartProduct, int count, int position) {
        CartProduct existingCartItem;
        try {
            existingCartItem = new Select()
                    .from(CartProduct.class)
                    .where("product_id=?", cartProduct.getProduct_id())
                    .executeSingle();
            if (existingCartItem == null) {
                new CartProduct(cartProduct.getProduct_id(),
                        cartProduct.getProduct_name(),
                        cartProduct.getProduct_brand(),
                        cartProduct.getProduct_size(),
                        cartProduct.getProduct_price(),
                        String.valueOf(count),
                        cartProduct.getProduct_unit_name(),
                        cartProduct.getProduct_image_url(),
                        GlobalMethods.getResponse("instance")).save();
            } else {
                int prev = Integer.parseInt(existingCartItem.getProduct_qty());
                int new_qty = prev + count;
                if (new_qty > 0) {
                    // Setting the new quantity on the listed item as well keeps setCartAmount,
                    // which reads only the list, in step with the database.
                    cartProduct.setProduct_qty(String.valueOf(new_qty));
                    new Update(CartProduct.class).set("product_qty=?",
                            String.valueOf(new_qty))
                            .where("product_id=?",
                                    cartProduct.getProduct_id())
                            .execute();
                } else {
                    new Delete()
                            .from(CartProduct.class)
                            .where("product_id=?", cartProduct.getProduct_id())
                            .execute();
                    // Keeps the list in step with the deleted row; the notify calls then animate
                    // the removal and rebind the rows after it.
                    cartProducts.remove(cartProduct);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, cartProducts.size());
                    checkCartEmpty();
                }
            }
            // Rereads the stored row to refresh the quantity text; after a delete no row is found,
            // and the text is left as it was.
            decideViews(holder, existingCartItem);
        } catch (Exception e) {
            // On any failure, such as a stored quantity that does not parse as an int, the row is
            // refreshed from whatever is stored for this product.
            decideViews(holder, cartProduct);
        }


    }

    /**
     * Looks up the current stored row by product_id and, if one exists, copies its quantity into
     * the row and resets the add button's text; a failed lookup is ignored and leaves the row
     * unchanged.
     */
    private void decideViews(CartViewHolder holder, CartProduct cartProduct) {
        try {
            CartProduct prod = new Select()
                    .from(CartProduct.class)
                    .where("product_id=?", cartProduct.getProduct_id())
                    .executeSingle();
            if (prod != null) {
                holder.add.setText("ADD");
                holder.qty.setText(prod.getProduct_qty());
            }
        } catch (Exception e) {
        }

    }

    private void checkCartEmpty() {
        // An empty list shows the empty-cart image and hides the button and the total; otherwise
        // both are reversed and the total is recomputed.
        if (cartProducts.size() == 0) {
            cart_empty.setVisibility(View.VISIBLE);
            fab.hide();
            cart_total_holder.setVisibility(View.GONE);
        } else {
            cart_empty.setVisibility(View.GONE);
            fab.show();
            cart_total_holder.setVisibility(View.VISIBLE);
            setCartAmount();
        }
    }

    @Override
    public int getItemCount() {
        return cartProducts.size();
    }

    private void setCartAmount() {
        // Sums price times quantity over the list, parsing both as floats: items at "2.5" x "3"
        // and "10" x "1" give 17.5.
        float total = 0;
        try {
            for (int i = 0; i < cartProducts.size(); i++) {
                total = total + Float.parseFloat(cartProducts.get(i).getProduct_price()) * Float.parseFloat(cartProducts.get(i).getProduct_qty());


            }
            // Reached only if every value parsed; any parse failure skips this line, so the
            // previous total text stays.
            cart_total.setText("Total Amount: " + total + " KD");
        } catch (Exception ignored) {

        }


    }

}
