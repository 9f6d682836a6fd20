/*
 * Holds the JIDs whose presence is to be subscribed to. It has no @JsonIgnoreProperties, so
 * reading it follows the mapper's own setting for unknown properties.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

public class SubscribePresences {

    private List<String> subscriptionJids;

    public List<String> getSubscriptionJids() {
        return subscriptionJids;
    }

    /**
     * The caller's list reference is stored as given, without copying.
     */
    public void setSubscriptionJids(List<String> subscriptionJids) {
        this.subscriptionJids = subscriptionJids;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SubscribePresences.class.getSimpleName());
        builder.appendField("subscriptionJids", subscriptionJids);
        return builder.build();
    }
}
