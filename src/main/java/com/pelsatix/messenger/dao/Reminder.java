package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "FILE_RELATION_THUMBNAIL".
 */
@Entity
public class Reminder {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Unique
    private String title;
    private int count;

    @NotNull
    private java.util.Date timestamp;

    @NotNull
    @Unique
    private String note;

    @NotNull
    private String tag;

    @Generated
    public Reminder() {
    }

    public Reminder(Long id) {
        this.id = id;
    }

    @Generated
    public Reminder(Long id, String title, int count, java.util.Date timestamp, String note, String tag) {
        this.id = id;
        this.title = title;
        this.count = count;
        this.timestamp = timestamp;
        this.note = note;
        this.tag = tag;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @NotNull
    public java.util.Date getTimestamp() {
        return timestamp;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTimestamp(@NotNull java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    @NotNull
    public String getNote() {
        return note;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setNote(@NotNull String note) {
        this.note = note;
    }

    @NotNull
    public String getTag() {
        return tag;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTag(@NotNull String tag) {
        this.tag = tag;
    }

    // Other names callers use for the same columns.
    public String getFileId() {
        return note;
    }

}
