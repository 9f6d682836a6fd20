/*
 * Builds groupchat Message stanzas addressed to a room and sends them, along with read markers,
 * through the session from BaseService. Each builder sets a stanza id (a random UUID or one the
 * caller supplies), the target JID and the current user's JID as sender. It then adds extensions
 * by content kind: file id, file name and mime type for files, or a body plus a mime-type
 * extension picked by emoticon and stamp checks for text. Mention and reply extensions are added
 * when given. The builders only return the Message; sendMessage or sendChatMarker puts stanzas on
 * the connection.
 */
package com.pelsatix.messenger.smack.service;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.util.StringUtils.isNotEmpty;

import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.rest.json.Response.Mention;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.smack.model.extension.ChatMarkerExtension;
import com.pelsatix.messenger.smack.model.extension.CommentExtension;
import com.pelsatix.messenger.smack.model.extension.FileIdExtension;
import com.pelsatix.messenger.smack.model.extension.FileNameExtension;
import com.pelsatix.messenger.smack.model.extension.MentionExtension;
import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.smack.model.extension.ReplyExtension;
import com.pelsatix.messenger.smack.model.extension.StampExtension;
import com.pelsatix.messenger.smack.model.extension.TalkExtension;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.springframework.util.CollectionUtils;

/**
 * Provides messages related service.
 */
public final class SmackMessageService extends BaseService {

