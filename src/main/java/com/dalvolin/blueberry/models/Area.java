/*
 * An immutable pair of area id and display name, both set only by the constructor.
 */
package com.dalvolin.blueberry.models;

/**
 * An area of a city.
 */
public class Area {

    private String area_id;
    private String area_name;

    public Area(String area_id, String area_name) {
        this.area_id = area_id;
        this.area_name = area_name;
    }

    public String getArea_id() {
        return area_id;
    }

    public String getArea_name() {
        return area_name;
    }
}
