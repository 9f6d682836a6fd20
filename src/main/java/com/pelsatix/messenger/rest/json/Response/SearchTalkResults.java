/*
 * One result set from a talk search: a total sent by the server and the list of matching talks.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchTalkResults {

    /**
     * The total is read from the JSON as it is and is not derived from talks, so nothing here
     * checks it against the list size.
     */
    private int total;
    private List<SearchTalkResult> talks;

    public List<SearchTalkResult> getTalks() {
        return talks;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SearchTalkResults.class.getSimpleName());
        builder.appendField("total", total);
        builder.appendList(talks);
        return builder.build();
    }
}
