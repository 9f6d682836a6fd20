/*
 * Holds a user's or room's profile as read from JSON: identity and text fields, an optional bot
 * flag and type, a version number, a withdraw flag, and nested BelongTo and ProfileInformation
 * entries. Object-typed fields stay null when their keys are missing, while version and
 * canWithdraw fall back to 0 and false. Unknown keys are dropped, and toString logs every field
 * and both lists.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

/**
 * Profile of a user or room. Lists stay null when their keys are absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile {

    private String id;
    private String jid;
    private String name;
    private String kana;
    private String comment;
    /**
     * The annotation ties the JSON key "isBot" to this field. Because it is a Boolean wrapper, it
     * is null when the key is absent, so callers must check it before unboxing.
     */
    @JsonProperty("isBot")
    private Boolean bot;
    /**
     * This is an Integer, not an int, so an absent type reads as null, not 0.
     */
    private Integer type;
    /**
     * As a primitive int, a missing version reads as 0.
     */
    private int version;
    private boolean canWithdraw;
    private List<BelongTo> belongTo;
    private List<ProfileInformation> informations;

    public String getId() {
        return id;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getKana() {
        return kana;
    }

    public String getComment() {
        return comment;
    }

    public Boolean isBot() {
        return bot;
    }

    public Integer getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public boolean isCanWithdraw() {
        return canWithdraw;
    }

    public List<BelongTo> getBelongTo() {
        return belongTo;
    }

    public List<ProfileInformation> getInformations() {
        return informations;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKana(String kana) {
        this.kana = kana;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setBot(Boolean bot) {
        this.bot = bot;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCanWithdraw(boolean canWithdraw) {
        this.canWithdraw = canWithdraw;
    }

    public void setBelongTo(List<BelongTo> belongTo) {
        this.belongTo = belongTo;
    }

    public void setInformations(List<ProfileInformation> informations) {
        this.informations = informations;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Profile.class.getSimpleName());
        builder.appendField("id", id);
        builder.appendField("jid", jid);
        builder.appendField("name", name);
        builder.appendField("kana", kana);
        builder.appendField("comment", comment);
        builder.appendField("isBot", bot);
        builder.appendField("type", type);
        builder.appendField("version", version);
        builder.appendField("canWithdraw", canWithdraw);
        // The two lists are passed without labels, unlike every other field here.
        builder.appendList(belongTo);
        builder.appendList(informations);
        return builder.build();
    }
}
