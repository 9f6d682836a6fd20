/*
 * Pairs a jid with free text as the JSON body of the note request; both are plain strings, filled
 * through the accessors, with unknown keys ignored on reading.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Body of the note request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Note {

    private String jid;
    private String body;

    public String getJid() {
        return jid;
    }

    public String getBody() {
        return body;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // Both fields are printed under their JSON names, and the body goes in unchanged.
        DebugStringBuilder builder = DebugStringBuilder.create(Note.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("body", body);
        return builder.build();
    }
}
