/*
 * Maps MessagePolicy2 entities to the MESSAGE_POLICY table and adds "deep" loading, which fetches
 * each policy together with its inline media policy in one LEFT JOIN. Plain reads and writes go
 * through bindValues and readEntity, with four flag fields stored as INTEGER 1 or 0. attachEntity
 * gives each loaded entity the session, so its lazy relations and its update, delete and refresh
 * calls work. getSelectDeep builds and caches the joined SELECT; loadDeep and queryDeep add a
 * WHERE clause to it, and loadCurrentDeep splits each joined row into the policy and its related
 * object. Deep loading needs the session from the two-argument constructor.
 */
package com.pelsatix.messenger.dao;

import java.util.List;
import java.util.ArrayList;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.SqlUtils;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "MESSAGE_POLICY".
*/
public class MessagePolicyDao extends AbstractDao<MessagePolicy2, Long> {

    public static final String TABLENAME = "MESSAGE_POLICY";

    /**
     * Properties of entity MessagePolicy2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Holds the entity's version, and the column is UNIQUE, so inserting a second entity with
         * the same version fails.
         */
        public final static Property PolicyOid = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        /**
         * Holds the entity's count.
         */
        public final static Property MaxLength = new Property(2, int.class, "maxLength", false, "MAX_LENGTH");
        /**
         * Columns 3 to 6 hold the entity's enabled, visible, deleted and muted flags, in that
         * order.
         */
        public final static Property BroadcastEnabled = new Property(3, boolean.class, "broadcastEnabled", false, "BROADCAST_ENABLED");
        public final static Property EmoticonEnabled = new Property(4, boolean.class, "emoticonEnabled", false, "EMOTICON_ENABLED");
        public final static Property ShakeEnabled = new Property(5, boolean.class, "shakeEnabled", false, "SHAKE_ENABLED");
        public final static Property MessageForwardingEnabled = new Property(6, boolean.class, "messageForwardingEnabled", false, "MESSAGE_FORWARDING_ENABLED");
        public final static Property InlineMediaPolicyOid = new Property(7, long.class, "inlineMediaPolicyOid", false, "INLINE_MEDIA_POLICY_OID");
    }

    /**
     * Only the two-argument constructor sets this field. attachEntity passes it to the entities,
     * and getSelectDeep and loadCurrentDeep call through it, so with the one-argument constructor
     * entities stay detached and deep loading cannot run.
     */
    private DaoSession daoSession;


    public MessagePolicyDao(DaoConfig config) {
        super(config);
    }
    
    public MessagePolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except the key is NOT NULL, which matches the entity's primitive fields:
        // there is always a value to bind.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_POLICY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," + // 1: policyOid
                "\"MAX_LENGTH\" INTEGER NOT NULL ," + // 2: maxLength
                "\"BROADCAST_ENABLED\" INTEGER NOT NULL ," + // 3: broadcastEnabled
                "\"EMOTICON_ENABLED\" INTEGER NOT NULL ," + // 4: emoticonEnabled
                "\"SHAKE_ENABLED\" INTEGER NOT NULL ," + // 5: shakeEnabled
                "\"MESSAGE_FORWARDING_ENABLED\" INTEGER NOT NULL ," + // 6: messageForwardingEnabled
                "\"INLINE_MEDIA_POLICY_OID\" INTEGER NOT NULL );"); // 7: inlineMediaPolicyOid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessagePolicy2 entity) {
        // Every parameter except the id is bound on each call, so clearing matters mainly for a
        // null id; it keeps the previous entity's id from staying bound.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getVersion());
        stmt.bindLong(3, entity.getCount());
        // Flags are stored as 1 or 0. readEntity turns them back with getShort(...) != 0, so any
        // nonzero stored value reads as true.
        stmt.bindLong(4, entity.isEnabled() ? 1L: 0L);
        stmt.bindLong(5, entity.isVisible() ? 1L: 0L);
        stmt.bindLong(6, entity.isDeleted() ? 1L: 0L);
        stmt.bindLong(7, entity.isMuted() ? 1L: 0L);
        stmt.bindLong(8, entity.getInlineMediaPolicyOid());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessagePolicy2 entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getVersion());
        stmt.bindLong(3, entity.getCount());
        stmt.bindLong(4, entity.isEnabled() ? 1L: 0L);
        stmt.bindLong(5, entity.isVisible() ? 1L: 0L);
        stmt.bindLong(6, entity.isDeleted() ? 1L: 0L);
        stmt.bindLong(7, entity.isMuted() ? 1L: 0L);
        stmt.bindLong(8, entity.getInlineMediaPolicyOid());
    }

    @Override
    protected final void attachEntity(MessagePolicy2 entity) {
        // Once the base class has attached the entity, giving it the session lets
        // getInlineMediaPolicy, getRules, delete, update and refresh run instead of throwing
        // "Entity is detached".
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MessagePolicy2 readEntity(Cursor cursor, int offset) {
        // Reads the eight columns in schema order; only the id is checked for NULL because every
        // other column is NOT NULL.
        MessagePolicy2 entity = new MessagePolicy2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // policyOid
            cursor.getInt(offset + 2), // maxLength
            cursor.getShort(offset + 3) != 0, // broadcastEnabled
            cursor.getShort(offset + 4) != 0, // emoticonEnabled
            cursor.getShort(offset + 5) != 0, // shakeEnabled
            cursor.getShort(offset + 6) != 0, // messageForwardingEnabled
            cursor.getLong(offset + 7) // inlineMediaPolicyOid
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MessagePolicy2 entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.getLong(offset + 1));
        entity.setCount(cursor.getInt(offset + 2));
        entity.setEnabled(cursor.getShort(offset + 3) != 0);
        entity.setVisible(cursor.getShort(offset + 4) != 0);
        entity.setDeleted(cursor.getShort(offset + 5) != 0);
        entity.setMuted(cursor.getShort(offset + 6) != 0);
        entity.setInlineMediaPolicyOid(cursor.getLong(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MessagePolicy2 entity, long rowId) {
        // Writes the assigned row id back into the entity so later updates address the right row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MessagePolicy2 entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessagePolicy2 entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    private String selectDeep;

    protected String getSelectDeep() {
        // The SQL is built on first use and then reused. It ends in a space so a caller's clause
        // can follow it directly.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The policy columns come first under alias T, followed by the inline media policy
            // columns under T0, so each joined row holds the policy block and then the related
            // block.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getInlineMediaPolicyDao().getAllColumns());
            builder.append(" FROM MESSAGE_POLICY T");
            // A LEFT JOIN keeps policies whose INLINE_MEDIA_POLICY_OID matches no row; for those
            // rows the T0 columns come back NULL.
            builder.append(" LEFT JOIN INLINE_MEDIA_POLICY T0 ON T.\"INLINE_MEDIA_POLICY_OID\"=T0.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected MessagePolicy2 loadCurrentDeep(Cursor cursor, boolean lock) {
        MessagePolicy2 entity = loadCurrent(cursor, 0, lock);
        // The related block begins right after the policy's own columns. With eight policy
        // columns, offset is 8, so T0's first column is read at index 8.
        int offset = getAllColumns().length;

        RoomPreference inlineMediaPolicy = loadCurrentOther(daoSession.getInlineMediaPolicyDao(), cursor, offset);
         // setInlineMediaPolicy throws DaoException on null, and a policy with no joined row may
         // give no related object, so the relation is set only when one is found. Setting it also
         // overwrites inlineMediaPolicyOid with the related object's getRoomId().
         if(inlineMediaPolicy != null) {
            entity.setInlineMediaPolicy(inlineMediaPolicy);
        }

        return entity;    
    }

    public MessagePolicy2 loadDeep(Long key) {
        // The WHERE clause binds a single key value, so the entity must have exactly one
        // primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test with a "?" placeholder for each primary-key column under alias T;
        // keyArray supplies the value.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null. More than one row throws, and the message carries the count, for
            // example "count was 2".
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because this single load does not already hold the identity scope
            // lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ImageTO objects. */
    public List<MessagePolicy2> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<MessagePolicy2> list = new ArrayList<MessagePolicy2>(count);
        
        // An empty cursor returns an empty list and never touches the identity scope.
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and sized for count entries.
            // Each row is then loaded with lock false, and the finally block unlocks even if a row
            // fails.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<MessagePolicy2> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed even when reading a row throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<MessagePolicy2> queryDeep(String where, String... selectionArg) {
        // The where argument is appended as written after the cached SELECT, so it must start with
        // its own keyword and use the aliases T and T0, for example queryDeep("WHERE
        // T.\"MAX_LENGTH\" > ?", "100"). selectionArg fills the placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
