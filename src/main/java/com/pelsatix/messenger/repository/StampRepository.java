/*
 * Keeps a local copy of stamp sets (stored as Attachment rows through StampSetDao) and their
 * stamps (Stamp rows through StampDao) in the greenDAO session from BaseService. syncStampSets
 * applies a server list of sets. It removes deleted sets along with their stamps, and upserts the
 * rest while clearing their stamps, so saveStamps can refill them. The creation time written on
 * each upsert or touch is what getLatestSyncDate reports. The read side offers lookups by id, the
 * set list in sort order, and the most recently used stamps.
 */
package com.pelsatix.messenger.repository;

import android.util.Base64;

import com.pelsatix.messenger.dao.Attachment;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.dao.StampDao;
import com.pelsatix.messenger.dao.StampSetDao;
import com.pelsatix.messenger.rest.json.Response.StampResult;
import com.pelsatix.messenger.rest.json.Response.StampSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.springframework.util.CollectionUtils;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class StampRepository extends BaseService {

    private StampDao getStampDao() {
        return getSession().getStampDao();
    }

    private StampSetDao getStampSetDao() {
        return getSession().getStampSetDao();
    }

    /**
     * Processes items in list order and writes each one at once, so an exception partway through
     * leaves earlier items already stored.
     */
    public void syncStampSets(List<StampSet> response) {
        for (StampSet item : response) {
            // A deleted set is only acted on when a local row exists; stamps of an unknown set id
            // are left alone.
            if (item.isDeleted()) {
                Attachment attachment = findStampSetById(item.getSetId());
                if (attachment != null) {
                    getStampSetDao().delete(attachment);
                    deleteStampsBySetId(item.getSetId());
                }
            } else {
                Attachment attachment = findStampSetById(item.getSetId());
                // A first-seen set starts with read false. A known set is flagged read true and
                // loses its stamps, so it stays empty until stamps are saved for it again.
                if (attachment == null) {
                    attachment = new Attachment();
                    attachment.setName(item.getSetId());
                    attachment.setRead(false);
                } else {
                    attachment.setRead(true);
                    deleteStampsBySetId(item.getSetId());
                }
                attachment.setText(item.getName());
                attachment.setWidth(item.getSize());
                // The server sort value goes into height, which findAllStampSets orders by.
                attachment.setHeight(item.getSort());
                // Base64.decode throws IllegalArgumentException on malformed input, which aborts
                // the remaining items.
                attachment.setData(Base64.decode(item.getTabIcon(), Base64.DEFAULT));
                // Every upsert refreshes createdAt, so the newest synced set drives
                // getLatestSyncDate.
                attachment.setCreatedAt(new Date());
                // insertOrReplace covers both branches: a new row is inserted and a loaded row is
                // overwritten.
                getStampSetDao().insertOrReplace(attachment);
            }
        }
    }

    public Stamp findStampById(String stampId) {
        checkNotNull(stampId, "stampId");
        QueryBuilder<Stamp> qb = getStampDao().queryBuilder();
        qb.where(StampDao.Properties.StampId.eq(stampId));
        // unique() returns null when nothing matches and throws when more than one row has this
        // id.
        return qb.unique();
    }

    public Attachment findStampSetById(String setId) {
        checkNotNull(setId, "setId");
        QueryBuilder<Attachment> qb = getStampSetDao().queryBuilder();
        qb.where(StampSetDao.Properties.SetId.eq(setId));
        return qb.unique();
    }

    public List<Stamp> findStampsBySetId(String setId) {
        checkNotNull(setId, "setId");
        QueryBuilder<Stamp> qb = getStampDao().queryBuilder();
        qb.where(StampDao.Properties.SetId.eq(setId));
        return qb.list();
    }

    public Date getLatestSyncDate() {
        QueryBuilder<Attachment> qb = getStampSetDao().queryBuilder();
        // Sorts by createdAt newest first and fetches one row; an empty table yields null.
        qb.orderDesc(StampSetDao.Properties.CreatedAt).limit(1);
        List<Attachment> items = qb.list();
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        return items.get(0).getCreatedAt();
    }

    public List<Attachment> findAllStampSets() {
        List<Attachment> attachments = getStampSetDao().loadAll();
        Collections.sort(attachments, new Comparator<Attachment>() {
            @Override
            public int compare(Attachment lhs, Attachment rhs) {
                // Orders sets ascending by the stored sort value, so heights 3, 1, 2 come out as
                // 1, 2, 3.
                return lhs.getHeight() - rhs.getHeight();
            }
        });
        return attachments;
    }

    /**
     * Loads the set's stamps and deletes them one at a time; an empty set does nothing.
     */
    private void deleteStampsBySetId(String setId) {
        checkNotNull(setId, "setId");
        List<Stamp> stamps = findStampsBySetId(setId);
        for (Stamp stamp : stamps) {
            getStampDao().delete(stamp);
        }
    }

    public void clearAll() {
        getStampDao().deleteAll();
        getStampSetDao().deleteAll();
    }

    /**
     * Returns at most 40 stamps that have both a set id and a use time, most recently used first.
     */
    public List<Stamp> findRecentStamps() {
        QueryBuilder<Stamp> queryBuilder = getStampDao().queryBuilder();
        queryBuilder.where(StampDao.Properties.SetId.isNotNull());
        queryBuilder.where(StampDao.Properties.UsedAt.isNotNull());
        queryBuilder.orderDesc(StampDao.Properties.UsedAt);
        queryBuilder.limit(40);
        return queryBuilder.list();
    }

    public void touchStampSet(String setId) {
        // Looks the set up by primary key and silently returns when it is absent.
        Attachment attachment = getStampSetDao().load(setId);
        if (attachment == null) {
            return;
        }
        // Resets read to false and moves createdAt to now, which also changes what
        // getLatestSyncDate returns.
        attachment.setRead(false);
        attachment.setCreatedAt(new Date());
        getStampSetDao().update(attachment);
    }

    /**
     * Each result becomes a new Stamp carrying setId, with its image data decoded from Base64.
     * insertOrReplace overwrites any row with the same key, and the saved entities are returned in
     * input order.
     */
    public List<Stamp> saveStamps(String setId, List<StampResult> stampResults) {
        List<Stamp> stamps = new ArrayList<>();
        for (StampResult stampResult : stampResults) {
            Stamp message = new Stamp();
            message.setTalkJid(stampResult.getStampId());
            message.setTalkName(stampResult.getName());
            message.setBody(setId);
            message.setThumbnail(Base64.decode(stampResult.getData(), Base64.DEFAULT));
            getStampDao().insertOrReplace(message);
            stamps.add(message);
        }
        return stamps;
    }

    /**
     * Stores raw bytes without decoding and without a set id.
     */
    public void saveStamp(String stampId, byte[] stampData) {
        Stamp message = new Stamp();
        message.setTalkJid(stampId);
        message.setThumbnail(stampData);
        getStampDao().insertOrReplace(message);
    }

    /**
     * Uses a count query, so no rows are loaded; a null setId is not checked here.
     */
    public boolean hasStampsInSet(String setId) {
        QueryBuilder<Stamp> qb = getStampDao().queryBuilder();
        qb.where(StampDao.Properties.SetId.eq(setId));
        return qb.count() > 0;
    }

    /**
     * Only sets sentAt and writes back when the stamp exists; otherwise the call does nothing.
     */
    public void updateStampDate(String stampId, Date date) {
        checkNotNull(stampId, "stampId");
        QueryBuilder<Stamp> qb = getStampDao().queryBuilder();
        qb.where(StampDao.Properties.StampId.eq(stampId));
        Stamp message = qb.unique();
        if (message != null) {
            message.setSentAt(date);
            getStampDao().update(message);
        }
    }
}
