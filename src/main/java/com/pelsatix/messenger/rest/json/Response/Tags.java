package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

/**
 * Wrapper for the "tags" array. The list is null when the key is missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tags {

    private List<Tag> tags;

    public List<Tag> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Tags.class.getSimpleName());
        builder.appendList(tags);
        return builder.build();
    }
}
