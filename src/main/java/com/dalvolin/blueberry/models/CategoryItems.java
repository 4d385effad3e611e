/*
 * A mutable bean for a category row, filled through setters. containSubCategory is set separately
 * from the subcategory list and is not computed from it, so the caller must keep the two in step.
 * The getter returns the stored list itself, so changes made through it show up in this item.
 */
package com.dalvolin.blueberry.models;

import java.util.ArrayList;

/**
 * A category row of the shop list.
 */
public class CategoryItems {

    private String id;
    private String title;
    private String category_image;
    private String sorting;
    private ArrayList<SubCategory> subCategory;
    /**
     * Stays false until setContainSubCategory(true) is called.
     */
    private boolean containSubCategory;

    public CategoryItems() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory_image() {
        return category_image;
    }

    public String getSorting() {
        return sorting;
    }

    public ArrayList<SubCategory> getSubCategory() {
        return subCategory;
    }

    public boolean isContainSubCategory() {
        return containSubCategory;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory_image(String category_image) {
        this.category_image = category_image;
    }

    public void setSorting(String sorting) {
        this.sorting = sorting;
    }

    public void setSubCategory(ArrayList<SubCategory> subCategory) {
        this.subCategory = subCategory;
    }

    public void setContainSubCategory(boolean containSubCategory) {
        this.containSubCategory = containSubCategory;
    }
}
