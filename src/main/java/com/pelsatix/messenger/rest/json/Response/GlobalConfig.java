/*
 * Server-wide client configuration bound from JSON: fetch and forwarding limits, PIN settings,
 * feature switches, thumbnail MIME types, locale and time zone. Most values are fixed after
 * binding; only the notification sound key and the offline-mode and smart-device-auth switches
 * have setters, so those three can be changed locally after the object is read. Primitive fields
 * read as 0 or false when the JSON omits them, while lists and strings stay null. Unknown
 * properties are ignored.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class GlobalConfig {

    /**
     * These are kept as plain strings and not checked against any fixed set. toString leaves this
     * list out, along with locale and timeZone.
     */
    private List<String> authentication;
    /**
     * None of the fetch and forwarding limits is range-checked, so a 0 from a missing property
     * passes through unchanged to whatever reads it.
     */
    private int broadcastFetchLimit;
    private int talkFetchLimit;
    private int messageFetchLimit;
    private int messageForwardingDestinationLimit;
    private int messageForwardingLimit;
    /**
     * The field name is capitalised, so Jackson takes the property name from the getter and setter
     * instead, binding it as defaultNotificationSoundKey. The setter assigns the field without
     * this. because the parameter differs only in case and does not shadow it.
     */
    private String DefaultNotificationSoundKey;
    /**
     * A missing PIN lock count reads as 0.
     */
    private int pinLockCount;
    private int subjectFetchLimit;
    /**
     * toString prints this through appendList, so it appears without a label and is skipped
     * entirely when empty.
     */
    private List<String> smartDeviceAuthMailAddresses;
    private List<String> thumbnailMimeTypes;
    private String locale;
    private String timeZone;

    /**
     * The annotation sets the JSON key to isPinAuthForced; without it, Jackson would expect
     * pinAuthForced, the name it derives from the isPinAuthForced getter.
     */
    @JsonProperty("isPinAuthForced")
    private boolean pinAuthForced;

    /**
     * All feature switches are primitive booleans, so any that the JSON omits read as false.
     */
    private boolean fileEnabled;
    private boolean mucEnabled;
    private boolean sucEnabled;
    private boolean messageDeletionEnabled;
    private boolean offlineModeEnabled;
    private boolean smartDeviceAuthEnabled;
    private boolean translationUsable;
    private boolean photoDownloadable;
    private boolean stampEnabled;

    public List<String> getAuthentication() {
        return authentication;
    }

    public int getBroadcastFetchLimit() {
        return broadcastFetchLimit;
    }

    public String getDefaultNotificationSoundKey() {
        return DefaultNotificationSoundKey;
    }

    public String getLocale() {
        return locale;
    }

    public int getMessageFetchLimit() {
        return messageFetchLimit;
    }

    public int getMessageForwardingDestinationLimit() {
        return messageForwardingDestinationLimit;
    }

    public int getMessageForwardingLimit() {
        return messageForwardingLimit;
    }

    public int getPinLockCount() {
        return pinLockCount;
    }

    public List<String> getSmartDeviceAuthMailAddresses() {
        return smartDeviceAuthMailAddresses;
    }

    public int getSubjectFetchLimit() {
        return subjectFetchLimit;
    }

    public int getTalkFetchLimit() {
        return talkFetchLimit;
    }

    public List<String> getThumbnailMimeTypes() {
        return thumbnailMimeTypes;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isFileEnabled() {
        return fileEnabled;
    }

    public boolean isMessageDeletionEnabled() {
        return messageDeletionEnabled;
    }

    public boolean isMucEnabled() {
        return mucEnabled;
    }

    public boolean isOfflineModeEnabled() {
        return offlineModeEnabled;
    }

    public boolean isPhotoDownloadable() {
        return photoDownloadable;
    }

    public boolean isPinAuthForced() {
        return pinAuthForced;
    }

    public boolean isSmartDeviceAuthEnabled() {
        return smartDeviceAuthEnabled;
    }

    public boolean isStampEnabled() {
        return stampEnabled;
    }

    public boolean isSucEnabled() {
        return sucEnabled;
    }

    public boolean isTranslationUsable() {
        return translationUsable;
    }

    /**
     * This overrides the bound value locally; the value is stored as given, null included, and the
     * getter returns it afterwards.
     */
    public void setDefaultNotificationSoundKey(String defaultNotificationSoundKey) {
        DefaultNotificationSoundKey = defaultNotificationSoundKey;
    }

    /**
     * Among the feature switches, only this one and smartDeviceAuthEnabled can be changed after
     * binding.
     */
    public void setOfflineModeEnabled(boolean offlineModeEnabled) {
        this.offlineModeEnabled = offlineModeEnabled;
    }

    public void setSmartDeviceAuthEnabled(boolean smartDeviceAuthEnabled) {
        this.smartDeviceAuthEnabled = smartDeviceAuthEnabled;
    }

    @Override
    public String toString() {
        // The printed order does not follow the field order, and the mail-address list has no key
        // in front of it, so it cannot be identified by label in the output.
        DebugStringBuilder builder = DebugStringBuilder.create(GlobalConfig.class.getSimpleName());
        builder.appendField("sucEnabled", sucEnabled);
        builder.appendField("mucEnabled", mucEnabled);
        builder.appendField("fileEnabled", fileEnabled);
        builder.appendField("talkFetchLimit", talkFetchLimit);
        builder.appendField("messageFetchLimit", messageFetchLimit);
        builder.appendField("subjectFetchLimit", subjectFetchLimit);
        builder.appendField("broadcastFetchLimit", broadcastFetchLimit);
        builder.appendList(smartDeviceAuthMailAddresses);
        builder.appendField("pinAuthForced", pinAuthForced);
        builder.appendField("pinLockCount", pinLockCount);
        builder.appendField("defaultNotificationSoundKey", DefaultNotificationSoundKey);
        builder.appendField("messageForwardingLimit", messageForwardingLimit);
        builder.appendField("messageForwardingDestinationLimit", messageForwardingDestinationLimit);
        builder.appendField("thumbnailMimeTypes", thumbnailMimeTypes);
        builder.appendField("messageDeletionEnabled", messageDeletionEnabled);
        builder.appendField("offlineModeEnabled", offlineModeEnabled);
        builder.appendField("smartDeviceAuthEnabled", smartDeviceAuthEnabled);
        builder.appendField("translationUsable", translationUsable);
        builder.appendField("photoDownloadable", photoDownloadable);
        builder.appendField("stampEnabled", stampEnabled);
        return builder.build();
    }
}
