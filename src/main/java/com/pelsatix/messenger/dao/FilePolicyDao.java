/*
 * Persists SyncState2 objects in the FILE_POLICY table through greenDAO, with the same schema,
 * bind and cursor steps as other DAOs. Accessor names differ from column names: timestamp goes to
 * POLICY_OID, dirty to AVAILABLE, synced to MOVIE_ENABLED, attempts to LIMIT_SIZE and pinned to
 * THUMBNAIL_ENABLED. Both bindValues overloads and both readEntity forms use this same pairing, so
 * a value written through one accessor is read back through that same accessor. Bind indices are
 * 1-based and cursor offsets 0-based, so POLICY_OID is bind index 2 but cursor offset + 1.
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
 * DAO for table "FILE_POLICY".
*/
public class FilePolicyDao extends AbstractDao<SyncState2, Long> {

    public static final String TABLENAME = "FILE_POLICY";

    /**
     * Properties of entity SyncState2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * POLICY_OID is UNIQUE in the table, so at most one row exists per value.
         */
        public final static Property PolicyOid = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        public final static Property Available = new Property(2, boolean.class, "available", false, "AVAILABLE");
        public final static Property MovieEnabled = new Property(3, boolean.class, "movieEnabled", false, "MOVIE_ENABLED");
        public final static Property LimitCount = new Property(4, int.class, "limitCount", false, "LIMIT_COUNT");
        public final static Property LimitSize = new Property(5, int.class, "limitSize", false, "LIMIT_SIZE");
        /**
         * THUMBNAIL_ENABLED is the only nullable column, typed Boolean rather than boolean so it
         * can hold true, false or unset.
         */
        public final static Property ThumbnailEnabled = new Property(6, Boolean.class, "thumbnailEnabled", false, "THUMBNAIL_ENABLED");
    }


    public FilePolicyDao(DaoConfig config) {
        super(config);
    }
    
    public FilePolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty prefix makes the create fail if the table already exists; with ifNotExists true
        // it is a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_POLICY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," + // 1: policyOid
                "\"AVAILABLE\" INTEGER NOT NULL ," + // 2: available
                "\"MOVIE_ENABLED\" INTEGER NOT NULL ," + // 3: movieEnabled
                "\"LIMIT_COUNT\" INTEGER NOT NULL ," + // 4: limitCount
                "\"LIMIT_SIZE\" INTEGER NOT NULL ," + // 5: limitSize
                "\"THUMBNAIL_ENABLED\" INTEGER);"); // 6: thumbnailEnabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SyncState2 entity) {
        // Clearing matters here because parameters 1 and 7 are bound conditionally; without it a
        // reused statement could keep the previous entity's id or pinned value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Example: timestamp 42, dirty true, synced false, limitCount 10, attempts 3 and pinned
        // null bind 42, 1, 0, 10, 3 and leave parameter 7 as NULL.
        stmt.bindLong(2, entity.getTimestamp());
        stmt.bindLong(3, entity.isDirty() ? 1L: 0L);
        stmt.bindLong(4, entity.isSynced() ? 1L: 0L);
        stmt.bindLong(5, entity.getLimitCount());
        stmt.bindLong(6, entity.getAttempts());
 
        // A null pinned value is left unbound and therefore stored as NULL, not as 0.
        Boolean thumbnailEnabled = entity.getPinned();
        if (thumbnailEnabled != null) {
            stmt.bindLong(7, thumbnailEnabled ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SyncState2 entity) {
        // Same bindings as the DatabaseStatement overload for the plain Android statement type;
        // the two must stay in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTimestamp());
        stmt.bindLong(3, entity.isDirty() ? 1L: 0L);
        stmt.bindLong(4, entity.isSynced() ? 1L: 0L);
        stmt.bindLong(5, entity.getLimitCount());
        stmt.bindLong(6, entity.getAttempts());
 
        Boolean thumbnailEnabled = entity.getPinned();
        if (thumbnailEnabled != null) {
            stmt.bindLong(7, thumbnailEnabled ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SyncState2 readEntity(Cursor cursor, int offset) {
        // The offset lets this entity's columns start later than position 0 in the cursor, as when
        // rows come from a wider query.
        SyncState2 entity = new SyncState2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // policyOid
            cursor.getShort(offset + 2) != 0, // available
            cursor.getShort(offset + 3) != 0, // movieEnabled
            cursor.getInt(offset + 4), // limitCount
            cursor.getInt(offset + 5), // limitSize
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // thumbnailEnabled
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SyncState2 entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
        entity.setDirty(cursor.getShort(offset + 2) != 0);
        entity.setSynced(cursor.getShort(offset + 3) != 0);
        entity.setLimitCount(cursor.getInt(offset + 4));
        entity.setAttempts(cursor.getInt(offset + 5));
        // The null check keeps a NULL column as null instead of turning it into false.
        entity.setPinned(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SyncState2 entity, long rowId) {
        // Storing the assigned row id back makes hasKey true and lets later updates find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SyncState2 entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SyncState2 entity) {
        // An entity counts as persisted only when its id is non-null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
