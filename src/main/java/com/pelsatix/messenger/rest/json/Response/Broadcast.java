/*
 * A read-only JSON model of one broadcast message: its ids, sender, MIME type, body, timestamp and
 * read count. It has only getters, and Jackson ignores unknown properties.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Broadcast {

    private String broadcastId;
    private String stanzaId;
    private String from;
    private String mimeType;
    private String body;
    /**
     * toString prints this through Date.toString, which renders it in the device's default time
     * zone.
     */
    private Date timestamp;
    /**
     * Because this is a primitive int, a read count missing from the JSON reads as 0.
     */
    private int readCount;

    public String getBody() {
        return body;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getFrom() {
        return from;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getReadCount() {
        return readCount;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // The body is printed in full, so debug output can contain message text.
        DebugStringBuilder builder = DebugStringBuilder.create(Broadcast.class.getSimpleName());
        builder.appendField("broadcastId", broadcastId);
        builder.appendField("stanzaId", stanzaId);
        builder.appendField("from", from);
        builder.appendField("mimeType", mimeType);
        builder.appendField("body", body);
        builder.appendField("timestamp", timestamp);
        builder.appendField("readCount", readCount);
        return builder.build();
    }
}
