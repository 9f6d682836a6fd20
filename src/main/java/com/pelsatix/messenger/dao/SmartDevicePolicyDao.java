/*
 * Maps RoomState objects to rows of SMART_DEVICE_POLICY through greenDAO's AbstractDao, with a
 * Long key held in the entity's room id. createTable and dropTable manage the schema. The two
 * bindValues overloads write an entity into a statement, and the two readEntity overloads rebuild
 * one from a cursor row, all in the same five-column order. After an insert, the SQLite row id is
 * copied back into the entity, so a new object has its key only from then on. Flags are stored as
 * 0 or 1 integers.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "SMART_DEVICE_POLICY".
*/
public class SmartDevicePolicyDao extends AbstractDao<RoomState, Long> {

    public static final String TABLENAME = "SMART_DEVICE_POLICY";

    /**
     * Properties of entity RoomState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is one less than the statement position and is the cursor offset step used
         * below; the true flag marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * POLICY_OID is filled from entity.getLastReadTime() when saving and read back through
         * setLastReadTime.
         */
        public final static Property PolicyOid = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        public final static Property SmartDeviceEnabled = new Property(2, boolean.class, "smartDeviceEnabled", false, "SMART_DEVICE_ENABLED");
        public final static Property PushNotificationMessagePreviewEditable = new Property(3, boolean.class, "pushNotificationMessagePreviewEditable", false, "PUSH_NOTIFICATION_MESSAGE_PREVIEW_EDITABLE");
        public final static Property PushNotificationMessagePreviewEnabled = new Property(4, boolean.class, "pushNotificationMessagePreviewEnabled", false, "PUSH_NOTIFICATION_MESSAGE_PREVIEW_ENABLED");
    }


    public SmartDevicePolicyDao(DaoConfig config) {
        super(config);
    }
    
    public SmartDevicePolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // POLICY_OID is UNIQUE, so inserting a second row with the same value violates the
        // constraint. A NULL _id lets AUTOINCREMENT assign a new key.
        db.execSQL("CREATE TABLE " + constraint + "\"SMART_DEVICE_POLICY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," + // 1: policyOid
                "\"SMART_DEVICE_ENABLED\" INTEGER NOT NULL ," + // 2: smartDeviceEnabled
                "\"PUSH_NOTIFICATION_MESSAGE_PREVIEW_EDITABLE\" INTEGER NOT NULL ," + // 3: pushNotificationMessagePreviewEditable
                "\"PUSH_NOTIFICATION_MESSAGE_PREVIEW_ENABLED\" INTEGER NOT NULL );"); // 4: pushNotificationMessagePreviewEnabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SMART_DEVICE_POLICY\"";
        db.execSQL(sql);
    }

    /**
     * Fills positions 1 to 5 in column order: room id, last-read time, then starred, pinned and
     * hidden as 1 or 0. For example, a null room id, last-read time 42 and only pinned set binds
     * NULL, 42, 0, 1, 0.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, RoomState entity) {
        // clearBindings resets every position to NULL first. The statement is reused across
        // entities, and without this an unbound id would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getRoomId();
        // Leaving position 1 unbound stores NULL in _id, which lets SQLite choose the key on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLastReadTime());
        stmt.bindLong(3, entity.isStarred() ? 1L: 0L);
        stmt.bindLong(4, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(5, entity.isHidden() ? 1L: 0L);
    }

    /**
     * Same bindings as the DatabaseStatement overload, for the platform SQLiteStatement; both must
     * stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RoomState entity) {
        stmt.clearBindings();
 
        Long id = entity.getRoomId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLastReadTime());
        stmt.bindLong(3, entity.isStarred() ? 1L: 0L);
        stmt.bindLong(4, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(5, entity.isHidden() ? 1L: 0L);
    }

    /**
     * Reads the key from the first column of this entity's block. offset is where that block
     * starts in the cursor, so joined queries can place it after other columns. A NULL _id is
     * returned as null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new RoomState from five consecutive columns starting at offset, in the
     * constructor's argument order. Each flag is true for any non-zero stored value.
     */
    @Override
    public RoomState readEntity(Cursor cursor, int offset) {
        RoomState entity = new RoomState( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // policyOid
            cursor.getShort(offset + 2) != 0, // smartDeviceEnabled
            cursor.getShort(offset + 3) != 0, // pushNotificationMessagePreviewEditable
            cursor.getShort(offset + 4) != 0 // pushNotificationMessagePreviewEnabled
        );
        return entity;
    }
     
    /**
     * Overwrites an existing instance through its setters, in the same column order as the
     * constructor variant.
     */
    @Override
    public void readEntity(Cursor cursor, RoomState entity, int offset) {
        entity.setRoomId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastReadTime(cursor.getLong(offset + 1));
        entity.setStarred(cursor.getShort(offset + 2) != 0);
        entity.setPinned(cursor.getShort(offset + 3) != 0);
        entity.setHidden(cursor.getShort(offset + 4) != 0);
     }
    
    /**
     * Copies the inserted row id into the entity, so afterwards getRoomId returns the generated
     * key.
     */
    @Override
    protected final Long updateKeyAfterInsert(RoomState entity, long rowId) {
        entity.setRoomId(rowId);
        return rowId;
    }
    
    /**
     * Returns null both for a null entity and for one not yet inserted.
     */
    @Override
    public Long getKey(RoomState entity) {
        if(entity != null) {
            return entity.getRoomId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this dereferences entity directly, so it needs a non-null argument.
     */
    @Override
    public boolean hasKey(RoomState entity) {
        return entity.getRoomId() != null;
    }

    /**
     * Returning true lets the base class write generated keys and reloaded values into existing
     * instances, as updateKeyAfterInsert and the in-place readEntity do.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
