/*
 * Holds one message's content and delivery data: body, subject, sender, recipient, media path,
 * attachment, status, timestamp, read and starred flags, and a retry count. Every field is set and
 * read as given. Nothing here parses the timestamp or moves status between values.
 */
package com.pelsatix.messenger.dao;

public class MessageRecord {

    private Long oid;

    private String body;

    private String subject;

    private String sender;

    private String recipient;

    private String mediaPath;

    /**
     * Primitive int, starting at 0 with the shorter constructors. The meaning of each value is not
     * defined in this class.
     */
    private int status;

    /**
     * Kept as a String, not a number or Date, so any parsing into a time is left to callers.
     */
    private String timestamp;

    private String attachment;

    /**
     * read, starred and retryCount are boxed and start null. The flags can therefore be null,
     * false or true, and the count can be null or a number.
     */
    private Boolean read;

    private Boolean starred;

    private Integer retryCount;

    public MessageRecord() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getBody() {
        return body;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getSender() {
        return sender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getAttachment() {
        return attachment;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public String getSubject() {
        return subject;
    }

    public int getStatus() {
        return status;
    }

    public MessageRecord(Long oid) {
        this.oid = oid;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns Boolean, not boolean. Using the result directly in an if throws NullPointerException
     * while read is null.
     */
    public Boolean isRead() {
        return read;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public Boolean isStarred() {
        return starred;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    /**
     * Twelve arguments in field order. status is an int and retryCount an Integer, so passing one
     * in the other's place still compiles through boxing.
     */
    public MessageRecord(Long oid, String body, String subject, String sender, String recipient, String mediaPath, int status, String timestamp, String attachment, Boolean read, Boolean starred, Integer retryCount) {
        this.oid = oid;
        this.body = body;
        this.subject = subject;
        this.sender = sender;
        this.recipient = recipient;
        this.mediaPath = mediaPath;
        this.status = status;
        this.timestamp = timestamp;
        this.attachment = attachment;
        this.read = read;
        this.starred = starred;
        this.retryCount = retryCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

}
