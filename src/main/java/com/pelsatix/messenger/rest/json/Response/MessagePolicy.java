/*
 * Holds the message rules from a policy response as read-only values. Jackson fills the fields
 * from JSON and skips unknown keys, callers read them through the getters, and toString hands each
 * value to DebugStringBuilder to build a debug string.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class MessagePolicy {

    private List<String> forbiddenWords;
    private InlineMediaPolicy inlineMediaPolicy;
    private int maxLength;
    /**
     * The JSON keys carry an "is" prefix that these field names drop, so each boolean is bound to
     * its key explicitly. Without the annotation, the getter isBroadcastEnabled would imply the
     * name broadcastEnabled, the key would not match, and the flag would stay false.
     */
    @JsonProperty("isBroadcastEnabled")
    private boolean broadcastEnabled;
    @JsonProperty("isEmoticonEnabled")
    private boolean emoticonEnabled;
    @JsonProperty("isShakeEnabled")
    private boolean shakeEnabled;
    /**
     * The field keeps the prefix, but the annotation is still needed to pin the key, because the
     * getter name alone implies messageForwardingEnabled.
     */
    @JsonProperty("isMessageForwardingEnabled")
    private boolean isMessageForwardingEnabled;

    public List<String> getForbiddenWords() {
        return forbiddenWords;
    }

    public InlineMediaPolicy getInlineMediaPolicy() {
        return inlineMediaPolicy;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }

    public boolean isEmoticonEnabled() {
        return emoticonEnabled;
    }

    public boolean isMessageForwardingEnabled() {
        return isMessageForwardingEnabled;
    }

    public boolean isShakeEnabled() {
        return shakeEnabled;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(MessagePolicy.class.getSimpleName());
        builder.appendField("maxLength", maxLength);
        // The word list and the nested media policy go to the list and object helpers without a
        // field label.
        builder.appendList(forbiddenWords);
        builder.appendField("isBroadcastEnabled", broadcastEnabled);
        builder.appendField("isEmoticonEnabled", emoticonEnabled);
        builder.appendField("isShakeEnabled", shakeEnabled);
        builder.appendField("isMessageForwardingEnabled", isMessageForwardingEnabled);
        builder.appendObject(inlineMediaPolicy);
        return builder.build();
    }
}
