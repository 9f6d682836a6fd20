/*
 * Carries the replied-to message as seven independent nullable strings, bound from JSON with
 * unknown keys ignored or set one by one through the setters. Nothing here checks which of body or
 * the file fields is present, so callers must test each for null.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * The message a message replies to: its id and sender, and either its body or its file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reply {

    private String jid;
    private String name;
    private String messageId;
    private String body;
    private String fileId;
    private String fileName;
    private String mimeType;

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getBody() {
        return body;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Setters do no checks or trimming, so a null or empty value is stored as given.
     */
    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Prints all seven fields in declaration order; a field added to the class appears in the
     * output only once a matching appendField line is added here.
     */
    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Reply.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("name", name);
        builder.appendField("messageId", messageId);
        builder.appendField("body", body);
        builder.appendField("fileId", fileId);
        builder.appendField("fileName", fileName);
        builder.appendField("mimeType", mimeType);
        return builder.build();
    }
}
