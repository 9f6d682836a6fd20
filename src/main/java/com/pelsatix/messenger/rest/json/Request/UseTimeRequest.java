package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Body of the use-time check. The target comes from the path, so jid is only a filler.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UseTimeRequest {

    private String jid;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(UseTimeRequest.class.getSimpleName());
        builder.appendField("jid", jid);
        return builder.build();
    }
}
