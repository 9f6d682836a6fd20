/*
 * Persists ReadState objects in the PROFILE_POLICY table through greenDAO's AbstractDao.
 * getLastReadId maps to POLICY_OID, and isHidden, isDirty and isNotified map to EDITABLE,
 * ALLOW_IMAGE and ALLOW_TEXT_ICON, each stored as 1 or 0. Every column except _id is NOT NULL and
 * backed by a primitive, so only the row id is checked for null in bindValues and readEntity.
 * updateKeyAfterInsert copies the generated row id into the entity after an insert.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PROFILE_POLICY".
 */
public class ProfilePolicyDao extends AbstractDao<ReadState, Long> {

    public static final String TABLENAME = "PROFILE_POLICY";

    /**
     * Properties of entity ReadState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * POLICY_OID is a primitive long, so it is never null in either direction.
         */
        public final static Property policyOid = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        public final static Property editable = new Property(2, boolean.class, "editable", false, "EDITABLE");
        public final static Property allowImage = new Property(3, boolean.class, "allowImage", false, "ALLOW_IMAGE");
        public final static Property allowTextIcon = new Property(4, boolean.class, "allowTextIcon", false, "ALLOW_TEXT_ICON");
    }

    public ProfilePolicyDao(DaoConfig config) {
        super(config);
    }

    public ProfilePolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // POLICY_OID is UNIQUE, so a plain insert fails if another row already has the same
        // getLastReadId value.
        db.execSQL("CREATE TABLE " + constraint + "\"PROFILE_POLICY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," +
                "\"EDITABLE\" INTEGER NOT NULL ," +
                "\"ALLOW_IMAGE\" INTEGER NOT NULL ," +
                "\"ALLOW_TEXT_ICON\" INTEGER NOT NULL );");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROFILE_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ReadState entity) {
        // Parameter 1 may be left unbound, so old bindings are cleared first; otherwise a reused
        // statement could carry the previous entity's id.
        stmt.clearBindings();

        Long oid = entity.getOid();
        // A null oid leaves _id NULL, and SQLite then assigns the next AUTOINCREMENT value.
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindLong(2, entity.getLastReadId());
        // The three flags go into columns 3 to 5 as integers; hidden true, dirty false and
        // notified true are written as 1, 0 and 1.
        stmt.bindLong(3, entity.isHidden() ? 1L : 0L);
        stmt.bindLong(4, entity.isDirty() ? 1L : 0L);
        stmt.bindLong(5, entity.isNotified() ? 1L : 0L);
    }

    /**
     * Same column mapping as the DatabaseStatement overload above, for a raw Android
     * SQLiteStatement; both must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ReadState entity) {
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindLong(2, entity.getLastReadId());
        stmt.bindLong(3, entity.isHidden() ? 1L : 0L);
        stmt.bindLong(4, entity.isDirty() ? 1L : 0L);
        stmt.bindLong(5, entity.isNotified() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ReadState readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order from the given offset; a row holding 1, 0, 1 in
        // columns 2 to 4 gives true, false and true.
        ReadState entity = new ReadState(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // policyOid
                cursor.getShort(offset + 2) != 0, // editable
                cursor.getShort(offset + 3) != 0, // allowImage
                cursor.getShort(offset + 4) != 0 // allowTextIcon
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ReadState entity, int offset) {
        // Fills an existing instance through its setters in the same order as the constructor
        // path, so both readEntity methods must stay aligned.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastReadId(cursor.getLong(offset + 1));
        entity.setHidden(cursor.getShort(offset + 2) != 0);
        entity.setDirty(cursor.getShort(offset + 3) != 0);
        entity.setNotified(cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(ReadState entity, long rowId) {
        // Stores SQLite's new row id in the entity so getKey and hasKey see it.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ReadState entity) {
        if (entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ReadState entity) {
        // There is no null check here, so the entity passed in must not be null.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
