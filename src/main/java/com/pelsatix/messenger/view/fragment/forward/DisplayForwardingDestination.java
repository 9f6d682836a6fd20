/*
 * Holds state only: each field has a plain getter and setter with no checks or copies, and a new
 * instance starts with Java defaults (null, 0, false). Because instances are serialized into
 * fragment arguments, every value stored here must itself be serializable.
 */
package com.pelsatix.messenger.view.fragment.forward;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One talk, user or room the message can be forwarded to, as the destination lists show it. It
 * travels in fragment arguments, so it is Serializable.
 */
public class DisplayForwardingDestination implements Serializable {

    private String jid;

    /**
     * A TalkType value.
     */
    private int type;

    private String name;

    private String kana;

    private String body;

    private String mimeType;

    /**
     * The Date reference is stored as given, so changes to it by the caller show here too.
     */
    private Date timestamp;

    /**
     * False for a new instance; nothing in this class sets it except setChecked.
     */
    private boolean checked;

    /**
     * The field is declared as List, which is not Serializable, so the list passed in must be a
     * serializable implementation such as ArrayList for the instance to serialize.
     */
    private List<String> belongTos;

    private String organizationId;

    private String organizationName;

    private boolean organizationPublic;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKana() {
        return kana;
    }

    public void setKana(String kana) {
        this.kana = kana;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<String> getBelongTos() {
        return belongTos;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getBelongTos.
     */
    public void setBelongTos(List<String> belongTos) {
        this.belongTos = belongTos;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public boolean isOrganizationPublic() {
        return organizationPublic;
    }

    public void setOrganizationPublic(boolean organizationPublic) {
        this.organizationPublic = organizationPublic;
    }
}