    /**
     * The mimeType parameter becomes the message body. Unlike the other builders, this one adds no
     * TalkExtension.
     */
    public Message createGroupMessage(String groupJid, String mimeType, List<Mention> receiverJids, Reply replySetting,
                                      String stampId) throws Exception {
        checkNotNull(groupJid, "roomJid");
        checkNotNull(mimeType, "body");

        Message message = new Message();
        // A new UUID is made on each call, so two calls with identical content get distinct stanza
        // ids.
        message.setStanzaId(UUID.randomUUID().toString());
        message.setType(Message.Type.groupchat);
        // JidCreate.from throws on a malformed JID string, which is one reason the method declares
        // throws Exception.
        message.setTo(org.jxmpp.jid.impl.JidCreate.from(groupJid));
        message.setFrom(org.jxmpp.jid.impl.JidCreate.from(getConnection().getCurrentJid()));

        message.setBody(mimeType);
        // Emoticon detection wins over stampId: a body containing an emoticon ignores stampId
        // entirely.
        if (EmoticonHelper.containsEmoticon(mimeType)) {
            // Example: a body that is one emoticon with replySetting null gets TEXT_STAMP. The
            // same body with a reply, or any body where isSingleEmoticon is false, gets
            // TEXT_CMTEXT.
            if (EmoticonHelper.isSingleEmoticon(mimeType) && replySetting == null) {
                message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_STAMP.getValue()));
            } else {
                message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_CMTEXT.getValue()));
            }
        } else if (isNotEmpty(stampId)) {
            // A stamp message carries both the TEXT_STAMP mime type and the stamp id itself.
            message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_STAMP.getValue()));
            message.addExtension(new StampExtension(stampId));
        } else {
            message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_PLAIN.getValue()));
        }
        // A null or empty mention list adds no extension.
        if (!CollectionUtils.isEmpty(receiverJids)) {
            message.addExtension(new MentionExtension(receiverJids));
        }

        if (replySetting != null) {
            message.addExtension(new ReplyExtension(replySetting));
        }

        return message;
    }

    /**
     * Unlike the builders, this sends at once. The stanza id is the caller's messageId rather than
     * a new UUID, and the stanza has no body.
     */
    public void sendChatMarker(String receiverJid, String messageId) throws Exception {
        checkNotNull(receiverJid, "talkJid");
        checkNotNull(messageId, "stanzaId");

        Message message = new Message();
        message.addExtension(ChatMarkerExtension.INSTANCE);
        message.setType(Message.Type.groupchat);
        message.setStanzaId(messageId);
        message.setTo(org.jxmpp.jid.impl.JidCreate.from(receiverJid));
        message.setFrom(org.jxmpp.jid.impl.JidCreate.from(getConnection().getCurrentJid()));
        getConnection().sendMessage(message);
    }

    /**
     * The fourth argument goes into the MimeTypeExtension as given and is not null-checked, unlike
     * the other three.
     */
    public Message createFileMessage(String roomJid, String imageId, String thumb, String fileUrl) throws Exception {
        checkNotNull(roomJid, "roomJid");
        checkNotNull(imageId, "fileId");
        checkNotNull(thumb, "filename");

        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(TalkExtension.INSTANCE);
        message.setType(Message.Type.groupchat);
        message.setTo(org.jxmpp.jid.impl.JidCreate.from(roomJid));
        message.setFrom(org.jxmpp.jid.impl.JidCreate.from(getConnection().getCurrentJid()));

        message.addExtension(new FileIdExtension(imageId));
        message.addExtension(new FileNameExtension(thumb));
        message.addExtension(new MimeTypeExtension(fileUrl));

        return message;
    }

    /**
     * Creates a message.
     *
     * @param roomJid the room JID.
     * @param c Conversation
     *
     * @return the message.
     */
    public Message createMessage(String roomJid, Conversation c, List<Person> receiverJids, Credential replySetting) throws Exception {
        // Only the conversation is null-checked; roomJid goes straight to JidCreate.from.
        checkNotNull(c, "messageObject");

        Message message = new Message();
        // The stanza id comes from the conversation's title, so building twice from the same
        // Conversation reuses one id.
        message.setStanzaId(c.getTitle());
        message.addExtension(TalkExtension.INSTANCE);
        message.setType(Message.Type.groupchat);
        message.setTo(org.jxmpp.jid.impl.JidCreate.from(roomJid));
        message.setFrom(org.jxmpp.jid.impl.JidCreate.from(getConnection().getCurrentJid()));

        // A non-empty receiver marks a file message. Receiver, status and color become file id,
        // file name and mime type, and no body, mentions or reply are added. Otherwise sender is
        // used as the text body.
        if (isNotEmpty(c.getReceiver())) {
            message.addExtension(new FileIdExtension(c.getReceiver()));
            message.addExtension(new FileNameExtension(c.getStatus()));
            message.addExtension(new MimeTypeExtension(c.getColor()));
        } else {
            String mimeType = c.getSender();
            message.setBody(mimeType);

            // Same mime choice as createGroupMessage except there is no reply check: a single
            // emoticon gets TEXT_STAMP even when replySetting is present.
            if (EmoticonHelper.containsEmoticon(mimeType)) {
                if (EmoticonHelper.isSingleEmoticon(mimeType)) {
                    message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_STAMP.getValue()));
                } else {
                    message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_CMTEXT.getValue()));
                }
            } else if (isNotEmpty(c.getPayload())) {
                message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_STAMP.getValue()));
                message.addExtension(new StampExtension(c.getPayload()));
            } else {
                message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_PLAIN.getValue()));
            }

            // Each Person maps to a Mention, with phone as its jid and address as its name.
            if (!CollectionUtils.isEmpty(receiverJids)) {
                List<Mention> userIqList = new ArrayList<>();
                for (Person p : receiverJids) {
                    Mention m = new Mention();
                    m.setJid(p.getPhone());
                    m.setName(p.getAddress());
                    userIqList.add(m);
                }

                message.addExtension(new MentionExtension(userIqList));
            }

            // Credential fields map onto the Reply: certPem to jid, keyPem to name, issuer to
            // messageId.
            if (replySetting != null) {
                Reply r = new Reply();
                r.setJid(replySetting.getCertPem());
                r.setName(replySetting.getKeyPem());
                r.setMessageId(replySetting.getIssuer());

                // A non-empty salt makes this a reply to a file, with salt, iv and algorithm as
                // file id, file name and mime type. Otherwise secret becomes the quoted body.
                if (isNotEmpty(replySetting.getSalt())) {
                    r.setFileId(replySetting.getSalt());
                    r.setFileName(replySetting.getIv());
                    r.setMimeType(replySetting.getAlgorithm());
                } else {
                    r.setBody(replySetting.getSecret());
                }

                message.addExtension(new ReplyExtension(r));
            }
        }

        return message;
    }

    /**
     * Always marks the body TEXT_CMTEXT and adds a CommentExtension, whatever the content.
     */
    public Message createTextMessage(String roomJid, String htmlBody) throws Exception {
        checkNotNull(roomJid, "roomJid");
        checkNotNull(htmlBody, "body");

        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(TalkExtension.INSTANCE);
        message.setType(Message.Type.groupchat);
        message.setTo(org.jxmpp.jid.impl.JidCreate.from(roomJid));
        message.setFrom(org.jxmpp.jid.impl.JidCreate.from(getConnection().getCurrentJid()));

        message.setBody(htmlBody);
        message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_CMTEXT.getValue()));
        message.addExtension(CommentExtension.INSTANCE);

        return message;
    }

    /**
     * Same as createFileMessage, except the stanza id is the caller's messageId, used as given
     * instead of a random UUID.
     */
    public Message createFileMessageWithStanzaId(String messageId, String roomJid, String imageId, String thumb, String fileUrl) throws Exception {
        checkNotNull(roomJid, "roomJid");
        checkNotNull(imageId, "fileId");
        checkNotNull(thumb, "filename");

        Message message = new Message();
        message.setStanzaId(messageId);
        message.addExtension(TalkExtension.INSTANCE);
        message.setType(Message.Type.groupchat);
        message.setTo(org.jxmpp.jid.impl.JidCreate.from(roomJid));
        message.setFrom(org.jxmpp.jid.impl.JidCreate.from(getConnection().getCurrentJid()));

        message.addExtension(new FileIdExtension(imageId));
        message.addExtension(new FileNameExtension(thumb));
        message.addExtension(new MimeTypeExtension(fileUrl));

        return message;
    }

    /**
     * Sends a message.
     *
     * @param message the message.
     */
    public void sendMessage(Message message) {
        // Every Message from the builders above must pass through here, or through the session
        // directly, to reach the server.
        checkNotNull(message, "message");

        getConnection().sendMessage(message);
    }
}
