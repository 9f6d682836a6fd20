/*
 * A JSON model that pairs a user JID with an integer status and serves as an element of a room's
 * user list; unknown properties are ignored when it is read.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MucUsers {

    private String userJid;
    /**
     * Because this is a primitive int, a status missing from the JSON reads as 0 rather than null.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public String getUserJid() {
        return userJid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(MucUsers.class.getSimpleName());
        builder.appendField("userJid", userJid);
        builder.appendField("status", status);
        return builder.build();
    }
}
