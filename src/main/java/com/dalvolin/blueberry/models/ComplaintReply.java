/*
 * A mutable bean for one message of a complaint conversation, filled through setters that store
 * values without checking them. Because queued defaults to false, a message built from server data
 * counts as confirmed unless setQueued(true) is called.
 */
package com.dalvolin.blueberry.models;

/**
 * A message of a complaint conversation. msg_content is text or a Base64 image; queued marks a
 * reply not yet confirmed by the server.
 */
public class ComplaintReply {

    private String sender;
    private String date_added;
    private String msg_type;
    private String msg_content;
    private String msg_status;
    private boolean queued;

    public ComplaintReply() {
    }

    public String getSender() {
        return sender;
    }

    public String getDate_added() {
        return date_added;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public String getMsg_status() {
        return msg_status;
    }

    public boolean isQueued() {
        return queued;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public void setMsg_status(String msg_status) {
        this.msg_status = msg_status;
    }

    /**
     * Set this to true for a reply added on the device before the server has accepted it.
     */
    public void setQueued(boolean queued) {
        this.queued = queued;
    }
}
