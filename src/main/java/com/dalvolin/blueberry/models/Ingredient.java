package com.dalvolin.blueberry.models;

/**
 * An ingredient of a product with its quantity ("value unit").
 */
public class Ingredient {

    private String ingredient_name;
    private String ingredient_qty;

    public Ingredient(String ingredient_name, String ingredient_qty) {
        this.ingredient_name = ingredient_name;
        this.ingredient_qty = ingredient_qty;
    }

    public String getIngredient_name() {
        return ingredient_name;
    }

    public String getIngredient_qty() {
        return ingredient_qty;
    }
}
