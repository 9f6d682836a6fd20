/*
 * Holds one task's label, last update time and four status flags: running, completed, cancelled
 * and failed.
 */
package com.pelsatix.messenger.dao;

public class Task {

    private Long oid;

    /**
     * A primitive long starting at 0. Its unit is not set by this class.
     */
    private long lastUpdated;

    /**
     * The four flags are independent booleans, and no setter clears the others. A task can
     * therefore read as both running and completed unless callers reset them.
     */
    private boolean running;

    private String label;

    private boolean completed;

    private boolean cancelled;

    private boolean failed;

    public Task() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public boolean isRunning() {
        return running;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getLabel() {
        return label;
    }

    public Task(Long oid) {
        this.oid = oid;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Argument order is oid, lastUpdated, running, label, completed, cancelled, failed. The label
     * String sits between the booleans.
     */
    public Task(Long oid, long lastUpdated, boolean running, String label, boolean completed, boolean cancelled, boolean failed) {
        this.oid = oid;
        this.lastUpdated = lastUpdated;
        this.running = running;
        this.label = label;
        this.completed = completed;
        this.cancelled = cancelled;
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

}
