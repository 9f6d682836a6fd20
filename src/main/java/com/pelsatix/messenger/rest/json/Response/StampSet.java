/*
 * Describes one stamp set by id, name, size, sort position, tab icon, update time and a deleted
 * flag; fields are read-only after parsing, and size, sort and deleted are primitives that stay 0
 * or false when their keys are missing.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StampSet {

    private boolean deleted;
    private String name;
    private String setId;
    private int size;
    private int sort;
    /**
     * The JSON key is icon, but the Java name tabIcon is what toString prints.
     */
    @JsonProperty("icon")
    private String tabIcon;
    /**
     * Parsed as java.util.Date, so the JSON value must be in a form Jackson's Date handling
     * accepts, such as epoch milliseconds.
     */
    private Date updateAt;

    public String getName() {
        return name;
    }

    public String getSetId() {
        return setId;
    }

    public int getSize() {
        return size;
    }

    public int getSort() {
        return sort;
    }

    public String getTabIcon() {
        return tabIcon;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(StampSet.class.getSimpleName());
        builder.appendField("setId", setId);
        builder.appendField("name", name);
        builder.appendField("size", size);
        builder.appendField("sort", sort);
        builder.appendField("tabIcon", tabIcon);
        builder.appendField("updateAt", updateAt);
        builder.appendField("deleted", deleted);
        return builder.build();
    }
}
