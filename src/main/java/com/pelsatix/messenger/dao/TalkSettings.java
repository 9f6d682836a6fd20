package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "TALK_SETTINGS".
 */
@Entity
public class TalkSettings {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Unique
    private String jid;

    @NotNull
    private String key;

    @NotNull
    private String value;

    @Generated
    public TalkSettings() {
    }

    public TalkSettings(Long id) {
        this.id = id;
    }

    @Generated
    public TalkSettings(Long id, String jid, String key, String value) {
        this.id = id;
        this.jid = jid;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getJid() {
        return jid;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setJid(@NotNull String jid) {
        this.jid = jid;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setKey(@NotNull String key) {
        this.key = key;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setValue(@NotNull String value) {
        this.value = value;
    }

}
