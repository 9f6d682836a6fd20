/*
 * Holds one tag id under the JSON key "tagId", written and read by Jackson through its getter and
 * setter.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Wraps one tag id. Used as the element type of TagIds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagId {

    /**
     * The annotation names the key Jackson would derive anyway. Unlike Tag, this class does not
     * send the id as "_id".
     */
    @JsonProperty("tagId")
    private String tagId;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(TagId.class.getSimpleName());
        builder.appendField("tagId", tagId);
        return builder.build();
    }
}
