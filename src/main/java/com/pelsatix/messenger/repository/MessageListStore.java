/*
 * Keeps named entries, such as the subject and talk ones, in one table, each found through
 * findByKey. saveValue stores a string and saveValues stores two integers on the found or newly
 * created entry. The delete methods remove the entry for a fixed key when it exists.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.MessageListDao;
import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Message list (Subject, Talk ...etc)
 */

public final class MessageListStore extends BaseService {

    private MessageListDao messageListDao() {
        return getSession().getMessageListDao();
    }

    public Metric findByKey(String key) {
        ArgumentValidator.checkNotNull(key, "key");

        QueryBuilder<Metric> builder = messageListDao().queryBuilder();
        builder.where(MessageListDao.Properties.key.eq(key));
        // Null when no entry has the key; unique throws when several do.
        return builder.unique();
    }

    /**
     * Delete subject.
     */
    public void deleteSubject() {
        Metric entry = findByKey("subject");
        // Nothing stored for "subject" means there is nothing to delete.
        if (entry == null) return;
        messageListDao().delete(entry);
    }

    /**
     * Delete talk.
     */
    public void deleteTalk() {
        Metric entry = findByKey("talk");
        if (entry == null) return;
        messageListDao().delete(entry);
    }

    /**
     * Save string value.
     *
     * @param key   The key.
     * @param value The value.
     */
    public void saveValue(String key, String value) {
        ArgumentValidator.checkNotNull(key, "key");

        // Reusing the found entry keeps its primary key, so insertOrReplace updates it instead of
        // adding another entry for the same key.
        Metric entry = findByKey(key);
        if (entry == null) {
            entry = new Metric();
            entry.setName(key);
        }
        entry.setCode(value);
        messageListDao().insertOrReplace(entry);
    }

    /**
     * Save integer values.
     *
     * @param key   The key.
     * @param value0 The value 0.
     * @param value1 The value 1.
     */
    public void saveValues(String key, int value0, int value1) {
        ArgumentValidator.checkNotNull(key, "key");

        Metric entry = findByKey(key);
        if (entry == null) {
            entry = new Metric();
            entry.setName(key);
            entry.setCount(value0);
        }
        // value0 and value1 overwrite the count and level of an existing entry as well as a new
        // one.
        entry.setCount(value0);
        entry.setLevel(value1);
        messageListDao().insertOrReplace(entry);
    }

}
