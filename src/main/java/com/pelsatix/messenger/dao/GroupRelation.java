/*
 * Links one group to one contact by storing both oids, and resolves each oid to its object lazily
 * through an attached DaoSession. getGroup and getContact load on the first call or after the
 * stored oid changes, then keep the loaded object together with the key it came from. setGroup and
 * setContact set object, oid and key in one step. setDaoSession must run before those loads and
 * before refresh, update and delete, which otherwise throw DaoException.
 */
package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.DaoException;

public class GroupRelation {

    private Long oid;

    private long groupOid;

    private Group group;

    private long contactOid;

    private Session contact;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient GroupRelationDao myDao;

    /**
     * The groupOid that group was last loaded or set for; null means nothing has been loaded yet.
     * A mismatch with groupOid, as after setGroupOid, makes the next getGroup reload.
     */
    private transient Long groupKeyCache;


    private transient Long contactKeyCache;


    public GroupRelation() {
    }


    /**
     * A null session also clears myDao, which detaches the entity so later calls throw.
     */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupRelationDao() : null;
    }

    public void setGroupOid(long groupOid) {
        this.groupOid = groupOid;
    }

    public long getContactOid() {
        return contactOid;
    }

    public Group getGroup() {
        long __key = this.groupOid;
        // Example: with groupOid 5 and cache 5, the held group is returned without a query. After
        // setGroupOid(7) the cache no longer matches, so group 7 is loaded. The session check sits
        // inside this branch, so a detached entity with a matching cache still returns its group.
        if (groupKeyCache == null || !groupKeyCache.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // If no row has this key, load returns null, and that null is cached for the key. The
            // load runs outside the lock; the block below then writes group and key as one step.
            Group groupNew = daoSession.getGroupDao().load(__key);
            synchronized (this) {
                group = groupNew;
                groupKeyCache = __key;
            }
        }
        return group;
    }

    public long getGroupOid() {
        return groupOid;
    }

    public Long getOid() {
        return oid;
    }

    /**
     * Reloads this entity's values from the database.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public GroupRelation(Long oid) {
        this.oid = oid;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    public Session getContact() {
        long __key = this.contactOid;
        if (contactKeyCache == null || !contactKeyCache.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Session contactNew = daoSession.getContactDao().load(__key);
            synchronized (this) {
                contact = contactNew;
                contactKeyCache = __key;
            }
        }
        return contact;
    }


    public void setOid(Long oid) {
        this.oid = oid;
    }

    public GroupRelation(Long oid, long groupOid, long contactOid) {
        this.oid = oid;
        this.groupOid = groupOid;
        this.contactOid = contactOid;
    }

    public void setContactOid(long contactOid) {
        this.contactOid = contactOid;
    }

    public void setGroup(Group group) {
        if (group == null) {
            throw new DaoException(
                    "To-one property 'groupOid' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.group = group;
            // Throws NullPointerException if the group has no oid yet, because the Long is unboxed
            // into the primitive groupOid. The group needs a non-null oid first.
            groupOid = group.getOid();
            groupKeyCache = groupOid;
        }
    }

    public void setContact(Session contact) {
        if (contact == null) {
            throw new DaoException(
                    "To-one property 'contactOid' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.contact = contact;
            contactOid = contact.getOid();
            contactKeyCache = contactOid;
        }
    }

}
