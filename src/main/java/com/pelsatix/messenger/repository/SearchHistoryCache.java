/*
 * Stores and queries per-account search history as Announcement rows through SearchHistoryDao:
 * saving adds a row, reading returns the ten most recent for an account, and deletes remove one
 * keyword or all of an account's entries.
 */
package com.pelsatix.messenger.repository;

import androidx.annotation.NonNull;

import com.pelsatix.messenger.dao.Announcement;
import com.pelsatix.messenger.dao.SearchHistoryDao;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public final class SearchHistoryCache extends BaseService {

    private SearchHistoryDao getDao() {
        return getSession().getSearchHistoryDao();
    }

    public void deleteForUserAndKeyword(@NonNull String searchWords, @NonNull String accountId) {

        QueryBuilder<Announcement> queryBuilder = getDao().queryBuilder();
        queryBuilder.where(SearchHistoryDao.Properties.keyword.eq(searchWords));
        queryBuilder.where(SearchHistoryDao.Properties.type.eq(accountId));
        // The bulk delete runs SQL directly and leaves any already loaded entities attached in the
        // session.
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public List<Announcement> findRecentByUser(@NonNull String accountId) {

        QueryBuilder<Announcement> queryBuilder = getDao().queryBuilder();
        queryBuilder.where(SearchHistoryDao.Properties.type.eq(accountId));
        queryBuilder.orderDesc(SearchHistoryDao.Properties.searchDate);

        // Newest first by search date, capped at ten rows.
        return queryBuilder.limit(10).list();
    }

    public void deleteAllForUser(@NonNull String accountId) {

        QueryBuilder<Announcement> queryBuilder = getDao().queryBuilder();
        queryBuilder.where(SearchHistoryDao.Properties.type.eq(accountId));
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void saveHistory(@NonNull String searchWords, @NonNull String accountId) {

        // No existing row is looked up, so repeating the same words adds another row unless the
        // caller deleted the old one.
        Announcement entity = new Announcement();
        entity.setTitle(searchWords);
        entity.setCreatedAt(new Date());
        entity.setBody(accountId);
        getDao().insertOrReplace(entity);
    }
}
