/*
 * An ActiveAndroid Model holding the chosen place as four Strings, latitude and longitude
 * included, set only through the four-argument constructor. The no-arg constructor lets
 * ActiveAndroid create instances when it loads rows.
 */
package com.dalvolin.blueberry.models;

import com.activeandroid.Model;

/** The chosen delivery location. */
public class Location extends Model {

    private String address;
    private String location;
    private String latitude;
    private String longitude;

    public Location() {
    }

    public Location(String address, String location, String latitude, String longitude) {
        this.address = address;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
