package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "FILE_RELATION".
 */
@Entity
public class FileRelation {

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
    private String location;

    @NotNull
    private String description;

    @Generated
    public FileRelation() {
    }

    public FileRelation(Long id) {
        this.id = id;
    }

    @Generated
    public FileRelation(Long id, String title, int count, java.util.Date timestamp, String location, String description) {
        this.id = id;
        this.title = title;
        this.count = count;
        this.timestamp = timestamp;
        this.location = location;
        this.description = description;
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
    public String getLocation() {
        return location;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setLocation(@NotNull String location) {
        this.location = location;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDescription(@NotNull String description) {
        this.description = description;
    }

}
