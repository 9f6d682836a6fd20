/*
 * Pairs a JID with an integer version number and can be filled from JSON or set in code.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileVersion {

    /**
     * The fields are package-private with public getters and setters, so Jackson can bind through
     * the setters. Version reads 0 when absent.
     */
    String jid;
    int version;

    public String getJid() {
        return jid;
    }

    public int getVersion() {
        return version;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(ProfileVersion.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("version", version);
        return builder.build();
    }
}
