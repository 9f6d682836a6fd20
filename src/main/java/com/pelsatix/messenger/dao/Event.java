package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "BROADCAST".
 */
@Entity(indexes = {
    @Index(value = "count, code"),
    @Index(value = "count, label"),
    @Index(value = "count, modifiedAt")
})
public class Event {

    @Id(autoincrement = true)
    private Long recordId;
    private long count;

    @NotNull
    private String label;

    @NotNull
    private String code;

    @NotNull
    private String detail;

    @NotNull
    private String extra;

    @NotNull
    private java.util.Date modifiedAt;

    @Generated
    public Event() {
    }

    public Event(Long recordId) {
        this.recordId = recordId;
    }

    @Generated
    public Event(Long recordId, long count, String label, String code, String detail, String extra, java.util.Date modifiedAt) {
        this.recordId = recordId;
        this.count = count;
        this.label = label;
        this.code = code;
        this.detail = detail;
        this.extra = extra;
        this.modifiedAt = modifiedAt;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setLabel(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setCode(@NotNull String code) {
        this.code = code;
    }

    @NotNull
    public String getDetail() {
        return detail;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDetail(@NotNull String detail) {
        this.detail = detail;
    }

    @NotNull
    public String getExtra() {
        return extra;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setExtra(@NotNull String extra) {
        this.extra = extra;
    }

    @NotNull
    public java.util.Date getModifiedAt() {
        return modifiedAt;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setModifiedAt(@NotNull java.util.Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

}
