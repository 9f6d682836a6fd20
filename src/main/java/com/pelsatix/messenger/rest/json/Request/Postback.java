/*
 * Gathers what a postback sends into one JSON object: eight text fields about the action and the
 * sender, plus two nested objects, Params and Location. Jackson writes and reads it through the
 * getter and setter pairs and drops unknown keys on reading. Every field starts null and stays so
 * unless set, and toString hands the nested objects to the builder as they are.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Body of a postback: the url, token and data of the pressed action, the message it belongs to,
 * the sending user, and the optional date-time params or location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Postback {

    /**
     * No field is required here; a caller sets only the ones it has, and the shown code enforces
     * no combination.
     */
    private String url;
    private String token;
    private String data;
    private String messageId;
    private String userJid;
    private String userName;
    private String userKana;
    private String replyToJid;
    /**
     * Params and Location are nested as their own JSON objects, not flattened into this one.
     */
    private Params params;
    private Location location;

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public String getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUserJid() {
        return userJid;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserKana() {
        return userKana;
    }

    public String getReplyToJid() {
        return replyToJid;
    }

    public Params getParams() {
        return params;
    }

    public Location getLocation() {
        return location;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserKana(String userKana) {
        this.userKana = userKana;
    }

    public void setReplyToJid(String replyToJid) {
        this.replyToJid = replyToJid;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        // Fields are labelled with their JSON names in declaration order. params and location are
        // passed as objects, not split into their parts.
        DebugStringBuilder builder = DebugStringBuilder.create(Postback.class.getSimpleName());
        builder.appendField("url", url);
        builder.appendField("token", token);
        builder.appendField("data", data);
        builder.appendField("messageId", messageId);
        builder.appendField("userJid", userJid);
        builder.appendField("userName", userName);
        builder.appendField("userKana", userKana);
        builder.appendField("replyToJid", replyToJid);
        builder.appendField("params", params);
        builder.appendField("location", location);
        return builder.build();
    }
}
