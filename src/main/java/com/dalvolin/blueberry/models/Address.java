/*
 * Holds one saved address exactly as the server sent it, with every value, ids and coordinates
 * included, kept as a String. All fields are set once in the constructor and there are no setters,
 * so an instance never changes after it is built.
 */
package com.dalvolin.blueberry.models;

/**
 * A saved delivery address as listed by the server.
 */
public class Address {

    private String address_id;
    private String address;
    private String is_default;
    private String country;
    private String state;
    private String city;
    private String area;
    private String paci_number;
    private String latitude;
    private String longitude;
    private String city_id;
    private String area_id;

    /**
     * Twelve String parameters in a row mean two swapped arguments still compile. The order is id,
     * address text, default flag, country, state, city, area, paci number, latitude, longitude,
     * city id and area id.
     */
    public Address(String address_id, String address, String is_default, String country, String state, String city, String area, String paci_number, String latitude, String longitude, String city_id, String area_id) {
        this.address_id = address_id;
        this.address = address;
        this.is_default = is_default;
        this.country = country;
        this.state = state;
        this.city = city;
        this.area = area;
        this.paci_number = paci_number;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city_id = city_id;
        this.area_id = area_id;
    }

    public String getAddress_id() {
        return address_id;
    }

    /**
     * Returns the address text field; the getter's name differs from the field it reads.
     */
    public String getAddress_name() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getArea_id() {
        return area_id;
    }
}
