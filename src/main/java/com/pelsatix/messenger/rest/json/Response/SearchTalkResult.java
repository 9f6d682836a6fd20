/*
 * Holds one talk search hit bound from JSON, with unknown keys ignored; it exposes getters only
 * and prints jid, name and type for debugging.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * One talk found by a talk search. type holds a Talk.Type value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchTalkResult {

    private String jid;
    private String name;
    /**
     * Kept as a raw string, so any value the server sends passes through unchanged and callers do
     * the mapping.
     */
    private String type;

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SearchTalkResult.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("name", name);
        builder.appendField("type", type);
        return builder.build();
    }
}
