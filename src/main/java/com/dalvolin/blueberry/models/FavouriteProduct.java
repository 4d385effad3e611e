/*
 * An ActiveAndroid Model for one favourite product. It has the same product values as a cart line
 * but no shopping instance, so a favourite is not tied to any one instance. All values are
 * Strings. The no-arg constructor plus the setters let a row be filled one field at a time, while
 * the quantity can be set only through the full constructor.
 */
package com.dalvolin.blueberry.models;

import com.activeandroid.Model;

/** A favourite product. */
public class FavouriteProduct extends Model {

    private String product_id;
    private String product_name;
    private String product_brand;
    private String product_size;
    private String product_price;
    private String product_qty;
    private String product_unit_name;
    private String product_image_url;

    public FavouriteProduct() {
    }

    /**
     * Eight String parameters in a row, in the same order as CartProduct's constructor without its
     * final instance argument.
     */
    public FavouriteProduct(String product_id, String product_name, String product_brand, String product_size, String product_price, String product_qty, String product_unit_name, String product_image_url) {
        this.product_id = product_id;
        this.product_name = product_name;
        this.product_brand = product_brand;
        this.product_size = product_size;
        this.product_price = product_price;
        this.product_qty = product_qty;
        this.product_unit_name = product_unit_name;
        this.product_image_url = product_image_url;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_brand() {
        return product_brand;
    }

    public String getProduct_size() {
        return product_size;
    }

    public String getProduct_price() {
        return product_price;
    }

    public String getProduct_unit_name() {
        return product_unit_name;
    }

    public String getProduct_image_url() {
        return product_image_url;
    }

    /**
     * Nothing in this class checks for duplicates, so two rows may hold the same product id.
     */
    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public void setProduct_brand(String product_brand) {
        this.product_brand = product_brand;
    }

    public void setProduct_size(String product_size) {
        this.product_size = product_size;
    }

    public void setProduct_price(String product_price) {
        this.product_price = product_price;
    }

    public void setProduct_unit_name(String product_unit_name) {
        this.product_unit_name = product_unit_name;
    }

    public void setProduct_image_url(String product_image_url) {
        this.product_image_url = product_image_url;
    }
}
