package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "MESSAGE_LIST".
 */
@Entity
public class Metric {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Index
    private String key;
    private String baseStanzaId;
    private int baseScrollPosition;
    private int offset;

    @Generated
    public Metric() {
    }

    public Metric(Long id) {
        this.id = id;
    }

    @Generated
    public Metric(Long id, String key, String baseStanzaId, int baseScrollPosition, int offset) {
        this.id = id;
        this.key = key;
        this.baseStanzaId = baseStanzaId;
        this.baseScrollPosition = baseScrollPosition;
        this.offset = offset;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setKey(@NotNull String key) {
        this.key = key;
    }

    public String getBaseStanzaId() {
        return baseStanzaId;
    }

    public void setBaseStanzaId(String baseStanzaId) {
        this.baseStanzaId = baseStanzaId;
    }

    public int getBaseScrollPosition() {
        return baseScrollPosition;
    }

    public void setBaseScrollPosition(int baseScrollPosition) {
        this.baseScrollPosition = baseScrollPosition;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    // Other names callers use for the same columns.
    public void setName(String key) {
        this.key = key;
    }

    public void setCode(String baseStanzaId) {
        this.baseStanzaId = baseStanzaId;
    }

    public String getCode() {
        return baseStanzaId;
    }

    public void setCount(int baseScrollPosition) {
        this.baseScrollPosition = baseScrollPosition;
    }

    public void setLevel(int offset) {
        this.offset = offset;
    }

}
