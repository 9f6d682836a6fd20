package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "CAROUSEL_PANEL".
 */
@Entity
public class CarouselPanelRecord {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Index
    private String messageId;

    @NotNull
    private String panelId;

    @NotNull
    private String body;

    @NotNull
    private String type;
    private String imageUrl;
    private String title;

    @Generated
    public CarouselPanelRecord() {
    }

    public CarouselPanelRecord(Long id) {
        this.id = id;
    }

    @Generated
    public CarouselPanelRecord(Long id, String messageId, String panelId, String body, String type, String imageUrl, String title) {
        this.id = id;
        this.messageId = messageId;
        this.panelId = panelId;
        this.body = body;
        this.type = type;
        this.imageUrl = imageUrl;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getMessageId() {
        return messageId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setMessageId(@NotNull String messageId) {
        this.messageId = messageId;
    }

    @NotNull
    public String getPanelId() {
        return panelId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPanelId(@NotNull String panelId) {
        this.panelId = panelId;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setBody(@NotNull String body) {
        this.body = body;
    }

    @NotNull
    public String getType() {
        return type;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setType(@NotNull String type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
