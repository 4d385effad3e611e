/*
 * Lists products with a local cart kept in the ActiveAndroid CartProduct table, where each row is
 * matched by product id and the value GlobalMethods.getResponse("instance") returns. Each bind
 * loads the image with Glide, fills the text and calls decideViews, which shows either the Add
 * area or the quantity controls depending on whether a cart row exists. Add, plus and minus go
 * through updateCart, which inserts, changes or deletes that row, then redraws the same holder and
 * calls updateCartSize to refresh the checkout button and menu badge held as static fields on
 * ProductListingActivity. Pressing and holding a product image shows it enlarged in one dialog
 * that every row shares.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.bumptech.glide.Glide;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.dalvolin.blueberry.ProductDetailsActivity;
import com.dalvolin.blueberry.ProductListingActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Product;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private ArrayList<Product> products;
    private Activity activity;
    private Context context;
    private ImageView image_view;
    /**
     * One dialog is built per adapter and reused for every row's enlarged image; image_view is the
     * image view inside it.
     */
    public AppCompatDialog appCompatDialog;

    public ProductAdapter(ArrayList<Product> products,
                          Activity activity,
                          Context context) {

        this.products = products;
        this.activity = activity;
        this.context = context;

        appCompatDialog = new AppCompatDialog(context);
        appCompatDialog.setContentView(R.layout.full_image_view_custom_dialog);
        image_view = appCompatDialog.findViewById(R.id.image);



    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_view, parent, false);

        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder,
                                 final int position) {

        // The listeners below close over this product and holder, not the position, so a click
        // acts on the product the row showed when it was last bound.
        final Product product = products.get(position);

        // Loading is skipped for an empty image string, which clears the recycled row's earlier
        // image. getProduct_image() must not return null, or isEmpty() throws here.
        if (!product.getProduct_image().isEmpty()) {

            Glide.with(context)
                    .load(product.getProduct_image())
                    .placeholder(R.drawable.img_product_placeholder)
                    .into(holder.product_image);
        } else {
            Glide.with(context).clear(holder.product_image);
        }

        holder.product_name.setText(product.getProduct_name());
        holder.product_brand.setText("Brand: " + product.getProduct_brand());
        holder.product_size.setText("Size: " + product.getProduct_size() + " " + product.getProduct_unit_name());
        // The price is shown as the getter returns it, with a fixed KD suffix and no number
        // formatting.
        holder.product_price.setText("Price: " + product.getProduct_price() + " KD");

        // decideViews runs a database query on every bind to choose between the Add area and the
        // quantity controls and to set the card color.
        decideViews(holder, product);

        // Add and plus both add one; for a product with no cart row, either click creates one with
        // quantity 1.
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(holder, product, 1);
            }
        });

        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProductDetailsActivity(product);
            }
        });

        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(holder, product, 1);
            }
        });

        // Minus lowers the quantity by one; at quantity 1 the row is deleted, and decideViews then
        // brings back the Add area.
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(holder, product, -1);
            }
        });

        // Works as press-and-hold: ACTION_DOWN loads the full image into the shared dialog and
        // shows it, while ACTION_UP and every action not listed, including ACTION_MOVE and
        // ACTION_CANCEL, dismiss it, so moving the finger closes the preview.
        holder.product_image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        Glide.with(context).load(product.getProduct_image()).into(image_view);
                        appCompatDialog.show();
                        break;

                    // A button-press event leaves the dialog as it is.
                    case MotionEvent.ACTION_BUTTON_PRESS:

                        break;

                    case MotionEvent.ACTION_UP:

                        appCompatDialog.dismiss();
                        break;

                    default:

                        appCompatDialog.dismiss();
                        break;
                }

                // The touch is consumed, so the rest of the gesture, up or cancel, reaches here too.
                return true;
            }
        });


        // Only the exact text "0" marks a product as out of stock. The else branch resets the text
        // and enabled state because a recycled row may still carry a disabled button from an
        // earlier product.
        if(product.getProduct_available_qty().equalsIgnoreCase("0")){
            holder.add.setText("Out of Stock");
            holder.add.setEnabled(false);
        } else {
            holder.add.setText("Add");
            holder.add.setEnabled(true);
        }

    }

    /**
     * Sends the product's display fields as extras under fixed string keys; the available quantity
     * is not among them.
     */
    private void startProductDetailsActivity(Product model) {

        Intent intent = new Intent(context, ProductDetailsActivity.class);
        intent.putExtra("product_name", model.getProduct_name());
        intent.putExtra("brand_name", model.getProduct_brand());
        intent.putExtra("product_id", model.getProduct_id());
        intent.putExtra("product_size", model.getProduct_size());
        intent.putExtra("product_unit", model.getProduct_unit_name());
        intent.putExtra("selling_price", model.getProduct_price());
        intent.putExtra("product_image_url", model.getProduct_image());
        context.startActivity(intent);
    }

    /**
     * Looks up the cart row for this product and instance. With a row, the Add area is hidden, the
     * quantity controls show the stored quantity and the card gets its highlight color; without
     * one, the Add area returns and the card gets the other fixed color.
     */
    private void decideViews(ProductViewHolder holder, Product model) {

        try {

            CartProduct product = new Select()
                    .from(CartProduct.class)
                    .where("product_id=? AND instance=?", model.getProduct_id(),
                            GlobalMethods.getResponse("instance"))
                    .executeSingle();

            if (product != null) {

                String qty = product.getProduct_qty();
                holder.actions.setVisibility(View.GONE);
                holder.cart_actions.setVisibility(View.VISIBLE);
                holder.qty.setText(qty);
                holder.cardView.setCardBackgroundColor(Color.parseColor("#FBE9A7"));

            } else {

                holder.actions.setVisibility(View.VISIBLE);
                holder.cart_actions.setVisibility(View.GONE);
                holder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            }

        } catch (Exception e) {

            // A failing query or color parse shows the exception message as a toast and leaves the
            // row's views as they were.
            GlobalMethods.showToast(context, e.getMessage());
        }
    }

    @Override
    public int getItemCount() {

        return products.size();
    }

    /**
     * value is +1 from add and plus, -1 from minus. Example: stored "2" with -1 gives 1 and is
     * updated; stored "1" with -1 gives 0 and the row is deleted; no row with +1 inserts one with
     * quantity "1".
     */
    private void updateCart(ProductViewHolder holder,
                            Product model,
                            int value) {

        try {

            CartProduct product = new Select()
                    .from(CartProduct.class)
                    .where("product_id=? AND instance=?", model.getProduct_id(),
                            GlobalMethods.getResponse("instance"))
                    .executeSingle();

            if (product != null) {

                // The stored quantity is text, so a non-numeric value throws here, and the catch
                // only redraws the row without writing anything.
                int propsed_number = Integer.parseInt(product.getProduct_qty()) + value;

                if (propsed_number <= 0) {

                    new Delete()
                            .from(CartProduct.class)
                            .where("product_id=? AND instance=?", model.getProduct_id(),
                                    GlobalMethods.getResponse("instance"))
                            .execute();

                } else {

                    new Update(CartProduct.class)
                            .set("product_qty=?", String.valueOf(propsed_number))
                            .where("product_id=? AND instance=?", model.getProduct_id(),
                                    GlobalMethods.getResponse("instance"))
                            .execute();

                }

            } else {

                // A new row stores value as its quantity text, together with copies of the
                // product's display fields and the current instance.
                new CartProduct(model.getProduct_id(), model.getProduct_name(),
                        model.getProduct_brand(), model.getProduct_size(),
                        model.getProduct_price(), String.valueOf(value),
                        model.getProduct_unit_name(), model.getProduct_image(),
                        GlobalMethods.getResponse("instance")).save();
            }

            // Redrawing just this holder updates the row in place without rebinding the list;
            // updateCartSize then refreshes the cart indicators outside the list.
            decideViews(holder, model);
            updateCartSize();

        } catch (Exception e) {

            // After a failure the row is redrawn from whatever the database now holds, and the
            // cart indicators are left as they were.
            decideViews(holder, model);

        }
    }

    /**
     * Counts every CartProduct row in the table, with no instance filter, then hides the checkout
     * button at zero and shows it otherwise. check_out_fab has no null check, so it must exist
     * before any cart change, while the badge step is skipped whenever main_menu is null.
     */
    public void updateCartSize() {

        // check cart size
        int size = new Select()
                .from(CartProduct.class)
                .execute()
                .size();

        // hide show the cart shortcut
        if (size == 0) {

            ProductListingActivity.check_out_fab.hide();

        } else {

            ProductListingActivity.check_out_fab.show();
        }

        // update main menu cart size
        if (ProductListingActivity.main_menu != null) {

            // ActionItemBadge redraws the cart menu item with its icon and the count as the badge.
            ActionItemBadge.update(activity,
                    ProductListingActivity.main_menu.findItem(R.id.action_cart),
                    activity.getResources().getDrawable(R.drawable.menu_cart_icon),
                    ProductListingActivity.badgeStyle,
                    size);
        }
    }

    /**
     * Caches the row's views; actions and cart_actions are the two areas decideViews switches
     * between.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {

        private ImageView product_image;
        private AwesomeTextView product_name, product_brand, product_size, product_price;
        private LinearLayout actions, cart_actions;
        private Button add;
        private TextView qty, plus, minus;
        private ImageView info;
        private CardView cardView;

        public ProductViewHolder(View view){

            super(view);

            product_name = (AwesomeTextView) view.findViewById(R.id.product_name);
            product_brand = (AwesomeTextView) view.findViewById(R.id.product_brand);
            product_size = (AwesomeTextView) view.findViewById(R.id.product_size);
            product_price = (AwesomeTextView) view.findViewById(R.id.product_price);

            actions = (LinearLayout) view.findViewById(R.id.actions);
            cart_actions = (LinearLayout) view.findViewById(R.id.cart_actions);

            add = (Button) view.findViewById(R.id.add);
            minus = (TextView) view.findViewById(R.id.minus);
            plus = (TextView) view.findViewById(R.id.plus);
            qty = (TextView) view.findViewById(R.id.qty);
            product_image = (ImageView) view.findViewById(R.id.product_image);
            info = view.findViewById(R.id.info);
            cardView =  view.findViewById(R.id.card_view);
        }
    }
}
