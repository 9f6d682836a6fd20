package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "TAGGED_MESSAGE".
 */
@Entity
public class MailMessage {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Index
    private String subject;

    @NotNull
    private String body;

    @NotNull
    private String sender;

    @NotNull
    private String recipient;

    @NotNull
    private String folder;
    private String label;
    private Boolean important;
    private String threadId;
    private String mimeType;

    @NotNull
    private java.util.Date receivedAt;

    @NotNull
    private String uri;
    private Boolean seen;
    private Boolean deleted;

    @Generated
    public MailMessage() {
    }

    public MailMessage(Long id) {
        this.id = id;
    }

    @Generated
    public MailMessage(Long id, String subject, String body, String sender, String recipient, String folder, String label, Boolean important, String threadId, String mimeType, java.util.Date receivedAt, String uri, Boolean seen, Boolean deleted) {
        this.id = id;
        this.subject = subject;
        this.body = body;
        this.sender = sender;
        this.recipient = recipient;
        this.folder = folder;
        this.label = label;
        this.important = important;
        this.threadId = threadId;
        this.mimeType = mimeType;
        this.receivedAt = receivedAt;
        this.uri = uri;
        this.seen = seen;
        this.deleted = deleted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
    public String getBody() {
        return body;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setBody(@NotNull String body) {
        this.body = body;
    }

    @NotNull
    public String getSender() {
        return sender;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSender(@NotNull String sender) {
        this.sender = sender;
    }

    @NotNull
    public String getRecipient() {
        return recipient;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setRecipient(@NotNull String recipient) {
        this.recipient = recipient;
    }

    @NotNull
    public String getFolder() {
        return folder;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setFolder(@NotNull String folder) {
        this.folder = folder;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getImportant() {
        return important;
    }

    public void setImportant(Boolean important) {
        this.important = important;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @NotNull
    public java.util.Date getReceivedAt() {
        return receivedAt;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setReceivedAt(@NotNull java.util.Date receivedAt) {
        this.receivedAt = receivedAt;
    }

    @NotNull
    public String getUri() {
        return uri;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setUri(@NotNull String uri) {
        this.uri = uri;
    }

    public Boolean getSeen() {
        return seen;
    }

    public void setSeen(Boolean seen) {
        this.seen = seen;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    // Other names callers use for the same columns.
    public Long getRecordId() {
        return id;
    }

}
