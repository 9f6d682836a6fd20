/*
 * Wraps the TaggedMessage entries under the JSON key stockedMessages, which matches the field name
 * so no explicit JSON name is needed, and the list stays null when the key is missing.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TaggedMessages {

    private List<TaggedMessage> stockedMessages;

    public List<TaggedMessage> getStockedMessages() {
        return stockedMessages;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(TaggedMessages.class.getSimpleName());
        builder.appendList(stockedMessages);
        return builder.build();
    }
}
