package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "USER".
 */
@Entity
public class Message2 {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Unique
    private String senderName;

    @NotNull
    private String recipientName;
    private String body;

    @NotNull
    private String subject;

    @NotNull
    private String preview;
    private String folder;
    private String status;
    private String label;
    private int presence;
    private boolean read;
    private boolean starred;
    private Integer colorIndex;

    @Generated
    public Message2() {
    }

    public Message2(Long id) {
        this.id = id;
    }

    @Generated
    public Message2(Long id, String senderName, String recipientName, String body, String subject, String preview, String folder, String status, String label, int presence, boolean read, boolean starred, Integer colorIndex) {
        this.id = id;
        this.senderName = senderName;
        this.recipientName = recipientName;
        this.body = body;
        this.subject = subject;
        this.preview = preview;
        this.folder = folder;
        this.status = status;
        this.label = label;
        this.presence = presence;
        this.read = read;
        this.starred = starred;
        this.colorIndex = colorIndex;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getSenderName() {
        return senderName;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSenderName(@NotNull String senderName) {
        this.senderName = senderName;
    }

    @NotNull
    public String getRecipientName() {
        return recipientName;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setRecipientName(@NotNull String recipientName) {
        this.recipientName = recipientName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @NotNull
    public String getSubject() {
        return subject;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSubject(@NotNull String subject) {
        this.subject = subject;
    }

    @NotNull
    public String getPreview() {
        return preview;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPreview(@NotNull String preview) {
        this.preview = preview;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPresence() {
        return presence;
    }

    public void setPresence(int presence) {
        this.presence = presence;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public Integer getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(Integer colorIndex) {
        this.colorIndex = colorIndex;
    }

    // Other names callers use for the same columns.
    public String getOrganizationId() {
        return folder;
    }

    public int getPriority() {
        return presence;
    }

    public void setJid(String senderName) {
        this.senderName = senderName;
    }

    public String getJid() {
        return senderName;
    }

    public String getImageId() {
        return senderName;
    }

    public void setName(String subject) {
        this.subject = subject;
    }

    public String getName() {
        return subject;
    }

    public void setKana(String preview) {
        this.preview = preview;
    }

    public String getKana() {
        return preview;
    }

    public void setOrganizationId(String folder) {
        this.folder = folder;
    }

    public void setTitle(String label) {
        this.label = label;
    }

    public String getTitle() {
        return label;
    }

    public void setBot(boolean starred) {
        this.starred = starred;
    }

    public boolean isBot() {
        return starred;
    }

    public String getUserId() {
        return recipientName;
    }

    public String getOrganizationName() {
        return status;
    }

    public String getUniqueKey() {
        return body;
    }

    public boolean isActive() {
        return read;
    }

}
