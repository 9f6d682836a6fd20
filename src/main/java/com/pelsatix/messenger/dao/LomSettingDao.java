/*
 * Stores Member objects in the LOM_SETTING table with greenDAO. createTable and dropTable manage
 * the schema, bindValues copies an entity into insert or update statements, and readKey and
 * readEntity turn cursor rows back into Member objects. Columns are matched by position, so
 * Properties, the CREATE statement, the 1-based bind indexes and the 0-based cursor offsets must
 * all keep one order: id, SIGN_IN_RESOURCE, REFERER. A Member's name is stored in SIGN_IN_RESOURCE
 * and its status in REFERER.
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
 * DAO for table "LOM_SETTING".
*/
public class LomSettingDao extends AbstractDao<Member, Long> {

    public static final String TABLENAME = "LOM_SETTING";

    /**
     * Properties of entity Member.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position and matches the order in createTable; the
         * fourth marks the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SignInResource = new Property(1, String.class, "signInResource", false, "SIGN_IN_RESOURCE");
        public final static Property Referer = new Property(2, String.class, "referer", false, "REFERER");
    }


    public LomSettingDao(DaoConfig config) {
        super(config);
    }
    
    public LomSettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, a second call leaves an existing table in place instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOM_SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SIGN_IN_RESOURCE\" TEXT," + // 1: signInResource
                "\"REFERER\" TEXT);"); // 2: referer
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOM_SETTING\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Member entity) {
        // The statement is reused across entities, and null fields below are skipped rather than
        // bound, so clearing first keeps one entity's values from staying bound for the next.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so the AUTOINCREMENT key column assigns a new row
        // id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String signInResource = entity.getName();
        if (signInResource != null) {
            stmt.bindString(2, signInResource);
        }
 
        String referer = entity.getStatus();
        if (referer != null) {
            stmt.bindString(3, referer);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Member entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String signInResource = entity.getName();
        if (signInResource != null) {
            stmt.bindString(2, signInResource);
        }
 
        String referer = entity.getStatus();
        if (referer != null) {
            stmt.bindString(3, referer);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the block that starts at offset; with offset 0 this is
        // "_id".
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Member readEntity(Cursor cursor, int offset) {
        Member entity = new Member( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // signInResource
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // referer
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Member entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Member entity, long rowId) {
        // Copies the row id assigned by the database into the entity, so that later updates and
        // deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Member entity) {
        // A null entity gives a null key, while hasKey below reads getId without a null check.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Member entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
