package com.pelsatix.messenger.view.fragment.forward;

import java.io.Serializable;
import java.util.Date;

/**
 * The message being forwarded: its text, or the id and name of its file. It travels in fragment
 * arguments, so it is Serializable.
 */
public class ForwardingMessage implements Serializable {

    private int type;

    private String body;

    private String fileId;

    private String filename;

    private Date timestamp;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
