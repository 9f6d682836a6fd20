/*
 * Pairs a SucMessage with the talk it belongs to, given by talkJid, and a from value; fields come
 * only from deserialization with unknown keys ignored, and toString hands the nested message to
 * appendField as one labelled value.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaggedMessage {

    private String from;
    private SucMessage message;
    private String talkJid;

    public String getFrom() {
        return from;
    }

    public SucMessage getMessage() {
        return message;
    }

    public String getTalkJid() {
        return talkJid;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(TaggedMessage.class.getSimpleName());
        builder.appendField("talkJid", talkJid);
        builder.appendField("from", from);
        builder.appendField("message", message);
        return builder.build();
    }
}
