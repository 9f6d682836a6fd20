/*
 * One chat-room message as read from a JSON response: text, sender, identifiers, timestamp, flags,
 * and optional attachments such as a file, actions, carousel panels, mentions, a reply and tag
 * IDs. Jackson fills the private fields and skips unknown keys. There are no setters, so after
 * parsing the object is only read. toString gathers the scalar fields first and then the nested
 * objects and lists into one DebugStringBuilder string.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;
import com.pelsatix.messenger.rest.json.Request.FileData;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class MucMessage {

    private List<MessageAction> actions;
    private List<CarouselPanel> panels;
    private List<Mention> mentions;
    private List<TagId> tagIds;
    private Reply reply;
    private String body;
    private String mimeType;
    private String speakerJid;
    private String stampId;
    private String stanzaId;
    private String language;
    /**
     * The attachment type is FileData from the request package, so request and response code share
     * that class.
     */
    private FileData file;
    /**
     * The value is parsed into java.util.Date, so the accepted JSON format follows the
     * ObjectMapper's date settings.
     */
    private Date timestamp;
    private boolean systemMessage;
    private boolean broadcast;
    /**
     * When a key is missing, this flag and the other booleans here stay false, since Java defaults
     * primitive fields to false.
     */
    private boolean deleted;

    public List<MessageAction> getActions() {
        return actions;
    }

    public String getBody() {
        return body;
    }

    public FileData getFile() {
        return file;
    }

    public String getLanguage() {
        return language;
    }

    public List<Mention> getMentions() {
        return mentions;
    }

    public String getMimeType() {
        return mimeType;
    }

    public List<CarouselPanel> getPanels() {
        return panels;
    }

    public Reply getReply() {
        return reply;
    }

    public String getSpeakerJid() {
        return speakerJid;
    }

    public String getStampId() {
        return stampId;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public List<TagId> getTagIds() {
        return tagIds;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * A file message is told apart from a text one only by whether the file object was present in
     * the JSON. A null or absent file gives false.
     */
    public boolean hasFile() {
        return file != null;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(MucMessage.class.getSimpleName());
        builder.appendField("stanzaId", stanzaId);
        builder.appendField("speakerJid", speakerJid);
        builder.appendField("body", body);
        builder.appendField("timestamp", timestamp);
        builder.appendField("systemMessage", systemMessage);
        builder.appendField("stampId", stampId);
        builder.appendField("broadcast", broadcast);
        builder.appendField("mimeType", mimeType);
        builder.appendField("language", language);
        builder.appendField("deleted", deleted);
        builder.appendObject(file);
        builder.appendList(actions);
        builder.appendList(panels);
        builder.appendList(mentions);
        builder.appendObject(reply);
        builder.appendList(tagIds);
        return builder.build();
    }
}
