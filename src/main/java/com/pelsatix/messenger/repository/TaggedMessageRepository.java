/*
 * Saves tagged messages as MailMessage rows through TaggedMessageDao. Each save also stores an
 * optional reply through ReplyRepository and reconciles the message's tag ids through
 * TaggedIdRepository, both keyed by the stanza id. Reads return a tag's messages oldest first, and
 * deletion removes a given list of rows.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.MailMessage;
import com.pelsatix.messenger.dao.TaggedMessageDao;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.rest.json.Response.TagId;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class TaggedMessageRepository extends BaseService {

    private ReplyRepository getReplyRepository() {
        return getService(ReplyRepository.class);
    }
    private TaggedIdRepository getTaggedIdRepository() {
        return getService(TaggedIdRepository.class);
    }
    private TaggedMessageDao getTaggedMessageDao() {
        return getSession().getTaggedMessageDao();
    }

    /**
     * Copies each argument into its matching setter in order. It writes the reply and the tag ids
     * before inserting the message row, so a failing insert leaves those side records already
     * stored.
     */
    private MailMessage insertTaggedMessage(String tagId, String stanzaId, String talkJid, String senderJid, String senderName, String subject, boolean startred, String body, String category, Date sentAt, String mediaUrlOrId, boolean incoming, boolean acknowledged, List<TagId>  taggedIds, Reply reply) {
        MailMessage message = new MailMessage();

        message.setSubject(tagId);
        message.setBody(stanzaId);
        message.setSender(talkJid);
        message.setRecipient(senderJid);
        message.setFolder(senderName);
        message.setLabel(subject);
        message.setImportant(startred);
        message.setThreadId(body);
        message.setMimeType(category);
        message.setReceivedAt(sentAt);
        message.setUri(mediaUrlOrId);
        message.setSeen(incoming);
        message.setDeleted(acknowledged);

        if (reply != null) {
            getReplyRepository().saveReply(stanzaId, reply);
        }

        // getBody() holds the stanzaId set above, so tag ids are keyed by stanza. A null taggedIds
        // list removes every tag stored for that stanza.
        getTaggedIdRepository().updateTaggedIds(message.getBody(), taggedIds);

        // Uses plain insert rather than the insertOrReplace used elsewhere in these repositories.
        getTaggedMessageDao().insert(message);

        return message;
    }

    public List<MailMessage> findTaggedMessagesByTagId(String tagId) {
        checkNotNull(tagId, "tagId");
        QueryBuilder<MailMessage> qb = getTaggedMessageDao().queryBuilder();
        qb.where(TaggedMessageDao.Properties.TagId.eq(tagId));
        // Orders results by timestamp ascending, so the oldest message comes first.
        qb.orderAsc(TaggedMessageDao.Properties.Timestamp);
        return qb.list();
    }

    /**
     * Deletes each row separately; an empty list does nothing.
     */
    public void deleteTaggedMessages(List<MailMessage> taggedMessages) {
        for (MailMessage message : taggedMessages) {
            getTaggedMessageDao().delete(message);
        }
    }

    /**
     * Checks only the identifying fields and the timestamp. The subject, body, category, media,
     * tag ids and reply may be null.
     */
    public MailMessage saveTaggedMessage(String tagId, String stanzaId, String talkJid, String senderJid, String senderName, String subject, boolean startred, String body, String category, Date sentAt, String mediaUrlOrId, boolean incoming, boolean acknowledged, List<TagId> taggedIds, Reply reply) {
        checkNotNull(tagId, "tagId");
        checkNotNull(stanzaId, "stanzaId");
        checkNotNull(talkJid, "talkJid");
        checkNotNull(senderJid, "speakerJid");
        checkNotNull(senderName, "speakerName");
        checkNotNull(sentAt, "timestamp");

        return insertTaggedMessage(tagId, stanzaId, talkJid, senderJid, senderName, subject,
                startred, body, category, sentAt, mediaUrlOrId, incoming, acknowledged, taggedIds, reply);
    }

}
