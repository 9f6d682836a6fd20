/*
 * Builds XMPP chat message stanzas and sends them through the connection returned by
 * getConnection(). The builders cover plain or emoticon text, comments, file references and
 * messages rebuilt from a stored Conversation record. Each builder only assembles and returns a
 * Message, and the caller hands it to sendMessage afterwards. sendDisplayedReceipt is the one
 * method that builds and sends in a single step. Every built message gets the chat type, a
 * recipient, the sender from the current session JID, a delivery receipt request and one
 * MimeTypeExtension that tells the receiver how to render it.
 */
package com.pelsatix.messenger.smack.service;

import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.rest.json.Response.Mention;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.smack.model.extension.CommentExtension;
import com.pelsatix.messenger.smack.model.extension.DeliveryReceiptRequest;
import com.pelsatix.messenger.smack.model.extension.FileIdExtension;
import com.pelsatix.messenger.smack.model.extension.FileNameExtension;
import com.pelsatix.messenger.smack.model.extension.MentionExtension;
import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.smack.model.extension.ReadReceipt;
import com.pelsatix.messenger.smack.model.extension.ReplyExtension;
import com.pelsatix.messenger.smack.model.extension.StampExtension;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.MimeTypeUtils.MimeType;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.springframework.util.CollectionUtils;

public final class MessageBuilder extends BaseService {

    /**
     * Stamps a fresh random UUID as the stanza id, so two calls with identical arguments still
     * produce distinct messages; JidCreate.from throws if talkJid or the current JID cannot be
     * parsed.
     */
    public Message createTextMessage(String talkJid, String body, List<Mention> mentions, Reply reply, String stampId)
            throws Exception
    {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(body, "body");

        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(DeliveryReceiptRequest.INSTANCE);
        message.setType(Message.Type.chat);
        message.setTo(JidCreate.from(talkJid));
        message.setFrom(JidCreate.from(getConnection().getCurrentJid()));
        message.setBody(body);
        // Picks exactly one MIME extension: with an emoticon, a lone emoticon becomes a stamp and
        // anything else becomes TEXT_CMTEXT; without an emoticon, a non-empty stampId gives a
        // stamp and otherwise TEXT_PLAIN.
        if (EmoticonHelper.containsEmoticon(body)) {
            // A reply forces TEXT_CMTEXT even for a single emoticon, so a lone emoticon sent with
            // a reply goes out as TEXT_CMTEXT rather than TEXT_STAMP.
            if (EmoticonHelper.isSingleEmoticon(body) && reply == null) {
                message.addExtension(new MimeTypeExtension(MimeType.TEXT_STAMP.getValue()));
            } else {
                message.addExtension(new MimeTypeExtension(MimeType.TEXT_CMTEXT.getValue()));
            }
        } else if (StringUtils.isNotEmpty(stampId)) {
            message.addExtension(new MimeTypeExtension(MimeType.TEXT_STAMP.getValue()));
            message.addExtension(new StampExtension(stampId));
        } else {
            message.addExtension(new MimeTypeExtension(MimeType.TEXT_PLAIN.getValue()));
        }

        // CollectionUtils.isEmpty is true for null or an empty list, so no MentionExtension is
        // added in either case.
        if (!CollectionUtils.isEmpty(mentions)) {
            message.addExtension(new MentionExtension(mentions));
        }
        if (reply != null) {
            message.addExtension(new ReplyExtension(reply));
        }

        return message;
    }

    /**
     * Unlike the create methods, builds and sends at once, with no body, no MIME type and no
     * delivery receipt request.
     */
    public void sendDisplayedReceipt(String talkJid, String stanzaId)
            throws Exception
    {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");

        Message message = new Message();
        message.addExtension(ReadReceipt.INSTANCE);
        message.setType(Message.Type.chat);
        // Reuses the id of the message being acknowledged instead of a new UUID, which is how the
        // receipt refers back to that message.
        message.setStanzaId(stanzaId);
        message.setTo(JidCreate.from(talkJid));
        message.setFrom(JidCreate.from(getConnection().getCurrentJid()));
        getConnection().sendMessage(message);
    }

    /**
     * Always uses TEXT_CMTEXT plus the CommentExtension marker; the body is not checked for
     * emoticons or stamps, and no mentions or reply can be attached.
     */
    public Message createCommentMessage(String talkJid, String body)
        throws Exception
    {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(body, "body");

        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(DeliveryReceiptRequest.INSTANCE);
        message.setType(Message.Type.chat);
        message.setTo(JidCreate.from(talkJid));
        message.setFrom(JidCreate.from(getConnection().getCurrentJid()));
        message.setBody(body);
        message.addExtension(new MimeTypeExtension(MimeType.TEXT_CMTEXT.getValue()));
        message.addExtension(CommentExtension.INSTANCE);
        return message;
    }

