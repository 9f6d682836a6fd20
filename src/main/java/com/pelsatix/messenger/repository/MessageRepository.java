/*
 * Stores and reads chat and room messages as Conversation rows through greenDAO, and tells
 * one-to-one (SUC) and room (MUC) messages apart by the type column. A message is looked up by
 * stanza id plus type, sender and recipient (or room). The public save methods validate their
 * arguments and pass through layered upsertMessage overloads, which fill in the talk type, the
 * room-as-recipient and the muted flag before one core upsert writes the row. That core path first
 * writes attached actions, carousel panels, mentions, replies and tag ids to other stores keyed by
 * the record title, then inserts or replaces the row. Read paths anchor on one message's date to
 * list history windows or unread backlogs. Status, date, flag and extra updates each load a row,
 * change one field and write it back, or throw MessageNotFoundException.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.MessageDao;
import com.pelsatix.messenger.dao.MessageNotFoundException;
import com.pelsatix.messenger.rest.json.Response.CarouselPanel;
import com.pelsatix.messenger.rest.json.Response.Mention;
import com.pelsatix.messenger.rest.json.Response.MessageAction;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.rest.json.Response.TagId;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public final class MessageRepository extends BaseService {
    /**
     * Type filters built once and shared by every query below that is fixed to one-to-one or room
     * messages; queryMessage builds its own type condition from the type it is given.
     */
    private static final WhereCondition SUC_TYPE_CONDITION = MessageDao.Properties.type.eq(TalkType.SUC.getValue());
    private static final WhereCondition MUC_TYPE_CONDITION = MessageDao.Properties.type.eq(TalkType.MUC.getValue());

    /**
     * Finds the room message with this stanza id whose recipient column equals the room JID.
     * greenDAO's unique() returns null when nothing matches and throws when more than one row
     * matches.
     */
    private Conversation queryRoomMessage(String roomJid, String stanzaId) {
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        WhereCondition eqRJ = MessageDao.Properties.to.eq(roomJid);
        WhereCondition eqSI = MessageDao.Properties.stanzaId.eq(stanzaId);
        builder.where(MUC_TYPE_CONDITION, eqRJ, eqSI);
        return builder.unique();
    }

    /**
     * Like queryRoomMessage but for one-to-one messages: it matches the stanza id with talkJid as
     * either sender or recipient, so the message is found whichever side sent it.
     */
    private Conversation queryChatMessage(String talkJid, String stanzaId) {
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        WhereCondition orFT = orFromOrTo(builder, talkJid);
        WhereCondition eqSI = MessageDao.Properties.stanzaId.eq(stanzaId);
        builder.where(SUC_TYPE_CONDITION, orFT, eqSI);
        return builder.unique();
    }

    /**
     * Returns unread room messages sent by anyone but the current user whose timestamp is not
     * after the anchor message's created-at date. If the anchor is not stored, the result is an
     * empty list rather than the whole backlog. Example: an anchor created at 12:05 and unread
     * rows stamped 12:00, 12:05 and 12:10 give the first two.
     */
    private List<Conversation> listUnreadRoomMessages(String stanzaId, String roomJid) {
        Conversation latest = queryRoomMessage(roomJid, stanzaId);
        if (latest == null) {
            return Collections.emptyList();
        } else {
            Date date = latest.getCreatedAt();
            QueryBuilder<Conversation> builder = messageDao().queryBuilder();
            // The current user's own messages are excluded by comparing the sender with the
            // context JID.
            WhereCondition neqFJ = MessageDao.Properties.from.notEq(getContext().getJid());
            WhereCondition eqRJ = MessageDao.Properties.to.eq(roomJid);
            WhereCondition eqR = MessageDao.Properties.read.eq(false);
            // le makes the bound inclusive, so the anchor itself is included while it is still
            // unread.
            WhereCondition lteD = MessageDao.Properties.timestamp.le(date);
            builder.where(MUC_TYPE_CONDITION, neqFJ, eqRJ, eqR, lteD);
            return builder.list();
        }
    }

    /**
     * Exact-direction lookup: from and to must match as given, so a message stored with the roles
     * swapped is not found.
     */
    public Conversation findMucMessage(String stanzaId, String from, String to) {
        return queryMessage(stanzaId, TalkType.MUC, from, to);
    }

    /**
     * One-to-one counterpart of findMucMessage; returns null when no row matches, and null
     * arguments are rejected inside queryMessage.
     */
    public Conversation findChatMessage(String stanzaId, String from, String to) {
        return queryMessage(stanzaId, TalkType.SUC, from, to);
    }

    /**
     * Runs over every message still marked SENDING. A row with a non-empty status value but an
     * empty receiver is deleted; any other row gets the FAILED value. In the upsert paths below,
     * status holds the filename and receiver holds the file path, so a file entry that has a name
     * but no path is dropped rather than marked failed.
     */
    public void failStuckSendingMessages() {
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        builder.where(MessageDao.Properties.sendStatus.eq(SendStatus.SENDING.getValue()));
        List<Conversation> messages = builder.list();
        // Nothing to do when no row is still sending.
        if (CollectionChecks.isEmpty(messages)) {
            return;
        }
        for (Conversation message : messages) {
            if (StringUtils.isNotEmpty(message.getStatus()) && StringUtils.isEmpty(message.getReceiver())) {
                messageDao().delete(message);
                // continue skips the status write, so the deleted row is not updated afterwards.
                continue;
            }
            // The send status lives in the unread-count field, the same field upsertMessage writes
            // status.getValue() into.
            message.setUnreadCount(SendStatus.FAILED.getValue());
            // Each row is written in its own transaction through updateInTx.
            messageDao().updateInTx(message);
        }
    }

    /**
     * Returns the non-deleted one-to-one history with talkJid, oldest first. A non-empty stanzaId
     * that matches a message in either direction limits the list to rows at or after that
     * message's date. A null or empty stanzaId, or one that matches nothing, returns the full
     * history instead of an empty list.
     */
    public List<Conversation> listChatMessages(String talkJid, String stanzaId) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        Conversation since;
        if (StringUtils.isNotEmpty(stanzaId)) {
            since = queryChatMessage(talkJid, stanzaId);
        } else {
            since = null;
        }
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        WhereCondition orFT = orFromOrTo(builder, talkJid);
        WhereCondition eqF = MessageDao.Properties.deleted.eq(false);
        if (since != null) {
            Date date = since.getCreatedAt();
            WhereCondition gteD = MessageDao.Properties.timestamp.ge(date);
            builder.where(SUC_TYPE_CONDITION, orFT, gteD, eqF);
        } else {
            builder.where(SUC_TYPE_CONDITION, orFT, eqF);
        }
        // Ordering by stanza id after timestamp gives rows with equal timestamps a fixed order
        // from one call to the next.
        builder.orderAsc(MessageDao.Properties.timestamp);
        builder.orderAsc(MessageDao.Properties.stanzaId);
        return builder.list();
    }

    /**
     * Direction-independent lookup, unlike findChatMessage, which needs the exact sender and
     * recipient.
     */
    public Conversation findChatMessageByStanza(String talkJid, String stanzaId) {
        return queryChatMessage(talkJid, stanzaId);
    }

    /**
     * Sets muted on every row listUnreadRoomMessages returns and updates the rows one by one; a
     * stanza id that is not stored changes nothing.
     */
    public void markRoomMessagesRead(String stanzaId, String roomJid) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        for (Conversation record : listUnreadRoomMessages(stanzaId, roomJid)) {
            record.setMuted(true);
            messageDao().update(record);
        }
    }

    /**
     * This getter and the other store getters below resolve the service through getService on each
     * call rather than holding it in a field.
     */
    private MentionStore getMentionStore() {
        return getService(MentionStore.class);
    }

    /**
     * Returns the newest unread one-to-one message sent from 'from' to 'to' in that exact
     * direction, or null when there is none. The descending timestamp order with limit(1) keeps
     * only the latest row.
     */
    public Conversation findLatestChatMessage(String from, String to) {
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        WhereCondition eqF = MessageDao.Properties.from.eq(from);
        WhereCondition eqT = MessageDao.Properties.to.eq(to);
        WhereCondition eqR = MessageDao.Properties.read.eq(false);
        builder.where(SUC_TYPE_CONDITION, eqF, eqT, eqR);
        builder.orderDesc(MessageDao.Properties.timestamp);
        builder.limit(1);
        List<Conversation> list = builder.list();
        if (CollectionChecks.isEmpty(list)) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Uses two queries. The first takes the newest limit one-to-one rows, deleted or not, only to
     * find the oldest date in that window. The second returns every non-deleted row from that date
     * on, oldest first. The result can differ in size from limit: deleted rows in the window are
     * dropped, and all rows sharing the boundary date are kept. Example: with limit 3 and rows
     * whose timestamp and created-at date agree at 1, 2, 2, 2, 3, the first query picks 3, 2, 2,
     * takes date 2, and the second returns all four rows dated 2 and 3.
     */
    public List<Conversation> listRecentChatMessages(String talkJid, int limit) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        QueryBuilder<Conversation> qb = messageDao().queryBuilder();
        WhereCondition orFromOrTo = orFromOrTo(qb, talkJid);
        qb.where(SUC_TYPE_CONDITION, orFromOrTo);
        qb.orderDesc(MessageDao.Properties.timestamp);
        qb.limit(limit);
        List<Conversation> messages = qb.list();

        // An empty window is returned as is, and the second query is skipped.
        if (CollectionChecks.isEmpty(messages)) {
            return messages;
        }

        // The last row of a descending list is the oldest in the window.
        Conversation oldestMessage = messages.get(messages.size() - 1);

        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        Date date = oldestMessage.getCreatedAt();
        WhereCondition gteD = MessageDao.Properties.timestamp.ge(date);
        WhereCondition eqF = MessageDao.Properties.deleted.eq(false);
        builder.where(SUC_TYPE_CONDITION, orFromOrTo, gteD, eqF);
        builder.orderAsc(MessageDao.Properties.timestamp);
        builder.orderAsc(MessageDao.Properties.stanzaId);
        return builder.list();
    }

    /**
     * Fetched from the current session on every call, so each use follows whatever session
     * getSession returns at that moment.
     */
    private MessageDao messageDao() {
        return getSession().getMessageDao();
    }

    private MessageActionStore getMessageActionStore() {
        return getService(MessageActionStore.class);
    }

    private ReplyRepository getReplyStore() {
        return getService(ReplyRepository.class);
    }

    private TaggedIdRepository getTagIdStore() {
        return getService(TaggedIdRepository.class);
    }

    /**
     * Returns null when the room has no message with this stanza id.
     */
    public Conversation findRoomMessageByStanza(String roomJid, String stanzaId) {
        return queryRoomMessage(roomJid, stanzaId);
    }

    /**
     * Sets muted on each unread message from 'from' to 'to' dated at or before the given message,
     * as listChatMessagesUpTo selects them. Messages in the other direction are left alone.
     */
    public void markChatMessagesRead(String stanzaId, String from, String to) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        for (Conversation record : listChatMessagesUpTo(stanzaId, from, to)) {
            record.setMuted(true);
            messageDao().update(record);
        }
    }

    /**
     * Anchors on the exact-direction message and returns unread rows in that same direction whose
     * timestamp is not after the anchor's created-at date. An unknown anchor yields an empty list.
     */
    private List<Conversation> listChatMessagesUpTo(String stanzaId, String from, String to) {
        Conversation latest = findChatMessage(stanzaId, from, to);
        if (latest == null) {
            return Collections.emptyList();
        } else {
            Date date = latest.getCreatedAt();
            QueryBuilder<Conversation> builder = messageDao().queryBuilder();
            WhereCondition eqF = MessageDao.Properties.from.eq(from);
            WhereCondition eqT = MessageDao.Properties.to.eq(to);
            WhereCondition eqR = MessageDao.Properties.read.eq(false);
            WhereCondition lteD = MessageDao.Properties.timestamp.le(date);
            builder.where(SUC_TYPE_CONDITION, eqF, eqT, eqR, lteD);
            return builder.list();
        }
    }

    /**
     * Returns the newest unread room message not sent by the current user, or null when there is
     * none.
     */
    public Conversation findLatestRoomMessage(String roomJid) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        WhereCondition neqF = MessageDao.Properties.from.notEq(getContext().getJid());
        WhereCondition eqT = MessageDao.Properties.to.eq(roomJid);
        WhereCondition eqR = MessageDao.Properties.read.eq(false);
        builder.where(MUC_TYPE_CONDITION, neqF, eqT, eqR);
        builder.orderDesc(MessageDao.Properties.timestamp);
        builder.limit(1);
        List<Conversation> list = builder.list();
        if (CollectionChecks.isEmpty(list)) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Central exact lookup used by every upsert, update, flag and delete. It rejects null
     * arguments, so callers that do not check from, to or type still fail here on null.
     */
    private Conversation queryMessage(String stanzaId, TalkType type, String from, String to) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(type, "type");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        WhereCondition eqSI = MessageDao.Properties.stanzaId.eq(stanzaId);
        builder.where(MessageDao.Properties.type.eq(type.getValue()),
                      MessageDao.Properties.from.eq(from),
                      MessageDao.Properties.to.eq(to),
                      eqSI);
        return builder.unique();
    }

    /**
     * Room counterpart of listChatMessages: the anchor must have talkJid as recipient, while the
     * listing matches talkJid as sender or recipient. A missing, empty or unknown stanzaId gives
     * the full non-deleted room history.
     */
    public List<Conversation> listRoomMessagesSince(String talkJid, String stanzaId) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        Conversation since;
        if (StringUtils.isNotEmpty(stanzaId)) {
            since = queryRoomMessage(talkJid, stanzaId);
        } else {
            since = null;
        }
        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        WhereCondition orFT = orFromOrTo(builder, talkJid);
        WhereCondition eqF = MessageDao.Properties.deleted.eq(false);
        if (since != null) {
            Date date = since.getCreatedAt();
            WhereCondition gteD = MessageDao.Properties.timestamp.ge(date);
            builder.where(MUC_TYPE_CONDITION, orFT, gteD, eqF);
        } else {
            builder.where(MUC_TYPE_CONDITION, orFT, eqF);
        }
        builder.orderAsc(MessageDao.Properties.timestamp);
        builder.orderAsc(MessageDao.Properties.stanzaId);
        return builder.list();
    }

    private CarouselPanelRepository getCarouselPanelStore() {
        return getService(CarouselPanelRepository.class);
    }

    /**
     * Same two-step window as listRecentChatMessages, for room messages; the first query uses
     * list() there as well.
     */
    public List<Conversation> listRecentRoomMessages(String talkJid, int limit) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        QueryBuilder<Conversation> qb = messageDao().queryBuilder();
        WhereCondition orFromOrTo = orFromOrTo(qb, talkJid);
        qb.where(MUC_TYPE_CONDITION, orFromOrTo);
        qb.orderDesc(MessageDao.Properties.timestamp);
        qb.limit(limit);
        List<Conversation> messages = qb.list();
        if (CollectionChecks.isEmpty(messages)) {
            return messages;
        }

        Conversation oldestMessage = messages.get(messages.size() - 1);

        QueryBuilder<Conversation> builder = messageDao().queryBuilder();
        Date date = oldestMessage.getCreatedAt();
        WhereCondition gteD = MessageDao.Properties.timestamp.ge(date);
        WhereCondition eqF = MessageDao.Properties.deleted.eq(false);
        // As in the chat variant, deleted rows in the window are dropped and every row at the
        // boundary date is kept.
        builder.where(MUC_TYPE_CONDITION, orFromOrTo, gteD, eqF);
        builder.orderAsc(MessageDao.Properties.timestamp);
        builder.orderAsc(MessageDao.Properties.stanzaId);
        return builder.list();
    }

    /**
     * Simple text save through the thirteen-argument overload. That overload passes true as muted,
     * which the core stores with setPinned, and sends no actions or panels, so the other stores
     * are not touched. On an existing row, description and url are overwritten with null.
     */
    public void saveChatMessage(String stanzaId, String from, String to, String body, Date timestamp, SendStatus status, String color) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        ArgumentValidator.checkNotNull(body, "body");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        upsertMessage(stanzaId, from, to, body, null, null, timestamp, status, false, color, false, null, null);
    }

    /**
     * Delegates to saveSucceededMessage with archived false and muted true, which always stores
     * the SUCCEEDED status. Only queryMessage's null checks on stanza id, from and to apply on
     * this path.
     */
    public void saveSucceededChatMessage(String stanzaId, String from, String to, String body, Date timestamp, String color) {
        saveSucceededMessage(stanzaId, TalkType.SUC, from, to, body, timestamp, false, true, color);
    }

    /**
     * File save: the path goes to the receiver field and the description argument into the
     * filename slot (stored with setStatus). Body is null, the record is not archived, and no
     * child data or url is attached.
     */
    public Conversation saveChatFile(String stanzaId, String from, String to, String path, String description, Date timestamp, SendStatus status, String color, boolean starred) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        ArgumentValidator.checkNotNull(path, "fileId");
        ArgumentValidator.checkNotNull(description, "filename");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(stanzaId, from, to, null, path, description, timestamp, status, false, color, null, starred, null, null, null, null, null);
    }

    /**
     * Full one-to-one save without tag ids. A null status passes the checks here but fails with a
     * NullPointerException when the core upsert calls status.getValue(). A null actions, panels,
     * mentions or reply argument leaves that store unchanged.
     */
    public Conversation saveChatMessage(String stanzaId, String from, String to, String body, Date timestamp, SendStatus status, boolean archived, String color, String summary, boolean starred, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, String url) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        ArgumentValidator.checkNotNull(body, "body");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(stanzaId, from, to, body, null, null, timestamp, status, archived, color, summary, starred, actions, panels, mentions, reply, url);
    }

    /**
     * Same as the previous overload plus tag ids. It is routed to the core variant that always
     * calls updateTaggedIds, even when tagIds is null.
     */
    public Conversation saveChatMessage(String stanzaId, String from, String to, String body, Date timestamp, SendStatus status, boolean archived, String color, String summary, boolean starred, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, List<TagId> tagIds, String url) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        ArgumentValidator.checkNotNull(body, "body");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(stanzaId, from, to, body, null, null, timestamp, status, archived, color, summary, starred, actions, panels, mentions, reply, tagIds, url);
    }

    /**
     * File save that also writes tag ids; otherwise it behaves like the earlier saveChatFile.
     */
    public Conversation saveChatFile(String stanzaId, String from, String to, String path, String description, Date timestamp, SendStatus status, String color, boolean starred, List<TagId> tagIds) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        ArgumentValidator.checkNotNull(path, "fileId");
        ArgumentValidator.checkNotNull(description, "filename");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(stanzaId, from, to, null, path, description, timestamp, status, false, color, null, starred, null, null, null, null, tagIds, null);
    }

    /**
     * Room save: the room JID becomes the recipient and the talk type is MUC, with archived and
     * muted both false.
     */
    public Conversation saveRoomMessage(String roomJid, String stanzaId, String from, String body, Date timestamp, SendStatus status, String color, String summary, boolean starred, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, String url) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(body, "body");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(roomJid, stanzaId, from, body, null, null, timestamp, status, color, summary, starred, actions, panels, mentions, reply, url);
    }

    /**
     * Tag-id variant of the room save; the tag ids are always handed to updateTaggedIds.
     */
    public Conversation saveRoomMessage(String roomJid, String stanzaId, String from, String body, Date timestamp, SendStatus status, String color, String summary, boolean starred, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, List<TagId> tagIds, String url) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(body, "body");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(roomJid, stanzaId, from, body, null, null, timestamp, status, color, summary, starred, actions, panels, mentions, reply, tagIds, url);
    }

    /**
     * Replaces the created-at date of an exact-direction one-to-one message and returns the row.
     * Throws MessageNotFoundException when no such row exists; from and to are checked for null
     * inside queryMessage.
     */
    public Conversation updateChatMessageDate(String stanzaId, String from, String to, Date timestamp) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        Conversation message = findChatMessage(stanzaId, from, to);
        if (message == null) {
            throw new MessageNotFoundException(stanzaId);
        }
        message.setCreatedAt(timestamp);
        messageDao().update(message);
        return message;
    }

    /**
     * Writes the new status into the unread-count field, the field that upsertMessage and
     * failStuckSendingMessages also use for the send status.
     */
    public void updateChatMessageStatus(String stanzaId, String from, String to, SendStatus status) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        Conversation record = findChatMessage(stanzaId, from, to);
        if (record == null) {
            throw new MessageNotFoundException(stanzaId);
        }
        record.setUnreadCount(status.getValue());
        messageDao().update(record);
    }

    /**
     * Deletes the matching row unless its status equals SUCCEEDED; in that case it returns without
     * deleting or signalling anything. A missing row throws MessageNotFoundException, and a null
     * type is rejected inside queryMessage.
     */
    public void deleteMessage(String stanzaId, TalkType type, String from, String to) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        Conversation existing = queryMessage(stanzaId, type, from, to);
        if (existing == null) {
            throw new MessageNotFoundException(stanzaId);
        }
        // Rows stored through saveSucceededMessage carry SUCCEEDED and so are kept by this call.
        if (existing.getUnreadCount() == SendStatus.SUCCEEDED.getValue()) {
            return;
        }
        messageDao().delete(existing);
    }

    /**
     * Simple room save through the twelve-argument overload, passing muted true and no actions or
     * panels. As with the simple chat save, description and url end up null.
     */
    public void saveRoomMessage(String roomJid, String stanzaId, String from, String body, Date timestamp, SendStatus status, String color) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(body, "body");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        upsertMessage(roomJid, stanzaId, from, body, null, null, timestamp, status, color, false, null, null);
    }

    /**
     * roomJid goes in the recipient position, matching how upsertMessage stores room rows.
     */
    public void saveSucceededRoomMessage(String roomJid, String stanzaId, String from, String body, Date timestamp, String color) {
        saveSucceededMessage(stanzaId, TalkType.MUC, from, roomJid, body, timestamp, false, true, color);
    }

    /**
     * Room file save: the description argument lands in the filename slot, body is null, and no
     * child data, tag ids or url are attached.
     */
    public Conversation saveRoomFile(String roomJid, String stanzaId, String from, String path, String description, Date timestamp, SendStatus status, String color, boolean starred) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(path, "fileId");
        ArgumentValidator.checkNotNull(description, "filename");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(roomJid, stanzaId, from, null, path, description, timestamp, status, color, null, starred, null, null, null, null, null);
    }

    /**
     * Tag-id variant of saveRoomFile; the tag ids are always passed to updateTaggedIds.
     */
    public Conversation saveRoomFile(String roomJid, String stanzaId, String from, String path, String description, Date timestamp, SendStatus status, String color, boolean starred, List<TagId> tagIds) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(path, "fileId");
        ArgumentValidator.checkNotNull(description, "filename");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        ArgumentValidator.checkNotNull(color, "mimeType");
        ArgumentValidator.checkNotNull(starred, "deleted");
        return upsertMessage(roomJid, stanzaId, from, null, path, description, timestamp, status, color, null, starred, null, null, null, null, tagIds, null);
    }

    /**
     * Room counterpart of updateChatMessageDate; to must be the room JID for the row to be found.
     */
    public Conversation updateRoomMessageDate(String stanzaId, String from, String to, Date timestamp) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(timestamp, "timestamp");
        Conversation message = findMucMessage(stanzaId, from, to);
        if (message == null) {
            throw new MessageNotFoundException(stanzaId);
        }
        message.setCreatedAt(timestamp);
        messageDao().update(message);
        return message;
    }

    /**
     * Room counterpart of updateChatMessageStatus, writing into the same unread-count field.
     */
    public void updateRoomMessageStatus(String stanzaId, String from, String to, SendStatus status) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(status, "sendStatus");
        Conversation record = findMucMessage(stanzaId, from, to);
        if (record == null) {
            throw new MessageNotFoundException(stanzaId);
        }
        record.setUnreadCount(status.getValue());
        messageDao().update(record);
    }

    /**
     * Sets starred on the exact match; flagging an already starred row still issues an update.
     */
    public void flagMessage(String stanzaId, TalkType type, String from, String to) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        Conversation existing = queryMessage(stanzaId, type, from, to);
        if (existing == null) {
            throw new MessageNotFoundException(stanzaId);
        }
        existing.setStarred(true);
        messageDao().update(existing);
    }

    /**
     * Overwrites the value stored with setUrl; a null url is written as is and clears the stored
     * value.
     */
    public void updateMessageExtra(String stanzaId, TalkType type, String from, String to, String url) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(from, "from");
        ArgumentValidator.checkNotNull(to, "to");
        Conversation existing = queryMessage(stanzaId, type, from, to);
        if (existing == null) {
            throw new MessageNotFoundException(stanzaId);
        }
        existing.setUrl(url);
        messageDao().update(existing);
    }

    /**
     * Chat overload without tag ids: fixes the type to SUC and muted to false before delegating to
     * the core upsert.
     */
    private Conversation upsertMessage(String stanzaId, String from, String to, String body, String path, String filename, Date timestamp, SendStatus status, boolean archived, String color, String description, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, String url) {
        return upsertMessage(stanzaId, TalkType.SUC, from, to, body, path, filename, timestamp, archived, false, status, color, description, flagged, actions, panels, mentions, reply, url);
    }

    /**
     * Chat overload with tag ids: SUC type and muted false, delegating to the tag-aware core.
     */
    private Conversation upsertMessage(String stanzaId, String from, String to, String body, String path, String filename, Date timestamp, SendStatus status, boolean archived, String color, String description, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, List<TagId> tagIds, String url) {
        return upsertMessage(stanzaId, TalkType.SUC, from, to, body, path, filename, timestamp, archived, false, status, color, description, flagged, actions, panels, mentions, reply, tagIds, url);
    }

    /**
     * Room overload: MUC type, the room JID as recipient, and archived and muted both false.
     */
    private Conversation upsertMessage(String roomJid, String stanzaId, String from, String body, String path, String filename, Date timestamp, SendStatus status, String color, String description, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, String url) {
        return upsertMessage(stanzaId, TalkType.MUC, from, roomJid, body, path, filename, timestamp, false, false, status, color, description, flagged, actions, panels, mentions, reply, url);
    }

    /**
     * Room overload with tag ids, using the same fixed values as the overload above.
     */
    private Conversation upsertMessage(String roomJid, String stanzaId, String from, String body, String path, String filename, Date timestamp, SendStatus status, String color, String description, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, List<TagId> tagIds, String url) {
        return upsertMessage(stanzaId, TalkType.MUC, from, roomJid, body, path, filename, timestamp, false, false, status, color, description, flagged, actions, panels, mentions, reply, tagIds, url);
    }

    /**
     * Used by the simple chat save: muted true, with description, mentions, reply and url all
     * null.
     */
    private Conversation upsertMessage(String stanzaId, String from, String to, String body, String path, String filename, Date timestamp, SendStatus status, boolean archived, String color, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels) {
        return upsertMessage(stanzaId, TalkType.SUC, from, to, body, path, filename, timestamp, archived, true, status, color, null, flagged, actions, panels, null, null, null);
    }

    /**
     * Used by the simple room save: MUC type, muted true, and no description, mentions, reply or
     * url.
     */
    private Conversation upsertMessage(String roomJid, String stanzaId, String from, String body, String path, String filename, Date timestamp, SendStatus status, String color, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels) {
        return upsertMessage(stanzaId, TalkType.MUC, from, roomJid, body, path, filename, timestamp, false, true, status, color, null, flagged, actions, panels, null, null, null);
    }

    /**
     * Looks up the row by stanza id, type, sender and recipient. A new row gets its identity
     * fields, muted false and the archived argument; an existing row keeps those and only has the
     * fields below overwritten. Every content field, including the file path, filename,
     * description and url, is replaced even when the new value is null, so an update clears
     * whatever the caller leaves out.
     */
    private Conversation upsertMessage(String stanzaId, TalkType type, String from, String to, String body, String path, String filename, Date timestamp, boolean archived, boolean muted, SendStatus status, String color, String description, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, String url) {
        Conversation record = queryMessage(stanzaId, type, from, to);
        if (record == null) {
            record = new Conversation();
            record.setTitle(stanzaId);
            record.setSummary(from);
            record.setPreview(to);
            record.setSortOrder(type.getValue());
            record.setMuted(false);
            // archived is applied only when the row is created; later upserts with a different
            // value leave it unchanged.
            record.setArchived(archived);
        }
        // The muted argument is stored with setPinned and is overwritten on every upsert.
        record.setPinned(muted);
        record.setSender(body);
        record.setReceiver(path);
        record.setStatus(filename);
        record.setColor(color);
        record.setIcon(description);
        record.setCreatedAt(timestamp);
        // status must not be null, because getValue() is called on it here.
        record.setUnreadCount(status.getValue());
        record.setStarred(flagged);
        record.setPayload(url);

        // Each child store is keyed by the record title, which is the stanza id for rows this
        // method creates. A null list leaves that store as it was, while an empty list is still
        // passed on.
        if (actions != null) {
            getMessageActionStore().saveActions(record.getTitle(), actions);
        }
        if (panels != null) {
            getCarouselPanelStore().saveAll(record.getTitle(), panels);
        }
        if (mentions != null) {
            getMentionStore().replaceMentions(record.getTitle(), mentions);
        }
        if (reply != null) {
            getReplyStore().saveReply(record.getTitle(), reply);
        }

        // Child data is written before this row. insertOrReplace inserts a new row or overwrites
        // the existing one with the same key.
        messageDao().insertOrReplace(record);
        return record;
    }

    /**
     * Same as the core upsert above, with one extra step for tag ids.
     */
    private Conversation upsertMessage(String stanzaId, TalkType type, String from, String to, String body, String path, String filename, Date timestamp, boolean archived, boolean muted, SendStatus status, String color, String description, boolean flagged, List<MessageAction> actions, List<CarouselPanel> panels, List<Mention> mentions, Reply reply, List<TagId> tagIds, String url) {
        Conversation record = queryMessage(stanzaId, type, from, to);
        if (record == null) {
            record = new Conversation();
            record.setTitle(stanzaId);
            record.setSummary(from);
            record.setPreview(to);
            record.setSortOrder(type.getValue());
            record.setMuted(false);
            record.setArchived(archived);
        }
        record.setPinned(muted);
        record.setSender(body);
        record.setReceiver(path);
        record.setStatus(filename);
        record.setColor(color);
        record.setIcon(description);
        record.setCreatedAt(timestamp);
        record.setUnreadCount(status.getValue());
        record.setStarred(flagged);
        record.setPayload(url);

        if (actions != null) {
            getMessageActionStore().saveActions(record.getTitle(), actions);
        }
        if (panels != null) {
            getCarouselPanelStore().saveAll(record.getTitle(), panels);
        }
        if (mentions != null) {
            getMentionStore().replaceMentions(record.getTitle(), mentions);
        }
        if (reply != null) {
            getReplyStore().saveReply(record.getTitle(), reply);
        }

        // Unlike the other child stores, tag ids are updated unconditionally, so a null tagIds is
        // also passed on to updateTaggedIds.
        getTagIdStore().updateTaggedIds(record.getTitle(), tagIds);
        messageDao().insertOrReplace(record);
        return record;
    }

    /**
     * Stores a message that is already delivered. A new row starts muted, with archived and pinned
     * taken from the arguments, and an existing row keeps those flags. Body, date and color are
     * overwritten, the status is forced to SUCCEEDED, and no child stores are touched. Path,
     * filename, description and url are not written, so an existing row keeps them.
     */
    private Conversation saveSucceededMessage(String stanzaId, TalkType type, String from, String to, String body, Date timestamp, boolean archived, boolean muted, String color) {
        Conversation record = queryMessage(stanzaId, type, from, to);
        if (record == null) {
            record = new Conversation();
            record.setTitle(stanzaId);
            record.setSummary(from);
            record.setPreview(to);
            record.setSortOrder(type.getValue());
            record.setMuted(true);
            record.setArchived(archived);
            record.setPinned(muted);
        }
        record.setSender(body);
        record.setCreatedAt(timestamp);
        record.setColor(color);
        record.setUnreadCount(SendStatus.SUCCEEDED.getValue());
        messageDao().insertOrReplace(record);
        return record;
    }

    /**
     * Matches rows where identifier is the sender or the recipient. It is built through the given
     * builder's or(), so it adds no where clause by itself until passed to where().
     */
    private WhereCondition orFromOrTo(QueryBuilder<Conversation> builder, String identifier) {
        return builder.or(MessageDao.Properties.from.eq(identifier),
                          MessageDao.Properties.to.eq(identifier));
    }
}
