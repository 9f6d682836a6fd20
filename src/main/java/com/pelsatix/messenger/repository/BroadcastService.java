/*
 * Stores and queries broadcast events per contact in greenDAO, keyed by the contact oid plus a
 * broadcast id or a stanza id. saveBroadcast inserts a new row or updates the existing one with
 * the same broadcast id. Both list queries return rows in ascending timestamp order: one starts
 * from a known stanza, the other widens the newest N rows. The Broadcast overloads unpack server
 * JSON objects and pass their fields to the field-by-field save.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.util.CollectionChecks.isEmpty;
import static com.pelsatix.messenger.util.StringUtils.isNotEmpty;

import com.pelsatix.messenger.dao.BroadcastDao;
import com.pelsatix.messenger.dao.Event;
import com.pelsatix.messenger.rest.json.Response.Broadcast;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public final class BroadcastService extends BaseService {

    /**
     * unique returns null when nothing matches and throws if several rows share this contact and
     * broadcast id.
     */
    public Event findBroadcastById(long contactOid, String broadcastId) {
        checkNotNull(broadcastId, "broadcastId");

        QueryBuilder<Event> queryBuilder = getBroadcastDao().queryBuilder();
        queryBuilder.where(BroadcastDao.Properties.subjectOidProperty.eq(contactOid));
        queryBuilder.where(BroadcastDao.Properties.broadcastIdProperty.eq(broadcastId));
        return queryBuilder.unique();
    }

    public Event findBroadcastByStanzaId(long contactOid, String stanzaId) {
        checkNotNull(stanzaId, "stanzaId");

        QueryBuilder<Event> queryBuilder = getBroadcastDao().queryBuilder();
        queryBuilder.where(BroadcastDao.Properties.subjectOidProperty.eq(contactOid));
        queryBuilder.where(BroadcastDao.Properties.stanzaIdProperty.eq(stanzaId));
        return queryBuilder.unique();
    }

    public List<Event> getBroadcastsSince(long contactOid, String stanzaId) {
        Event broadcast = null;
        // A null or empty stanzaId, or a stanza that is not found, falls back to every broadcast
        // of the contact.
        if (isNotEmpty(stanzaId)) {
            broadcast = findBroadcastByStanzaId(contactOid, stanzaId);
        }

        QueryBuilder<Event> queryBuilder = getBroadcastDao().queryBuilder();
        WhereCondition whereCondition = BroadcastDao.Properties.subjectOidProperty.eq(contactOid);
        if (broadcast != null) {
            final Date modifiedAt = broadcast.getModifiedAt();
            // Because the comparison is ge, the result includes the anchor broadcast itself and
            // any others with the same timestamp.
            queryBuilder.where(whereCondition, BroadcastDao.Properties.timestampProperty.ge(modifiedAt));
        } else {
            queryBuilder.where(whereCondition);
        }
        queryBuilder.orderAsc(BroadcastDao.Properties.timestampProperty);
        return queryBuilder.list();
    }

    public Event saveBroadcast(long contactOid, String broadcastId, String stanzaId, String mimeType, String body, Date timestamp) {
        checkNotNull(broadcastId, "broadcastId");
        checkNotNull(stanzaId, "stanzaId");
        checkNotNull(mimeType, "mimeType");
        checkNotNull(body, "body");
        checkNotNull(timestamp, "timestamp");

        // An existing row keeps its contact, broadcast id and stanza id, and only the mime type,
        // body and timestamp are overwritten. For example, re-saving broadcast B with a new stanza
        // S2 leaves the original stanza stored.
        Event broadcast = findBroadcastById(contactOid, broadcastId);
        if (broadcast == null) {

            broadcast = new Event();
            broadcast.setCount(contactOid);
            broadcast.setLabel(broadcastId);
            broadcast.setCode(stanzaId);
        }
        broadcast.setDetail(mimeType);
        broadcast.setExtra(body);
        broadcast.setModifiedAt(timestamp);

        getBroadcastDao().insertOrReplace(broadcast);

        return broadcast;
    }

    private BroadcastDao getBroadcastDao() {
        return getSession().getBroadcastDao();
    }

    /**
     * Fetches the newest count rows, then reloads everything at or after the oldest of them in
     * ascending order, so all ties at that boundary are included. Example: with count 2 and
     * timestamps 10, 20, 20, 30, the newest two are 30 and 20, and the reload returns 20, 20, 30,
     * which is three rows.
     */
    public List<Event> getRecentBroadcasts(long organizationOId, int count) {
        final QueryBuilder<Event> broadcastQueryBuilder = getBroadcastDao().queryBuilder();
        final WhereCondition whereCondition = BroadcastDao.Properties.subjectOidProperty.eq(organizationOId);
        broadcastQueryBuilder.where(whereCondition);
        broadcastQueryBuilder.orderDesc(BroadcastDao.Properties.timestampProperty);
        broadcastQueryBuilder.limit(count);
        final List<Event> broadcasts = broadcastQueryBuilder.list();
        if (isEmpty(broadcasts)) {
            return broadcasts;
        }
        // extend the list to fill the date of last broadcast
        final Event currentBroadcast = broadcasts.get(broadcasts.size() - 1);
        final QueryBuilder<Event> extendQueryBuilder = getBroadcastDao().queryBuilder();
        extendQueryBuilder.where(whereCondition, BroadcastDao.Properties.timestampProperty.ge(currentBroadcast.getModifiedAt()));
        extendQueryBuilder.orderAsc(BroadcastDao.Properties.timestampProperty);
        return extendQueryBuilder.list();
    }

    public void saveBroadcast(long contactOid, Broadcast broadcast) {
        checkNotNull(broadcast, "broadcast");

        saveBroadcast(contactOid, broadcast.getBroadcastId(), broadcast.getStanzaId(),
                broadcast.getMimeType(), broadcast.getBody(), broadcast.getTimestamp());
    }

    /**
     * Null or empty input saves nothing. Each item goes through the upsert, so two items with the
     * same broadcast id end up as one row holding the later one.
     */
    public void saveBroadcasts(long contactOid, List<Broadcast> broadcasts) {
        if (isEmpty(broadcasts)) {
            return;
        }
        for (Broadcast broadcast : broadcasts) {
            saveBroadcast(contactOid, broadcast);
        }
    }

}
