/*
 * Holds a batch of messages from a response together with the server's count and three stanza ids
 * for read positions: the caller's last read, the first unread, and another last-read id. Every
 * field is filled by parsing and returned as is. getCountNotDeleted is the only method that
 * computes a value, and it works on the list rather than on count.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SucMessages {

    private int count;
    private String firstUnreadStanzaId;
    private String lastReadStanzaId;
    private List<SucMessage> messages;
    private String otherLastReadStanzaId;

    public int getCount() {
        return count;
    }

    /**
     * Counts the entries in messages whose deleted flag is false, without consulting the count
     * field. Example: five messages with two deleted give 3, and an empty list gives 0. The list
     * and each element must be non-null, or the loop throws NullPointerException.
     */
    public int getCountNotDeleted() {
        int notDeletedMessageCount = 0;
        for (SucMessage message : messages) {
            if (!message.isDeleted()) {
                notDeletedMessageCount++;
            }
        }
        return notDeletedMessageCount;
    }

    public String getFirstUnreadStanzaId() {
        return firstUnreadStanzaId;
    }

    public String getLastReadStanzaId() {
        return lastReadStanzaId;
    }

    public List<SucMessage> getMessages() {
        return messages;
    }

    public String getOtherLastReadStanzaId() {
        return otherLastReadStanzaId;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SucMessages.class.getSimpleName());
        builder.appendField("count", count);
        builder.appendField("lastReadStanzaId", lastReadStanzaId);
        builder.appendField("firstUnreadStanzaId", firstUnreadStanzaId);
        builder.appendField("otherLastReadStanzaId", otherLastReadStanzaId);
        builder.appendList(messages);
        return builder.build();
    }
}
