/*
 * Maps FileInfo entities to the IN_HOUSE_WEB_VIEW_SETTING table through greenDAO's AbstractDao
 * hooks. bindValues copies getters into parameters one above each column ordinal, and the two
 * readEntity methods read the same columns back by cursor offset. The oid getter and setter carry
 * the _id key. Four of the five data columns are NOT NULL, so only ICON_ID and _id may be absent.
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
 * DAO for table "IN_HOUSE_WEB_VIEW_SETTING".
*/
public class InHouseWebViewSettingDao extends AbstractDao<FileInfo, Long> {

    public static final String TABLENAME = "IN_HOUSE_WEB_VIEW_SETTING";

    /**
     * Properties of entity FileInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals match the createTable column order and the cursor offsets. Method is stored as
         * an INTEGER column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property WebViewId = new Property(1, String.class, "webViewId", false, "WEB_VIEW_ID");
        public final static Property HomeUrl = new Property(2, String.class, "homeUrl", false, "HOME_URL");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Method = new Property(4, int.class, "method", false, "METHOD");
        public final static Property IconId = new Property(5, String.class, "iconId", false, "ICON_ID");
    }


    public InHouseWebViewSettingDao(DaoConfig config) {
        super(config);
    }
    
    public InHouseWebViewSettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // WEB_VIEW_ID is TEXT NOT NULL UNIQUE, so at most one row can hold any given value.
        // ICON_ID is the only nullable data column.
        db.execSQL("CREATE TABLE " + constraint + "\"IN_HOUSE_WEB_VIEW_SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"WEB_VIEW_ID\" TEXT NOT NULL UNIQUE ," + // 1: webViewId
                "\"HOME_URL\" TEXT NOT NULL ," + // 2: homeUrl
                "\"TITLE\" TEXT NOT NULL ," + // 3: title
                "\"METHOD\" INTEGER NOT NULL ," + // 4: method
                "\"ICON_ID\" TEXT);"); // 5: iconId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IN_HOUSE_WEB_VIEW_SETTING\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileInfo entity) {
        // Clearing drops values left from the previous bind, so a null checksum stores NULL rather
        // than an earlier entity's text.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getFileName, getMimeType and getPath fill WEB_VIEW_ID, HOME_URL and TITLE with no null
        // check. They must be non-null to satisfy the NOT NULL columns.
        stmt.bindString(2, entity.getFileName());
        stmt.bindString(3, entity.getMimeType());
        stmt.bindString(4, entity.getPath());
        // getSize fills METHOD through bindLong. Both readEntity methods read it back with getInt,
        // so only values in int range return unchanged.
        stmt.bindLong(5, entity.getSize());
 
        // The checksum goes to ICON_ID and is bound only when present. Null leaves parameter 6 as
        // NULL.
        String iconId = entity.getChecksum();
        if (iconId != null) {
            stmt.bindString(6, iconId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileInfo entity) {
        // Mirrors the DatabaseStatement overload for a plain SQLiteStatement. Keep the two
        // identical.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getFileName());
        stmt.bindString(3, entity.getMimeType());
        stmt.bindString(4, entity.getPath());
        stmt.bindLong(5, entity.getSize());
 
        String iconId = entity.getChecksum();
        if (iconId != null) {
            stmt.bindString(6, iconId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public FileInfo readEntity(Cursor cursor, int offset) {
        // Arguments come in column order. The NOT NULL text columns are read without isNull
        // checks, while a NULL ICON_ID becomes null.
        FileInfo entity = new FileInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // webViewId
            cursor.getString(offset + 2), // homeUrl
            cursor.getString(offset + 3), // title
            cursor.getInt(offset + 4), // method
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // iconId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FileInfo entity, int offset) {
        // Overwrites every field of an existing FileInfo from the cursor row that starts at
        // offset.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileName(cursor.getString(offset + 1));
        entity.setMimeType(cursor.getString(offset + 2));
        entity.setPath(cursor.getString(offset + 3));
        entity.setSize(cursor.getInt(offset + 4));
        entity.setChecksum(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(FileInfo entity, long rowId) {
        // The insert's row id becomes the oid, so the same object can afterwards be updated or
        // deleted by key.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(FileInfo entity) {
        // A null entity yields null instead of an exception.
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FileInfo entity) {
        // Needs a non-null entity. It is true only when the oid is set.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
