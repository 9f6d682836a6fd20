/*
 * Maps Chat objects to rows of SUBJECT through greenDAO's AbstractDao, with a Long key held in the
 * entity's id and generated by AUTOINCREMENT. Title goes to SUBJECT_ID, subtitle to NAME, owner id
 * to the nullable BODY, creation time to TIMESTAMP in epoch milliseconds, and the pinned flag to
 * DELETED as 0 or 1. createTable also builds indexes on SUBJECT_ID and TIMESTAMP. After an insert,
 * the new row id is written back into the entity.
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
 * DAO for table "SUBJECT".
*/
public class SubjectDao extends AbstractDao<Chat, Long> {

    public static final String TABLENAME = "SUBJECT";

    /**
     * Properties of entity Chat.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * _id is the primary key; a null value before insert means the row does not exist yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SubjectId = new Property(1, String.class, "subjectId", false, "SUBJECT_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Body = new Property(3, String.class, "body", false, "BODY");
        public final static Property Timestamp = new Property(4, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property Deleted = new Property(5, boolean.class, "deleted", false, "DELETED");
    }


    public SubjectDao(DaoConfig config) {
        super(config);
    }
    
    public SubjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same IF NOT EXISTS prefix is applied to the table and to both indexes, so a repeated
        // call with ifNotExists true does not fail on an existing index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SUBJECT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SUBJECT_ID\" TEXT NOT NULL ," + // 1: subjectId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"BODY\" TEXT," + // 3: body
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 4: timestamp
                "\"DELETED\" INTEGER NOT NULL );"); // 5: deleted
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBJECT_SUBJECT_ID ON \"SUBJECT\"" +
                " (\"SUBJECT_ID\");");
        // In SQLite, dropping the table also removes both indexes, so dropTable needs no separate
        // index statements.
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBJECT_TIMESTAMP ON \"SUBJECT\"" +
                " (\"TIMESTAMP\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBJECT\"";
        db.execSQL(sql);
    }

    /**
     * Binds positions 1 to 6. Only id and owner id are optional; title and subtitle are bound
     * without checks, so both must be non-null.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Chat entity) {
        stmt.clearBindings();
 
        // A null id leaves position 1 as NULL after clearBindings, so AUTOINCREMENT assigns the
        // key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getSubtitle());
 
        String body = entity.getOwnerId();
        if (body != null) {
            stmt.bindString(4, body);
        }
        // getCreatedAt() is dereferenced, so a Chat without a creation date cannot be bound.
        stmt.bindLong(5, entity.getCreatedAt().getTime());
        // Stored as 1 when pinned and 0 otherwise.
        stmt.bindLong(6, entity.isPinned() ? 1L: 0L);
    }

    /**
     * Mirrors the DatabaseStatement overload for SQLiteStatement; keep both identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Chat entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getSubtitle());
 
        String body = entity.getOwnerId();
        if (body != null) {
            stmt.bindString(4, body);
        }
        stmt.bindLong(5, entity.getCreatedAt().getTime());
        stmt.bindLong(6, entity.isPinned() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * By the schema only _id and BODY can be NULL, so only those two get isNull checks. TIMESTAMP
     * milliseconds become a Date.
     */
    @Override
    public Chat readEntity(Cursor cursor, int offset) {
        Chat entity = new Chat( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // subjectId
            cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // body
            new java.util.Date(cursor.getLong(offset + 4)), // timestamp
            cursor.getShort(offset + 5) != 0 // deleted
        );
        return entity;
    }
     
    /**
     * Updates an existing Chat through its setters, column for column with the constructor
     * variant.
     */
    @Override
    public void readEntity(Cursor cursor, Chat entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setSubtitle(cursor.getString(offset + 2));
        entity.setOwnerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreatedAt(new java.util.Date(cursor.getLong(offset + 4)));
        entity.setPinned(cursor.getShort(offset + 5) != 0);
     }
    
    /**
     * Sets the entity's id to the inserted row id and returns it, so the same object can then be
     * updated or deleted by key.
     */
    @Override
    protected final Long updateKeyAfterInsert(Chat entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Chat entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity. Returns true once an id is set, either by the caller or by an
     * insert.
     */
    @Override
    public boolean hasKey(Chat entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
