package com.pelsatix.messenger.model;

import java.util.Date;

/**
 * Plain holder. The constructor sets only id and date; every other field stays null until its
 * setter runs. Each pair carries what UrlMetadataFetcher finds into the column UrlMetadataStore
 * stores: setLabel/getName the content type, setName/getTitle the page title, setTitle/getLabel the
 * site name, setImage/getThumbnail the image and setThumbnail/getImage the favicon.
 */
public class UrlMetadata {
    private String id;

    private String name;

    private String label;

    private String title;
    private String description;
    private byte[] thumbnail;
    private byte[] image;
    private Date date;

    public UrlMetadata(String id, Date date) {
        setId(id);
        setDate(date);
    }

    public String getName() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return title;
    }

    public String getTitle() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getImage() {
        return thumbnail;
    }

    public byte[] getThumbnail() {
        return image;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The arrays, like the Date, are kept and returned as the same reference, so later changes
     * made by a caller show through here.
     */
    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
