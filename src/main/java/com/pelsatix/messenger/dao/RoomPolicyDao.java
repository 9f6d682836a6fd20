/*
 * Stores UploadState objects as rows of the ROOM_POLICY table through greenDAO's AbstractDao,
 * keyed by a nullable Long oid in _id. bindValues writes the entity's offset, paused and done
 * flags and two chunk counts into columns 1 to 5 by position, and both readEntity methods read
 * them back in that order. After an insert, updateKeyAfterInsert puts the new row id on the
 * entity, which getKey and hasKey then report.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RoomPolicyDao extends AbstractDao<UploadState, Long> {

    public static final String TABLENAME = "ROOM_POLICY";

    /**
     * Properties of entity RoomPolicy.<br/> Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are column positions and must stay aligned with createTable, with readEntity,
         * and with the bind positions, which are the ordinal plus one.
         */
        public final static Property id               = new Property(0, Long.class, "id", true, "_id");
        public final static Property policyOid        = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        public final static Property enabled          = new Property(2, boolean.class, "enabled", false, "ENABLED");
        public final static Property createEnabled    = new Property(3, boolean.class, "createEnabled", false, "CREATE_ENABLED");
        public final static Property editControl      = new Property(4, int.class, "editControl", false, "EDIT_CONTROL");
        public final static Property deleteControl    = new Property(5, int.class, "deleteControl", false, "DELETE_CONTROL");
    }

    public RoomPolicyDao(DaoConfig config) {
        super(config);
    }

    public RoomPolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // POLICY_OID is UNIQUE, so inserting a second row whose getOffset value is already stored
        // fails with a constraint error; updating the same row is not affected.
        db.execSQL("CREATE TABLE " + constraint + "\"ROOM_POLICY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +   // 0: id
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," +      // 1: policyOid
                "\"ENABLED\" INTEGER NOT NULL ," +                // 2: enabled
                "\"CREATE_ENABLED\" INTEGER NOT NULL ," +         // 3: createEnabled
                "\"EDIT_CONTROL\" INTEGER NOT NULL ," +           // 4: editControl
                "\"DELETE_CONTROL\" INTEGER NOT NULL );");        // 5: deleteControl
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROOM_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UploadState entity) {
        // Clearing leaves position 1 NULL when the oid is null, so AUTOINCREMENT assigns a fresh
        // _id instead of reusing a value from an earlier binding.
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        // getOffset is a long and goes into POLICY_OID as is; the flags become 1 or 0 and the
        // chunk counts fill the last two integer columns.
        stmt.bindLong(2, entity.getOffset());
        stmt.bindLong(3, entity.isPaused() ? 1L : 0L);
        stmt.bindLong(4, entity.isDone() ? 1L : 0L);
        stmt.bindLong(5, entity.getTotalChunks());
        stmt.bindLong(6, entity.getSentChunks());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UploadState entity) {
        // Must mirror the DatabaseStatement overload exactly, since either may run depending on
        // the statement type passed in.
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindLong(2, entity.getOffset());
        stmt.bindLong(3, entity.isPaused() ? 1L : 0L);
        stmt.bindLong(4, entity.isDone() ? 1L : 0L);
        stmt.bindLong(5, entity.getTotalChunks());
        stmt.bindLong(6, entity.getSentChunks());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UploadState readEntity(Cursor cursor, int offset) {
        // With offset 2 the oid comes from column 2, the offset from 3, the two flags from 4 and 5
        // (nonzero means true) and the chunk counts from 6 and 7.
        UploadState entity = new UploadState( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getLong(offset + 1),
                cursor.getShort(offset + 2) != 0,
                cursor.getShort(offset + 3) != 0,
                cursor.getInt(offset + 4),
                cursor.getInt(offset + 5));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UploadState entity, int offset) {
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOffset(cursor.getLong(offset + 1));
        entity.setPaused(cursor.getShort(offset + 2) != 0);
        entity.setDone(cursor.getShort(offset + 3) != 0);
        entity.setTotalChunks(cursor.getInt(offset + 4));
        entity.setSentChunks(cursor.getInt(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(UploadState entity, long rowId) {
        // Writes the SQLite row id back so hasKey becomes true and the entity can later be updated
        // or deleted by key.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UploadState entity) {
        if (entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UploadState entity) {
        // Needs a non-null entity; one with no oid yet counts as not stored.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
