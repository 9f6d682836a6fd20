/*
 * Maps Category objects to rows of the TAGGED_ID table, which holds a MESSAGE_ID value and a
 * TAG_ID value under an AUTOINCREMENT key. Writes go through bindValues and reads through
 * readEntity, and updateKeyAfterInsert stores the generated key on the entity. Neither text column
 * is unique, so the same pair can be stored more than once.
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
 * DAO for table "TAGGED_ID".
*/
public class TaggedIdDao extends AbstractDao<Category, Long> {

    public static final String TABLENAME = "TAGGED_ID";

    /**
     * Properties of entity Category.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StanzaId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property TagId = new Property(2, String.class, "tagId", false, "TAG_ID");
    }


    public TaggedIdDao(DaoConfig config) {
        super(config);
    }
    
    public TaggedIdDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The index on MESSAGE_ID is created right after the table and uses the same IF NOT EXISTS
        // choice. A repeated call with ifNotExists true therefore skips both statements instead of
        // failing on the index.
        db.execSQL("CREATE TABLE " + constraint + "\"TAGGED_ID\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" TEXT NOT NULL ," + // 1: messageId
                "\"TAG_ID\" TEXT NOT NULL );"); // 2: tagId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TAGGED_ID_MESSAGE_ID ON \"TAGGED_ID\"" +
                " (\"MESSAGE_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAGGED_ID\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Category entity) {
        // getName goes to MESSAGE_ID (parameter 2) and getDescription goes to TAG_ID (parameter
        // 3). Both columns are NOT NULL and bindString rejects null, so neither getter may return
        // null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getDescription());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Category entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getDescription());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Category readEntity(Cursor cursor, int offset) {
        // Reads in the reverse direction of bindValues. Column offset+1 feeds the second
        // constructor argument and offset+2 feeds the third, so a row written from an entity reads
        // back with the same values.
        Category entity = new Category( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // messageId
            cursor.getString(offset + 2) // tagId
        );
        return entity;
    }
     
    /**
     * Overwrites every field of the given instance, and sets the id to null when _id is NULL.
     */
    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setDescription(cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Category entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Category entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Requires a non-null entity, unlike getKey. Returns false until an id is set, for example
     * before the first insert.
     */
    @Override
    public boolean hasKey(Category entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
