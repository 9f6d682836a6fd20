/*
 * Looks up and writes per-user presence rows in greenDAO, with lookups keyed by the user's jid.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import com.pelsatix.messenger.dao.NotificationState;
import com.pelsatix.messenger.dao.PresenceDao;

import org.greenrobot.greendao.query.QueryBuilder;

public class PresenceService extends BaseService {

    private PresenceDao getPresenceDao() {
        return getSession().getPresenceDao();
    }

    public NotificationState findPresence(String userJid){
        checkNotNull(userJid, "userJid");

        QueryBuilder<NotificationState> queryBuilder = getPresenceDao().queryBuilder();
        queryBuilder.where(PresenceDao.Properties.userJid.eq(userJid));
        // Returns null when no row has this jid; more than one match makes unique throw.
        return queryBuilder.unique();
    }

    public NotificationState savePresence(String userJid, int status, boolean isLogging){
        checkNotNull(userJid, "userJid");
        checkNotNull(status, "status");

        // Builds a fresh entity instead of reusing the row from findPresence. The jid is stored as
        // title, the status as count and the logging flag as enabled, and insertOrReplace decides
        // whether an existing row is overwritten.
        NotificationState presence = new NotificationState();
        presence.setTitle(userJid);
        presence.setCount(status);
        presence.setEnabled(isLogging);

        getPresenceDao().insertOrReplace(presence);
        return presence;
    }

}
