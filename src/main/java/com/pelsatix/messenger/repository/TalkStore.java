package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.TalkPriority;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.SyncRecord;
import com.pelsatix.messenger.dao.TalkDao;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonTalk;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonTalkSettings;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonTalkSettingsData;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The talk list: one TALK row per jid with the latest message and the unread counters. SyncRecord
 * holds a talk in column order: title is the stanza id, position the type, revision the priority,
 * description the jid, path the name, token the body, checksum the mime type, uuid the file id,
 * mime type the file name, updatedAt the timestamp, status the unread count, retry count the
 * highlighted unread count, priority the mention count, sync state the reply count, pinned the
 * unread flag, sequence the presence status, muted the terminal-logging-in flag, hidden the push
 * flag, archived the pin flag and readOnly the visible flag.
 * Lists hold visible talks, invitations first, then pinned talks, then the newest.
 */
public class TalkStore extends BaseService {

    private static final String PUSH_ENABLED_KEY = "pushEnabled";

    private static final Integer[] ALL_TYPES = {TalkType.SUC.getValue(), TalkType.MUC.getValue(),
            TalkType.MUC_INVITATION.getValue()};

    private static final Integer[] SUC_TYPES = {TalkType.SUC.getValue()};

    private static final Integer[] MUC_TYPES = {TalkType.MUC.getValue(), TalkType.MUC_INVITATION.getValue()};

    private TalkDao talkDao() {
        return getSession().getTalkDao();
    }

    public SyncRecord findByJid(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        QueryBuilder<SyncRecord> builder = talkDao().queryBuilder();
        builder.where(TalkDao.Properties.jid.eq(jid));
        return builder.unique();
    }

    public List<SyncRecord> listRecentUnreadAny(int count) {
        return listRecent(null, count);
    }

    public List<SyncRecord> listRecentUnreadTalks(int count) {
        return listRecent(ALL_TYPES, count);
    }

    public List<SyncRecord> listRecentUnreadSuc(int count) {
        return listRecent(SUC_TYPES, count);
    }

    public List<SyncRecord> listRecentUnreadMuc(int count) {
        return listRecent(MUC_TYPES, count);
    }

    public List<SyncRecord> listRecentMucAndInvitations(int count) {
        return listRecent(MUC_TYPES, count);
    }

    public List<SyncRecord> listUnreadAnySince(Date since) {
        return listSince(null, since);
    }

    public List<SyncRecord> listUnreadSince(Date since) {
        return listSince(ALL_TYPES, since);
    }

    public List<SyncRecord> listUnreadSucSince(Date since) {
        return listSince(SUC_TYPES, since);
    }

    public List<SyncRecord> listUnreadMucSince(Date since) {
        return listSince(MUC_TYPES, since);
    }

    public List<SyncRecord> listUnreadMucInvitationSince(Date since) {
        return listSince(MUC_TYPES, since);
    }

    /**
     * Unread messages over all visible talks.
     */
    public int countAllUnread() {
        return countUnread(null);
    }

    public int countSucUnread() {
        return countUnread(SUC_TYPES);
    }

    public int countMucUnread() {
        return countUnread(MUC_TYPES);
    }

    /**
     * Stores a talk from the server with the peer's presence status and terminal flag.
     */
    public void applyJsonTalk(JsonTalk jsonTalk, Status status, boolean terminalLoggingIn) {
        ArgumentValidator.checkNotNull(status, "status");

        SyncRecord talk = fromJson(jsonTalk);
        talk.setSequence(status.getValue());
        talk.setMuted(terminalLoggingIn);
        talkDao().insertOrReplace(talk);
    }

    /**
     * Stores a talk from the server, keeping the stored presence status.
     */
    public void refreshTalk(JsonTalk jsonTalk) {
        talkDao().insertOrReplace(fromJson(jsonTalk));
    }

    public void applyTalkSettings(String jid, JsonTalkSettings jsonTalkSettings) {
        ArgumentValidator.checkNotNull(jsonTalkSettings, "jsonTalkSettings");

        SyncRecord talk = findByJid(jid);
        if (talk == null) return;
        applyPushSetting(talk, jsonTalkSettings.getTalkSettings());
        talkDao().update(talk);
    }

    public void setVisible(String jid, boolean visible) {
        SyncRecord talk = findByJid(jid);
        if (talk == null) return;
        talk.setReadOnly(visible);
        talkDao().update(talk);
    }

    public void setPinned(String jid, boolean pinned) {
        SyncRecord talk = findByJid(jid);
        if (talk == null) return;
        talk.setArchived(pinned);
        talkDao().update(talk);
    }

    /**
     * The value is read as TalkSettingsStore reads it: only "true" in any letter case is on.
     */
    public void setPushEnabled(String jid, String value) {
        SyncRecord talk = findByJid(jid);
        if (talk == null) return;
        talk.setHidden(Boolean.parseBoolean(value));
        talkDao().update(talk);
    }

