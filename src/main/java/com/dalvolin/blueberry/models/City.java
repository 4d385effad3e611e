/*
 * An immutable city record whose area_list is kept as unparsed JSON text, so callers must parse it
 * themselves to get the areas.
 */
package com.dalvolin.blueberry.models;

/**
 * A city with its areas as a raw JSON String.
 */
public class City {

    private String city_id;
    private String city_name;
    private String area_list;

    public City(String city_id, String city_name, String area_list) {
        this.city_id = city_id;
        this.city_name = city_name;
        this.area_list = area_list;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getArea_list() {
        return area_list;
    }
}
