/*
 * Carries one room member as filled in by RoomParser.parseMember: string identifiers and labels,
 * integer status, affiliation, role and unread values, and a bot flag, each exposed through a
 * plain getter and setter with no validation.
 */
package com.pelsatix.messenger.smack.model;

public final class Member {

    private String id;

    private String jid;

    private String name;

    private String kana;

    /**
     * Stored exactly as parsed from the status attribute; the class attaches no meaning or range
     * to it, and the same holds for affiliation and role.
     */
    private int status;

    private int affiliation;

    private int role;

    private String organizationId;

    private String title;

    /**
     * Integer read from the unread attribute of a contact element.
     */
    private int unread;

    /**
     * Set from the isBot attribute after RoomParser passes its integer value through isVersionOne,
     * so on the wire this is a number, not a boolean.
     */
    private boolean bot;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setKana(String kana) {
        this.kana = kana;
    }

    public String getJid() {
        return jid;
    }

    public String getKana() {
        return kana;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getRole() {
        return role;
    }

    public int getStatus() {
        return status;
    }

    public int getUnread() {
        return unread;
    }

    public String getId() {
        return id;
    }

    public int getAffiliation() {
        return affiliation;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setAffiliation(int affiliation) {
        this.affiliation = affiliation;
    }

    public boolean isBot() {
        return bot;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }
}
