/*
 * Holds progress data for one upload: an offset, total and sent chunk counts, and paused and done
 * flags.
 */
package com.pelsatix.messenger.dao;

public class UploadState {

    private Long oid;

    /**
     * A long, so it can hold values beyond the int range used for the chunk counts.
     */
    private long offset;

    private boolean paused;

    private boolean done;

    private int totalChunks;

    /**
     * Not checked against totalChunks. Nothing here stops sentChunks from exceeding it or sets
     * done when the two match.
     */
    private int sentChunks;

    public UploadState() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public boolean isPaused() {
        return paused;
    }

    public Long getOid() {
        return oid;
    }

    public long getOffset() {
        return offset;
    }

    public UploadState(Long oid) {
        this.oid = oid;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
    }

    public boolean isDone() {
        return done;
    }

    public int getSentChunks() {
        return sentChunks;
    }

    /**
     * Argument order is oid, offset, paused, done, totalChunks, sentChunks.
     */
    public UploadState(Long oid, long offset, boolean paused, boolean done, int totalChunks, int sentChunks) {
        this.oid = oid;
        this.offset = offset;
        this.paused = paused;
        this.done = done;
        this.totalChunks = totalChunks;
        this.sentChunks = sentChunks;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setSentChunks(int sentChunks) {
        this.sentChunks = sentChunks;
    }

    // Other names callers use for the same columns.
    public boolean isEnabled() {
        // Returns paused, so it reads true exactly when paused is true and changes through
        // setPaused.
        return paused;
    }

}
