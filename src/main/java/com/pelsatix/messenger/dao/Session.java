package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "CONTACT".
 */
@Entity
public class Session {

    @Id(autoincrement = true)
    private Long oid;

    @NotNull
    @Unique
    private String jid;

    @Index
    private long userOid;
    private boolean isBot;

    @Generated
    public Session() {
    }

    public Session(Long oid) {
        this.oid = oid;
    }

    @Generated
    public Session(Long oid, String jid, long userOid, boolean isBot) {
        this.oid = oid;
        this.jid = jid;
        this.userOid = userOid;
        this.isBot = isBot;
    }

    public Long getOid() {
        return oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    @NotNull
    public String getJid() {
        return jid;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setJid(@NotNull String jid) {
        this.jid = jid;
    }

    public long getUserOid() {
        return userOid;
    }

    public void setUserOid(long userOid) {
        this.userOid = userOid;
    }

    public boolean isIsBot() {
        return isBot;
    }

    public void setIsBot(boolean isBot) {
        this.isBot = isBot;
    }

    // Other names callers use for the same columns.
    public String getLabel() {
        return jid;
    }

}
