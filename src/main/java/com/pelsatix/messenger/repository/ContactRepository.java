/*
 * Keeps the contact list in three tables: contacts (Session rows found by jid), named groups, and
 * GroupRelation rows that link a contact oid to a group oid. replaceAll rebuilds contacts and
 * links from a server VersionResult inside one transaction. It creates missing users through
 * UserStore, missing presence through PresenceService and missing groups by name, then stores the
 * version under "Contacts". The listing methods follow the links: listByGroup goes from group to
 * contact to UserStore user, and listGroupMemberJids goes from jid to contact to group names.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.dao.ContactDao;
import com.pelsatix.messenger.dao.Group;
import com.pelsatix.messenger.dao.GroupDao;
import com.pelsatix.messenger.dao.GroupRelation;
import com.pelsatix.messenger.dao.GroupRelationDao;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Session;
import com.pelsatix.messenger.smack.model.Account;
import com.pelsatix.messenger.smack.model.Organization;
import com.pelsatix.messenger.smack.service.RoomVersionService.VersionResult;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The contact list: contacts (Session rows), named groups and which contact is in which group,
 * with the version of the server's list in CacheVersionStore under "Contacts".
 */
public final class ContactRepository extends VersionedService {

    public ContactRepository() {
        // The name passed here is the key under which VersionedService keeps this list's version.
        super("Contacts");
    }

    private ContactDao contactDao() {
        return getSession().getContactDao();
    }

    private GroupDao groupDao() {
        return getSession().getGroupDao();
    }

    private GroupRelationDao relationDao() {
        return getSession().getGroupRelationDao();
    }

    private UserStore getUserStore() {
        return getService(UserStore.class);
    }

    public List<Session> loadAllContacts() {
        return contactDao().loadAll();
    }

    public Session findByJid(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");
        // unique() returns null when no contact has the jid.
        return contactDao().queryBuilder().where(ContactDao.Properties.Jid.eq(jid)).unique();
    }

    public List<Group> loadAllGroups() {
        return groupDao().loadAll();
    }

    public Group findGroupById(long oid) {
        // load returns null when no group has that oid.
        return groupDao().load(oid);
    }

    public Group findGroupByName(String name) {
        ArgumentValidator.checkNotNull(name, "name");
        return groupDao().queryBuilder().where(GroupDao.Properties.name.eq(name)).unique();
    }

    public String getNameById(long oid) {
        Group group = findGroupById(oid);
        return group == null ? null : group.getName();
    }

    /**
     * A null name fails in findGroupByName. A new group is inserted with a null oid for the
     * database to assign.
     */
    public Group findOrCreateGroup(String name) {
        Group group = findGroupByName(name);
        if (group == null) {
            group = new Group(null, name);
            groupDao().insert(group);
        }
        return group;
    }

    public void renameGroup(long oid, String name) {
        ArgumentValidator.checkNotNull(name, "name");
        Group group = findGroupById(oid);
        // An unknown oid leaves everything unchanged.
        if (group != null) {
            group.setName(name);
            groupDao().update(group);
        }
    }

    public void deleteGroup(long oid) {
        // The links go first, as a bulk delete that skips the session cache. detachAll then clears
        // the cached GroupRelation entities so that none of the deleted links can be handed out
        // again.
        relationDao().queryBuilder().where(GroupRelationDao.Properties.GroupOid.eq(oid))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        groupDao().deleteByKey(oid);
        relationDao().detachAll();
    }

    public void deleteGroups(List<Long> oids) {
        ArgumentValidator.checkNotNull(oids, "groupOids");
        // Each group is deleted on its own with no shared transaction, so a failure partway leaves
        // the earlier groups deleted.
        for (long oid : oids) {
            deleteGroup(oid);
        }
    }

    /**
     * The users in the group, as UserStore holds them; a member UserStore doesn't know is left out.
     */
    public List<Message2> listByGroup(long groupOid) {
        QueryBuilder<GroupRelation> builder = relationDao().queryBuilder();
        builder.where(GroupRelationDao.Properties.GroupOid.eq(groupOid));
        List<Message2> users = new ArrayList<>();
        for (GroupRelation relation : builder.list()) {
            // Each link costs a contact load and a user lookup, and a link whose contact or user
            // is missing is skipped.
            Session contact = contactDao().load(relation.getContactOid());
            Message2 user = contact == null ? null : getUserStore().findByJid(contact.getJid());
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * The names of the groups the user is in, as a new list the caller may change.
     */
    public List<String> listGroupMemberJids(String userJid) {
        List<String> names = new ArrayList<>();
        // A null jid fails in findByJid, and an unknown jid gives the empty list.
        Session contact = findByJid(userJid);
        if (contact == null) {
            return names;
        }
        QueryBuilder<GroupRelation> builder = relationDao().queryBuilder();
        builder.where(GroupRelationDao.Properties.ContactOid.eq(contact.getOid()));
        for (GroupRelation relation : builder.list()) {
            // A link to a group that no longer exists yields null here and is skipped.
            String name = getNameById(relation.getGroupOid());
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    public void syncContacts(VersionResult result) {
        replaceAll(result);
    }

    /**
     * Replaces the contacts and their group links with the server's list and stores its version.
     * Groups stay, and a group named in the list is created when missing.
     */
    public void replaceAll(final VersionResult result) {
        ArgumentValidator.checkNotNull(result, "result");
        // runInTx commits only if run returns normally. An exception rolls back, leaving the old
        // contacts, links and version as they were.
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // Links are removed before the contacts they point to, and groups are kept.
                relationDao().deleteAll();
                contactDao().deleteAll();
                // A null member list empties the contacts and still stores the version.
                if (result.getMembers() != null) {
                    for (Account member : result.getMembers()) {
                        saveContact(member);
                    }
                }
                setVersion(result.getVersion());
            }
        });
    }

    private void saveContact(Account member) {
        String jid = member.getAccountId();
        // A user that UserStore already holds is reused as is, without being updated from the
        // entry.
        Message2 user = getUserStore().findByJid(jid);
        if (user == null) {
            // The room and talk stores read a contact's presence from its user record: one is made
            // from the entry until the user's profile is fetched.
            List<Organization> belongs = member.getOrganizations();
            // Only the first organization is kept. With an empty or null list, the organization id
            // and name are stored as empty strings.
            Organization belong = belongs == null || belongs.isEmpty() ? null : belongs.get(0);
            // A missing display name falls back to the jid, and a missing email falls back to an
            // empty string.
            user = getUserStore().saveUser(jid, "", "", member.getDisplayName() == null ? jid : member.getDisplayName(),
                    member.getEmail() == null ? "" : member.getEmail(), belong == null ? "" : belong.getId(),
                    belong == null || belong.getName() == null ? "" : belong.getName(), member.isEnabled(), 0);
            // An existing presence is left unchanged.
            if (getService(PresenceService.class).findPresence(jid) == null) {
                // Unknown until the presence subscription answers.
                getService(PresenceService.class).savePresence(jid, Status.UNKNOWN.getValue(), false);
            }
        }
        // The contact takes the user's id and starred flag. The 0 id and false flag apply only if
        // saveUser returned null.
        Session contact = new Session(null, jid, user == null ? 0 : user.getId(), user != null && user.isStarred());
        contactDao().insert(contact);
        if (member.getGroupNames() != null) {
            for (String groupName : member.getGroupNames()) {
                Group group = findOrCreateGroup(groupName);
                // contact.getOid() is read after the insert above has stored the contact, and each
                // listed group name adds one link.
                relationDao().insert(new GroupRelation(null, group.getOid(), contact.getOid()));
            }
        }
    }
}
