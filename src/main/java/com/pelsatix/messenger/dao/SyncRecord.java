/*
 * Plain mutable holder for one record's 21 values, with no behavior beyond storing and returning
 * them. It has no validation, no defaults other than Java's, and no link between fields such as
 * status, syncState and retryCount. It can be built empty and filled by setters, built with only
 * its key, or built in one step with every field in declaration order.
 */
package com.pelsatix.messenger.dao;

import java.util.Date;

public class SyncRecord {

    /**
     * Boxed so that null can mean no key has been assigned yet. The no-argument constructor leaves
     * it null, while every int and boolean field starts at 0 or false.
     */
    private Long key;

    private String title;

    private int position;

    private int revision;

    private String description;

    private String path;

    private String token;

    private String checksum;

    private String uuid;

    private String mimeType;

    /**
     * Held by reference: the constructor and setter store the given Date object and the getter
     * returns that same object. Changing a Date after passing it in, or one obtained from
     * getUpdatedAt, therefore changes this record as well.
     */
    private Date updatedAt;

    private int status;

    private int retryCount;

    private int priority;

    private int syncState;

    private boolean pinned;

    private int sequence;

    private boolean muted;

    private boolean hidden;

    private boolean archived;

    private boolean readOnly;

    public SyncRecord() {
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getKey() {
        return this.key;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getPath() {
        return this.path;
    }

    public int getRevision() {
        return this.revision;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public int getSyncState() {
        return this.syncState;
    }

    public String getTitle() {
        return this.title;
    }

    public int getSequence() {
        return this.sequence;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public int getPosition() {
        return this.position;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Sets only key; the strings and updatedAt stay null and the numbers and flags stay 0 or
     * false.
     */
    public SyncRecord(Long key) {
        this.key = key;
    }

    public String getToken() {
        return this.token;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return this.description;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isArchived() {
        return this.archived;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Parameter order matches field declaration order, and each argument is stored as given. Many
     * neighbouring parameters share a type (runs of Strings, ints and booleans), so swapped
     * arguments still compile and callers must keep the order exact. For example, passing path and
     * token in each other's places yields a record whose getPath returns the token.
     */
    public SyncRecord(Long key, String title, int position, int revision,
            String description, String path, String token, String checksum,
            String uuid, String mimeType, Date updatedAt, int status,
            int retryCount, int priority, int syncState, boolean pinned, int sequence, boolean muted,
            boolean hidden, boolean archived, boolean readOnly) {
        this.key = key;
        this.title = title;
        this.position = position;
        this.revision = revision;
        this.description = description;
        this.path = path;
        this.token = token;
        this.checksum = checksum;
        this.uuid = uuid;
        this.mimeType = mimeType;
        this.updatedAt = updatedAt;
        this.status = status;
        this.retryCount = retryCount;
        this.priority = priority;
        this.syncState = syncState;
        this.pinned = pinned;
        this.sequence = sequence;
        this.muted = muted;
        this.hidden = hidden;
        this.archived = archived;
        this.readOnly = readOnly;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Stored as given; nothing in this class increments or bounds the count, so zero and negative
     * values are kept too.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
