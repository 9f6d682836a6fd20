/*
 * Describes one stamp by id, name and a data string, bound to JSON keys of the same names with
 * unknown keys ignored; it is read-only after parsing, and toString lists stampId, name and data
 * in that order.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StampResult {

    private String data;
    private String name;
    private String stampId;

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getStampId() {
        return stampId;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(StampResult.class.getSimpleName());
        builder.appendField("stampId", stampId);
        builder.appendField("name", name);
        builder.appendField("data", data);
        return builder.build();
    }
}
