package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;

import java.util.List;
import com.pelsatix.messenger.dao.DaoSession;
import org.greenrobot.greendao.DaoException;


/**
 * Entity mapped to table "MESSAGE_POLICY".
 */
@Entity(active = true)
public class MessagePolicy2 {

    @Id(autoincrement = true)
    private Long id;

    @Unique
    private long version;
    private int count;
    private boolean enabled;
    private boolean visible;
    private boolean deleted;
    private boolean muted;
    private long inlineMediaPolicyOid;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    @Generated
    private transient MessagePolicyDao myDao;

    @ToOne(joinProperty = "inlineMediaPolicyOid")
    private RoomPreference inlineMediaPolicy;

    @Generated
    private transient Long inlineMediaPolicy__resolvedKey;

    @ToMany(joinProperties = {
        @JoinProperty(name = "id", referencedName = "id")
    })
    private List<ForbiddenWord> rules;

    @Generated
    public MessagePolicy2() {
    }

    public MessagePolicy2(Long id) {
        this.id = id;
    }

    @Generated
    public MessagePolicy2(Long id, long version, int count, boolean enabled, boolean visible, boolean deleted, boolean muted, long inlineMediaPolicyOid) {
        this.id = id;
        this.version = version;
        this.count = count;
        this.enabled = enabled;
        this.visible = visible;
        this.deleted = deleted;
        this.muted = muted;
        this.inlineMediaPolicyOid = inlineMediaPolicyOid;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessagePolicyDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public long getInlineMediaPolicyOid() {
        return inlineMediaPolicyOid;
    }

    public void setInlineMediaPolicyOid(long inlineMediaPolicyOid) {
        this.inlineMediaPolicyOid = inlineMediaPolicyOid;
    }

    /** To-one relationship, resolved on first access. */
    @Generated
    public RoomPreference getInlineMediaPolicy() {
        long __key = this.inlineMediaPolicyOid;
        if (inlineMediaPolicy__resolvedKey == null || !inlineMediaPolicy__resolvedKey.equals(__key)) {
            __throwIfDetached();
            InlineMediaPolicyDao targetDao = daoSession.getInlineMediaPolicyDao();
            RoomPreference inlineMediaPolicyNew = targetDao.load(__key);
            synchronized (this) {
                inlineMediaPolicy = inlineMediaPolicyNew;
            	inlineMediaPolicy__resolvedKey = __key;
            }
        }
        return inlineMediaPolicy;
    }

    @Generated
    public void setInlineMediaPolicy(RoomPreference inlineMediaPolicy) {
        if (inlineMediaPolicy == null) {
            throw new DaoException("To-one property 'inlineMediaPolicyOid' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.inlineMediaPolicy = inlineMediaPolicy;
            inlineMediaPolicyOid = inlineMediaPolicy.getRoomId();
            inlineMediaPolicy__resolvedKey = inlineMediaPolicyOid;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    @Generated
    public List<ForbiddenWord> getRules() {
        if (rules == null) {
            __throwIfDetached();
            ForbiddenWordDao targetDao = daoSession.getForbiddenWordDao();
            List<ForbiddenWord> forbiddenWordsNew = targetDao._queryMessagePolicy_ForbiddenWords(id);
            synchronized (this) {
                if(rules == null) {
                    rules = forbiddenWordsNew;
                }
            }
        }
        return rules;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    @Generated
    public synchronized void resetForbiddenWords() {
        rules = null;
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
    * Entity must attached to an entity context.
    */
    @Generated
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
    * Entity must attached to an entity context.
    */
    @Generated
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
    * Entity must attached to an entity context.
    */
    @Generated
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    @Generated
    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

}
