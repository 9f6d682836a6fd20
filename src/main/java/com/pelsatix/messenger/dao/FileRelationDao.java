/*
 * Maps FileRelation objects to rows of the FILE_RELATION SQLite table for greenDAO's AbstractDao,
 * which calls the methods here. bindValues writes an entity's fields into a reused insert or
 * update statement. readKey and readEntity turn cursor rows back into keys and entities, and
 * updateKeyAfterInsert copies the generated row id into the entity. createTable must run before
 * any insert, and the column order in its SQL, the Properties ordinals, the bind indexes and the
 * cursor offsets must stay in step, because each is matched by position and not by name.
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
 * DAO for table "FILE_RELATION".
*/
public class FileRelationDao extends AbstractDao<FileRelation, Long> {

    /**
     * Same name that createTable and dropTable quote in their SQL.
     */
    public static final String TABLENAME = "FILE_RELATION";

    /**
     * Properties of entity FileRelation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column "_id". Each ordinal here equals the cursor offset
         * read in readEntity and is one less than the bind index used in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Column PATH at ordinal 1 is filled from the entity's title and read back into title, so
         * a query on this property filters by title.
         */
        public final static Property path = new Property(1, String.class, "path", false, "PATH");
        public final static Property size = new Property(2, int.class, "size", false, "SIZE");
        public final static Property timestamp = new Property(3, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        /**
         * FILE_ID at ordinal 4 holds the entity's location, and FILENAME at ordinal 5 holds its
         * description.
         */
        public final static Property fileId = new Property(4, String.class, "fileId", false, "FILE_ID");
        public final static Property Filename = new Property(5, String.class, "filename", false, "FILENAME");
    }


    public FileRelationDao(DaoConfig config) {
        super(config);
    }
    
    public FileRelationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // on a database that already has the table does nothing instead of throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT lets SQLite choose the key when _id is bound as NULL. The UNIQUE
        // constraints make an insert fail if another row already has the same PATH (title) or
        // FILE_ID (location).
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_RELATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PATH\" TEXT NOT NULL UNIQUE ," + // 1: path
                "\"SIZE\" INTEGER NOT NULL ," + // 2: size
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 3: timestamp
                "\"FILE_ID\" TEXT NOT NULL UNIQUE ," + // 4: fileId
                "\"FILENAME\" TEXT NOT NULL );"); // 5: filename
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists works the same way here, so dropping a table that is absent does not throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_RELATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileRelation entity) {
        // Statements are reused across entities, so clearing first makes slot 1 NULL when id is
        // null instead of keeping the previous entity's id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns the next key, and updateKeyAfterInsert
        // then writes that key back to the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The remaining getters are not null-checked, so title, timestamp, location and
        // description must all be set before saving. A null timestamp throws a
        // NullPointerException at getTime().
        stmt.bindString(2, entity.getTitle());
        stmt.bindLong(3, entity.getCount());
        // The date is stored as epoch milliseconds: a Date 1000 ms after the epoch is stored as
        // 1000, and readEntity rebuilds it with new Date(long).
        stmt.bindLong(4, entity.getTimestamp().getTime());
        stmt.bindString(5, entity.getLocation());
        stmt.bindString(6, entity.getDescription());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileRelation entity) {
        // Repeats the DatabaseStatement overload for Android's own SQLiteStatement, so both
        // overloads must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindLong(3, entity.getCount());
        stmt.bindLong(4, entity.getTimestamp().getTime());
        stmt.bindString(5, entity.getLocation());
        stmt.bindString(6, entity.getDescription());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row. It is nonzero when other columns
        // come first; for example, offset 3 reads the key from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public FileRelation readEntity(Cursor cursor, int offset) {
        // Builds a fresh entity through the full constructor. Only _id is null-checked, because
        // the other columns are declared NOT NULL.
        FileRelation entity = new FileRelation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // path
            cursor.getInt(offset + 2), // size
            new java.util.Date(cursor.getLong(offset + 3)), // timestamp
            cursor.getString(offset + 4), // fileId
            cursor.getString(offset + 5) // filename
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FileRelation entity, int offset) {
        // Refills an existing instance in place instead of allocating a new one, using the same
        // column-to-field mapping as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setCount(cursor.getInt(offset + 2));
        entity.setTimestamp(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setLocation(cursor.getString(offset + 4));
        entity.setDescription(cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(FileRelation entity, long rowId) {
        // Stores SQLite's row id as the key. For example, an entity inserted with a null id and
        // given row 42 then returns 42 from getId.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(FileRelation entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FileRelation entity) {
        // Unlike getKey, this dereferences the entity directly, so the entity must be non-null. A
        // null id means the entity carries no key yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class write into entity instances, as updateKeyAfterInsert
        // and the in-place readEntity do.
        return true;
    }
    
}
