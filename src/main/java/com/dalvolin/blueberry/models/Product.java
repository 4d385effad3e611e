/*
 * Holds one product's fields as Strings, filled one by one through setters after the no-argument
 * constructor and read back through getters. No field is parsed or checked, so any of them stays
 * null until it is set. Identity rests on product_id alone, through equals and hashCode together.
 */
package com.dalvolin.blueberry.models;

import java.util.Objects;

/**
 * A product of a listing. Two products are equal when their ids are equal, so a product
 * already listed is not added again.
 */
public class Product {

    /**
     * This is the only field equals and hashCode read. Two products whose ids are both null count
     * as equal, since Objects.equals(null, null) is true.
     */
    private String product_id;
    private String product_name;
    private String product_brand;
    private String product_size;
    private String product_unit_name;
    private String product_image;
    /**
     * Price, MRP, available quantity and discount are kept as the text given. Arithmetic on them
     * needs parsing first, and parsing fails on empty or non-numeric text.
     */
    private String product_price;
    private String product_mrp;
    private String product_available_qty;
    private String product_discount;

    public Product() {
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

    public String getProduct_unit_name() {
        return product_unit_name;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getProduct_price() {
        return product_price;
    }

    public String getProduct_mrp() {
        return product_mrp;
    }

    public String getProduct_available_qty() {
        return product_available_qty;
    }

    public String getProduct_discount() {
        return product_discount;
    }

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

    public void setProduct_unit_name(String product_unit_name) {
        this.product_unit_name = product_unit_name;
    }

    public void setProduct_image(String product_image) {
        this.product_image = product_image;
    }

    public void setProduct_price(String product_price) {
        this.product_price = product_price;
    }

    public void setProduct_mrp(String product_mrp) {
        this.product_mrp = product_mrp;
    }

    public void setProduct_available_qty(String product_available_qty) {
        this.product_available_qty = product_available_qty;
    }

    public void setProduct_discount(String product_discount) {
        this.product_discount = product_discount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check uses instanceof, a subclass instance with the same id is equal too,
        // and null is never equal.
        if (!(o instanceof Product)) return false;
        return Objects.equals(product_id, ((Product) o).product_id);
    }

    @Override
    public int hashCode() {
        // This hashes the same field that equals compares, so hash-based sets and maps treat equal
        // products as one entry; a null id hashes to 0.
        return Objects.hashCode(product_id);
    }
}
