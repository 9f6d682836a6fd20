/*
 * A greenDAO data access object that keeps one CacheVersion row per cache key in the CACHE_VERSION
 * table. The entity's label is stored in the KEY column and its count in VERSION, next to an
 * autoincrement _id. bindValues fills parameters 1 to 3 and readEntity reads cursor columns offset
 * to offset+2 in that same order, so the schema, the bindings and the reads must change together.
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
 * DAO for table "CACHE_VERSION".
*/
public class CacheVersionDao extends AbstractDao<CacheVersion, Long> {

    public static final String TABLENAME = "CACHE_VERSION";

    /**
     * Properties of entity CacheVersion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property keyProperty = new Property(1, String.class, "key", false, "KEY");
        /**
         * VERSION is a Java int: it is widened with bindLong on write and read back with getInt,
         * so versions must fit in an int.
         */
        public final static Property versionProperty = new Property(2, int.class, "version", false, "VERSION");
    }


    public CacheVersionDao(DaoConfig config) {
        super(config);
    }

    public CacheVersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UNIQUE on KEY means that inserting a second row with an existing label violates the
        // constraint, so each key has at most one stored version.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_VERSION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT NOT NULL UNIQUE ," + // 1: key
                "\"VERSION\" INTEGER NOT NULL );"); // 2: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_VERSION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CacheVersion entity) {
        // Clearing first stops a previous entity's id from staying bound when this entity's id is
        // null. An unbound id inserts NULL, and SQLite then picks the row id.
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Label and count are bound without checks, so the label must be non-null, because KEY is
        // NOT NULL.
        stmt.bindString(2, entity.getLabel());
        stmt.bindLong(3, entity.getCount());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public boolean hasKey(CacheVersion entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public CacheVersion readEntity(Cursor cursor, int offset) {
        // Only _id may be NULL; KEY and VERSION are read directly because the schema forbids NULL
        // in those columns.
        CacheVersion entity = new CacheVersion( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // key
            cursor.getInt(offset + 2) // version
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CacheVersion entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLabel(cursor.getString(offset + 1));
        entity.setCount(cursor.getInt(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(CacheVersion entity, long rowId) {
        // Stores the assigned row id on the entity, so a later update by key targets the inserted
        // row.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CacheVersion entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CacheVersion entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getLabel());
        stmt.bindLong(3, entity.getCount());
    }
}
