package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "TIMESTAMP".
 */
@Entity
public class Draft {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Index
    private String subject;

    @NotNull
    @Index
    private String body;
    private java.util.Date sentAt;

    @Generated
    public Draft() {
    }

    public Draft(Long id) {
        this.id = id;
    }

    @Generated
    public Draft(Long id, String subject, String body, java.util.Date sentAt) {
        this.id = id;
        this.subject = subject;
        this.body = body;
        this.sentAt = sentAt;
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

    /** Not-null sentAt; ensure this sentAt is available before it is saved to the database. */
    public void setSubject(@NotNull String subject) {
        this.subject = subject;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    /** Not-null sentAt; ensure this sentAt is available before it is saved to the database. */
    public void setBody(@NotNull String body) {
        this.body = body;
    }

    public java.util.Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(java.util.Date sentAt) {
        this.sentAt = sentAt;
    }

}
