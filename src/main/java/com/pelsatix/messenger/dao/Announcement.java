/*
 * Plain bean holding an announcement's title, body and creation date. Each setter and constructor
 * stores exactly the value it is given, with no checks.
 */
package com.pelsatix.messenger.dao;

import java.util.Date;

public class Announcement {
    private String title;
    private String body;
    private Date createdAt;

    public Announcement() {
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    /**
     * Keeps the passed Date reference itself, so later changes made to that Date object show
     * through getCreatedAt.
     */
    public Announcement(String title, String body, Date createdAt) {
        this.title = title;
        this.body = body;
        this.createdAt = createdAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
