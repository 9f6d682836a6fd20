/*
 * Plain mutable holder for a titled, described group of SafetyChoice items with an id; nothing
 * here validates or copies the values.
 */
package com.pelsatix.messenger.view.safety;

import java.util.List;

public class SafetyGroup {
    private String title;
    private String id;
    private List<SafetyChoice> items;
    private String description;

    public SafetyGroup(String title, String id, List<SafetyChoice> items, String description) {
        this.title = title;
        this.id = id;
        // The list is stored as passed, and getItems returns that same reference, so changes the
        // caller makes to it show through this object.
        this.items = items;
        this.description = description;
    }

    public void setItems(List<SafetyChoice> items) {
        this.items = items;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<SafetyChoice> getItems() {
        return items;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
