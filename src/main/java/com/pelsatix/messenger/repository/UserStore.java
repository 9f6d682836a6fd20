/*
 * Stores user records looked up by jid, with the organization name resolved through
 * OrganizationService. saveUser updates the row that findByJid finds, or creates one as
 * unavailable and unread, then copies the profile fields and the looked-up organization name and
 * writes it. updateStatus changes presence and the read flag only on an existing row.
 * refreshAllOrganizations rewrites every user's organization name from its stored organization id.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.UserDao;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public final class UserStore extends BaseService {

    private static final TaggedLogger LOG = TaggedLogger.forClass(UserStore.class);

    private OrganizationService organizationService() {
        return getService(OrganizationService.class);
    }

    private UserDao userDao() {
        return getSession().getUserDao();
    }

    public Message2 findById(long id) {
        // load takes the primary key and returns null when no row has it.
        return userDao().load(id);
    }

    public List<Message2> loadAllUsers() {
        return userDao().loadAll();
    }

    public void refreshAllOrganizations() {
        List<Message2> list = loadAllUsers();
        // One update per user, each calling getOrganizationName with that user's stored
        // organization id.
        for (Message2 user : list) {
            refreshOrganization(user);
        }
    }

    public Message2 findByJid(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        QueryBuilder<Message2> builder = userDao().queryBuilder();
        builder.where(UserDao.Properties.jid.eq(jid));
        // Null for an unknown jid; unique throws if several rows share it.
        return builder.unique();
    }

    public List<Message2> findByJids(List<String> jids) {
        ArgumentValidator.checkNotNull(jids, "jids");

        // An empty list returns an empty list without querying, so no IN clause with zero values
        // is built.
        if (CollectionChecks.isEmpty(jids)) {
            return Collections.emptyList();
        }
        QueryBuilder<Message2> builder = userDao().queryBuilder();
        builder.where(UserDao.Properties.jid.in(jids));
        return builder.list();
    }

    /**
     * Updates status of the {@code User} that have jid as {@code jid}.
     * If corresponding {@code User} is not found, then {@code null} will be returned.
     */
    public Message2 updateStatus(String jid, Status status, boolean isRead) {
        ArgumentValidator.checkNotNull(jid, "jid");
        ArgumentValidator.checkNotNull(status, "status");

        Message2 entry = findByJid(jid);
        // Unknown jids are logged and not created.
        if (entry == null) {
            LOG.warn("User is not found: jid=" + jid);
            return null;
        }

        entry.setPresence(status.getValue());
        entry.setRead(isRead);

        // update writes an existing row, which holds here because the entry came from findByJid.
        userDao().update(entry);

        return entry;
    }

    public Message2 saveUser(
            String jid,
            String email,
            String externalId,
            String name,
            String kana,
            String organizationId,
            String organizationTitle,
            boolean isBot,
            int botType
    ) {
        ArgumentValidator.checkNotNull(jid, "jid");
        ArgumentValidator.checkNotNull(name, "name");
        ArgumentValidator.checkNotNull(kana, "kana");
        ArgumentValidator.checkNotNull(organizationId, "organizationId");
        ArgumentValidator.checkNotNull(organizationTitle, "organizationTitle");
        ArgumentValidator.checkNotNull(isBot, "isBot");

        Message2 entry = findByJid(jid);
        // Presence and read state are set only for a new user, so saving profile data keeps an
        // existing user's status.
        if (entry == null) {
            entry = new Message2();
            entry.setSenderName(jid);
            entry.setPresence(Status.UNAVAILABLE.getValue());
            entry.setRead(false);
        }

        // The organization name is looked up on every save, so a changed organization id also
        // changes the stored name.
        String senderName = organizationService().getOrganizationName(organizationId);

        entry.setRecipientName(email);
        entry.setBody(externalId);
        entry.setSubject(name);
        entry.setPreview(kana);
        entry.setFolder(organizationId);
        entry.setStatus(senderName);
        entry.setLabel(organizationTitle);
        // isBot only ever sets the flag; passing false leaves an existing row's flag as stored.
        if (isBot) {
            entry.setStarred(true);
        }
        entry.setColorIndex(botType);

        userDao().insertOrReplace(entry);

        return entry;
    }

    private void refreshOrganization(Message2 user) {
        // Uses the organization id that saveUser stored to look up the current organization name.
        String organizationJid = user.getFolder();
        String senderName = organizationService().getOrganizationName(organizationJid);
        user.setStatus(senderName);
        userDao().update(user);
    }
}
