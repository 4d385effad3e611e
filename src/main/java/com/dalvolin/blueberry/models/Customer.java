/*
 * An ActiveAndroid Model for the logged-in customer, with values set only through the constructor.
 * SignUpManualyScreen deletes every row before saving a new one, which keeps a single customer in
 * the table.
 */
package com.dalvolin.blueberry.models;

import com.activeandroid.Model;

/** The logged-in customer; the first row is the current user. */
public class Customer extends Model {

    private String customer_id;
    private String title;
    private String first_name;
    private String last_name;
    private String email;
    private String mobile;

    public Customer() {
    }

    /**
     * Parameter order is id, title, first name, last name, email, mobile. The sign-up screen fills
     * the first and last names from the JSON keys "firstname" and "lastname".
     */
    public Customer(String customer_id, String title, String first_name, String last_name, String email, String mobile) {
        this.customer_id = customer_id;
        this.title = title;
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.mobile = mobile;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public String getTitle() {
        return title;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
