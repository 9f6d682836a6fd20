package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Chat;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.SubjectDao;
import com.pelsatix.messenger.dao.SubjectMember;
import com.pelsatix.messenger.dao.SubjectUserDao;
import com.pelsatix.messenger.rest.json.Response.Subject;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

/**
 * Local store for subjects and their members. Members point at a subject by its row id, not by its
 * subject id.
 */
public final class SubjectRepository extends BaseService {

    private OrganizationService getOrganizationRepository() {
        return getService(OrganizationService.class);
    }

    private SubjectDao getSubjectDao() {
        return getSession().getSubjectDao();
    }

    private SubjectUserDao getSubjectUserDao() {
        return getSession().getSubjectUserDao();
    }

    /**
     * Finds the {@link Chat} by id.
     *
     * @param id the subject id.
     * @return the {@link Chat} that is found by id.
     */
    public Chat findSubjectById(String id) {
        checkNotNull(id, "subjectId");

        QueryBuilder<Chat> qb = getSubjectDao().queryBuilder();
        qb.where(SubjectDao.Properties.SubjectId.eq(id));
        return qb.unique();
    }

    /**
     * Finds the {@link Chat} by row ID.
     *
     * @param rowId the row ID.
     * @return the {@link Chat} that is found by row ID.
     */
    public Chat findSubjectByRowId(long rowId) {
        // load returns null when no row has this key.
        return getSubjectDao().load(rowId);
    }

    /**
     * Finds the list of {@link SubjectMember}.
     *
     * @param id the row ID.
     * @return the list of {@link SubjectMember} list that was found.
     */
    public List<SubjectMember> findSubjectUsers(long id) {
        QueryBuilder<SubjectMember> qb = getSubjectUserDao().queryBuilder();
        qb.where(SubjectUserDao.Properties.SubjectRowId.eq(id));
        return qb.list();
    }

    /**
     * Finds the list of {@link Chat} ordered by date descending.
     *
     * @return the list of {@link Chat} list that was found.
     */
    public List<Chat> findSubjectsNewestFirst() {
        QueryBuilder<Chat> qb = getSubjectDao().queryBuilder();
        qb.orderDesc(SubjectDao.Properties.Timestamp);
        return qb.list();
    }

    /**
     * Save the list of {@link Subject}.
     *
     * @param subjects list of {@link Subject}.
     */
    public void saveSubjects(List<Subject> subjects) {
        checkNotNull(subjects, "subjects");
        // An empty list writes nothing; a null list fails the check above.
        if (CollectionChecks.isEmpty(subjects)) {
            return;
        }
        for (Subject subject : subjects) {
            saveSubjectFromResponse(subject);
        }
    }

    /**
     * Loads all {@link Chat}.
     *
     * @return all {@link Chat}.
     */
    public List<Chat> loadAllSubjects() {
        return getSubjectDao().loadAll();
    }

    /**
     * Remove {@link SubjectMember}.
     *
     * @param subjOid the row id.
     */
    public void removeSubjectMembers(long subjOid) {
        // Members are removed one at a time, each looked up again by user id. No members means no
        // writes.
        List<SubjectMember> members = findSubjectUsers(subjOid);
        if (CollectionChecks.isEmpty(members)) {
            return;
        }
        for (SubjectMember member : members) {
            removeSubjectUser(subjOid, member.getUserJid());
        }
    }

    /**
     * Save {@link Chat} and returns the entity.  An existing entity with the same id is updated.
     *
     * @param id          the Subject id.
     * @param name        the Subject name.
     * @param timestamp   the Subject timestamp.
     * @param facebookId  the Subject body.
     * @param disabled    the Subject deleted flag.
     * @return the {@link Chat}.
     */
    public Chat saveSubject(String id, String name, Date timestamp, String facebookId, boolean disabled) {
        checkNotNull(id, "subjectId");
        checkNotNull(name, "name");
        checkNotNull(timestamp, "timestamp");

        // The subject id is written only when the row is created. For an existing row every other
        // field is overwritten, including the deleted flag.
        Chat subject = findSubjectById(id);
        if (subject == null) {
            subject = new Chat();
            subject.setTitle(id);
        }
        subject.setSubtitle(name);
        subject.setCreatedAt(timestamp);
        subject.setOwnerId(facebookId);
        subject.setPinned(disabled);

        // An existing entity carries its row key, so this replaces that row instead of adding a
        // second one.
        getSubjectDao().insertOrReplace(subject);

        return subject;
    }

