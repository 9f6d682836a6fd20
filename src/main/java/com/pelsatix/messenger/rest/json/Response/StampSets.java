/*
 * Wraps the StampSet entries found under the JSON key stampSets, leaving the list null when that
 * key is absent, and toString labels the list stampSetList rather than using the JSON key.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StampSets {

    @JsonProperty("stampSets")
    private List<StampSet> stampSets;

    public List<StampSet> getStampSets() {
        return stampSets;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(StampSets.class.getSimpleName());
        builder.appendField("stampSetList", stampSets);
        return builder.build();
    }
}
