/*
 * Holds one subject entry from a response, with id, name, body text, timestamp and a deleted flag,
 * all set only by deserialization with unknown keys skipped, and it is the element type that
 * Subjects collects in its list.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Subject {

    private String body;
    private boolean deleted;
    private String id;
    private String name;
    private Date timestamp;

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Subject.class.getSimpleName());
        builder.appendField("id", id);
        builder.appendField("name", name);
        builder.appendField("body", body);
        builder.appendField("timestamp", timestamp);
        return builder.build();
    }
}
