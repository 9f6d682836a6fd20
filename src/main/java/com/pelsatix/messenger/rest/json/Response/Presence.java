/*
 * A user's presence: the user JID, a numeric status code and whether a smart device is signed in,
 * with getters, setters and a toString for logging.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.pelsatix.messenger.rest.support.DebugStringBuilder;

public class Presence {

    /**
     * The fields are public, so they can be assigned directly as well as through the setters.
     * Nothing here checks the values.
     */
    public String userJid;
    public int status;
    public boolean smartDeviceSignedIn;

    public int getStatus() {
        return status;
    }

    public String getUserJid() {
        return userJid;
    }

    public boolean isSmartDeviceSignedIn() {
        return smartDeviceSignedIn;
    }

    public void setSmartDeviceSignedIn(boolean smartDeviceSignedIn) {
        this.smartDeviceSignedIn = smartDeviceSignedIn;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Presence.class.getSimpleName());
        builder.appendField("userJid", userJid);
        builder.appendField("status", status);
        builder.appendField("smartDeviceSignedIn", smartDeviceSignedIn);
        return builder.build();
    }
}
