/*
 * Wraps a list of Subject entries with a count taken from the same response, where count is read
 * from the JSON rather than computed from the list, so the two can differ and the list is null
 * when its key is missing.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Subjects {

    private int count;
    private List<Subject> subjects;

    public int getCount() {
        return count;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Subjects.class.getSimpleName());
        builder.appendField("count", count);
        builder.appendList(subjects);
        return builder.build();
    }
}
