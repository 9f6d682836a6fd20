/*
 * Records a date for each pair of type and name. saveTimestamp updates the entry that
 * findTimestamp finds for the pair or creates one. getTimestamp returns that entry's date or null,
 * and clear empties the whole table.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Draft;
import com.pelsatix.messenger.dao.TimestampDao;

import java.util.Date;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Timestamp
 */

public final class TimestampStore extends BaseService {

    private TimestampDao timestampDao() {
        return getSession().getTimestampDao();
    }

    public Draft findTimestamp(String type, String name) {
        QueryBuilder<Draft> builder = timestampDao().queryBuilder();
        // Both conditions must hold; unique returns null on no match and throws when several
        // entries match.
        builder.where(
                TimestampDao.Properties.type.eq(type),
                TimestampDao.Properties.name.eq(name)
        );
        return builder.unique();
    }

    /**
     * Get timestamp.
     */
    public Date getTimestamp(String type, String name) {
        Draft entry = findTimestamp(type, name);
        // Null both when no entry exists and when the entry holds no date.
        if (entry == null) return null;
        return entry.getSentAt();
    }

    /**
     * Clear timestamp.
     */
    public void clear() {
        timestampDao().deleteAll();
    }

    /**
     * Save timestamp.
     *
     * @param timestamp The new timestamp.
     */
    public void saveTimestamp(String type, String name, Date timestamp) {
        Draft entry = findTimestamp(type, name);
        if (entry == null) {
            entry = new Draft();
            entry.setSubject(type);
            entry.setBody(name);
        }
        // Reusing the found entry keeps its key, so insertOrReplace updates the pair's existing
        // row.
        entry.setSentAt(timestamp);
        timestampDao().insertOrReplace(entry);
    }
}
