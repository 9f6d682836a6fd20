/*
 * A page of room messages with read-position markers: the last read stanza ID, the first unread
 * one and the other side's last read one, plus a count sent by the server. getCountNotDeleted
 * derives a second count by scanning the parsed list itself, so the two counts are independent.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class MucMessages {

    private List<MucMessage> messages;
    private String lastReadStanzaId;
    private String firstUnreadStanzaId;
    private String otherLastReadStanzaId;
    private int count;

    public int getCount() {
        return count;
    }

    /**
     * Counts by walking messages and skipping each one flagged deleted. For example, five messages
     * with two deleted give 3. The list must be present for the loop to run, and an empty list
     * gives 0.
     */
    public int getCountNotDeleted() {
        int countNotDeleted = 0;

        for (MucMessage message : messages) {
            if (!message.isDeleted()) {
                countNotDeleted++;
            }
        }

        return countNotDeleted;
    }

    public String getFirstUnreadStanzaId() {
        return firstUnreadStanzaId;
    }

    public String getLastReadStanzaId() {
        return lastReadStanzaId;
    }

    public List<MucMessage> getMessages() {
        return messages;
    }

    public String getOtherLastReadStanzaId() {
        return otherLastReadStanzaId;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(MucMessages.class.getSimpleName());
        builder.appendField("count", count);
        builder.appendField("lastReadStanzaId", lastReadStanzaId);
        builder.appendField("firstUnreadStanzaId", firstUnreadStanzaId);
        builder.appendField("otherLastReadStanzaId", otherLastReadStanzaId);
        builder.appendList(messages);
        return builder.build();
    }
}