    /**
     * Finds the not deleted {@link Chat} list, limited to subjects not older than the given one if it exists.
     *
     * @param latestSubjectId the latest Subject id.
     * @return the list of {@link Chat} that was found.
     */
    public List<Chat> findSubjectsSince(String latestSubjectId) {
        // A null, empty or unknown id falls back to every subject not marked deleted. Otherwise
        // the filter is inclusive, so the given subject is returned too.
        Chat latestSubject = null;

        if (StringUtils.isNotEmpty(latestSubjectId)) {
            latestSubject = findSubjectById(latestSubjectId);
        }

        QueryBuilder<Chat> qb = getSubjectDao().queryBuilder();
        if (latestSubject != null) {
            Date latestSubjectDate = latestSubject.getCreatedAt();
            qb.where(SubjectDao.Properties.Timestamp.ge(latestSubjectDate), SubjectDao.Properties.Deleted.eq(false));
        } else {
            qb.where(SubjectDao.Properties.Deleted.eq(false));
        }
        qb.orderDesc(SubjectDao.Properties.Timestamp);
        return qb.list();
    }

    /**
     * Save list of {@link Message2} as {@link SubjectMember}.
     *
     * @param subjectRowId the row ID.
     * @param users        the list of {@link Message2}.
     */
    public void saveSubjectUsers(long subjectRowId, List<Message2> users) {
        checkNotNull(users, "users");

        if (CollectionChecks.isEmpty(users)) {
            return;
        }

        for (Message2 user : users) {
            saveSubjectUserEntity(subjectRowId, user);
        }
    }

    /**
     * Save {@link Subject} as {@link Chat}.
     *
     * @param subject {@link Subject} object.
     */
    public void saveSubjectFromResponse(Subject subject) {
        checkNotNull(subject, "subject");

        saveSubject(subject.getId(), subject.getName(), subject.getTimestamp(), subject.getBody(), subject.isDeleted());
    }

    /**
     * Remove {@link SubjectMember}.
     *
     * @param subjectRowId the row ID.
     * @param jid          the user id.
     */
    public void removeSubjectUser(long subjectRowId, String jid) {
        checkNotNull(jid, "userJid");
        SubjectMember entity = findSubjectUser(subjectRowId, jid);
        if (entity == null) {
            return;
        }
        getSubjectUserDao().delete(entity);
    }

    /**
     * Marks the {@link Chat} entities as deleted.
     *
     * @param subjectIds List of {@link Subject} id.
     */
    public void markSubjectsDeleted(List<String> subjectIds) {
        // Reads each subject back first so that its name, timestamp and body are kept while the
        // deleted flag is set.
        for (String subjectId : subjectIds) {
            Chat subject = findSubjectById(subjectId);
            saveSubject(subjectId, subject.getSubtitle(), subject.getCreatedAt(), subject.getOwnerId(), true);
        }
    }

    /**
     * Finds the {@link SubjectMember} entities by user id.
     *
     * @param userId the user id.
     * @return the {@link SubjectMember} that was found.
     */
    public SubjectMember findSubjectUser(long subjectId, String userId) {
        checkNotNull(userId, "userJid");
        QueryBuilder<SubjectMember> qb = getSubjectUserDao().queryBuilder();
        qb.where(SubjectUserDao.Properties.SubjectRowId.eq(subjectId));
        qb.where(SubjectUserDao.Properties.UserJid.eq(userId));
        return qb.unique();
    }

