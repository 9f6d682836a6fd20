package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "AUTHENTICATION".
 */
@Entity
public class UserSetting {

    @Id(autoincrement = true)
    private Long recordId;
    private String key;
    private String value;

    @Generated
    public UserSetting() {
    }

    public UserSetting(Long recordId) {
        this.recordId = recordId;
    }

    @Generated
    public UserSetting(Long recordId, String key, String value) {
        this.recordId = recordId;
        this.key = key;
        this.value = value;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
