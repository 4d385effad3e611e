/*
 * A mutable bean for one complaint row, filled through setters after the no-arg constructor. Every
 * value, the date included, is stored as a plain String without parsing.
 */
package com.dalvolin.blueberry.models;

/**
 * A complaint of an order. The status is never set.
 */
public class Complaint {

    private String id;
    private String date;
    private String subject;
    private String subject_id;
    private String status;

    public Complaint() {
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getSubject() {
        return subject;
    }

    public String getSubject_id() {
        return subject_id;
    }

    public String getStatus() {
        return status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSubject_id(String subject_id) {
        this.subject_id = subject_id;
    }
}