    /**
     * Finds the subjects list by recent date.
     *
     * @param recordSize number of records to retrieve.
     * @return the subject list from recent to other date that was found.
     */
    public List<Chat> findSubjectsPage(int recordSize) {
        // The second query widens the page to every subject sharing the last one's timestamp.
        // Example: recordSize 20, the 20th newest is at 10:00 and three more are also at 10:00, so
        // 23 rows are returned. If fewer than recordSize exist, all are returned.
        QueryBuilder<Chat> qb = getSubjectDao().queryBuilder();
        qb.where(SubjectDao.Properties.Deleted.eq(false));
        qb.orderDesc(SubjectDao.Properties.Timestamp);
        qb.limit(recordSize);
        List<Chat> subject = qb.list();
        if (CollectionChecks.isEmpty(subject)) {
            return subject;
        }

        Chat latestSubject = subject.get(subject.size() - 1);
        QueryBuilder<Chat> qb2 = getSubjectDao().queryBuilder();
        Date latestSubjectDate = latestSubject.getCreatedAt();
        qb2.where(SubjectDao.Properties.Timestamp.ge(latestSubjectDate), SubjectDao.Properties.Deleted.eq(false));
        qb2.orderDesc(SubjectDao.Properties.Timestamp);
        return qb2.list();
    }

    /**
     * Count {@link SubjectMember}.
     *
     * @param subjectId the row ID.
     * @return the list of {@link SubjectMember} list count.
     */
    public int countSubjectUsers(long subjectId) {
        // Loads every member row just to take the count.
        QueryBuilder<SubjectMember> qb = getSubjectUserDao().queryBuilder();
        qb.where(SubjectUserDao.Properties.SubjectRowId.eq(subjectId));
        List<SubjectMember> list = qb.list();
        int subjectCount = list.size();
        list.clear();
        return subjectCount;
    }

    /**
     * Save the {@link Message2} as {@link SubjectMember}.
     *
     * @param subjectId the row ID.
     * @param subjectUser the {@link Message2}.
     */
    public SubjectMember saveSubjectUserEntity(long subjectId, Message2 subjectUser) {
        checkNotNull(subjectUser, "user");
        // Argument order carries the mapping: sender name becomes the user id, subject the name,
        // preview the kana, folder the organization id, label the organization title, and starred
        // the bot flag.
        return saveSubjectUser(subjectId, subjectUser.getSenderName(), subjectUser.getSubject(),
                subjectUser.getPreview(), subjectUser.getFolder(), subjectUser.getLabel(), subjectUser.isStarred());
    }

    /**
     * Add {@link SubjectMember}.
     *
     * @param subjectId        the row ID.
     * @param userId           the user id.
     * @param email            the user name.
     * @param initials         the user kana.
     * @param organizationId   the organization id.
     * @param competitionTitle the organization title.
     * @param disabled         the bot flag.
     */
    public SubjectMember saveSubjectUser(long subjectId, String userId, String email, String initials, String organizationId, String competitionTitle, boolean disabled) {
        checkNotNull(userId, "userJid");
        checkNotNull(email, "name");
        checkNotNull(initials, "kana");
        checkNotNull(organizationId, "organizationId");
        checkNotNull(competitionTitle, "organizationTitle");
        checkNotNull(disabled, "isBot");
        // An existing member of this subject with the same user id is updated in place. Subject
        // row id and user id are set only on creation.
        SubjectMember subjectUser = findSubjectUser(subjectId, userId);
        if (subjectUser == null) {
            subjectUser = new SubjectMember();
            subjectUser.setSubjectRowId(subjectId);
            subjectUser.setUserJid(userId);
        }

        // The organization name is looked up when the member is saved, not when it is read.
        String organizationName = getOrganizationRepository().getOrganizationName(organizationId);
        subjectUser.setName(email);
        subjectUser.setKana(initials);
        subjectUser.setOrganizationId(organizationId);
        subjectUser.setOrganizationName(organizationName);
        subjectUser.setOrganizationTitle(competitionTitle);
        subjectUser.setBot(disabled);

        getSubjectUserDao().insertOrReplace(subjectUser);

        return subjectUser;
    }

    /**
     * Remove the list of {@link SubjectMember}.
     *
     * @param subjectId the row ID.
     * @param userIds   the list of user ids.
     */
    public void removeSubjectUsers(long subjectId, List<String> userIds) {
        checkNotNull(userIds, "userJids");
        // An empty list removes nothing. Unknown user ids are skipped by removeSubjectUser.
        if (CollectionChecks.isEmpty(userIds)) {
            return;
        }
        for (String userId : userIds) {
            removeSubjectUser(subjectId, userId);
        }
    }
}
