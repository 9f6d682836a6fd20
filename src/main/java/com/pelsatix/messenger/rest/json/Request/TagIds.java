/*
 * A JSON wrapper around a list of TagId values. Unknown properties are ignored, and the getter and
 * setter share the list reference rather than copying it.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TagIds {

    /**
     * This is null until it is set or read from JSON, and toString then shows tagIds=null.
     */
    private List<TagId> tagIds;

    public List<TagId> getTagIds() {
        return tagIds;
    }

    public void setTagIds(List<TagId> tagIds) {
        this.tagIds = tagIds;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(TagIds.class.getSimpleName());
        builder.appendField("tagIds", tagIds);
        return builder.build();
    }
}
