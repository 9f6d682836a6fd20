/*
 * Holds per-record read data: the last read id plus hidden, dirty and notified flags, each with a
 * plain getter and setter.
 */
package com.pelsatix.messenger.dao;

public class ReadState {

    private Long oid;

    /**
     * Primitive long, starting at 0 with the shorter constructors, so a stored 0 cannot be told
     * apart from a value that was never set.
     */
    private long lastReadId;

    private boolean hidden;

    private boolean dirty;

    private boolean notified;

    public ReadState() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Long getOid() {
        return oid;
    }

    public long getLastReadId() {
        return lastReadId;
    }

    public ReadState(Long oid) {
        this.oid = oid;
    }

    public void setLastReadId(long lastReadId) {
        this.lastReadId = lastReadId;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Argument order is oid, lastReadId, hidden, dirty, notified. The three booleans can be
     * swapped without a compile error.
     */
    public ReadState(Long oid, long lastReadId, boolean hidden, boolean dirty, boolean notified) {
        this.oid = oid;
        this.lastReadId = lastReadId;
        this.hidden = hidden;
        this.dirty = dirty;
        this.notified = notified;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

}
