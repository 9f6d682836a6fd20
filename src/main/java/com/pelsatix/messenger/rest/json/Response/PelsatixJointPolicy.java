/*
 * A JSON model of a single flag read from the key isLomEnabled; it reads as false when absent, and
 * unknown properties are ignored.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PelsatixJointPolicy {

    /**
     * Without this annotation, Jackson would expect lomEnabled, the name it derives from the
     * isLomEnabled getter.
     */
    @JsonProperty("isLomEnabled")
    private boolean lomEnabled;

    public boolean isLomEnabled() {
        return lomEnabled;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(PelsatixJointPolicy.class.getSimpleName());
        builder.appendField("isLomEnabled", lomEnabled);
        return builder.build();
    }
}
