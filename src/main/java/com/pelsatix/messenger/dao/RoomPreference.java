/*
 * Plain bean holding muted, pinned and hidden display flags for one room id. Every value is stored
 * as given.
 */
package com.pelsatix.messenger.dao;

public class RoomPreference {

    private Long roomId;
    /**
     * These are primitive flags that start as false, so the no-argument and one-argument
     * constructors give a room that is not muted, not pinned and not hidden.
     */
    private boolean muted;
    private boolean pinned;
    private boolean hidden;

    public RoomPreference() {
    }


    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public Long getRoomId() {
        return roomId;
    }


    public boolean isPinned() {
        return pinned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public RoomPreference(Long roomId) {
        this.roomId = roomId;
    }

    public boolean isMuted() {
        return muted;
    }


    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public RoomPreference(Long roomId, boolean muted, boolean pinned, boolean hidden) {
        this.roomId = roomId;
        this.muted = muted;
        this.pinned = pinned;
        this.hidden = hidden;
    }

    // Other names callers use for the same columns.
    public boolean isAllowed() {
        // Reads the muted field, so isAllowed and isMuted always return the same value.
        return muted;
    }
}
