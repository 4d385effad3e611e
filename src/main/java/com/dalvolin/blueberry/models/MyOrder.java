/*
 * A mutable bean for one order in the history, filled field by field through setters after the
 * no-arg constructor. Every one of its 21 values is a String kept as the server sent it, amounts
 * and dates included. Any field whose setter is not called stays null.
 */
package com.dalvolin.blueberry.models;

/**
 * An order of the customer's order history.
 */
public class MyOrder {

    private String order_id;
    private String order_type;
    private String invoice_no;
    private String order_split;
    private String customer_id;
    private String customer_name;
    private String customer_mobile;
    private String customer_email;
    private String payment_type;
    private String payment_transaction_id;
    /**
     * Kept as text, so sorting totals as Strings puts "9.5" after "10.0". Parse the value before
     * comparing or adding.
     */
    private String total_amount;
    /**
     * The currency is stored apart from total_amount, so the amount text carries no currency of
     * its own.
     */
    private String currency_id;
    private String currency_code;
    /**
     * The status id and status name are set separately, and nothing here keeps them consistent.
     */
    private String status_id;
    private String status_name;
    private String date_added;
    private String date_modify;
    /**
     * The delivery date and time are separate Strings, and either may be null when only one setter
     * was called.
     */
    private String delivery_date;
    private String delivery_time;
    private String complete_date;
    private String complete_time;

    public MyOrder() {
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getOrder_type() {
        return order_type;
    }

    public String getInvoice_no() {
        return invoice_no;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public String getStatus_name() {
        return status_name;
    }

    public String getDate_added() {
        return date_added;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public String getDelivery_time() {
        return delivery_time;
    }

    /**
     * Like every setter in this class, it stores its argument without any check.
     */
    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setOrder_type(String order_type) {
        this.order_type = order_type;
    }

    public void setInvoice_no(String invoice_no) {
        this.invoice_no = invoice_no;
    }

    public void setOrder_split(String order_split) {
        this.order_split = order_split;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public void setCustomer_mobile(String customer_mobile) {
        this.customer_mobile = customer_mobile;
    }

    public void setCustomer_email(String customer_email) {
        this.customer_email = customer_email;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    public void setPayment_transaction_id(String payment_transaction_id) {
        this.payment_transaction_id = payment_transaction_id;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }

    public void setCurrency_id(String currency_id) {
        this.currency_id = currency_id;
    }

    public void setCurrency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    public void setStatus_id(String status_id) {
        this.status_id = status_id;
    }

    public void setStatus_name(String status_name) {
        this.status_name = status_name;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public void setDate_modify(String date_modify) {
        this.date_modify = date_modify;
    }

    public void setDelivery_date(String delivery_date) {
        this.delivery_date = delivery_date;
    }

    public void setDelivery_time(String delivery_time) {
        this.delivery_time = delivery_time;
    }

    public void setComplete_date(String complete_date) {
        this.complete_date = complete_date;
    }

    public void setComplete_time(String complete_time) {
        this.complete_time = complete_time;
    }
}
