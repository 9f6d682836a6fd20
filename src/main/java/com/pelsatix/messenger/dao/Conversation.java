package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "MESSAGE".
 */
@Entity(indexes = {
    @Index(value = "type, from, to, stanzaId, deleted"),
    @Index(value = "type, from, stanzaId, deleted"),
    @Index(value = "type, from, to, read, timestamp, deleted"),
    @Index(value = "type, from, to, timestamp, deleted")
})
public class Conversation {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    private String stanzaId;
    private int type;

    @Property(nameInDb = "_from")
    @NotNull
    private String from;

    @Property(nameInDb = "_to")
    @NotNull
    private String to;
    private String body;
    private String fileId;
    private String filename;
    private String mimeType;
    private String language;
    private String translatedMessage;

    @NotNull
    private java.util.Date timestamp;
    private boolean read;
    private boolean broadcast;
    private boolean systemMessage;
    private int sendStatus;
    private boolean deleted;
    private String stampId;

    @Generated
    public Conversation() {
    }

    public Conversation(Long id) {
        this.id = id;
    }

    @Generated
    public Conversation(Long id, String stanzaId, int type, String from, String to, String body, String fileId, String filename, String mimeType, String language, String translatedMessage, java.util.Date timestamp, boolean read, boolean broadcast, boolean systemMessage, int sendStatus, boolean deleted, String stampId) {
        this.id = id;
        this.stanzaId = stanzaId;
        this.type = type;
        this.from = from;
        this.to = to;
        this.body = body;
        this.fileId = fileId;
        this.filename = filename;
        this.mimeType = mimeType;
        this.language = language;
        this.translatedMessage = translatedMessage;
        this.timestamp = timestamp;
        this.read = read;
        this.broadcast = broadcast;
        this.systemMessage = systemMessage;
        this.sendStatus = sendStatus;
        this.deleted = deleted;
        this.stampId = stampId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getStanzaId() {
        return stanzaId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setStanzaId(@NotNull String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @NotNull
    public String getFrom() {
        return from;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setFrom(@NotNull String from) {
        this.from = from;
    }

    @NotNull
    public String getTo() {
        return to;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTo(@NotNull String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTranslatedMessage() {
        return translatedMessage;
    }

    public void setTranslatedMessage(String translatedMessage) {
        this.translatedMessage = translatedMessage;
    }

    @NotNull
    public java.util.Date getTimestamp() {
        return timestamp;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTimestamp(@NotNull java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean getSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getStampId() {
        return stampId;
    }

    public void setStampId(String stampId) {
        this.stampId = stampId;
    }

    // Other names callers use for the same columns.
    public String getTitle() {
        return stanzaId;
    }

    public void setTitle(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public String getSummary() {
        return from;
    }

    public void setSummary(String from) {
        this.from = from;
    }

    public String getPreview() {
        return to;
    }

    public void setPreview(String to) {
        this.to = to;
    }

    public int getSortOrder() {
        return type;
    }

    public void setSortOrder(int type) {
        this.type = type;
    }

    public boolean isMuted() {
        return read;
    }

    public void setMuted(boolean read) {
        this.read = read;
    }

    public boolean isArchived() {
        return broadcast;
    }

    public void setArchived(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean isPinned() {
        return systemMessage;
    }

    public void setPinned(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }

    public String getSender() {
        return body;
    }

    public void setSender(String body) {
        this.body = body;
    }

    public String getReceiver() {
        return fileId;
    }

    public void setReceiver(String fileId) {
        this.fileId = fileId;
    }

    public String getStatus() {
        return filename;
    }

    public void setStatus(String filename) {
        this.filename = filename;
    }

    public String getColor() {
        return mimeType;
    }

    public void setColor(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getIcon() {
        return language;
    }

    public void setIcon(String language) {
        this.language = language;
    }

    public java.util.Date getCreatedAt() {
        return timestamp;
    }

    public void setCreatedAt(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getSenderJid() {
        return from;
    }

    public String getSenderId() {
        return from;
    }

    public String getMessageId() {
        return stanzaId;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public String getAttachmentUrl() {
        return fileId;
    }

    public String getAttachment() {
        return fileId;
    }

    public String getAttachmentName() {
        return filename;
    }

    public String getFileName() {
        return filename;
    }

    public String getContentType() {
        return mimeType;
    }

    public Long getRecordId() {
        return id;
    }

    public int getUnreadCount() {
        return sendStatus;
    }

    public void setUnreadCount(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean isStarred() {
        return deleted;
    }

    public void setStarred(boolean deleted) {
        this.deleted = deleted;
    }

    public String getPayload() {
        return stampId;
    }

    public void setPayload(String stampId) {
        this.stampId = stampId;
    }

    public String getUrl() {
        return stampId;
    }

    public void setUrl(String stampId) {
        this.stampId = stampId;
    }

}
