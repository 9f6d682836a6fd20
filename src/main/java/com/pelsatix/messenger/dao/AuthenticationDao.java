/*
 * A greenDAO data access object that stores UserSetting entities in the AUTHENTICATION table,
 * whose rows hold an autoincrement _id, FORGOT_PASSWORD_URL and METHOD. The entity's record id,
 * key and value feed those three columns in that order. Properties gives each column's ordinal,
 * bindValues writes the fields to statement parameters 1 to 3, and both readEntity variants read
 * cursor columns offset to offset+2. createTable, the Properties ordinals, the binding indexes and
 * the cursor offsets must all change together.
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
 * DAO for table "AUTHENTICATION".
*/
public class AuthenticationDao extends AbstractDao<UserSetting, Long> {

    public static final String TABLENAME = "AUTHENTICATION";

    /**
     * Properties of entity UserSetting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property forgotPasswordUrlProperty = new Property(1, String.class, "forgotPasswordUrl", false, "FORGOT_PASSWORD_URL");
        public final static Property methodProperty = new Property(2, String.class, "method", false, "METHOD");
    }


    public AuthenticationDao(DaoConfig config) {
        super(config);
    }
    
    public AuthenticationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // a schema that already has the table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column besides _id may be NULL, which matches the null checks in bindValues and
        // readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"AUTHENTICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FORGOT_PASSWORD_URL\" TEXT," + // 1: forgotPasswordUrl
                "\"METHOD\" TEXT);"); // 2: method
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AUTHENTICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserSetting entity) {
        // Statements are reused, so their bindings are cleared first. Any parameter skipped below
        // for a null field is then bound as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        // A null id is left unbound, which inserts NULL into _id, so SQLite assigns the next
        // autoincrement row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String forgotPasswordUrl = entity.getKey();
        if (forgotPasswordUrl != null) {
            stmt.bindString(2, forgotPasswordUrl);
        }
 
        String method = entity.getValue();
        if (method != null) {
            stmt.bindString(3, method);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so a query that joins other
        // columns still finds _id at offset+0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public boolean hasKey(UserSetting entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public UserSetting readEntity(Cursor cursor, int offset) {
        UserSetting entity = new UserSetting( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // forgotPasswordUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // method
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserSetting entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(UserSetting entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity, so later updates or deletes by
        // key find the inserted row.
        entity.setRecordId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(UserSetting entity) {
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

    /**
     * Does the same binding as the DatabaseStatement version, for the platform SQLiteStatement;
     * the two must stay identical in order and null handling.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserSetting entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String forgotPasswordUrl = entity.getKey();
        if (forgotPasswordUrl != null) {
            stmt.bindString(2, forgotPasswordUrl);
        }
 
        String method = entity.getValue();
        if (method != null) {
            stmt.bindString(3, method);
        }
    }

}
