/*
 * Holds the display data for one conversation entry: title, last message, preview, draft, peer
 * oid, unread count, avatar URL, and pinned and muted flags. Every field has a plain getter and
 * setter, and nothing is derived or checked, so callers keep these values consistent themselves.
 */
package com.pelsatix.messenger.dao;

public class Conversation3 {

    private Long oid;

    private String title;

    private String lastMessage;

    /**
     * Stored as a String, unlike this record's own Long oid, so the two are not keys of the same
     * type.
     */
    private String peerOid;

    private String preview;

    private String draft;

    /**
     * Primitive, so it starts at 0. setUnreadCount accepts any int, negative values included.
     */
    private int unreadCount;

    private String avatarUrl;

    /**
     * pinned and muted are primitive and start false when the two shorter constructors are used.
     */
    private boolean pinned;

    private boolean muted;

    public Conversation3() {
    }

    public Long getOid() {
        return oid;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getPreview() {
        return preview;
    }

    public String getPeerOid() {
        return peerOid;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getDraft() {
        return draft;
    }

    public Conversation3(Long oid) {
        this.oid = oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setPeerOid(String peerOid) {
        this.peerOid = peerOid;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Ten arguments in field order. Five Strings come in a row after oid (title, lastMessage,
     * peerOid, preview, draft), so swapping any of them compiles without error.
     */
    public Conversation3(Long oid, String title, String lastMessage, String peerOid, String preview, String draft, int unreadCount, String avatarUrl, boolean pinned, boolean muted) {
        this.oid = oid;
        this.title = title;
        this.lastMessage = lastMessage;
        this.peerOid = peerOid;
        this.preview = preview;
        this.draft = draft;
        this.unreadCount = unreadCount;
        this.avatarUrl = avatarUrl;
        this.pinned = pinned;
        this.muted = muted;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

}
