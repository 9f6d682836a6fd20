/*
 * Holds a subject together with its users, combining the subject's own id, name, body, timestamp
 * and deleted flag with a userJid, a list of SubjectUser entries and a userCount, all filled by
 * deserialization and returned unchanged by the getters.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SubjectUsers {

    private String body;
    private boolean deleted;
    private String id;
    private String name;
    private List<SubjectUser> subjectUsers;
    private Date timestamp;
    /**
     * Read as sent by the server; it is separate from subjectUsers.size(), and nothing here keeps
     * the two in step.
     */
    private int userCount;
    private String userJid;

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubjectUser> getSubjectUsers() {
        return subjectUsers;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getUserCount() {
        return userCount;
    }

    public String getUserJid() {
        return userJid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SubjectUsers.class.getSimpleName());
        builder.appendField("id", id);
        builder.appendField("name", name);
        builder.appendField("userJid", userJid);
        builder.appendField("body", body);
        builder.appendField("timestamp", timestamp);
        builder.appendField("deleted", deleted);
        // The user list goes in through appendList without a field label, between deleted and
        // userCount.
        builder.appendList(subjectUsers);
        builder.appendField("userCount", userCount);
        return builder.build();
    }
}
