/*
 * Persists Contact entities in the NOTIFICATION_SETTING table through greenDAO's AbstractDao,
 * mapping getId, getNickname and getAvatarUrl to the _id, KEY and VALUE columns. The static
 * createTable and dropTable manage the schema. The two bindValues overloads turn an entity into
 * statement parameters for writes, and the two readEntity overloads turn a cursor row back into an
 * entity. The column order 0 id, 1 key, 2 value is shared by Properties, the CREATE TABLE text,
 * the bind indexes and the cursor offsets, so a change to one must be made in all of them.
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
 * DAO for table "NOTIFICATION_SETTING".
*/
public class NotificationSettingDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "NOTIFICATION_SETTING";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property arguments are ordinal, Java type, property name, primary-key flag and column
         * name; the ordinal must match the column's position in CREATE TABLE and in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
    }


    public NotificationSettingDao(DaoConfig config) {
        super(config);
    }
    
    public NotificationSettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEY and VALUE carry no constraints and may hold NULL; AUTOINCREMENT lets SQLite assign a
        // new row id when _id is left NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION_SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT," + // 1: key
                "\"VALUE\" TEXT);"); // 2: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION_SETTING\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Contact entity) {
        // Old bindings are cleared first, so any parameter skipped below goes in as NULL rather
        // than keeping a value bound for a previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based while columns are counted from 0 here: parameter 1
            // is column 0 (_id), 2 is KEY, 3 is VALUE.
            stmt.bindLong(1, id);
        }
 
        String key = entity.getNickname();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String value = entity.getAvatarUrl();
        if (value != null) {
            stmt.bindString(3, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Contact entity) {
        // Same mapping as the DatabaseStatement overload above; the two must be kept in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getNickname();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String value = entity.getAvatarUrl();
        if (value != null) {
            stmt.bindString(3, value);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // Offset is the cursor index of this entity's first column; each column is checked with
        // isNull, so a NULL KEY or VALUE becomes a null field.
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // value
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Refills an existing instance in place, writing every field including nulls, so no value
        // from an earlier row remains.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNickname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatarUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Contact entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates or deletes of the
        // same object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Contact entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Contact entity) {
        // Unlike getKey, this expects a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
