/*
 * Stores a subcategory with its parent category's id and name, all passed at once to the
 * constructor. There are no setters, so the values never change after construction.
 */
package com.dalvolin.blueberry.models;

/**
 * A subcategory with its parent category.
 */
public class SubCategory {

    private String sub_category_id;
    private String parent_category_id;
    private String sub_category_name;
    private String sub_category_image;
    private String parent_category_name;

    /**
     * All five arguments are Strings, so their order matters: sub id, parent id, sub name, image,
     * parent name. Swapping two of them still compiles.
     */
    public SubCategory(String sub_category_id, String parent_category_id, String sub_category_name, String sub_category_image, String parent_category_name) {
        this.sub_category_id = sub_category_id;
        this.parent_category_id = parent_category_id;
        this.sub_category_name = sub_category_name;
        this.sub_category_image = sub_category_image;
        this.parent_category_name = parent_category_name;
    }

    public String getSub_category_id() {
        return sub_category_id;
    }

    public String getParent_category_id() {
        return parent_category_id;
    }

    public String getSub_category_name() {
        return sub_category_name;
    }

    public String getSub_category_image() {
        return sub_category_image;
    }

    public String getParent_category_name() {
        return parent_category_name;
    }
}
