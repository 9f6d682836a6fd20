/*
 * Wraps a list of jids as the JSON body that asks for profile versions; the list goes under the
 * key "jids".
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

/**
 * The jids whose profile versions are asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileVersions {

    private List<String> jids;

    public List<String> getJids() {
        return jids;
    }

    public void setJids(List<String> jids) {
        this.jids = jids;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(ProfileVersions.class.getSimpleName());
        // The list is passed without a field label, unlike the single-value request classes.
        builder.appendList(jids);
        return builder.build();
    }
}