    /**
     * Updates the presence of the one-to-one talk with that user; no talk, no change.
     */
    public void updateStatus(String jid, Status status, boolean terminalLoggingIn) {
        ArgumentValidator.checkNotNull(status, "status");

        SyncRecord talk = findByJid(jid);
        if (talk == null) return;
        talk.setSequence(status.getValue());
        talk.setMuted(terminalLoggingIn);
        talkDao().update(talk);
    }

    public void markTalkRead(String jid) {
        resetUnread(jid);
    }

    public void resetUnread(String jid) {
        SyncRecord talk = findByJid(jid);
        if (talk == null) return;
        clearUnread(talk);
        talkDao().update(talk);
    }

    /**
     * Puts a one-to-one message into the talk with the given user, creating the talk if needed.
     */
    public void applyMessage(Conversation message, Message2 user) {
        ArgumentValidator.checkNotNull(message, "message");
        ArgumentValidator.checkNotNull(user, "user");

        SyncRecord talk = findByJid(user.getSenderName());
        if (talk == null) {
            talk = newTalk(user.getSenderName(), TalkType.SUC, user.getSubject(), message.getTimestamp());
        }
        talk.setPath(user.getSubject());
        talk.setSequence(user.getPresence());
        talk.setMuted(user.isRead());
        applyLatest(talk, message);
        talkDao().insertOrReplace(talk);
    }

    /**
     * Puts a room message into the room's talk, creating the talk if needed.
     */
    public void applyRoomMessage(Conversation message, Transfer room) {
        ArgumentValidator.checkNotNull(message, "message");
        ArgumentValidator.checkNotNull(room, "room");

        SyncRecord talk = findByJid(room.getPath());
        if (talk == null) {
            talk = newTalk(room.getPath(), TalkType.MUC, room.getName(), message.getTimestamp());
        }
        talk.setPath(room.getName());
        applyLatest(talk, message);
        talkDao().insertOrReplace(talk);
    }

    /**
     * Creates the talk of a stored room, or renames it when it exists.
     */
    public void applyRoom(Transfer room) {
        ArgumentValidator.checkNotNull(room, "room");

        SyncRecord talk = findByJid(room.getPath());
        if (talk == null) {
            Date created = room.getCreatedAt() != null ? room.getCreatedAt() : new Date();
            talk = newTalk(room.getPath(), TalkType.MUC, room.getName(), created);
        }
        talk.setPath(room.getName());
        talkDao().insertOrReplace(talk);
    }

    public void renameRoom(String roomJid, String name) {
        ArgumentValidator.checkNotNull(name, "name");

        SyncRecord talk = findByJid(roomJid);
        if (talk == null) return;
        talk.setPath(name);
        talkDao().update(talk);
    }

    /**
     * Turns the room's talk (an invitation included) into a joined room; show also makes it
     * visible again.
     */
    public void resetRoom(String roomJid, boolean show) {
        SyncRecord talk = findByJid(roomJid);
        if (talk == null) return;
        talk.setPosition(TalkType.MUC.getValue());
        talk.setRevision(TalkPriority.toTalkPriorityValue(TalkType.MUC));
        if (show) {
            talk.setReadOnly(true);
        }
        talkDao().update(talk);
    }

    /**
     * A read marker of a room: when this account read the room at or after its latest message
     * (on another terminal), the talk's unread counters are cleared. Other users' marks leave the
     * talk as it is.
     */
    public void addInvitation(String roomJid, String userJid, Date date) {
        ArgumentValidator.checkNotNull(date, "date");

        if (userJid == null || !userJid.equals(getContext().getJid())) return;
        SyncRecord talk = findByJid(roomJid);
        if (talk == null || talk.getUpdatedAt().after(date)) return;
        clearUnread(talk);
        talkDao().update(talk);
    }

    public void deleteTalk(String jid) {
        SyncRecord talk = findByJid(jid);
        if (talk != null) {
            talkDao().delete(talk);
        }
    }

    /**
     * Deletes the talk only when it is a room or a room invitation.
     */
    public void deleteRoomTalk(String roomJid) {
        SyncRecord talk = findByJid(roomJid);
        if (talk != null && TalkType.toTalkType(talk.getPosition()) != TalkType.SUC) {
            talkDao().delete(talk);
        }
    }

    private QueryBuilder<SyncRecord> visibleTalks(Integer[] types) {
        QueryBuilder<SyncRecord> builder = talkDao().queryBuilder();
        builder.where(TalkDao.Properties.visible.eq(true));
        if (types != null) {
            builder.where(TalkDao.Properties.type.in((Object[]) types));
        }
        return builder;
    }

    private List<SyncRecord> listRecent(Integer[] types, int count) {
        QueryBuilder<SyncRecord> builder = visibleTalks(types);
        builder.orderDesc(TalkDao.Properties.priority, TalkDao.Properties.isPinning, TalkDao.Properties.timestamp);
        builder.limit(count);
        return builder.list();
    }

