/*
 * Persists Reminder objects in the FILE_RELATION_THUMBNAIL SQLite table through greenDAO's
 * AbstractDao. On a write, bindValues copies title, count, timestamp, note and tag into the six
 * positional slots of a reused statement. On a read, readEntity copies the same columns back in
 * the same order. After an insert, updateKeyAfterInsert stores the generated row id in the entity.
 * The table's column order, the Properties ordinals, the bind indexes and the cursor offsets are
 * all positional, so a change to one must be made to all of them.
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
 * DAO for table "FILE_RELATION_THUMBNAIL".
*/
public class FileRelationThumbnailDao extends AbstractDao<Reminder, Long> {

    /**
     * Same quoted name that createTable and dropTable use.
     */
    public static final String TABLENAME = "FILE_RELATION_THUMBNAIL";

    /**
     * Properties of entity Reminder.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the "_id" primary key. Each ordinal equals the cursor offset in readEntity
         * and is one below the bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Although named path, this column carries the Reminder's title, and SIZE at ordinal 2
         * carries its count.
         */
        public final static Property path = new Property(1, String.class, "path", false, "PATH");
        public final static Property size = new Property(2, int.class, "size", false, "SIZE");
        public final static Property timestamp = new Property(3, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        /**
         * FILE_ID at ordinal 4 stores the Reminder's note, and FILENAME at ordinal 5 stores its
         * tag.
         */
        public final static Property fileId = new Property(4, String.class, "fileId", false, "FILE_ID");
        public final static Property Filename = new Property(5, String.class, "filename", false, "FILENAME");
    }


    public FileRelationThumbnailDao(DaoConfig config) {
        super(config);
    }
    
    public FileRelationThumbnailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when asked for, so repeated setup on an existing database
        // does not throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PATH and FILE_ID are UNIQUE, so inserting two Reminders with the same title, or with the
        // same note, fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_RELATION_THUMBNAIL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PATH\" TEXT NOT NULL UNIQUE ," + // 1: path
                "\"SIZE\" INTEGER NOT NULL ," + // 2: size
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 3: timestamp
                "\"FILE_ID\" TEXT NOT NULL UNIQUE ," + // 4: fileId
                "\"FILENAME\" TEXT NOT NULL );"); // 5: filename
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS makes the drop a no-op when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_RELATION_THUMBNAIL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Reminder entity) {
        // Clears bindings left by the previous entity, so that an unbound _id is NULL and SQLite
        // generates the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // The id is bound only when present; otherwise the AUTOINCREMENT column assigns one.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Title, timestamp, note and tag are bound without null checks, so each must be set before
        // saving. For example, a null timestamp throws at getTime().
        stmt.bindString(2, entity.getTitle());
        stmt.bindLong(3, entity.getCount());
        // Dates are stored as epoch milliseconds and come back through new Date(long), so
        // sub-millisecond precision is never involved.
        stmt.bindLong(4, entity.getTimestamp().getTime());
        stmt.bindString(5, entity.getNote());
        stmt.bindString(6, entity.getTag());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Reminder entity) {
        // Same mapping as the overload above, but for Android's SQLiteStatement, so both overloads
        // must be kept identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindLong(3, entity.getCount());
        stmt.bindLong(4, entity.getTimestamp().getTime());
        stmt.bindString(5, entity.getNote());
        stmt.bindString(6, entity.getTag());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns. offset shifts every read when the
        // entity's columns begin later in a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Reminder readEntity(Cursor cursor, int offset) {
        // Passes the six columns in table order to Reminder's six-argument constructor. Only _id
        // is null-checked, because the other columns are NOT NULL.
        Reminder entity = new Reminder( //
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
    public void readEntity(Cursor cursor, Reminder entity, int offset) {
        // Overwrites the fields of an existing Reminder in place, using the same column order as
        // the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setCount(cursor.getInt(offset + 2));
        entity.setTimestamp(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setNote(cursor.getString(offset + 4));
        entity.setTag(cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Reminder entity, long rowId) {
        // Writes the row id SQLite returned into the entity, so an unsaved Reminder gets its key;
        // for example, row 7 becomes id 7.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Reminder entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Reminder entity) {
        // Requires a non-null entity, since it calls getId directly. A null id means no key has
        // been assigned yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets the base class modify Reminder instances, as updateKeyAfterInsert and the
        // in-place readEntity do.
        return true;
    }
    
}
