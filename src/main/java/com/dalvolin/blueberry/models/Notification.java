/*
 * An ActiveAndroid Model for one stored push message, set only through the six-argument
 * constructor. With no setters, "read" can only change by constructing a new Notification with the
 * new value. The time is kept as a String, so ordering messages by time needs parsing.
 */
package com.dalvolin.blueberry.models;

import com.activeandroid.Model;

/** Local copy of a received push message; "read" is "no" or "yes". */
public class Notification extends Model {

    private String notification_id;
    private String notification_title;
    private String notification_text;
    private String notification_time;
    private String image_path;
    private String read;

    public Notification() {
    }

    /**
     * Six String parameters in a row: id, title, text, time, image path and read flag.
     */
    public Notification(String notification_id, String notification_title, String notification_text, String notification_time, String image_path, String read) {
        this.notification_id = notification_id;
        this.notification_title = notification_title;
        this.notification_text = notification_text;
        this.notification_time = notification_time;
        this.image_path = image_path;
        this.read = read;
    }

    public String getNotification_id() {
        return notification_id;
    }

    public String getNotification_title() {
        return notification_title;
    }

    public String getNotification_text() {
        return notification_text;
    }

    public String getNotification_time() {
        return notification_time;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getRead() {
        return read;
    }
}