    /**
     * Talks with a message at or after since. Invitations and pinned talks, which stand above the
     * others whatever their date, are always included.
     */
    private List<SyncRecord> listSince(Integer[] types, Date since) {
        ArgumentValidator.checkNotNull(since, "since");

        QueryBuilder<SyncRecord> builder = visibleTalks(types);
        builder.whereOr(TalkDao.Properties.timestamp.ge(since), TalkDao.Properties.isPinning.eq(true),
                TalkDao.Properties.type.eq(TalkType.MUC_INVITATION.getValue()));
        builder.orderDesc(TalkDao.Properties.priority, TalkDao.Properties.isPinning, TalkDao.Properties.timestamp);
        return builder.list();
    }

    private int countUnread(Integer[] types) {
        int count = 0;
        for (SyncRecord talk : visibleTalks(types).list()) {
            count += talk.getStatus();
        }
        return count;
    }

    private SyncRecord newTalk(String jid, TalkType type, String name, Date timestamp) {
        SyncRecord talk = new SyncRecord();
        talk.setDescription(jid);
        talk.setPosition(type.getValue());
        talk.setRevision(TalkPriority.toTalkPriorityValue(type));
        talk.setPath(name);
        talk.setUpdatedAt(timestamp);
        talk.setSequence(Status.UNKNOWN.getValue());
        // Push is on until a talk setting says otherwise, as in TalkSettingsStore.
        talk.setHidden(true);
        talk.setReadOnly(true);
        return talk;
    }

    private SyncRecord fromJson(JsonTalk jsonTalk) {
        ArgumentValidator.checkNotNull(jsonTalk, "jsonTalk");

        TalkType type = TalkType.toTalkType(jsonTalk.getType());
        Date timestamp = jsonTalk.getTimestamp() != null ? jsonTalk.getTimestamp() : new Date();
        SyncRecord talk = findByJid(jsonTalk.getJid());
        if (talk == null) {
            talk = newTalk(jsonTalk.getJid(), type, jsonTalk.getName(), timestamp);
        }
        talk.setPosition(jsonTalk.getType());
        talk.setRevision(TalkPriority.toTalkPriorityValue(type));
        talk.setPath(jsonTalk.getName() != null ? jsonTalk.getName() : jsonTalk.getJid());
        talk.setToken(jsonTalk.getBody());
        talk.setChecksum(jsonTalk.getMimeType());
        talk.setUuid(jsonTalk.hasFile() ? jsonTalk.getFile().getId() : null);
        talk.setMimeType(jsonTalk.hasFile() ? jsonTalk.getFile().getName() : null);
        talk.setUpdatedAt(timestamp);
        talk.setStatus(jsonTalk.getUnreadCount());
        talk.setRetryCount(jsonTalk.getHighlightUnreadCount());
        talk.setPriority(jsonTalk.getMentionUnreadCount());
        talk.setSyncState(jsonTalk.getReplyUnreadCount());
        talk.setPinned(jsonTalk.getUnreadCount() > 0);
        talk.setArchived(jsonTalk.isPinning());
        talk.setReadOnly(jsonTalk.isVisible());
        applyPushSetting(talk, jsonTalk.getTalkSettings());
        return talk;
    }

    private static void applyPushSetting(SyncRecord talk, List<JsonTalkSettingsData> settings) {
        if (CollectionChecks.isEmpty(settings)) return;
        for (JsonTalkSettingsData data : settings) {
            if (PUSH_ENABLED_KEY.equals(data.getKey())) {
                talk.setHidden(Boolean.parseBoolean(data.getValue()));
            }
        }
    }

    /**
     * The newest message becomes the talk's preview, and the talk is shown again. An unread
     * message from someone else counts once, and also as a mention or reply when it mentions this
     * account or replies to it.
     */
    private void applyLatest(SyncRecord talk, Conversation message) {
        String myJid = getContext().getJid();
        boolean counted = message.getStanzaId().equals(talk.getTitle());
        if (!message.getTimestamp().before(talk.getUpdatedAt())) {
            talk.setTitle(message.getStanzaId());
            talk.setToken(message.getBody());
            talk.setChecksum(message.getMimeType());
            talk.setUuid(message.getFileId());
            talk.setMimeType(message.getFilename());
            talk.setUpdatedAt(message.getTimestamp());
        }
        talk.setReadOnly(true);
        if (counted || message.getRead() || message.getFrom().equals(myJid)) return;

        talk.setStatus(talk.getStatus() + 1);
        talk.setPinned(true);
        if (getService(MentionStore.class).hasMention(message.getStanzaId(), myJid)) {
            talk.setPriority(talk.getPriority() + 1);
        }
        Credential reply = getService(ReplyRepository.class).findByMessageId(message.getStanzaId());
        if (reply != null && myJid.equals(reply.getSenderJid())) {
            talk.setSyncState(talk.getSyncState() + 1);
        }
    }

    private static void clearUnread(SyncRecord talk) {
        talk.setStatus(0);
        talk.setRetryCount(0);
        talk.setPriority(0);
        talk.setSyncState(0);
        talk.setPinned(false);
    }
}
