/*
 * A mutable bean filled through setters after the no-arg constructor. equals and hashCode look
 * only at id, so two items with the same id count as the same item in sets and in list contains or
 * remove calls, even when their names or statuses differ.
 */
package com.dalvolin.blueberry.models;

import java.util.Objects;

/**
 * An address row of the address lists. Two items are equal when their ids are equal, so a
 * reload does not list an address twice.
 */
public class AddressItem {

    private String id;
    private String name;
    private String title;
    private String status;
    private String state_id;
    private String city_id;
    private String area_id;

    public AddressItem() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getState_id() {
        return state_id;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getArea_id() {
        return area_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setState_id(String state_id) {
        this.state_id = state_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public void setArea_id(String area_id) {
        this.area_id = area_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressItem)) return false;
        // Objects.equals treats two null ids as equal, so all items without an id match each
        // other.
        return Objects.equals(id, ((AddressItem) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals. A null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // The state, city and area ids are left out of this text.
        return "AddressItem{id=" + id + ", title=" + title + ", name=" + name + ", status=" + status + "}";
    }
}
