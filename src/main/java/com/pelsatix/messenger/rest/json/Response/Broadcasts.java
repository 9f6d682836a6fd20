/*
 * A JSON page of broadcasts with a count and a deleted flag. toString writes the count and then
 * each Broadcast, one per line when there are several, because each Broadcast string ends in a
 * newline.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Broadcasts {

    private int count;
    private boolean deleted;
    private List<Broadcast> broadcasts;

    public List<Broadcast> getBroadcasts() {
        return broadcasts;
    }

    public int getCount() {
        return count;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Broadcasts.class.getSimpleName());
        builder.appendField("count", count);
        // appendList writes no label and adds nothing when CollectionChecks reports the list
        // empty. The deleted flag is never printed.
        builder.appendList(broadcasts);
        return builder.build();
    }
}
