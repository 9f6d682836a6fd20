/*
 * The root of a policy response: an ID, a version number, and one nested object for each area
 * (file, password, message, smart device, profile, joint, in-house web view and room). Jackson
 * builds each nested policy from its own JSON object and leaves the field null when the key is
 * absent, so callers should check a sub-policy before reading from it. toString nests each
 * sub-policy through appendObject.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Policies {

    private String id;
    private int version;
    private FilePolicy filePolicy;
    private PasswordPolicy passwordPolicy;
    private MessagePolicy messagePolicy;
    private SmartDevicePolicy smartDevicePolicy;
    private ProfilePolicy profilePolicy;
    private PelsatixJointPolicy pelsatixJointPolicy;
    /**
     * The getter is named getInHouseWebViewPolicy, but this annotation keeps the JSON key as
     * webViewPolicy.
     */
    @JsonProperty("webViewPolicy")
    private InHouseWebViewPolicy webViewPolicy;
    private RoomPolicy roomPolicy;

    public FilePolicy getFilePolicy() {
        return filePolicy;
    }

    public String getId() {
        return id;
    }

    public InHouseWebViewPolicy getInHouseWebViewPolicy() {
        return webViewPolicy;
    }

    public PelsatixJointPolicy getPelsatixJointPolicy() {
        return pelsatixJointPolicy;
    }

    public MessagePolicy getMessagePolicy() {
        return messagePolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public ProfilePolicy getProfilePolicy() {
        return profilePolicy;
    }

    public RoomPolicy getRoomPolicy() {
        return roomPolicy;
    }

    public SmartDevicePolicy getSmartDevicePolicy() {
        return smartDevicePolicy;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Policies.class.getSimpleName());
        builder.appendField("id", id);
        builder.appendField("version", version);
        builder.appendObject(passwordPolicy);
        builder.appendObject(filePolicy);
        builder.appendObject(messagePolicy);
        builder.appendObject(roomPolicy);
        builder.appendObject(smartDevicePolicy);
        builder.appendObject(profilePolicy);
        builder.appendObject(pelsatixJointPolicy);
        builder.appendObject(webViewPolicy);
        return builder.build();
    }
}
