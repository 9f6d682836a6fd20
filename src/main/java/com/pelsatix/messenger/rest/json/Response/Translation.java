/*
 * Carries one translated message string bound to the JSON key translatedMessage, with unknown keys
 * ignored and the value readable only after parsing.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Translation {

    @JsonProperty("translatedMessage")
    private String translatedMessage;

    public String getTranslatedMessage() {
        return translatedMessage;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Translation.class.getSimpleName());
        builder.appendField("translatedMessage", translatedMessage);
        return builder.build();
    }
}
