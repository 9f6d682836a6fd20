package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "SUBJECT".
 */
@Entity
public class Chat {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Index
    private String title;

    @NotNull
    private String subtitle;
    private String ownerId;

    @NotNull
    @Index
    private java.util.Date createdAt;
    private boolean pinned;

    @Generated
    public Chat() {
    }

    public Chat(Long id) {
        this.id = id;
    }

    @Generated
    public Chat(Long id, String title, String subtitle, String ownerId, java.util.Date createdAt, boolean pinned) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.ownerId = ownerId;
        this.createdAt = createdAt;
        this.pinned = pinned;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getSubtitle() {
        return subtitle;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSubtitle(@NotNull String subtitle) {
        this.subtitle = subtitle;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @NotNull
    public java.util.Date getCreatedAt() {
        return createdAt;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setCreatedAt(@NotNull java.util.Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    // Other names callers use for the same columns.
    public String getJid() {
        return title;
    }

    public String getName() {
        return subtitle;
    }

    public java.util.Date getTimestamp() {
        return createdAt;
    }

    public String getLastMessage() {
        return ownerId;
    }

    public boolean isDeleted() {
        return pinned;
    }

    public Long getRecordId() {
        return id;
    }

}
