package com.dalvolin.blueberry.models;

/**
 * A product category with its product count and its subcategories as a JSON object String
 * ({id: {name, image}}).
 */
public class Category {

    private String category_id;
    private String name;
    private String image;
    private String product_count;
    private String subCategories;

    public Category(String category_id, String name, String image, String product_count, String subCategories) {
        this.category_id = category_id;
        this.name = name;
        this.image = image;
        this.product_count = product_count;
        this.subCategories = subCategories;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    public String getProduct_count() {
        return product_count;
    }

    public String getSubCategories() {
        return subCategories;
    }
}
