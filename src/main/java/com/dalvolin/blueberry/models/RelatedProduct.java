/*
 * Carries a related product's id, name and image as Strings, filled through setters after the
 * no-argument constructor. It defines no equals, so two instances with the same id stay distinct.
 */
package com.dalvolin.blueberry.models;

/**
 * A product shown under "related products".
 */
public class RelatedProduct {

    private String product_id;
    private String product_name;
    private String image;

    public RelatedProduct() {
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getImage() {
        return image;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
