package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "PASSWORD_POLICY".
 */
@Entity
public class Preference {

    @Id(autoincrement = true)
    private Long id;

    @Unique
    private long updatedAt;
    private int count;
    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean archived;
    private boolean pinned;
    private int level;

    @Generated
    public Preference() {
    }

    public Preference(Long id) {
        this.id = id;
    }

    @Generated
    public Preference(Long id, long updatedAt, int count, boolean enabled, boolean visible, boolean locked, boolean archived, boolean pinned, int level) {
        this.id = id;
        this.updatedAt = updatedAt;
        this.count = count;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.archived = archived;
        this.pinned = pinned;
        this.level = level;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
