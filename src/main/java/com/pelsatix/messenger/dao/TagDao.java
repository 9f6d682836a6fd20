/*
 * Maps Note2 objects to rows of the TAG table for greenDAO. createTable and dropTable manage the
 * schema, and bindValues writes an entity into a prepared insert or update statement. readEntity
 * and readKey rebuild the entity from a cursor row. The column order _id, TAG_ID, TAG_NAME is
 * shared by the Property ordinals, the SQL, the bind indices and the cursor offsets, so all of
 * them must change together.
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
 * DAO for table "TAG".
*/
public class TagDao extends AbstractDao<Note2, Long> {

    public static final String TABLENAME = "TAG";

    /**
     * Properties of entity Note2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TagId = new Property(1, String.class, "tagId", false, "TAG_ID");
        public final static Property TagName = new Property(2, String.class, "tagName", false, "TAG_NAME");
    }


    public TagDao(DaoConfig config) {
        super(config);
    }
    
    public TagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TAG_ID is UNIQUE, so inserting a second row with an existing value fails with a
        // constraint error instead of adding a duplicate.
        db.execSQL("CREATE TABLE " + constraint + "\"TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TAG_ID\" TEXT NOT NULL UNIQUE ," + // 1: tagId
                "\"TAG_NAME\" TEXT NOT NULL );"); // 2: tagName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Note2 entity) {
        // Clearing drops values from any earlier binding. When the id is null, parameter 1 stays
        // NULL, so SQLite assigns the next AUTOINCREMENT key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Each bind index is the Property ordinal plus one. Both columns are NOT NULL and are
        // bound without a check, and bindString rejects null, so getTitle and getBody must return
        // values before saving.
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getBody());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Note2 entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getBody());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Note2 readEntity(Cursor cursor, int offset) {
        // Columns are read relative to offset. With offset 3, as in a joined query, id, TAG_ID and
        // TAG_NAME come from columns 3, 4 and 5.
        Note2 entity = new Note2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // tagId
            cursor.getString(offset + 2) // tagName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Note2 entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setBody(cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Note2 entity, long rowId) {
        // Copies the row id that SQLite generated for _id back into the entity, so later updates
        // and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Note2 entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Note2 entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