    /**
     * Carries no body; the file is described only by its id, name and MIME type extensions, and
     * mimeType is passed through exactly as given.
     */
    public Message createFileMessage(String talkJid, String fileId, String filename, String mimeType)
            throws Exception
    {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(fileId, "fileId");
        ArgumentValidator.checkNotNull(filename, "filename");

        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(DeliveryReceiptRequest.INSTANCE);
        message.setType(Message.Type.chat);
        message.setTo(JidCreate.from(talkJid));
        message.setFrom(JidCreate.from(getConnection().getCurrentJid()));
        message.addExtension(new FileIdExtension(fileId));
        message.addExtension(new FileNameExtension(filename));
        message.addExtension(new MimeTypeExtension(mimeType));

        return message;
    }

    /**
     * Rebuilds an outgoing message from a stored Conversation, mapping record getters onto the
     * same extensions used by createTextMessage and createFileMessage.
     */
    public Message createMessageFromRecord(String talkJid, Conversation conversation, List<Person> mentions, Credential reply)
            throws Exception
    {
        ArgumentValidator.checkNotNull(conversation, "messageObject");

        Message message = new Message();
        // The stanza id comes from the record's title rather than a fresh UUID, so the rebuilt
        // message keeps the id already stored.
        message.setStanzaId(conversation.getTitle());
        message.addExtension(DeliveryReceiptRequest.INSTANCE);
        message.setType(Message.Type.chat);
        message.setTo(JidCreate.from(talkJid));
        message.setFrom(JidCreate.from(getConnection().getCurrentJid()));
        // A non-empty receiver marks a file record, which takes getStatus as the file name and
        // getColor as the MIME type; body, mentions and reply are then ignored.
        if (StringUtils.isNotEmpty(conversation.getReceiver())) {
            message.addExtension(new FileIdExtension(conversation.getReceiver()));
            message.addExtension(new FileNameExtension(conversation.getStatus()));
            message.addExtension(new MimeTypeExtension(conversation.getColor()));
        } else {
            String body = conversation.getSender();
            message.setBody(body);
            if (EmoticonHelper.containsEmoticon(body)) {
                // Unlike createTextMessage, the reply is not checked here, so a lone emoticon
                // becomes TEXT_STAMP even when a reply is attached.
                if (EmoticonHelper.isSingleEmoticon(body)) {
                    message.addExtension(new MimeTypeExtension(MimeType.TEXT_STAMP.getValue()));
                } else {
                    message.addExtension(new MimeTypeExtension(MimeType.TEXT_CMTEXT.getValue()));
                }
            } else if (StringUtils.isNotEmpty(conversation.getPayload())) {
                message.addExtension(new MimeTypeExtension(MimeType.TEXT_STAMP.getValue()));
                message.addExtension(new StampExtension(conversation.getPayload()));
            } else {
                message.addExtension(new MimeTypeExtension(MimeType.TEXT_PLAIN.getValue()));
            }

            // Each Person becomes a Mention with getPhone as the JID and getAddress as the name,
            // in list order.
            if (!CollectionUtils.isEmpty(mentions)) {
                List<Mention> mentionList = new ArrayList<>();
                for (Person m : mentions) {
                    Mention mention = new Mention();
                    mention.setJid(m.getPhone());
                    mention.setName(m.getAddress());
                    mentionList.add(mention);
                }
                message.addExtension(new MentionExtension(mentionList));
            }
            if (reply != null) {
                Reply r = new Reply();
                r.setJid(reply.getCertPem());
                r.setName(reply.getKeyPem());
                r.setMessageId(reply.getIssuer());
                // A non-empty salt makes this a file reply with getIv as the file name and
                // getAlgorithm as the MIME type; otherwise getSecret becomes the reply body.
                if (StringUtils.isNotEmpty(reply.getSalt())) {
                    r.setFileId(reply.getSalt());
                    r.setFileName(reply.getIv());
                    r.setMimeType(reply.getAlgorithm());
                } else {
                    r.setBody(reply.getSecret());
                }

                message.addExtension(new ReplyExtension(r));
            }
        }

        return message;
    }

    /**
     * Same as createFileMessage except that the caller supplies the stanza id instead of a new
     * UUID being generated.
     */
    public Message createFileMessageWithId(String stanzaId, String talkJid, String fileId, String filename, String mimeType)
            throws Exception
    {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(fileId, "fileId");
        ArgumentValidator.checkNotNull(filename, "filename");

        Message message = new Message();
        message.setStanzaId(stanzaId);
        message.addExtension(DeliveryReceiptRequest.INSTANCE);
        message.setType(Message.Type.chat);
        message.setTo(JidCreate.from(talkJid));
        message.setFrom(JidCreate.from(getConnection().getCurrentJid()));
        message.addExtension(new FileIdExtension(fileId));
        message.addExtension(new FileNameExtension(filename));
        message.addExtension(new MimeTypeExtension(mimeType));

        return message;
    }

    /**
     * Sends any Message as given, including those from the create methods, after rejecting null
     * with ArgumentNullException.
     */
    public void sendMessage(Message message) {
        ArgumentValidator.checkNotNull(message, "message");

        getConnection().sendMessage(message);
    }
}
