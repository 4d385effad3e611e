package com.dalvolin.blueberry.models;

/**
 * A delivery time slot: its id, its label and "Available" or another status.
 */
public class TimeSlot {

    private String time_slot_id;
    private String time_slot;
    private String status;

    public TimeSlot(String time_slot_id, String time_slot, String status) {
        this.time_slot_id = time_slot_id;
        this.time_slot = time_slot;
        this.status = status;
    }

    public String getTime_slot_id() {
        return time_slot_id;
    }

    public String getTime_slot() {
        return time_slot;
    }

    public String getStatus() {
        return status;
    }
}
