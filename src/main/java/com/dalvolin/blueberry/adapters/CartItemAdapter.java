/*
 * Shows cart rows with swipe-to-delete and adjusts each product's stored CartProduct row through
 * ActiveAndroid queries keyed by both product_id and the value of
 * GlobalMethods.getResponse("instance"). The plus and minus controls call updateCart and then
 * rebind every row. The delete control slides the row out and removes it once the animation ends.
 * After each stored change the registered SetOnItemClickListner receives onTotalUpdate so the host
 * can recompute totals; the adapter computes none itself.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

public class CartItemAdapter extends RecyclerView.Adapter<CartItemAdapter.ViewHolder> {

    /**
     * Replaced by the list the constructor receives, so removals here also change the caller's
     * list.
     */
    List<CartProduct> itemsList = new ArrayList<>();
    Context context;
    String currency;
    SetOnItemClickListner setOnItemClickListner;

    public CartItemAdapter(Context context, List<CartProduct> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
        // Currency label placed before each price, read from resources only once.
        currency = context.getString(R.string.KD);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_cart, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.txtName.setText(itemsList.get(position).getProduct_name());

        Glide.with(context)
                .load(itemsList.get(position).getProduct_image_url())
                .placeholder(R.drawable.img_product_placeholder)
                .into(holder.imgProduct);

        holder.txtCategory.setText(itemsList.get(position).getProduct_brand());
        holder.txtCounter.setText(itemsList.get(position).getProduct_size() + " " + itemsList.get(position).getProduct_unit_name());
        holder.txtPrice.setText(currency + " " + itemsList.get(position).getProduct_price());
        holder.txtQty.setText("" + itemsList.get(position).getProduct_qty());

        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At a shown quantity of 1, minus never calls updateCart; it opens the swipe
                // layout to reveal the delete control, so removal goes through the animated path.
                if (!holder.txtQty.getText().toString().equalsIgnoreCase("1"))
                {
                    updateCart(itemsList.get(position), -1, position);
                    // notifyDataSetChanged rebinds every row, which refreshes the quantities and
                    // replaces listeners that captured an older position.
                    notifyDataSetChanged();

                }
                else
                {
                    holder.swipeLayout.open();
                }
            }
        });

        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(itemsList.get(position), 1, position);
                notifyDataSetChanged();

            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is removed only in onAnimationEnd, so it stays in the list while the
                // slide plays. Its item is looked up again then, as other rows may have gone.
                final CartProduct item = itemsList.get(position);
                Animation slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_cart_right_to_left);
                holder.viewContent.startAnimation(slideOutAnimation);
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // indexOf finds the item's current position, which may differ from the one
                        // captured when this row was bound.
                        remove(itemsList.indexOf(item));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    public void SetOnItemClick(SetOnItemClickListner clickListner) {
        this.setOnItemClickListner = clickListner;
    }

    /**
     * viewContent is the part that slides out on delete; btnDelete is the layout revealed beneath
     * it by swiping.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View viewContent;
        View btnDelete;
        SwipeLayout swipeLayout;

        View minus, plus;
        ImageView imgProduct;
        TextView txtName, txtCategory, txtPrice, txtCounter, txtQty;

        public ViewHolder(View itemView) {
            super(itemView);

            viewContent = itemView.findViewById(R.id.view_cart_a_content);
            btnDelete = itemView.findViewById(R.id.layout_cart_a_swipe_content);
            swipeLayout = itemView.findViewById(R.id.swipelayout_car_a_main);
            minus = itemView.findViewById(R.id.view_cart_a_minus);
            plus = itemView.findViewById(R.id.view_cart_a_plus);

            imgProduct = itemView.findViewById(R.id.img_cart_a_image);
            txtName = itemView.findViewById(R.id.txt_cart_a_name);
            txtCategory = itemView.findViewById(R.id.txt_cart_a_category);
            txtCounter = itemView.findViewById(R.id.txt_cart_a_counter);
            txtPrice = itemView.findViewById(R.id.txt_cart_a_price);
            txtQty = itemView.findViewById(R.id.txt_cart_a_qty);
        }
    }

    /**
     * Deletes the stored row for the item at pos under the current instance, drops the item from
     * the list, rebinds all rows and notifies the listener, which is optional here.
     */
    public void remove(int pos) {
        String instance = GlobalMethods.getResponse("instance");
        CartProduct item = itemsList.get(pos);
        if (itemsList.contains(item)) {
            new Delete()
                    .from(CartProduct.class)
                    .where("product_id=? AND instance=?", item.getProduct_id(), instance)
                    .execute();
            itemsList.remove(pos);
            notifyDataSetChanged();
            if (setOnItemClickListner != null) {
                setOnItemClickListner.onTotalUpdate();
            }
        }
    }

    /**
     * Adds qty to the stored quantity, not the shown one, and mirrors the result onto the listed
     * item: stored "3" with +1 stores and shows "4", while stored "1" with -1 gives 0, which
     * deletes the row and removes the item at position. With no stored row, the listed item is
     * saved as it is.
     */
    private void updateCart(CartProduct cartProduct, int qty, int position) {
        try {
            String instance = GlobalMethods.getResponse("instance");
            CartProduct existingCartItem = new Select()
                    .from(CartProduct.class)
                    .where("product_id=? AND instance=?", cartProduct.getProduct_id(), instance)
                    .executeSingle();
            if (existingCartItem != null) {
                int prev = Integer.parseInt(existingCartItem.getProduct_qty());
                int new_qty = prev + qty;
                cartProduct.setProduct_qty(String.valueOf(new_qty));
                if (new_qty <= 0) {

                    new Delete()
                            .from(CartProduct.class)
                            .where("product_id=? AND instance=?", cartProduct.getProduct_id(), instance)
                            .execute();
                    itemsList.remove(position);

                } else {
                    new Update(CartProduct.class).set("product_qty=?",
                            String.valueOf(new_qty))
                            .where("product_id=? AND instance=?",
                                    cartProduct.getProduct_id(), instance)
                            .execute();

                }

            } else {
                cartProduct.save();

            }
            // This call and the one in the catch block run without a null check, so a listener
            // must be registered through SetOnItemClick before any plus or minus click.
            setOnItemClickListner.onTotalUpdate();

        } catch (Exception ignore) {

            setOnItemClickListner.onTotalUpdate();

        }


    }

    /**
     * Callback for the host, invoked after quantity changes and removals so it can refresh the
     * cart total.
     */
    public interface SetOnItemClickListner {

        void onTotalUpdate();

    }

}
