/*
 * Mutable holder for an organization's id, name and admin and selected flags, plus a static helper
 * that picks the selected one from a list.
 */
package com.pelsatix.messenger.smack.model;

import java.util.List;

public final class Organization {

    private String id;

    private String name;

    private boolean admin;

    private boolean selected;

    /**
     * Returns the first organization whose selected flag is true, so the earliest wins if several
     * are selected; an empty list gives null and a null list throws NullPointerException.
     */
    public static Organization findSelected(List<Organization> organizations) {
        for (Organization organization : organizations) {
            if (organization.isSelected()) {
                return organization;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
