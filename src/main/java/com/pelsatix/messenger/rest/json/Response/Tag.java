/*
 * Names a tag by id and name, where the id arrives under the JSON key _id and is stored as tagId,
 * toString prints it under the _id label again, and tagName binds by its own name.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Tag {

    @JsonProperty("_id")
    private String tagId;

    private String tagName;

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Tag.class.getSimpleName());
        builder.appendField("_id", tagId);
        builder.appendField("tagName", tagName);
        return builder.build();
    }
}
