/*
 * Wraps the StampResult entries found under the JSON key stamps, leaving the list null when that
 * key is absent, and toString labels the list stampList rather than using the JSON key.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StampResults {

    @JsonProperty("stamps")
    private List<StampResult> stamps;

    public List<StampResult> getStamps() {
        return stamps;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(StampResults.class.getSimpleName());
        builder.appendField("stampList", stamps);
        return builder.build();
    }
}
