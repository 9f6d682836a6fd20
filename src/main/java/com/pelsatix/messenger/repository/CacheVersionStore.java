/*
 * Keeps an integer version per string key in one greenDAO table, reached through the session that
 * BaseService supplies. getVersion looks a row up by its key property and falls back to -1.
 * setVersion writes a fresh entity with insertOrReplace.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.CacheVersionDao;
import com.pelsatix.messenger.dao.CacheVersion;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Version
 */

public final class CacheVersionStore extends BaseService {

    private CacheVersionDao cacheVersionDao() {
        return getSession().getCacheVersionDao();
    }

    /**
     * Get a version.
     *
     * @param key The key.
     * @return The version.
     */
    public int getVersion(String key) {
        ArgumentValidator.checkNotNull(key, "key");
        QueryBuilder<CacheVersion> builder = cacheVersionDao().queryBuilder();
        builder.where(CacheVersionDao.Properties.keyProperty.eq(key));
        CacheVersion tag = builder.unique();
        // -1 marks a key that was never stored, e.g. getVersion("x") before any setVersion("x", n)
        // returns -1; unique returns null on no match and throws when several rows match.
        if (tag == null) return -1;
        return tag.getCount();
    }

    /**
     * Set a version.
     *
     * @param key     The key.
     * @param version The version.
     */
    public void setVersion(String key, int version) {
        ArgumentValidator.checkNotNull(key, "key");

        // No lookup comes before the write, so whether an earlier row for the same key is replaced
        // depends on this entity's primary key.
        CacheVersion entry = new CacheVersion();
        entry.setLabel(key);
        entry.setCount(version);

        cacheVersionDao().insertOrReplace(entry);
    }
}
