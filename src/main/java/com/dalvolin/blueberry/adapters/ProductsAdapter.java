/*
 * Shows products as cards with price, a struck-through MRP, a discount badge and the quantity in
 * the cart, backed by the CartProduct table keyed by product id and the instance value from
 * GlobalMethods.getResponse. Binding queries that table twice per row, through getCountInCart and
 * isInCart, to fill the quantity and to toggle the in-cart area and border. The add, plus and
 * minus controls call updateCart, which inserts, changes or deletes the row, refuses increases
 * beyond the product's available quantity, rebinds every row with notifyDataSetChanged and asks
 * the hosting ProductsScreen to refresh its cart count. Tapping the image opens
 * ProductDetailsScreen.
 */
package com.dalvolin.blueberry.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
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
import com.dalvolin.blueberry.ProductDetailsScreen;
import com.dalvolin.blueberry.ProductsScreen;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Product;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder>{
    float discount;
    private List<Product> itemsList =new ArrayList<>();
    private Context context;
    private String currency;
    public ProductsAdapter(Context context, List<Product> itemsList) {
        this.context =context;
        // The caller's list is kept by reference, so later changes to it appear only after a
        // notify call.
        this.itemsList =itemsList;
        // The currency label is read once from resources and used for both the price and the MRP
        // text.
        currency = context.getString(R.string.KD);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_products, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.txtName.setText(itemsList.get(position).getProduct_name());
        Glide.with(context).load(itemsList.get(position).getProduct_image())
                .placeholder(R.drawable.default_image).into(holder.imgProduct);
        // Size and unit are joined with a space, e.g. size 500 with unit g gives "500 g".
        holder.txtCounter.setText(itemsList.get(position).getProduct_size()+" "+itemsList.get(position).getProduct_unit_name());
        // Price and MRP are text parsed as floats, so a null or non-numeric value throws during
        // binding. The struck-through MRP is set only when the price is lower than the MRP, and
        // cleared otherwise so a recycled card does not keep an earlier product's MRP.
        if(Float.parseFloat(itemsList.get(position).getProduct_price()) < Float.parseFloat(itemsList.get(position).getProduct_mrp())) {
            Float mrp = Float.parseFloat(itemsList.get(position).getProduct_mrp());
            // The MRP carries the same currency label as the price. The span starts after that
            // label and its space, so only the number is struck. %.0f rounds, e.g. 120.6 becomes
            // "121".
            SpannableString spannableString = new SpannableString( currency+" " +String.format("%.0f", mrp));
            spannableString.setSpan(new StrikethroughSpan(),currency.length()+1,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textPriceMrp.setText(spannableString);
            // %.2f gives two decimals in the device's default locale, e.g. a price of 3.5 shows as
            // the label followed by "3.50".
            holder.txtPrice.setText(currency+" "+String.format("%.2f", Float.parseFloat(itemsList.get(position).getProduct_price())));
        } else {
            holder.textPriceMrp.setText("");
            holder.txtPrice.setText(currency+" "+String.format("%.2f", Float.parseFloat(itemsList.get(position).getProduct_price())));
        }
        // The discount is shown on two lines, e.g. 15 gives "15%" then "off"; it is printed as
        // stored, not computed from price and MRP.
        holder.percentagedisctxt.setText(itemsList.get(position).getProduct_discount()+"%\noff");
        // getCountInCart returns "0" when there is no cart row, so the counter shows a number in
        // every case.
        holder.txtQty.setText(getCountInCart(itemsList.get(position)));
        // A product in the cart shows the in-cart area and the accent border; otherwise the area
        // is made invisible but keeps its space, and the background is removed so a recycled card
        // loses the border.
        if(isInCart(itemsList.get(position))){
            holder.viewInCart.setVisibility(View.VISIBLE);
            holder.viewMain.setBackground(context.getResources().getDrawable(R.drawable.bg_accent_border));
        }else{
            holder.viewInCart.setVisibility(View.INVISIBLE);
            holder.viewMain.setBackground(null);
        }
        // These listeners read the list at the position captured at bind time; that holds because
        // updateCart calls notifyDataSetChanged, which rebinds every row after each change.
        holder.viewAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(itemsList.get(position),1);
            }
        });
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(itemsList.get(position),-1);
            }
        });
        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCart(itemsList.get(position),1);
            }
        });
        holder.imgProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProductDetailsActivity(itemsList.get(position));
            }
        });
    }
    /**
     * Sends the product's display fields and its discount as extras under fixed string keys; the
     * MRP and available quantity are not sent.
     */
    private void startProductDetailsActivity(Product model) {
        Intent intent = new Intent(context, ProductDetailsScreen.class);
        intent.putExtra("product_name", model.getProduct_name());
        intent.putExtra("brand_name", model.getProduct_brand());
        intent.putExtra("product_id", model.getProduct_id());
        intent.putExtra("product_size", model.getProduct_size());
        intent.putExtra("product_unit", model.getProduct_unit_name());
        intent.putExtra("selling_price", model.getProduct_price());
        intent.putExtra("product_image_url", model.getProduct_image());
        intent.putExtra("percentagedisctxt", model.getProduct_discount());
        context.startActivity(intent);
    }
    @Override
    public int getItemCount() {
        return itemsList.size();
    }
    /**
     * Looks up each card view once per inflated row so binding only sets content.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View viewAddToCart;
        View viewMain;
        View viewInCart;
        View plus;
        View minus;
        ImageView imgProduct;
        TextView txtName;
        TextView textPriceMrp;
        TextView txtCounter;
        TextView txtPrice;
        TextView txtQty;
        TextView txtCategory;
        TextView percentagedisctxt;
        public ViewHolder(View itemView) {
            super(itemView);
            viewMain = itemView.findViewById(R.id.view_product_a_main);
            viewAddToCart = itemView.findViewById(R.id.view_product_a_add_to_cart);
            viewInCart = itemView.findViewById(R.id.view_product_a_in_cart);
            minus = itemView.findViewById(R.id.view_product_a_minus);
            plus = itemView.findViewById(R.id.view_product_a_plus);
            imgProduct = itemView.findViewById(R.id.img_product_a_image);
            txtName = itemView.findViewById(R.id.txt_product_a_name);
            textPriceMrp = itemView.findViewById(R.id.txt_product_a_mrp);
            txtCounter = itemView.findViewById(R.id.txt_product_a_counter);
            txtPrice = itemView.findViewById(R.id.txt_product_a_price);
            txtQty = itemView.findViewById(R.id.txt_product_a_qty);
            percentagedisctxt = itemView.findViewById(R.id.percentagedisctxt);
        }
    }
    private SetOnItemClickListner setOnItemClickListner;
    public void SetOnItemClick(SetOnItemClickListner setOnItemClickListner){
        this.setOnItemClickListner = setOnItemClickListner;
    }
    public interface SetOnItemClickListner {
        void onItemClick(int position);
    }
    /**
     * Any exception during the query is swallowed and treated as the product not being in the
     * cart.
     */
    private boolean isInCart(Product model){
        try {
            CartProduct product = new Select()
                    .from(CartProduct.class)
                    .where("product_id=? AND instance=?", model.getProduct_id(),
                            GlobalMethods.getResponse("instance"))
                    .executeSingle();
            if(product!=null){
                return true;
            }
        } catch (Exception e) {}
        return false;
    }
    /**
     * value is +1 from add and plus, -1 from minus. Example with available quantity "5": stored
     * "5" plus 1 gives 6, above 5, so a toast is shown and nothing is written; stored "1" minus 1
     * gives 0 and the row is deleted; stored "3" minus 1 stores "2". Decreases skip the stock
     * check.
     */
    private void updateCart(Product model, int value) {
        try {
            CartProduct product = new Select()
                    .from(CartProduct.class)
                    .where("product_id=? AND instance=?", model.getProduct_id(),
                            GlobalMethods.getResponse("instance"))
                    .executeSingle();

            if (product != null) {

                int propsed_number = Integer.parseInt(product.getProduct_qty()) + value;

                if (propsed_number <= 0) {

                    new Delete()
                            .from(CartProduct.class)
                            .where("product_id=? AND instance=?", model.getProduct_id(),
                                    GlobalMethods.getResponse("instance"))
                            .execute();

                } else {

                    if(value>0){
                        // The available quantity is parsed as an int on every increase, so
                        // non-numeric text throws into the catch, which only refreshes the list.
                        if(propsed_number>Integer.parseInt(model.getProduct_available_qty())){
                            GlobalMethods.showToast(context, "Max. available quantity added.");

                        }else{
                            new Update(CartProduct.class)
                                    .set("product_qty=?", String.valueOf(propsed_number))
                                    .where("product_id=? AND instance=?", model.getProduct_id(),
                                            GlobalMethods.getResponse("instance"))
                                    .execute();
                        }
                    }else{
                        new Update(CartProduct.class)
                                .set("product_qty=?", String.valueOf(propsed_number))
                                .where("product_id=? AND instance=?", model.getProduct_id(),
                                        GlobalMethods.getResponse("instance"))
                                .execute();
                    }


                }

            } else {

                // The first add creates the row with the value as its quantity and copies the
                // product's display fields into it.
                new CartProduct(model.getProduct_id(), model.getProduct_name(),
                        model.getProduct_brand(), model.getProduct_size(),
                        model.getProduct_price(), String.valueOf(value),
                        model.getProduct_unit_name(), model.getProduct_image(),
                        GlobalMethods.getResponse("instance")).save();
            }

            // The whole list is rebound rather than one row, because each card reads its cart
            // state from the database while binding.
            notifyDataSetChanged();
            // The following cast requires the context to be a ProductsScreen; if it is not, it
            // throws into the catch after the database change has already been saved.
            updateCartSize();
            ((ProductsScreen)context).setCartCount();
        } catch (Exception e) {
            // Even after a failure the list is rebound, so the cards show whatever the database
            // now holds.
            notifyDataSetChanged();
        }
    }
    /**
     * Returns the stored quantity passed through an int parse, e.g. "03" gives "3"; a missing row,
     * a non-numeric quantity or a query error all give "0".
     */
    private String getCountInCart(Product model) {

        try {
            CartProduct product = new Select()
                    .from(CartProduct.class)
                    .where("product_id=? AND instance=?", model.getProduct_id(),
                            GlobalMethods.getResponse("instance"))
                    .executeSingle();
            if(product!=null){
                return String.valueOf(Integer.parseInt(product.getProduct_qty()));
            }

        } catch (Exception e) {
        }
        return "0";
    }
    public void updateCartSize() {

    }
}
