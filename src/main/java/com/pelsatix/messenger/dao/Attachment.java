package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "STAMP_SET".
 */
@Entity
public class Attachment {

    @Id
    @NotNull
    private String name;

    @NotNull
    private String text;
    private int width;
    private int height;

    @NotNull
    private byte[] data;

    @NotNull
    private java.util.Date createdAt;
    private boolean read;

    @Generated
    public Attachment() {
    }

    public Attachment(String name) {
        this.name = name;
    }

    @Generated
    public Attachment(String name, String text, int width, int height, byte[] data, java.util.Date createdAt, boolean read) {
        this.name = name;
        this.text = text;
        this.width = width;
        this.height = height;
        this.data = data;
        this.createdAt = createdAt;
        this.read = read;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getText() {
        return text;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setText(@NotNull String text) {
        this.text = text;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @NotNull
    public byte[] getData() {
        return data;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setData(@NotNull byte[] data) {
        this.data = data;
    }

    @NotNull
    public java.util.Date getCreatedAt() {
        return createdAt;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setCreatedAt(@NotNull java.util.Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

}
