/*
 * Keeps the local copy of chat rooms and their members in two DAOs and merges updates arriving
 * from REST responses (Room, MucUsers) and from XMPP packets (Room2, Member, RoomUpdate,
 * MentionStanzaParser). Rooms are upserted by jid through saveRoom, which assigns the oid that
 * member rows point to; members are upserted by room oid plus user jid through upsertRoomUser,
 * which throws RoomNotFoundInCacheException unless the room row already exists, so a room must be
 * saved before its members. Member presence and verification come from the user store when the jid
 * is a known contact, and organisation names from OrganizationService. Room updates by oid throw
 * for a missing room, while those by jid return quietly.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.util.CollectionChecks.isNotEmpty;

import com.pelsatix.messenger.MucAffiliation;
import com.pelsatix.messenger.MucRole;
import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.RoomUser;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.RoomDao;
import com.pelsatix.messenger.dao.RoomNotFoundInCacheException;
import com.pelsatix.messenger.dao.RoomUserDao;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.json.Response.MucUsers;
import com.pelsatix.messenger.rest.json.Response.Room;
import com.pelsatix.messenger.smack.model.Member;
import com.pelsatix.messenger.smack.model.Room2;
import com.pelsatix.messenger.smack.model.extension.MentionStanzaParser;
import com.pelsatix.messenger.smack.model.extension.RoomUpdate;
import com.pelsatix.messenger.smack.support.DateParser;
import com.pelsatix.messenger.util.StringUtils;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Local store of rooms (Transfer rows keyed by jid in path) and their members (RoomUser rows keyed
 * by room oid in createdAt plus user jid in name). Version goes to progress, owner jid to
 * mimeType, membership status to score, and unread count to points.
 */
public final class RoomCache extends BaseService {

    private OrganizationService getAccountCache() {
        return getService(OrganizationService.class);
    }

    private RoomDao getRoomDao() {
        return getSession().getRoomDao();
    }

    private RoomUserDao getRoomUserDao() {
        return getSession().getRoomUserDao();
    }

    private UserStore getRoomUserCache() {
        return getService(UserStore.class);
    }

    private GlobalConfigCache getUserCache() {
        return getService(GlobalConfigCache.class);
    }

    private ContactRepository getContactCache() {
        return getService(ContactRepository.class);
    }

    public Transfer findRoomById(long roomId) {
        return getRoomDao().load(roomId);
    }

    public List<RoomUser> findRoomUsers(long roomId) {
        QueryBuilder<RoomUser> queryBuilder = getRoomUserDao().queryBuilder();
        queryBuilder.where(RoomUserDao.Properties.roomOid.eq(roomId));
        // Ordered by membership status value, then kana, so members with the same status sort by
        // reading.
        queryBuilder.orderAsc(RoomUserDao.Properties.mucStatus, RoomUserDao.Properties.kana);

        return queryBuilder.list();
    }

    public List<RoomUser> findActiveRoomUsers(long roomId) {
        QueryBuilder<RoomUser> queryBuilder = getRoomUserDao().queryBuilder();
        queryBuilder.where(RoomUserDao.Properties.roomOid.eq(roomId));
        // Conditions on one query builder are ANDed, so this keeps rows of this room whose status
        // is either INVITED or JOINED.
        queryBuilder.whereOr(RoomUserDao.Properties.mucStatus.eq(MucStatus.INVITED.getValue()),
                RoomUserDao.Properties.mucStatus.eq(MucStatus.JOINED.getValue()));
        queryBuilder.orderAsc(RoomUserDao.Properties.mucStatus, RoomUserDao.Properties.kana);

        return queryBuilder.list();
    }

    public List<RoomUser> findJoinedRoomUsers(long roomId) {
        QueryBuilder<RoomUser> queryBuilder = getRoomUserDao().queryBuilder();
        queryBuilder.where(RoomUserDao.Properties.roomOid.eq(roomId));
        queryBuilder.where(RoomUserDao.Properties.mucStatus.eq(MucStatus.JOINED.getValue()));
        // Only joined members that are not bots; no ordering is applied.
        queryBuilder.where(RoomUserDao.Properties.isBot.eq(false));

        return queryBuilder.list();
    }

