/*
 * A JSON model that carries the talk JID a file is forwarded to; unknown properties are skipped
 * when Jackson reads it.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ForwardingFile {

    private String destinationTalkJid;

    public String getDestinationTalkJid() {
        return destinationTalkJid;
    }

    /**
     * The value is stored as given with no validation, so null or empty JIDs are accepted.
     */
    public void setDestinationTalkJid(String destinationTalkJid) {
        this.destinationTalkJid = destinationTalkJid;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(ForwardingFile.class.getSimpleName());
        builder.appendField("destinationTalkJid", destinationTalkJid);
        return builder.build();
    }
}
