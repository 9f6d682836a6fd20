/*
 * Holds one tag id read from the JSON key tagId, the element type of the tagIds list in
 * SucMessage; unlike Tag, the key here has no leading underscore.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TagId {

    @JsonProperty("tagId")
    private String tagId;

    public String getTagId() {
        return tagId;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(TagId.class.getSimpleName());
        builder.appendField("tagId", tagId);
        return builder.build();
    }
}
