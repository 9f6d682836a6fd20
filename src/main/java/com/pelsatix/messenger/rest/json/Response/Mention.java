/*
 * Holds the jid and display name of one mentioned user, written to and read from JSON through
 * plain getters and setters, with unknown keys ignored.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * A user mentioned in a message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Mention {

    private String jid;
    private String name;

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The labels match the JSON keys, so logged output lines up with the payload.
        DebugStringBuilder builder = DebugStringBuilder.create(Mention.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("name", name);
        return builder.build();
    }
}