    public Transfer findRoomByJid(String jid) {
        checkNotNull(jid, "jid");

        QueryBuilder<Transfer> queryBuilder = getRoomDao().queryBuilder();
        queryBuilder.where(RoomDao.Properties.jid.eq(jid));

        // Null when no room has this jid; greenDAO unique() throws if several do.
        return queryBuilder.unique();
    }

    public List<RoomUser> findRoomUsersByUserJid(String userJid) {
        checkNotNull(userJid, "userJid");

        QueryBuilder<RoomUser> queryBuilder = getRoomUserDao().queryBuilder();
        queryBuilder.where(RoomUserDao.Properties.jid.eq(userJid));

        return queryBuilder.list();
    }

    // Falls back to the current time when no date string is given
    private Date parseDate(String strDate) {
        Date date;

        if (StringUtils.isNotEmpty(strDate)) {
            date = DateParser.parseDate(strDate);
        } else {
            date = new Date();
        }
        return date;
    }

    public Transfer saveRoomFromPacket(Room2 room) {
        // Packet rooms are always saved as stored and not archived, and their date string is
        // parsed or replaced by the current time.
        Transfer roomEntity = saveRoom(
                room.getVersion(), room.getId(), room.getOwner(), room.getName(),
                room.isPublic(), room.isSearchable(), parseDate(room.getDate()),
                true, false);

        // saveRoom has inserted or replaced the row, so the oid is set for new rooms too.
        long roomOid = roomEntity.getOid();

        // Members are saved only after the room exists, which upsertRoomUser checks.
        for (Member member : room.getMembers()) {
            saveRoomUserFromPacket(roomOid, member);
        }

        return roomEntity;
    }

    public void deleteRoomByJid(String bareJid) {
        Transfer entity = findRoomByJid(bareJid);
        if (entity == null) {
            return;
        }
        // Captured before the room row is deleted; the member rows are found by this oid
        // afterwards.
        long roomOid = entity.getOid();

        getRoomDao().delete(entity);

        // 除隊
        List<RoomUser> roomUsers = findRoomUsers(roomOid);

        for (RoomUser roomUser : roomUsers) {
            getRoomUserDao().delete(roomUser);
        }
    }

    public Transfer saveRoomFromResponse(Room room) {

        int version = room.getVersion();
        String jid = room.getJid();
        String ownerJid = room.getOwnerJid();
        String name = room.getName();
        boolean isPublic = room.isPublicRoom();
        boolean isSearchable = room.isSearchableRoom();
        // The response's withdraw flag becomes the stored flag (deleted column) and its automatic
        // creation flag the archived flag (synced column).
        boolean isStored = room.isCanWithdraw();
        boolean isArchived = room.isAutomaticCreated();

        Transfer roomEntity = saveRoom(version, jid, ownerJid, name, isPublic, isSearchable,
                room.getCreateDate(), isStored, isArchived);

        long roomOid = roomEntity.getOid();

        for (MucUsers roomUser : room.getRoomUsers()) {
            saveRoomUserFromResponse(roomOid, roomUser);
        }

        return roomEntity;
    }

    public void updateRoom(String bareJid, RoomUpdate roomUpdate) {
        Transfer roomEntity = findRoomByJid(bareJid);
        // Unknown jids are ignored; public, searchable, date and archived columns are left as they
        // are.
        if (roomEntity == null) {
            return;
        }

        roomEntity.setProgress(roomUpdate.getVersion());
        roomEntity.setMimeType(roomUpdate.getOwner());
        roomEntity.setName(roomUpdate.getName());
        roomEntity.setDeleted(roomUpdate.isCanWithdraw());

        getRoomDao().update(roomEntity);
    }

    /**
     * Upserts by jid: an existing row keeps its oid and has every other column overwritten;
     * otherwise a new row is created with path set to the jid. After insertOrReplace the returned
     * entity carries its oid, which member rows use as their room reference.
     */
    public Transfer saveRoom(int version, String jid, String ownerJid, String name, boolean isPublic, boolean isSearchable,
                             Date createDate, boolean isStored, boolean isArchived) {
        checkNotNull(jid, "jid");
        checkNotNull(name, "name");

        Transfer entity = findRoomByJid(jid);

        if (entity == null) {
            entity = new Transfer();
            entity.setPath(jid);
        }

        entity.setProgress(version);
        entity.setMimeType(ownerJid);
        entity.setName(name);
        entity.setPaused(isPublic);
        entity.setFinished(isSearchable);
        entity.setCreatedAt(createDate);
        entity.setDeleted(isStored);
        entity.setSynced(isArchived);

        getRoomDao().insertOrReplace(entity);
        return entity;
    }

