/*
 * Runs room administration and broadcast sends as IQ request/reply pairs over the session from
 * BaseService. Each public method null-checks its inputs, builds the request with the request
 * class's static create factory and sends it with sendIq. An error reply becomes an
 * IQErrorException. Otherwise the method returns what the reply holds: a room id, a SendResult, or
 * nothing.
 */
package com.pelsatix.messenger.smack.service;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import com.pelsatix.messenger.smack.iq.AddMembersRequest;
import com.pelsatix.messenger.smack.iq.BroadcastIq;
import com.pelsatix.messenger.smack.iq.CreateRoomRequest;
import com.pelsatix.messenger.smack.iq.RemoveMembersRequest;

import java.util.Date;
import java.util.List;

/**
 * Provides misc stanza related service.
 */
public final class SmackService extends BaseService {

    public String createRoom(String receiver) {
        checkNotNull(receiver, "name");

        CreateRoomRequest request = CreateRoomRequest.create(receiver);
        // The returned id is read from the server's reply, not from the request.
        CreateRoomRequest result = getConnection().sendIq(request);
        if (result.getError() != null) {
            throw new IQErrorException(result.getError());
        }
        return result.getId();
    }

    public void removeMembers(String roomJid, List<String> userJids) {
        checkNotNull(roomJid, "subjectId");
        checkNotNull(userJids, "userJids");

        // Removal and addition differ only in the request class; neither checks whether the list
        // is empty.
        RemoveMembersRequest request = RemoveMembersRequest.create(roomJid, userJids);
        RemoveMembersRequest result = getConnection().sendIq(request);
        if (result.getError() != null) {
            throw new IQErrorException(result.getError());
        }
    }

    public void addMembers(String roomJid, List<String> memberJids) {
        checkNotNull(roomJid, "subjectId");
        checkNotNull(memberJids, "userJids");

        AddMembersRequest request = AddMembersRequest.create(roomJid, memberJids);
        AddMembersRequest result = getConnection().sendIq(request);
        if (result.getError() != null) {
            throw new IQErrorException(result.getError());
        }
    }

    /**
     * Sends a message.
     *
     * @return the send result.
     */
    public SendResult sendMessage(String groupJid, String receiverJids,
                                  String mimeType, String content, Date expireDate, List<String> linkIDs) {
        checkNotNull(groupJid, "subjectId");
        checkNotNull(receiverJids, "subjectName");
        checkNotNull(mimeType, "mimeType");
        checkNotNull(content, "body");
        checkNotNull(linkIDs, "receiverJids");

        BroadcastIq request = BroadcastIq.create(groupJid, receiverJids, mimeType, content, linkIDs);

        BroadcastIq result = getConnection().sendIq(request);
        if (result.getError() != null) {
            throw new IQErrorException(result.getError());
        }

        SendResult sendResult = new SendResult();
        // The reply's bid is exposed as messageId, and the reply stanza's own id as stanzaId.
        sendResult.messageId = result.getBid();
        sendResult.stanzaId = result.getStanzaId();

        return sendResult;
    }

    /**
     * The send result.
     */
    public final class SendResult {

        /**
         * Set only by sendMessage. SendResult is a non-static inner class, so every instance is
         * tied to the SmackService that made it.
         */
        private String messageId;

        private String stanzaId;

        public String getMessageId() {
            return messageId;
        }

        public String getStanzaId() {
            return stanzaId;
        }
    }
}
