/*
 * Holds a notification entry's title, count and enabled flag, with a getter and setter per field.
 */
package com.pelsatix.messenger.dao;

public class NotificationState {

    private Long oid;

    private String title;

    /**
     * Primitive, starting at 0. No code here increments or bounds it, so any int, negatives
     * included, can be set.
     */
    private int count;

    private boolean enabled;

    public NotificationState() {
    }

    public Long getOid() {
        return oid;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public NotificationState(Long oid) {
        this.oid = oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Argument order is oid, title, count, enabled.
     */
    public NotificationState(Long oid, String title, int count, boolean enabled) {
        this.oid = oid;
        this.title = title;
        this.count = count;
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
