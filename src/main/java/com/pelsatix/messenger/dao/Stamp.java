/*
 * Plain bean that summarises one talk: its JID and display name, a message body, an unread count,
 * a sent time and thumbnail bytes. Values are stored and returned as given.
 */
package com.pelsatix.messenger.dao;

import java.util.Date;

public class Stamp {
    private String talkJid;
    private String body;
    private String talkName;
    /**
     * This is a boxed Integer, so it stays null until it is set rather than defaulting to 0.
     */
    private Integer unreadCount;
    private Date sentAt;
    private byte[] thumbnail;

    public Stamp() {
    }

    public void setTalkName(String talkName) {
        this.talkName = talkName;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTalkJid(String talkJid) {
        this.talkJid = talkJid;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public String getBody() {
        return body;
    }

    public String getTalkJid() {
        return talkJid;
    }

    /**
     * Sets only the JID. Every other field, including the unread count and the thumbnail, stays
     * null.
     */
    public Stamp(String talkJid) {
        this.talkJid = talkJid;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getTalkName() {
        return talkName;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }


    public Stamp(String talkJid, String body, String talkName, Integer unreadCount, Date sentAt, byte[] thumbnail) {
        this.talkJid = talkJid;
        this.body = body;
        this.talkName = talkName;
        this.unreadCount = unreadCount;
        this.sentAt = sentAt;
        this.thumbnail = thumbnail;
    }

    /**
     * Returns the same array this object holds, with no copy. Writes to it by a caller change this
     * Stamp's thumbnail.
     */
    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }
}