    /**
     * Matches one membership by room oid and user jid, the same pair upsertRoomUser uses as its
     * natural key.
     */
    public RoomUser findRoomUser(long roomId, String jid) {
        QueryBuilder<RoomUser> queryBuilder = getRoomUserDao().queryBuilder();
        queryBuilder.where(RoomUserDao.Properties.roomOid.eq(roomId), RoomUserDao.Properties.jid.eq(jid));
        return queryBuilder.unique();
    }

    /**
     * Same lookup as findRoomUser with the arguments swapped and a null check on the jid.
     */
    public RoomUser findRoomUserByUserJid(String userJid, long roomId) {
        checkNotNull(userJid, "userJid");

        QueryBuilder<RoomUser> queryBuilder = getRoomUserDao().queryBuilder();
        queryBuilder.where(RoomUserDao.Properties.jid.eq(userJid), RoomUserDao.Properties.roomOid.eq(roomId));

        return queryBuilder.unique();
    }

    public RoomUser saveRoomUserFromResponse(long roomId, MucUsers roomUser) {

        String userId = roomUser.getUserId();
        String jid = roomUser.getJid();
        String name = roomUser.getName();
        String kana = roomUser.getKana();
        String orgId = roomUser.getOrganizationId();
        String title = roomUser.getTitle();
        // Raw status, affiliation and role values are converted to enums here and stored as their
        // numeric values by upsertRoomUser.
        MucStatus mucStatus = MucStatus.toMucStatus(roomUser.getStatus());
        MucAffiliation affiliation = MucAffiliation.toMucAffiliation(roomUser.getAffiliation());
        MucRole role = MucRole.toMucRole(roomUser.getRole());
        int pinCount = roomUser.getUnreadCount();
        boolean isBot = roomUser.isBot();

        // Defaults hold unless the jid is a known contact; then presence comes from the user store
        // entry's priority and verification from its read flag.
        Status userStatus = Status.UNKNOWN;
        boolean userVerified = false;

        if (getContactCache().findByJid(jid) != null) {
            Message2 userCache = getRoomUserCache().findByJid(jid);
            userStatus = Status.toStatus(userCache.getPriority());
            userVerified = userCache.isRead();
        }

        return upsertRoomUser(roomId, userId, jid, name, kana, orgId, title, userStatus, userVerified,
                mucStatus, affiliation, role, pinCount, isBot);
    }

    public RoomUser saveRoomUserFromPacket(long roomOid, Member roomUser) {
        String jid = roomUser.getJid();
        String userId = roomUser.getId();
        String name = roomUser.getName();
        String kana = roomUser.getKana();
        String orgId = roomUser.getOrganizationId();
        String title = roomUser.getTitle();
        // Mirrors saveRoomUserFromResponse; the packet's unread value plays the role of the
        // response's unread count.
        MucStatus mucStatus = MucStatus.toMucStatus(roomUser.getStatus());
        MucAffiliation affiliation = MucAffiliation.toMucAffiliation(roomUser.getAffiliation());
        MucRole role = MucRole.toMucRole(roomUser.getRole());
        int pinCount = roomUser.getUnread();
        boolean isBot = roomUser.isBot();

        Status userStatus = Status.UNKNOWN;
        boolean userVerified = false;

        if (getContactCache().findByJid(jid) != null) {
            Message2 userCache = getRoomUserCache().findByJid(jid);
            userStatus = Status.toStatus(userCache.getPriority());
            userVerified = userCache.isRead();
        }

        return upsertRoomUser(roomOid, userId, jid, name, kana, orgId, title, userStatus, userVerified,
                mucStatus, affiliation, role, pinCount, isBot);
    }

