/*
 * Keeps the local contact-group cache in step with the roster held by RoomVersionService. Each
 * change to membership or to a group's name is first built inside a transaction from cached data
 * into a ContactRequest. That request carries the cached version and one Account per affected
 * user, holding that user's full new list of group names. The public method then sends it through
 * updateRoomVersion. On success the returned result is written back to the cache on a posted
 * Runnable; on failure handleContactsFailure turns a not-allowed result into
 * ContactVersionMismatchException. syncContacts pulls the server copy whenever its version differs
 * from the cached one.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.dao.Session;
import com.pelsatix.messenger.dao.Group;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.repository.ContactRepository;
import com.pelsatix.messenger.repository.TalkStore;
import com.pelsatix.messenger.repository.UserStore;
import com.pelsatix.messenger.smack.model.Account;
import com.pelsatix.messenger.smack.service.RoomVersionService;
import com.pelsatix.messenger.smack.service.RoomVersionService.VersionResult;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * 連絡先サービス
 */
public final class ContactService extends ServiceBase {

    private static final TaggedLogger logger = TaggedLogger.forClass(ContactService.class);

    /**
     * Each accessor below resolves its collaborator through ServiceBase on every call instead of
     * holding it in a field.
     */
    private ContactRepository getContactDao() {
        return getManager(ContactRepository.class);
    }

    private RoomVersionService getXmppContactService() {
        return getSmackService(RoomVersionService.class);
    }

    private TalkStore getStatusDao() {
        return getManager(TalkStore.class);
    }

    private UserStore getSettingsDao() {
        return getManager(UserStore.class);
    }

    private UserService getConfigStore() {
        return getService(UserService.class);
    }

    /**
     * Reads every group from the local cache only; no server call is made.
     */
    public List<Group> getContacts2() {

        return getContactDao().loadAllGroups();
    }

    /**
     * The lookup runs through runInTransaction, and the result is whatever listByGroup returns for
     * the oid.
     */
    private List<Message2> fetchGroupMembers(long groupOid) {


        return getServiceLocator().runInTransaction(new Callable<List<Message2>>() {
            @Override
            public List<Message2> call() throws Exception {
                return getContactDao().listByGroup(groupOid);
            }
        });
    }

    /**
     * Builds a request that drops one group from one user: the user's current group-name list
     * minus that group's name. It logs and returns null when the oid has no name or the user is
     * not in the group, and callers treat null as nothing to do.
     */
    private ContactRequest buildRemoveFromGroupRequest(final long groupOid, final String userJid) {

        return getServiceLocator().runInTransaction(new Callable<ContactRequest>() {
            @Override
            public ContactRequest call() throws Exception {

                String groupName = getContactDao().getNameById(groupOid);
                if (StringUtils.isEmpty(groupName)) {
                    logger.warn("Group is not found: oid=" + groupOid);
                    return null;
                }

                // The Account gets the user's whole remaining list, not just the removed name;
                // e.g. a user in [A, B] removed from A is sent [B].
                List<String> groupNames = getContactDao().listGroupMemberJids(userJid);
                if (!groupNames.contains(groupName)) {
                    logger.warn("User dose not belong to Group: userJid=" + userJid + ", groupName=" + groupName);
                    return null;
                }

                groupNames.remove(groupName);

                ContactRequest request = new ContactRequest();
                // The cached version travels with the updates, and a not-allowed result for it is
                // what handleContactsFailure turns into ContactVersionMismatchException.
                request.version = getContactDao().getVersion();
                request.updates = new ArrayList<>(1);

                Account contactUpdate = createContactUpdate(userJid, groupNames);

                request.updates.add(contactUpdate);

                return request;
            }
        });
    }

    /**
     * A failed query or an equal version ends here with only a log line. Any other version hands
     * the result to markContactsUnknown, which replaces the cache on a posted job, so the cache
     * can still be old when this method returns.
     */
    public void syncContacts() {

        int cacheVersion = getContactDao().getVersion();
        VersionResult result = getXmppContactService().queryRoomVersion(cacheVersion);
        if (result.isFailed()) {
            logger.warn("getContacts() failed.");
            return;
        }

        if (cacheVersion == result.getVersion()) {
            logger.info("Contacts cache are fresh: version=" + cacheVersion);
            return;
        }

        markContactsUnknown(result);
    }

