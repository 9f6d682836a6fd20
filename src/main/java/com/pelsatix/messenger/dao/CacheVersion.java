package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "CACHE_VERSION".
 */
@Entity
public class CacheVersion {

    @Id(autoincrement = true)
    private Long recordId;

    @NotNull
    @Unique
    private String label;
    private int count;

    @Generated
    public CacheVersion() {
    }

    public CacheVersion(Long recordId) {
        this.recordId = recordId;
    }

    @Generated
    public CacheVersion(Long recordId, String label, int count) {
        this.recordId = recordId;
        this.label = label;
        this.count = count;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setLabel(@NotNull String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
