/*
 * Stores Person objects in the MENTION table with greenDAO. It creates the table plus an index on
 * MESSAGE_ID, copies entity fields into statements, and reads rows back. The three text columns
 * are NOT NULL and are bound and read without null checks; only the id may be missing. A Person's
 * name goes to MESSAGE_ID, its phone to USER_ID and its address to NAME, and the bind indexes,
 * cursor offsets and Properties positions must keep that order.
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
 * DAO for table "MENTION".
*/
public class MentionDao extends AbstractDao<Person, Long> {

    public static final String TABLENAME = "MENTION";

    /**
     * Properties of entity Person.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property messageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
    }


    public MentionDao(DaoConfig config) {
        super(config);
    }
    
    public MentionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The index is created in the same call with the same prefix, so when ifNotExists is set
        // an existing table and an existing index are both tolerated. The index serves lookups by
        // MESSAGE_ID.
        db.execSQL("CREATE TABLE " + constraint + "\"MENTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" TEXT NOT NULL ," + // 1: messageId
                "\"USER_ID\" TEXT NOT NULL ," + // 2: userId
                "\"NAME\" TEXT NOT NULL );"); // 3: name
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MENTION_MESSAGE_ID ON \"MENTION\"" +
                " (\"MESSAGE_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MENTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Person entity) {
        // The statement is reused between entities, so old bindings are cleared first; otherwise a
        // null id would reuse the previous entity's id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, and the AUTOINCREMENT column then assigns a fresh
        // row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // These values are bound with no null check, which matches the NOT NULL columns: parameter
        // 2 is MESSAGE_ID, 3 is USER_ID and 4 is NAME.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getPhone());
        stmt.bindString(4, entity.getAddress());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Person entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getPhone());
        stmt.bindString(4, entity.getAddress());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Person readEntity(Cursor cursor, int offset) {
        // Offsets 1 to 3 are read with getString and no isNull test, relying on the NOT NULL
        // constraints; only the id column can hold NULL.
        Person entity = new Person( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // messageId
            cursor.getString(offset + 2), // userId
            cursor.getString(offset + 3) // name
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Person entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setPhone(cursor.getString(offset + 2));
        entity.setAddress(cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Person entity, long rowId) {
        // Writes the new row id back into the entity so that it counts as keyed for later updates.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Person entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Person entity) {
        // An entity with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
