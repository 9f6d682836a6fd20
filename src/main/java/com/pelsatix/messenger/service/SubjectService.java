/*
 * Manages subjects, which are stored locally as Chat rows and backed by rooms created through
 * SmackService, along with their members and broadcasts. Calls that change state generally act on
 * the remote side first, through SmackService or SubjectRestService, and then write through
 * SubjectRepository or BroadcastService. Writes that return a value go through runInTransaction;
 * writes that return nothing go through runOnUiThread. Paging syncs return SubjectPage or
 * BroadcastSummary, holding the total count, the number received and a cursor taken from the
 * oldest item. That cursor can be passed back as since. Registered listeners hear of changes only
 * when refreshListeners is called.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Chat;
import com.pelsatix.messenger.dao.SubjectMember;
import com.pelsatix.messenger.dao.DaoSessionCallInTxException;
import com.pelsatix.messenger.dao.SubjectNotFoundException;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.repository.BroadcastService;
import com.pelsatix.messenger.repository.SubjectRepository;
import com.pelsatix.messenger.rest.json.Response.Broadcast;
import com.pelsatix.messenger.rest.json.Response.Broadcasts;
import com.pelsatix.messenger.rest.json.Response.Subject;
import com.pelsatix.messenger.rest.json.Response.SubjectUser;
import com.pelsatix.messenger.rest.json.Response.SubjectUsers;
import com.pelsatix.messenger.rest.json.Response.Subjects;
import com.pelsatix.messenger.rest.service.SubjectRestService;
import com.pelsatix.messenger.smack.service.SmackService;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SubjectService extends ServiceBase {

    /**
     * Registration and dispatch all synchronize on this list itself, so they never interleave.
     */
    private final List<Listener> listeners = new LinkedList<>();

    /**
     * The list allows duplicates, so a listener added twice gets onChanged twice and needs two
     * removals.
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the first matching entry; removing a listener that was never added changes nothing.
     */
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public List<Chat> getAllSubjects() {
        return getSubjectDao().loadAllSubjects();
    }

    public Chat getSubject(long id) {
        return getSubjectDao().findSubjectByRowId(id);
    }

    /**
     * The string is passed unchanged to findSubjectsByJid, which hands it to the repository's
     * findSubjectsSince.
     */
    public List<Chat> findSubjects(String jid) {
        return findSubjectsByJid(jid);
    }

    /**
     * Same as syncSubjects with a null since; null is also the cursor in the page returned when
     * nothing comes back.
     */
    public SubjectPage syncAllSubjects() {
        return syncSubjects(null);
    }

    public List<Chat> getSubjectsLimit(int limit) {
        return getRecentSubjects(limit);
    }

    /**
     * Null fails checkNotNull, while a name of only spaces trims to empty and raises
     * SubjectNameIncorrectException. The room is created remotely before the local row is stored
     * with the trimmed name, no last message and deleted set to false.
     */
    public Chat createSubject(String name) {
        ArgumentValidator.checkNotNull(name, "name");
        final String trimmedName = StringUtils.trim(name);
        if (StringUtils.isEmpty(trimmedName)) {
            throw new SubjectNameIncorrectException();
        }
        // Taken before createRoom, so the stored creation time is earlier than the remote call.
        Date timestamp = new Date();
        String subjectJid = getSmackService().createRoom(trimmedName);
        return saveSubject(subjectJid, trimmedName, timestamp, false);
    }

    public List<SubjectMember> getSubjectUsers(long subjectId) {
        return loadSubjectUsers(subjectId);
    }

    public int countSubjectUsers(long subjectId) {
        return getSubjectDao().countSubjectUsers(subjectId);
    }

    /**
     * Reads the subject's broadcasts through getBroadcastsSince inside a transaction and returns
     * that list.
     */
    private List<com.pelsatix.messenger.dao.Event> loadMessages(final long subjectId, final String timestamp) {
        return getServiceLocator().runInTransaction(new Callable<List<com.pelsatix.messenger.dao.Event>>() {

            @Override
            public List<com.pelsatix.messenger.dao.Event> call() throws Exception {
                return getMessageDao().getBroadcastsSince(subjectId, timestamp);
            }
        });
    }

    public List<com.pelsatix.messenger.dao.Event> getMessages(long subjectId, String timestamp) {
        return loadMessages(subjectId, timestamp);
    }

    public List<com.pelsatix.messenger.dao.Event> getMessagesLimited(long subjectId, int limit) {
        return getRecentMessages(subjectId, limit);
    }

    public BroadcastSummary getBroadcastSummary(long subjectId, String since) {
        return fetchBroadcastSummary(subjectId, since);
    }

    /**
     * The same summary with a null since.
     */
    public BroadcastSummary getBroadcastSummary(long subjectId) {
        return fetchBroadcastSummary(subjectId, null);
    }

    /**
     * prepareBroadcast runs before anything is sent, so a missing subject or a subject with no
     * members fails without contacting the server. The message then goes out through SmackService
     * and is stored with the ids that call returns.
     */
    public void sendMessage(long subjectId, String text) {
        BroadcastTarget broadcast = prepareBroadcast(subjectId, text);
        Date timestamp = new Date();
        // Chosen by EmoticonHelper: text with no emoticon gives TEXT_PLAIN, a single emoticon on
        // its own gives TEXT_STAMP, and emoticons mixed with other content give TEXT_CMTEXT.
        final String mimeType =
                EmoticonHelper.containsEmoticon(text)
                        ? EmoticonHelper.isSingleEmoticon(text) ? MimeTypeUtils.MimeType.TEXT_STAMP.getValue() : MimeTypeUtils.MimeType.TEXT_CMTEXT.getValue()
                        : MimeTypeUtils.MimeType.TEXT_PLAIN.getValue();
        SmackService.SendResult result = getSmackService().sendMessage(broadcast.subjectJid, broadcast.subjectName, mimeType, text, timestamp, broadcast.userJids);
        // Only reached if the send returned, so a failed send stores nothing locally. The saved
        // broadcast carries the same timestamp that was sent.
        saveMessage(subjectId, result.getMessageId(), result.getStanzaId(), mimeType, text, timestamp);
    }

    /**
     * Null is rejected here, although removeMembers itself just returns on a null or empty list.
     */
    public void removeMember(long subjectId, String userJid) {
        ArgumentValidator.checkNotNull(userJid, "userJid");
        List<String> members = new ArrayList<>(1);
        members.add(userJid);
        removeMembers(subjectId, members);
    }

    /**
     * A null or empty list returns before the subject lookup, so a missing subject is not reported
     * in that case. Members leave the room on the server before the local member rows are removed
     * through runOnUiThread.
     */
    public void removeMembers(long subjectId, final List<String> userJids) {
        if (CollectionChecks.isEmpty(userJids)) {
            return;
        }
        String subjectJid;
        Chat subject = getSubjectDao().findSubjectByRowId(subjectId);
        if (subject == null) {
            throw new SubjectNotFoundException(subjectId);
        }
        subjectJid = subject.getJid();
        getSmackService().removeMembers(subjectJid, userJids);
        removeSubjectUsers(subjectId, userJids);
    }

    /**
     * The REST update for the given ids is requested first; the same ids are then marked deleted
     * in the repository.
     */
    public void fetchSubjectsById(final List<String> subjectIds) {
        ArgumentValidator.checkNotNull(subjectIds, "subjectIds");
        getRestService().updateSubjects(subjectIds);
        getSubjectDao().markSubjectsDeleted(subjectIds);
    }

    /**
     * Unlike addSubjectMembers, this stores the single member inside a transaction. The user
     * record is loaded from UserService only after the server add, and the returned SubjectMember
     * is not used.
     */
    public void inviteUser(long subjectId, String userJid) {
        ArgumentValidator.checkNotNull(userJid, "userJid");
        List<String> userJids = new ArrayList<>(1);
        userJids.add(userJid);
        String subjectJid;
        Chat subject = getSubjectDao().findSubjectByRowId(subjectId);
        if (subject == null) {
            throw new SubjectNotFoundException(subjectId);
        }
        subjectJid = subject.getJid();
        getSmackService().addMembers(subjectJid, userJids);
        Message2 user = getMessageService().loadUser(userJid);
        saveSubjectUser(subjectId, user);
    }

    /**
     * After the server add, users are loaded one at a time in the order of userJids, and the whole
     * batch is saved through runOnUiThread.
     */
    public void addSubjectMembers(long subjectId, List<String> userJids) {
        if (CollectionChecks.isEmpty(userJids)) {
            return;
        }
        String subjectJid;
        Chat subject = getSubjectDao().findSubjectByRowId(subjectId);
        if (subject == null) {
            throw new SubjectNotFoundException(subjectId);
        }
        subjectJid = subject.getJid();
        getSmackService().addMembers(subjectJid, userJids);
        List<Message2> users = new ArrayList<>(userJids.size());
        for (String userJid : userJids) {
            Message2 user = getMessageService().loadUser(userJid);
            users.add(user);
        }
        saveSubjectUsers(subjectId, users);
    }

    /**
     * Example: live subjects with timestamps T3, T1 and T2, where T1 is the oldest, and a count of
     * 40 give SubjectPage(40, 3, id of the T1 subject). A null or empty response gives (0, 0,
     * null) and saves nothing.
     */
    public SubjectPage syncSubjects(String since) {
        Subjects subjects = getRestService().resolveUri(since);
        if (subjects == null || CollectionChecks.isEmpty(subjects.getSubjects())) return new SubjectPage(0, 0, null);
        // Saving comes before the deleted check, so deleted subjects are still passed to the
        // repository.
        saveSubjects(subjects);
        // Starts true and turns false at the first subject that is not deleted; the loop stops
        // there.
        boolean isDeleted = true;
        for (Subject subject : subjects.getSubjects()) {
            if (!subject.isDeleted()) {
                isDeleted = false;
                break;
            }
        }
        // Every returned subject is deleted: keep the given position.
        if (isDeleted) return new SubjectPage(0, 0, since);
        Subject lastSubject = findEarliestSubject(subjects.getSubjects());
        return new SubjectPage(
                subjects.getCount(),
                subjects.getSubjects().size(),
                lastSubject != null ? lastSubject.getId() : null);
    }

    /**
     * The row is written with the name, timestamp and deleted flag from the REST response. Only
     * when that response lists users are the old member rows cleared and replaced; an empty list
     * leaves the existing members in place.
     */
    public Chat fetchSubject(String subjectJid) {
        SubjectUsers subjectUsers = getRestService().resolvePrivateUri(subjectJid);
        Chat subject = saveSubject(
                subjectJid, subjectUsers.getName(), subjectUsers.getTimestamp(), subjectUsers.isDeleted());
        if (subjectUsers.getSubjectUsers().size() > 0) {
            removeSubject(subject.getId());
            updateSubjectUsers(subjectJid, subjectUsers);
        }
        return subject;
    }

    /**
     * Unlike fetchSubject, this clears member rows whenever the subject exists, even if REST
     * returns no users. A deleted response re-saves the row with its jid, name, timestamp and last
     * message unchanged and the flag set to true.
     */
    public void syncSubject(long subjectId) {
        Chat subject = getSubject(subjectId);
        if (subject == null) throw new SubjectNotFoundException(subjectId);
        String subjectJid = subject.getJid();
        SubjectUsers subjectUsers = getRestService().resolvePrivateUri(subjectJid);
        if (subjectUsers.isDeleted()) {
            getSubjectDao().saveSubject(
                    subject.getJid(),
                    subject.getName(),
                    subject.getTimestamp(),
                    subject.getLastMessage(),
                    true);
        }
        removeSubject(subjectId);
        if (CollectionChecks.isEmpty(subjectUsers.getSubjectUsers())) {
            return;
        }
        updateSubjectUsers(subjectJid, subjectUsers);
    }

    /**
     * notifyListeners has no other caller, so listeners hear of a change only when this is
     * invoked.
     */
    public void refreshListeners() {
        notifyListeners();
    }

    /**
     * Both callers pass the jid as name and the display name as title; the last message is passed
     * as null.
     */
    private Chat saveSubject(final String name, final String title, final Date createdAt, final boolean deleted) {
        return getServiceLocator()
                .runInTransaction(new Callable<Chat>() {
                    @Override
                    public Chat call() throws Exception {
                        return getSubjectDao().saveSubject(name, title, createdAt, null, deleted);
                    }
                });
    }

    /**
     * Hands the whole REST list to the repository through runOnUiThread and returns no result.
     */
    private void saveSubjects(final Subjects subjects) {
        getServiceLocator()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSubjectDao()
                                .saveSubjects(subjects.getSubjects());
                    }
                });
    }

    /**
     * Reads the member rows inside a transaction and returns them.
     */
    private List<SubjectMember> loadSubjectUsers(final long subjectId) {
        return getServiceLocator().runInTransaction(new Callable<List<SubjectMember>>() {
            @Override
            public List<SubjectMember> call() throws Exception {
                return getSubjectDao().findSubjectUsers(subjectId);
            }
        });
    }

    /**
     * The batch is written through runOnUiThread, so there is no result to return.
     */
    private void saveSubjectUsers(final long subjectId, final List<Message2> users) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSubjectDao()
                        .saveSubjectUsers(subjectId, users);
            }
        });
    }

    /**
     * Returns the entity saved in the transaction; inviteUser does not use it.
     */
    private SubjectMember saveSubjectUser(final long subjectId, final Message2 user) {
        return getServiceLocator().runInTransaction(new Callable<SubjectMember>() {
            @Override
            public SubjectMember call() throws Exception {
                return getSubjectDao()
                        .saveSubjectUserEntity(subjectId, user);
            }
        });
    }

    /**
     * Removes the listed member rows through runOnUiThread, after the server removal in
     * removeMembers.
     */
    private void removeSubjectUsers(final long subjectId, final List<String> userJids) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSubjectDao()
                        .removeSubjectUsers(subjectId, userJids);
            }
        });
    }

    /**
     * Deletes only the subject's member rows through removeSubjectMembers; the Chat row itself
     * stays.
     */
    private void removeSubject(final long subjectId) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSubjectDao().removeSubjectMembers(subjectId);
            }
        });
    }

    /**
     * Returns at most limit broadcasts as chosen by getRecentBroadcasts, read in a transaction.
     */
    private List<com.pelsatix.messenger.dao.Event> getRecentMessages(final long subjectId, final int limit) {
        return getServiceLocator().runInTransaction(new Callable<List<com.pelsatix.messenger.dao.Event>>() {

            @Override
            public List<com.pelsatix.messenger.dao.Event> call() throws Exception {
                return getMessageDao().getRecentBroadcasts(subjectId, limit);
            }
        });
    }

    /**
     * limit is passed straight to findSubjectsPage inside a transaction.
     */
    private List<Chat> getRecentSubjects(final int limit) {
        return getServiceLocator().runInTransaction(new Callable<List<Chat>>() {
            @Override
            public List<Chat> call() throws Exception {
                return getSubjectDao().findSubjectsPage(limit);
            }
        });
    }

    /**
     * The parameter named timestamp receives the jid from findSubjects and is passed to
     * findSubjectsSince.
     */
    private List<Chat> findSubjectsByJid(final String timestamp) {
        return getServiceLocator().runInTransaction(new Callable<List<Chat>>() {
            @Override
            public List<Chat> call() throws Exception {
                return getSubjectDao().findSubjectsSince(timestamp);
            }
        });
    }

    /**
     * The broadcast and the subject's last message and time are written in one transaction, so
     * they change together.
     */
    private com.pelsatix.messenger.dao.Event saveMessage(final long subjectId, final String messageId, final String stanzaId, final String mimeType, final String text, final Date timestamp) {
        return getServiceLocator().runInTransaction(new Callable<com.pelsatix.messenger.dao.Event>() {

            @Override
            public com.pelsatix.messenger.dao.Event call() throws Exception {
                com.pelsatix.messenger.dao.Event event = getMessageDao().saveBroadcast(subjectId, messageId, stanzaId, mimeType, text, timestamp);
                updateSubject(subjectId, text, timestamp);
                return event;
            }
        });
    }

    /**
     * A missing subject throws before any REST call. A null or deleted response returns null,
     * while an empty list returns (0, 0, null). Example: broadcasts stamped T2 and T1 with stanza
     * ids s2 and s1 and a count of 12 give BroadcastSummary(12, 2, s1), since the cursor is the
     * stanza id of the oldest broadcast.
     */
    private BroadcastSummary fetchBroadcastSummary(long subjectId, String since) {
        Chat subject = getSubjectDao().findSubjectByRowId(subjectId);
        if (subject == null) {
            throw new SubjectNotFoundException(subjectId);
        }
        String id = subject.getJid();
        Broadcasts broadcasts = getRestService().getBroadcasts(id, since);
        if (broadcasts == null || broadcasts.isDeleted()) return null;
        if (CollectionChecks.isEmpty(broadcasts.getBroadcasts()))
            return new BroadcastSummary(0, 0, null);
        saveBroadcasts(subjectId, broadcasts);
        Broadcast lastBroadcast = findEarliestBroadcast(broadcasts.getBroadcasts());
        String timestamp = lastBroadcast != null ? lastBroadcast.getStanzaId() : null;
        return new BroadcastSummary(broadcasts.getCount(), broadcasts.getBroadcasts().size(), timestamp);
    }

    private void saveBroadcasts(final long subjectId, final Broadcasts broadcasts) {
        getServiceLocator()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getMessageDao()
                                .saveBroadcasts(subjectId, broadcasts.getBroadcasts());
                    }
                });
    }

    /**
     * Copies jid, name, kana, organization id, title and bot flag into new Message2 objects. The
     * subject is found by jid on the calling thread, so it must already exist. fetchSubject saves
     * it first, and syncSubject found it by id.
     */
    private void updateSubjectUsers(String subjectJid, SubjectUsers subjectUsers) {
        final List<Message2> users = new ArrayList<>(subjectUsers.getSubjectUsers().size());
        for (SubjectUser su : subjectUsers.getSubjectUsers()) {
            Message2 user = new Message2();
            user.setJid(su.getJid());
            user.setName(su.getName());
            user.setKana(su.getKana());
            user.setOrganizationId(su.getOrganizationId());
            user.setTitle(su.getTitle());
            user.setBot(su.isBot());
            users.add(user);
        }
        Chat subject = getSubjectDao().findSubjectById(subjectJid);
        final long subjectId = subject.getId();
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSubjectDao().saveSubjectUsers(subjectId, users);
            }
        });
    }

    /**
     * Reads the subject and its member jids in one transaction. A subject with zero members raises
     * NoBroadcastReceiverException.
     */
    private BroadcastTarget prepareBroadcast(final long subjectId, final String text) {
        try {
            return getServiceLocator().runInTransaction(new Callable<BroadcastTarget>() {

                @Override
                public BroadcastTarget call() throws Exception {
                    Chat subject = getSubjectDao().findSubjectByRowId(subjectId);
                    if (subject == null) {
                        throw new SubjectNotFoundException(subjectId);
                    }
                    BroadcastTarget target = new BroadcastTarget();
                    target.subjectJid = subject.getJid();
                    target.subjectName = subject.getName();

                    List<SubjectMember> subjectUsers = getSubjectDao().findSubjectUsers(subjectId);
                    if (CollectionChecks.isEmpty(subjectUsers)) {
                        throw new NoBroadcastReceiverException();
                    }
                    target.userJids = new ArrayList<>(subjectUsers.size());
                    for (SubjectMember user : subjectUsers) {
                        target.userJids.add(user.getUserJid());
                    }
                    return target;
                }
            });
        } catch (DaoSessionCallInTxException e) {
            // Rethrow the domain exceptions raised inside the transaction.
            Throwable cause = e.getCause();
            if (cause instanceof SubjectNotFoundException) {
                throw (SubjectNotFoundException) cause;
            } else if (cause instanceof NoBroadcastReceiverException) {
                throw (NoBroadcastReceiverException) cause;
            } else {
                // Any other cause leaves the original DaoSessionCallInTxException propagating
                // unchanged.
                throw e;
            }
        }
    }

    /**
     * Runs inside saveMessage's transaction. The jid, name and deleted flag are reread and kept.
     * Example: text "hi" sent at time T becomes saveSubject(jid, name, T, "hi", deleted).
     */
    private void updateSubject(long subjectId, String lastMessage, Date lastMessageAt) {
        Chat subjectEntity = getSubjectDao().findSubjectByRowId(subjectId);
        String subjectJid = subjectEntity.getJid();
        String name = subjectEntity.getName();
        boolean deleted = subjectEntity.isDeleted();
        getSubjectDao().saveSubject(subjectJid, name, lastMessageAt, lastMessage, deleted);
    }

    // Returns the subject with the oldest timestamp, or null for an empty list.
    private static Subject findEarliestSubject(List<Subject> subjects) {
        if (CollectionChecks.isEmpty(subjects)) {
            return null;
        }
        Subject lastSubject = null;
        for (Subject subject : subjects) {
            // The strict comparison keeps the first of equal timestamps; for T2, T1, T1 the second
            // element wins.
            if (lastSubject == null || subject.getTimestamp().compareTo(lastSubject.getTimestamp()) < 0) {
                lastSubject = subject;
            }
        }
        return lastSubject;
    }

    // Returns the broadcast with the oldest timestamp, or null for an empty list.
    private static Broadcast findEarliestBroadcast(List<Broadcast> broadcasts) {
        if (CollectionChecks.isEmpty(broadcasts)) {
            return null;
        }
        Broadcast lastBroadcast = null;
        for (Broadcast broadcast : broadcasts) {
            // Same tie rule as for subjects: the earliest-listed broadcast among equal oldest
            // timestamps is returned.
            if (lastBroadcast == null || broadcast.getTimestamp().compareTo(lastBroadcast.getTimestamp()) < 0) {
                lastBroadcast = broadcast;
            }
        }
        return lastBroadcast;
    }

    private void notifyListeners() {
        // Callbacks run through post while the list lock is held. The for-each walks a copy of
        // the list, so an onChanged that adds or removes a listener does not disturb the
        // dispatch.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (Listener l : new ArrayList<>(listeners)) {
                        l.onChanged();
                    }
                }
            }
        });
    }

    /**
     * Each collaborator is fetched through ServiceBase on every call rather than kept in a field.
     */
    private UserService getMessageService() {
        return getService(UserService.class);
    }

    private SubjectRestService getRestService() {
        return getRestService(SubjectRestService.class);
    }

    private SmackService getSmackService() {
        return getSmackService(SmackService.class);
    }

    /**
     * BroadcastService holds the broadcast events read and written by this service.
     */
    private BroadcastService getMessageDao() {
        return getManager(BroadcastService.class);
    }

    private SubjectRepository getSubjectDao() {
        return getManager(SubjectRepository.class);
    }

    /**
     * Carries what prepareBroadcast reads inside the transaction out to sendMessage for the Smack
     * call.
     */
    private final class BroadcastTarget {

        String subjectJid;

        String subjectName;

        List<String> userJids;
    }

    /**
     * Each registration receives one onChanged per refreshListeners call, dispatched through
     * ServiceLocator.post.
     */
    public interface Listener {

        void onChanged();
    }
}
