/*
 * Stores InHouseWebViewBody entities in IN_HOUSE_WEB_VIEW_BODY, with greenDAO's AbstractDao
 * driving inserts, loads and updates. bindValues writes oid, nickname, email, avatarUrl and
 * verified into slots 1 to 5, and both readEntity forms read columns 0 to 4 back into those fields
 * in the same order. Fields and columns are linked only by position, not by name. Each insert
 * copies the row id SQLite assigns into the entity's oid, which then serves as the key for getKey
 * and hasKey.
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
 * DAO for table "IN_HOUSE_WEB_VIEW_BODY".
*/
public class InHouseWebViewBodyDao extends AbstractDao<InHouseWebViewBody, Long> {

    public static final String TABLENAME = "IN_HOUSE_WEB_VIEW_BODY";

    /**
     * Properties of entity InHouseWebViewBody.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 equal the cursor offsets used in readEntity and are one less than the
         * bind slots used in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property WebViewId = new Property(1, String.class, "webViewId", false, "WEB_VIEW_ID");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
        public final static Property Defined = new Property(4, boolean.class, "defined", false, "DEFINED");
    }


    public InHouseWebViewBodyDao(DaoConfig config) {
        super(config);
    }
    
    public InHouseWebViewBodyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Only CREATE TABLE takes the prefix, because this table has no indexes.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"IN_HOUSE_WEB_VIEW_BODY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"WEB_VIEW_ID\" TEXT NOT NULL ," + // 1: webViewId
                "\"KEY\" TEXT NOT NULL ," + // 2: key
                "\"VALUE\" TEXT NOT NULL ," + // 3: value
                "\"DEFINED\" INTEGER NOT NULL );"); // 4: defined
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IN_HOUSE_WEB_VIEW_BODY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, InHouseWebViewBody entity) {
        // Resetting to NULL first means an entity with a null oid leaves slot 1 NULL, so
        // AUTOINCREMENT picks the id.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Slots 2 to 4 take nickname, email and avatarUrl, which fill WEB_VIEW_ID, KEY and VALUE
        // in that order.
        stmt.bindString(2, entity.getNickname());
        stmt.bindString(3, entity.getEmail());
        stmt.bindString(4, entity.getAvatarUrl());
        // The flag is stored as 1 or 0 in an INTEGER column.
        stmt.bindLong(5, entity.isVerified() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, InHouseWebViewBody entity) {
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString throws IllegalArgumentException for null, so nickname, email and
        // avatarUrl must all be set before saving; the columns are NOT NULL as well.
        stmt.bindString(2, entity.getNickname());
        stmt.bindString(3, entity.getEmail());
        stmt.bindString(4, entity.getAvatarUrl());
        stmt.bindLong(5, entity.isVerified() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public InHouseWebViewBody readEntity(Cursor cursor, int offset) {
        // Arguments follow the full constructor order: the nullable id, the strings from columns 1
        // to 3, then the flag from column 4.
        InHouseWebViewBody entity = new InHouseWebViewBody( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // webViewId
            cursor.getString(offset + 2), // key
            cursor.getString(offset + 3), // value
            cursor.getShort(offset + 4) != 0 // defined
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, InHouseWebViewBody entity, int offset) {
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNickname(cursor.getString(offset + 1));
        entity.setEmail(cursor.getString(offset + 2));
        entity.setAvatarUrl(cursor.getString(offset + 3));
        // Any non-zero stored value reads as true, so 1 gives true and 0 gives false.
        entity.setVerified(cursor.getShort(offset + 4) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(InHouseWebViewBody entity, long rowId) {
        // For example, an insert that returns row id 7 sets oid to 7, and getKey then returns 7.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(InHouseWebViewBody entity) {
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(InHouseWebViewBody entity) {
        // A null argument throws NullPointerException here, while getKey returns null for it.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
