/*
 * Holds one named setting with an enabled flag and an int limit.
 */
package com.pelsatix.messenger.dao;

public class Setting {

    private Long oid;

    private String name;

    /**
     * Starts false unless the full constructor or setEnabled sets it.
     */
    private boolean enabled;

    /**
     * Primitive, starting at 0 with the shorter constructors. Nothing here treats 0 or negative
     * values specially.
     */
    private int limit;

    public Setting() {
    }

    public Long getOid() {
        return oid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLimit() {
        return limit;
    }

    public String getName() {
        return name;
    }

    public Setting(Long oid) {
        this.oid = oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Argument order is oid, name, enabled, limit.
     */
    public Setting(Long oid, String name, boolean enabled, int limit) {
        this.oid = oid;
        this.name = name;
        this.enabled = enabled;
        this.limit = limit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

}
