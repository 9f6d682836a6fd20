package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "PELSATIX_JOINT_POLICY".
 */
@Entity
public class SyncState {

    @Id(autoincrement = true)
    private Long id;

    @Unique
    private long updatedAt;
    private boolean enabled;

    @Generated
    public SyncState() {
    }

    public SyncState(Long id) {
        this.id = id;
    }

    @Generated
    public SyncState(Long id, long updatedAt, boolean enabled) {
        this.id = id;
        this.updatedAt = updatedAt;
        this.enabled = enabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
