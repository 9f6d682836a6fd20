/*
 * Models one message from a response: speaker, body, timestamp, flags for system, broadcast and
 * deleted messages, and optional parts such as a stamp, an attached file, actions, carousel
 * panels, mentions, a reply and tag ids. Jackson fills the fields by name and skips unknown keys;
 * the class has getters only, plus hasFile as one derived check. SucMessages holds lists of these,
 * and TaggedMessage wraps a single one.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;
import com.pelsatix.messenger.rest.json.Request.FileData;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SucMessage {

    private List<MessageAction> actions;
    private String body;
    private boolean broadcast;
    private boolean deleted;
    /**
     * Uses the FileData type from the request package, so the file part here has the same shape as
     * the one used in requests.
     */
    private FileData file;
    private String language;
    private List<Mention> mentions;
    private String mimeType;
    private List<CarouselPanel> panels;
    private Reply reply;
    private String speakerJid;
    private String stampId;
    private String stanzaId;
    private boolean systemMessage;
    private List<TagId> tagIds;
    private Date timestamp;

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
     * True only when both the file object and its id are present. Example: file null gives false,
     * a file whose getId() is null gives false, and a file with any non-null id gives true.
     */
    public boolean hasFile() {
        return (file != null && file.getId() != null);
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

    /**
     * Scalar fields are appended with labels, while file and reply go through appendObject and the
     * four lists through appendList, all without labels.
     */
    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SucMessage.class.getSimpleName());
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
