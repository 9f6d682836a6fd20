package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Body for creating a tag, or renaming one when tagId holds an existing id. The id travels under
 * "_id", as in the response Tag.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag {

    @JsonProperty("_id")
    private String tagId;
    private String tagName;

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Tag.class.getSimpleName());
        builder.appendField("_id", tagId);
        builder.appendField("tagName", tagName);
        return builder.build();
    }
}