    /**
     * Writes a successful update result into the cache on a posted Runnable, so the write happens
     * after the caller has moved on, not inline.
     */
    private void saveContacts(final VersionResult result) {

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getContactDao().syncContacts(result);
            }
        });
    }

    /**
     * Trims the name and rejects a blank one with ContactNameIncorrectException, then passes it to
     * findOrCreateGroup in the local cache; nothing is sent to the server here.
     */
    public void setUserName(String name) {
        ArgumentValidator.checkNotNull(name, "name");

        name = StringUtils.trim(name);
        if (StringUtils.isEmpty(name)) {
            throw new ContactNameIncorrectException();
        }

        getContactDao().findOrCreateGroup(name);
    }

    /**
     * Counterpart of buildRemoveFromGroupRequest. It returns null when the group has no name or
     * the user already has it. Otherwise it builds one update whose list is the group's name
     * followed by the user's existing names; e.g. a user in [B] added to A is sent [A, B].
     */
    private ContactRequest buildAddToGroupRequest(final long groupOid, final String userJid) {

        return getServiceLocator().runInTransaction(new Callable<ContactRequest>() {
            @Override
            public ContactRequest call() throws Exception {

                String groupName = getContactDao().getNameById(groupOid);
                if (StringUtils.isEmpty(groupName)) {
                    logger.warn("Group is not found: oid=" + groupOid);
                    return null;
                }

                List<String> groupNames = getContactDao().listGroupMemberJids(userJid);
                if (groupNames.contains(groupName)) {
                    logger.warn("User belongs to Group: userJid=" + userJid + ", groupName=" + groupName);
                    return null;
                }

                List<String> newGroupNames = new ArrayList<>(groupNames.size() + 1);
                newGroupNames.add(groupName);

                if (0 < groupNames.size()) {
                    newGroupNames.addAll(groupNames);
                }

                ContactRequest request = new ContactRequest();
                request.version = getContactDao().getVersion();
                request.updates = new ArrayList<>(1);

                Account contactUpdate = createContactUpdate(userJid, newGroupNames);

                request.updates.add(contactUpdate);

                return request;
            }
        });
    }

    /**
     * Looks the group up by oid in the local cache only.
     */
    public Group getContact(long oid) {

        return getContactDao().findGroupById(oid);
    }

    /**
     * A null request means there is nothing to change, so no server call happens. The cache
     * changes only through the posted saveContacts after a non-failed result; a not-allowed
     * failure surfaces as ContactVersionMismatchException, and other failures are only logged.
     */
    public void addUserToGroup(long groupOid, String userJid) throws ContactVersionMismatchException {
        ArgumentValidator.checkNotNull(userJid, "userJid");

        ContactRequest request = buildAddToGroupRequest(groupOid, userJid);
        if (request == null) return;

        VersionResult result = getXmppContactService().updateRoomVersion(request.version, request.updates);

        if (!result.isFailed()) {
            saveContacts(result);
        } else {
            handleContactsFailure(result);
        }
    }

    /**
     * Exact-name lookup in the cache; unlike setUserName and renameGroup, the name is not trimmed
     * here.
     */
    public Group getContactByName(String groupName) {
        ArgumentValidator.checkNotNull(groupName, "name");

        return getContactDao().findGroupByName(groupName);
    }

    public List<Message2> getGroupMembers(long groupOid) {

        return fetchGroupMembers(groupOid);
    }

    /**
     * Same send-then-save flow as addUserToGroup, using the single-user removal request.
     */
    public void removeUserFromGroup(long groupOid, String userJid)
            throws ContactVersionMismatchException {
        ArgumentValidator.checkNotNull(userJid, "userJid");

        ContactRequest request = buildRemoveFromGroupRequest(groupOid, userJid);
        if (request == null) return;

        VersionResult result = getXmppContactService().updateRoomVersion(request.version, request.updates);

        if (!result.isFailed()) {
            saveContacts(result);
        } else {
            handleContactsFailure(result);
        }
    }

    /**
     * Removes the group from each listed user in one request; an empty list returns before any
     * transaction or server call. The builder used here does not return null for a missing group
     * or a non-member, so such users are still sent with their list unchanged.
     */
    public void removeUsersFromGroup(long oid, List<String> userJids)
            throws ContactVersionMismatchException {
        ArgumentValidator.checkNotNull(oid, "groupOid");
        ArgumentValidator.checkNotNull(userJids, "userJids");
        if (CollectionChecks.isEmpty(userJids)) return;

        ContactRequest request = buildRemoveUsersFromGroupRequest(oid, userJids);

        VersionResult result = getXmppContactService().updateRoomVersion(request.version, request.updates);

        if (!result.isFailed()) {
            saveContacts(result);
        } else {
            handleContactsFailure(result);
        }
    }

    /**
     * Posts a job that first sets every cached contact's status to UNKNOWN, keyed by its label,
     * and then replaces the whole contact cache with the server result. Because of that order, the
     * status loop walks the contacts as they were before the replacement.
     */
    private void markContactsUnknown(final VersionResult xmppContacts) {
        ArgumentValidator.checkNotNull(xmppContacts, "xmppContacts");

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {

                for (Session contact : getContactDao().loadAllContacts()) {
                    String userId = contact.getLabel();
                    Status status = Status.UNKNOWN;

                    getStatusDao().updateStatus(userId, status, false);
                }

                getContactDao().replaceAll(xmppContacts);

            }
        });
    }

    /**
     * Builds one update per JID: the user's cached group names minus this group's name. Lists that
     * lack the name pass through remove unchanged, and no existence or membership check is made.
     */
    private ContactRequest buildRemoveUsersFromGroupRequest(final long groupOid, final List<String> userJids) {

        return getServiceLocator().runInTransaction(new Callable<ContactRequest>() {
            @Override
            public ContactRequest call() throws Exception {

                String groupName = getContactDao().getNameById(groupOid);

                ContactRequest request = new ContactRequest();
                request.version = getContactDao().getVersion();
                request.updates = new ArrayList<>(userJids.size());

                for (String userJid : userJids) {
                    List<String> groupNames = getContactDao().listGroupMemberJids(userJid);
                    groupNames.remove(groupName);

                    Account contactUpdate = createContactUpdate(userJid, groupNames);

                    request.updates.add(contactUpdate);
                }

                return request;
            }
        });
    }

    /**
     * Collects the names of groups that exist and have members, plus the union of their members'
     * JIDs. The set gives a user who is in several removed groups only one update. Each update is
     * that user's names with all collected names removed; e.g. a user in [A, B, C] with A and B
     * removed is sent [C].
     */
    private ContactRequest buildRemoveGroupsRequest(final List<Long> groupOids) {

        return getServiceLocator().runInTransaction(new Callable<ContactRequest>() {
            @Override
            public ContactRequest call() throws Exception {

                // 1. Group Names
                List<String> groupNames = new ArrayList<>(groupOids.size());

                // 2. User JIDs
                Set<String> userJids = new HashSet<>();

                for (Long groupOid : groupOids) {

                    String groupName = getContactDao().getNameById(groupOid);
                    if (StringUtils.isEmpty(groupName)) {
                        logger.warn("Group could not be found: oid=" + groupOid);
                        continue;
                    }

                    List<Message2> users = getContactDao().listByGroup(groupOid);
                    // A group with no members needs no server change, so its name is not collected
                    // and it adds no users.
                    if (CollectionChecks.isEmpty(users)) {
                        continue;
                    }
                    groupNames.add(groupName);

                    for (Message2 user : users) {
                        userJids.add(user.getSenderName());
                    }
                }

                ContactRequest request = new ContactRequest();
                request.version = getContactDao().getVersion();
                request.updates = new ArrayList<>(userJids.size());

                for (String userJid : userJids) {
                    List<String> groupNames2 = getContactDao().listGroupMemberJids(userJid);
                    groupNames2.removeAll(groupNames);

                    Account contactUpdate = createContactUpdate(userJid, groupNames2);

                    request.updates.add(contactUpdate);
                }

                return request;
            }
        });
    }

    /**
     * Returns null in three cases: an unknown oid, an unchanged name, or a member whose cached
     * group names lack the old name. An empty group is renamed in the cache only, inside this
     * transaction, and also returns null, so no server call follows.
     */
    private ContactRequest buildRenameGroupRequest(final String newName, final long groupOid) {

        return getServiceLocator().runInTransaction(new Callable<ContactRequest>() {
            @Override
            public ContactRequest call() throws Exception {

                String groupName = getContactDao().getNameById(groupOid);
                if (StringUtils.isEmpty(groupName)) {
                    logger.warn("Group could not be found: groupOid=" + groupOid);
                    return null;
                }

                if (groupName.equals(newName)) {
                    logger.warn("Group name will not be changed: groupOid=" + groupOid
                            + ", newName=" + newName
                            + ", oldName=" + groupName);
                    return null;
                }

                List<Message2> serverUsers = getContactDao().listByGroup(groupOid);

                if (serverUsers.isEmpty()) {
                    logger.warn("Group has no users: groupOid=" + groupOid + ", So only renamed local chache.(not servser!)");
                    getContactDao().renameGroup(groupOid, newName);
                    return null;
                }

                ContactRequest request = new ContactRequest();
                request.version = getContactDao().getVersion();
                request.updates = new LinkedList<>();

                for (Message2 user : serverUsers) {

                    String userJid = user.getSenderName();
                    List<String> groupNames = getContactDao().listGroupMemberJids(userJid);

                    if (!groupNames.contains(groupName)) {
                        logger.warn("User dose not belong to Group: jid=" + userJid + ", oldName=" + groupName + ", newName=" + newName);
                        return null;
                    }

                    // The old name is dropped and the new one appended at the end; e.g. [A, B]
                    // with A renamed to C becomes [B, C].
                    groupNames.remove(groupName);
                    groupNames.add(newName);

                    Account contactUpdate = createContactUpdate(userJid, groupNames);

                    request.updates.add(contactUpdate);
                }

                return request;
            }
        });
    }

    /**
     * Sends the multi-group removal and, on success, posts saveContactsAndRemoveGroups with the
     * original oid list. Groups skipped while building the request, because they were unnamed or
     * empty, are therefore still deleted locally. If no group qualified, the request has no
     * updates and is sent anyway.
     */
    public void removeGroups(List<Long> groupOidList) throws ContactVersionMismatchException {
        ArgumentValidator.checkNotNull(groupOidList, "groupOids");
        if (CollectionChecks.isEmpty(groupOidList)) return;

        ContactRequest request = buildRemoveGroupsRequest(groupOidList);

        VersionResult result = getXmppContactService().updateRoomVersion(request.version, request.updates);

        if (!result.isFailed()) {
            saveContactsAndRemoveGroups(groupOidList, result);
        } else {
            handleContactsFailure(result);
        }
    }

    /**
     * The name is trimmed before both the blank check and the comparison with the old name, so " A
     * " for group A counts as unchanged. A null request ends quietly. A request that succeeds is
     * followed by saveContactsAndRemoveGroup, which syncs the cache and then deletes the row for
     * groupOid.
     */
    public void renameGroup(String newName, long groupOid) throws ContactVersionMismatchException {
        ArgumentValidator.checkNotNull(newName, "newName");
        ArgumentValidator.checkNotNull(groupOid, "groupOid");

        newName = StringUtils.trim(newName);
        if (StringUtils.isEmpty(newName)) {
            throw new ContactNameIncorrectException();
        }

        ContactRequest request = buildRenameGroupRequest(newName, groupOid);
        if (request == null) return;

        VersionResult result = getXmppContactService().updateRoomVersion(request.version, request.updates);

        if (!result.isFailed()) {
            saveContactsAndRemoveGroup(groupOid, result);
        } else {
            handleContactsFailure(result);
        }
    }

    /**
     * Within one posted Runnable, the server result is applied first and the listed group rows are
     * deleted after it.
     */
    private void saveContactsAndRemoveGroups(final List<Long> groupOids, final VersionResult result) {

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {

                getContactDao().syncContacts(result);

                getContactDao().deleteGroups(groupOids);
            }
        });
    }

    /**
     * Single-group counterpart used by renameGroup: sync first, then delete the row for groupId.
     */
    private void saveContactsAndRemoveGroup(final long groupId, final VersionResult result) {

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {

                getContactDao().syncContacts(result);

                getContactDao().deleteGroup(groupId);
            }
        });
    }

    /**
     * Packs a JID and its complete new group-name list into the Account shape that
     * updateRoomVersion takes.
     */
    private Account createContactUpdate(String userJid, List<String> groupNames) {

        Account contactUpdate = new Account();
        contactUpdate.setAccountId(userJid);
        contactUpdate.setGroupNames(groupNames);

        return contactUpdate;
    }

    /**
     * Only a not-allowed result is thrown, as a version mismatch. Any other failure is logged at
     * error level, the caller returns normally, and the cache stays as it was.
     */
    private void handleContactsFailure(VersionResult result) throws ContactVersionMismatchException {
        if (result.isNotAllowed()) {
            logger.debug("Contact version mismatch was occured.");
            throw new ContactVersionMismatchException();
        } else {
            logger.error("setContacts() failed.");
        }
    }

    /**
     * 連絡先リクエスト
     */
    private final class ContactRequest {

        /**
         * Cached roster version, read while the request is built in the same transaction as the
         * group lookups.
         */
        int version;

        /**
         * One Account per affected user, each carrying that user's complete group list.
         */
        List<Account> updates;
    }

}
