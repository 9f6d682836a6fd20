/*
 * Maps TalkSettings objects to the TALK_SETTINGS table, which has JID, KEY and VALUE text columns,
 * all NOT NULL, under an AUTOINCREMENT _id. bindValues fills insert and update statements in
 * column order, and readEntity rebuilds or refreshes an instance from a cursor row.
 * updateKeyAfterInsert stores the generated id on the entity.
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
 * DAO for table "TALK_SETTINGS".
*/
public class TalkSettingsDao extends AbstractDao<TalkSettings, Long> {

    public static final String TABLENAME = "TALK_SETTINGS";

    /**
     * Properties of entity TalkSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * These two constants are lower-case, so query code refers to them as Properties.jid and
         * Properties.key.
         */
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
    }


    public TalkSettingsDao(DaoConfig config) {
        super(config);
    }
    
    public TalkSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column besides _id is NOT NULL, so an insert must supply a JID, a KEY and a VALUE.
        db.execSQL("CREATE TABLE " + constraint + "\"TALK_SETTINGS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL ," + // 1: jid
                "\"KEY\" TEXT NOT NULL ," + // 2: key
                "\"VALUE\" TEXT NOT NULL );"); // 3: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TALK_SETTINGS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TalkSettings entity) {
        // clearBindings resets the previous entity's values. With a null id, parameter 1 stays
        // NULL and SQLite picks the next AUTOINCREMENT key, for example 8 if the largest key ever
        // used was 7.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getJid, getKey and getValue go to parameters 2 to 4. bindString rejects null, so all
        // three must be set before saving, as the entity's setter comments require.
        stmt.bindString(2, entity.getJid());
        stmt.bindString(3, entity.getKey());
        stmt.bindString(4, entity.getValue());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TalkSettings entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getJid());
        stmt.bindString(3, entity.getKey());
        stmt.bindString(4, entity.getValue());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TalkSettings readEntity(Cursor cursor, int offset) {
        // The constructor argument order id, jid, key, value matches the column order, so offset+1
        // to offset+3 map one to one onto the three text fields.
        TalkSettings entity = new TalkSettings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // jid
            cursor.getString(offset + 2), // key
            cursor.getString(offset + 3) // value
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TalkSettings entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.getString(offset + 1));
        entity.setKey(cursor.getString(offset + 2));
        entity.setValue(cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TalkSettings entity, long rowId) {
        // Writing rowId back keeps the entity in step with its row. Without it, the entity would
        // keep a null id and hasKey would stay false.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TalkSettings entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TalkSettings entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
