/*
 * Binds the list of presences from a JSON response, ignoring unknown keys, and renders that list
 * through DebugStringBuilder for log output.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

/**
 * The presences of the subscribed users.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishPresences {

    private List<Presence> presences;

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Presence> getPresences() {
        return presences;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(PublishPresences.class.getSimpleName());
        builder.appendList(presences);
        return builder.build();
    }
}
