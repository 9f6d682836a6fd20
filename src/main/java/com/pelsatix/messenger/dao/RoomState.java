/*
 * Plain bean for a room's state: a last-read time plus starred, pinned and hidden flags. It also
 * has three alias getters that read the same fields under other names.
 */
package com.pelsatix.messenger.dao;

public class RoomState {

    private Long roomId;
    /**
     * This is a primitive long, so it is 0 unless the full constructor or setLastReadTime sets it.
     * The same goes for the flags, which start as false.
     */
    private long lastReadTime;
    private boolean starred;
    private boolean pinned;
    private boolean hidden;

    public RoomState() {
    }

    public Long getRoomId() {
        return roomId;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }


    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isStarred() {
        return starred;
    }

    public RoomState(Long roomId) {
        this.roomId = roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public RoomState(Long roomId, long lastReadTime, boolean starred, boolean pinned, boolean hidden) {
        this.roomId = roomId;
        this.lastReadTime = lastReadTime;
        this.starred = starred;
        this.pinned = pinned;
        this.hidden = hidden;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    // Other names callers use for the same columns.
    public boolean isEnabled() {
        // Returns the starred field, so isEnabled and isStarred always agree.
        return starred;
    }

    /**
     * Returns the hidden field, so isSyncEnabled and isHidden always agree.
     */
    public boolean isSyncEnabled() {
        return hidden;
    }

    /**
     * Returns the pinned field, so isAutoLock and isPinned always agree.
     */
    public boolean isAutoLock() {
        return pinned;
    }

}
