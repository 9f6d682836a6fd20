package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "TAG".
 */
@Entity
public class Note2 {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Unique
    private String title;

    @NotNull
    private String body;

    @Generated
    public Note2() {
    }

    public Note2(Long id) {
        this.id = id;
    }

    @Generated
    public Note2(Long id, String title, String body) {
        this.id = id;
        this.title = title;
        this.body = body;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setBody(@NotNull String body) {
        this.body = body;
    }

    // Other names callers use for the same columns.
    public Long getRecordId() {
        return id;
    }

}
