/*
 * One room member as carried in JSON: user ID, JID, name, kana, title, numeric status, role and
 * affiliation codes, a bot flag, an organization ID and an unread count. Unlike the policy
 * classes, it has a setter for every field, so it can be built or edited in code as well as
 * parsed. toString reports the identity fields, the codes, the bot flag and the unread count.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MucUsers {

    private String userId;
    /**
     * The Java name jid is read from and written to the JSON key userJid.
     */
    @JsonProperty("userJid")
    private String jid;
    private String name;
    private String kana;
    private String title;
    /**
     * Status, role and affiliation are kept as plain integer codes, with no mapping to meanings in
     * this class.
     */
    private int status;
    private int role;
    /**
     * The key isBot is pinned explicitly because the getter isBot alone would imply the name bot.
     */
    @JsonProperty("isBot")
    private boolean isBot;
    private int affiliation;

    private String organizationId;

    private int unreadCount;

    public int getAffiliation() {
        return affiliation;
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

    public String getOrganizationId() {
        return organizationId;
    }

    public int getRole() {
        return role;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }
    public int getUnreadCount() {
        return unreadCount;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isBot() {
        return isBot;
    }

    public void setAffiliation(int affiliation) {
        this.affiliation = affiliation;
    }

    /**
     * Named setBot to pair with the isBot getter, it writes the isBot field.
     */
    public void setBot(boolean bot) {
        isBot = bot;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setKana(String kana) {
        this.kana = kana;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(MucUsers.class.getSimpleName());
        builder.appendField("userId", userId);
        builder.appendField("jid", jid);
        builder.appendField("name", name);
        builder.appendField("kana", kana);
        builder.appendField("status", status);
        builder.appendField("affiliation", affiliation);
        builder.appendField("role", role);
        builder.appendField("isBot", isBot);
        builder.appendField("unreadCount", unreadCount);
        return builder.build();
    }
}
