/*
 * Persists SyncState entities in the PELSATIX_JOINT_POLICY table through greenDAO, mapping
 * getUpdatedAt to POLICY_OID and isEnabled to IS_LOM_ENABLED. Both non-key columns are NOT NULL
 * and backed by primitive accessors, so they are bound on every write and read back without null
 * checks. POLICY_OID is UNIQUE, so the table holds at most one row per value.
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
 * DAO for table "PELSATIX_JOINT_POLICY".
*/
public class PelsatixJointPolicyDao extends AbstractDao<SyncState, Long> {

    public static final String TABLENAME = "PELSATIX_JOINT_POLICY";

    /**
     * Properties of entity SyncState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The ordinals 0 to 2 must match the CREATE TABLE column order and the cursor offsets in
         * readEntity.
         */
        public final static Property PolicyOid = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        public final static Property IsLomEnabled = new Property(2, boolean.class, "isLomEnabled", false, "IS_LOM_ENABLED");
    }


    public PelsatixJointPolicyDao(DaoConfig config) {
        super(config);
    }
    
    public PelsatixJointPolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IS_LOM_ENABLED holds the flag as INTEGER 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "\"PELSATIX_JOINT_POLICY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," + // 1: policyOid
                "\"IS_LOM_ENABLED\" INTEGER NOT NULL );"); // 2: isLomEnabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PELSATIX_JOINT_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SyncState entity) {
        // Old bindings are cleared so an entity without an id inserts with _id NULL and gets a
        // generated row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameter 2 is POLICY_OID from getUpdatedAt and parameter 3 is IS_LOM_ENABLED, 1L for
        // true and 0L for false.
        stmt.bindLong(2, entity.getUpdatedAt());
        stmt.bindLong(3, entity.isEnabled() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SyncState entity) {
        // Mirrors the DatabaseStatement overload; both must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUpdatedAt());
        stmt.bindLong(3, entity.isEnabled() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SyncState readEntity(Cursor cursor, int offset) {
        // Constructor arguments are positional: id, then column 1, then the flag, which is true
        // for any nonzero stored value.
        SyncState entity = new SyncState( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // policyOid
            cursor.getShort(offset + 2) != 0 // isLomEnabled
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SyncState entity, int offset) {
        // Refills an existing instance from the row, overwriting all three fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUpdatedAt(cursor.getLong(offset + 1));
        entity.setEnabled(cursor.getShort(offset + 2) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SyncState entity, long rowId) {
        // Stores the generated row id on the entity so later updates and deletes find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SyncState entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SyncState entity) {
        // Expects a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
