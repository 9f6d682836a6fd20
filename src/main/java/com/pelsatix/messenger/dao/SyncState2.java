package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "FILE_POLICY".
 */
@Entity
public class SyncState2 {

    @Id(autoincrement = true)
    private Long id;

    @Unique
    private long timestamp;
    private boolean dirty;
    private boolean synced;
    private int limitCount;
    private int attempts;
    private Boolean pinned;

    @Generated
    public SyncState2() {
    }

    public SyncState2(Long id) {
        this.id = id;
    }

    @Generated
    public SyncState2(Long id, long timestamp, boolean dirty, boolean synced, int limitCount, int attempts, Boolean pinned) {
        this.id = id;
        this.timestamp = timestamp;
        this.dirty = dirty;
        this.synced = synced;
        this.limitCount = limitCount;
        this.attempts = attempts;
        this.pinned = pinned;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    // Other names callers use for the same columns.
    public boolean isSendingEnabled() {
        return dirty;
    }

    public int getMaxSizeKb() {
        return attempts;
    }

    public boolean isPresenceSyncEnabled() {
        return synced;
    }

    /**
     * The column is nullable; no value reads as false.
     */
    public boolean isHistoryEnabled() {
        return Boolean.TRUE.equals(pinned);
    }

}
