package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "URL_METADATA".
 */
@Entity
public class Document {

    @Id
    private String uid;
    private String title;
    private String author;
    private String summary;
    private String language;
    private byte[] thumbnail;
    private byte[] content;

    @NotNull
    private java.util.Date updatedAt;

    @Generated
    public Document() {
    }

    public Document(String uid) {
        this.uid = uid;
    }

    @Generated
    public Document(String uid, String title, String author, String summary, String language, byte[] thumbnail, byte[] content, java.util.Date updatedAt) {
        this.uid = uid;
        this.title = title;
        this.author = author;
        this.summary = summary;
        this.language = language;
        this.thumbnail = thumbnail;
        this.content = content;
        this.updatedAt = updatedAt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @NotNull
    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setUpdatedAt(@NotNull java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    // Other names callers use for the same columns.
    public String getContentType() {
        return title;
    }

}