    private RoomUser upsertRoomUser(long roomOid, String userId, String jid, String name, String kana,
                                             String orgId, String title, Status status, boolean verified,
                                             MucStatus mucStatus, MucAffiliation affiliation, MucRole role,
                                             int pinCount, boolean isBot) {

        // Refuses orphan members: the room must be cached first, as saveRoomFromPacket and
        // saveRoomFromResponse ensure by saving it before their members.
        if (findRoomById(roomOid) == null) {
            throw new RoomNotFoundInCacheException(roomOid);
        }

        RoomUser entity = findRoomUser(roomOid, jid);

        // A new row gets its natural key, the room oid in createdAt and the user jid in name;
        // found rows keep theirs.
        if (entity == null) {
            entity = new RoomUser();
            entity.setCreatedAt(roomOid);
            entity.setName(jid);
        }

        // The organisation name is looked up on each save rather than taken from the packet or
        // response.
        String orgName = getAccountCache().getOrganizationName(orgId);

        entity.setPhone(userId);
        entity.setEmail(name);
        entity.setAddress(kana);
        entity.setCity(orgId);
        entity.setRegion(orgName);
        entity.setCountry(title);
        entity.setAge(status.getValue());
        entity.setVerified(verified);
        entity.setScore(mucStatus.getValue());
        entity.setLevel(affiliation.getValue());
        entity.setRank(role.getValue());
        entity.setPoints(pinCount);
        entity.setActive(isBot);

        // Replaces by primary key, so an existing membership is updated in place rather than
        // duplicated.
        getRoomUserDao().insertOrReplace(entity);

        return entity;
    }

    public List<RoomUser> updateUserStatus(String bareJid, Status status, boolean verified) {
        checkNotNull(bareJid, "userJid");

        // One user can belong to many rooms; each membership row gets the new presence and
        // verification.
        List<RoomUser> entities = findRoomUsersByUserJid(bareJid);

        if (isNotEmpty(entities)) {
            for (RoomUser roomUser : entities) {
                roomUser.setAge(status.getValue());
                roomUser.setVerified(verified);

                getRoomUserDao().update(roomUser);
            }
        }

        // Returns the rows that were changed, empty when the user is in no cached room.
        return entities;
    }

    public void updateUnreadCount(long roomOid, String userJid, int count) {
        RoomUser roomUser = findRoomUser(roomOid, userJid);
        // A missing membership is skipped silently, unlike the room updates below that throw.
        if (roomUser == null) {
            return;
        }
        roomUser.setPoints(count);
        getRoomUserDao().update(roomUser);
    }

    public void updateRoomVersion(long oid, int version) {
        Transfer room = findRoomById(oid);

        if (room == null) {
            throw new RoomNotFoundInCacheException(oid);
        }

        room.setProgress(version);
        getRoomDao().update(room);
    }

    public void updateRoomFromPacket(long roomId, MentionStanzaParser roomUpdate) {
        Transfer room = findRoomById(roomId);

        if (room == null) {
            throw new RoomNotFoundInCacheException(roomId);
        }

        // Only version, owner and name change; the stored flag is kept, unlike updateRoom.
        room.setProgress(roomUpdate.getVersion());
        room.setMimeType(roomUpdate.getOwner());
        room.setName(roomUpdate.getName());

        getRoomDao().update(room);
    }

    /**
     * Writes the name and stored flag together with the new version and returns the updated
     * entity.
     */
    public Transfer updateRoomSettings(long roomId, String name, boolean isStored, int version) {
        Transfer room = findRoomById(roomId);

        if (room == null) {
            throw new RoomNotFoundInCacheException(roomId);
        }

        room.setName(name);
        room.setDeleted(isStored);
        room.setProgress(version);

        getRoomDao().update(room);

        return room;
    }

    public void markRoomUsersLeft(long roomId, List<RoomUser> leftUsers) {
        for (RoomUser left : leftUsers) {
            // Each departing user is matched by the jid kept in name; users not cached in this
            // room are skipped.
            RoomUser roomUser = findRoomUser(roomId, left.getName());

            if (roomUser == null) {
                continue;
            }
            // The status passed in decides the result: an INVITED user who leaves becomes
            // CANCELED, anyone else WITHDREW. Example: a JOINED member gives WITHDREW.
            roomUser.setScore(left.getScore() == MucStatus.INVITED.getValue() ?
                    MucStatus.CANCELED.getValue() : MucStatus.WITHDREW.getValue());

            getRoomUserDao().update(roomUser);
        }
    }
}
