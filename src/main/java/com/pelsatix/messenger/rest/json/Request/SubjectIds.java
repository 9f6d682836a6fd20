/*
 * Wraps the subject ids to send as one JSON object under the key "subjectIds", written and read
 * through the getter and setter.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

/**
 * The subject ids sent to the subjects request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectIds {

    /**
     * The list stays null until it is set; nothing here turns a missing list into an empty one.
     */
    private List<String> subjectIds;

    public List<String> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<String> subjectIds) {
        this.subjectIds = subjectIds;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SubjectIds.class.getSimpleName());
        builder.appendList(subjectIds);
        return builder.build();
    }
}
