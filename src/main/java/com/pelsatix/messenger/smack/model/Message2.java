/*
 * Plain mutable holder for one message: identifiers for the message and its room, title, body,
 * sender and creation time, with no checks in any setter.
 */
package com.pelsatix.messenger.smack.model;

import java.util.Date;

public final class Message2 {

    private String messageId;

    private String roomId;

    private String title;

    private String body;

    private String sender;

    /**
     * The Date object is stored and returned as the same reference, so a caller that mutates it
     * changes this message's time too.
     */
    private Date createdAt;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getSender() {
        return sender;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMessageId() {
        return messageId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
