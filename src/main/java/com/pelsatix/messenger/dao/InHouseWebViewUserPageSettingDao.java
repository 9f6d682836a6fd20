/*
 * Maps Setting entities to the IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING table through greenDAO's
 * AbstractDao hooks. Getters feed bindValues on write, and cursor columns feed readEntity on read.
 * The oid is the _id key reported by getKey and hasKey. All three data columns are NOT NULL, so
 * every field except the oid is bound on each write.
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
 * DAO for table "IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING".
*/
public class InHouseWebViewUserPageSettingDao extends AbstractDao<Setting, Long> {

    public static final String TABLENAME = "IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING";

    /**
     * Properties of entity Setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property WebViewId = new Property(1, String.class, "webViewId", false, "WEB_VIEW_ID");
        public final static Property IsHidden = new Property(2, boolean.class, "isHidden", false, "IS_HIDDEN");
        /**
         * ORDER is an SQL keyword, so it works as a column name only when quoted, as the DDL does.
         */
        public final static Property Order = new Property(3, int.class, "order", false, "ORDER");
    }


    public InHouseWebViewUserPageSettingDao(DaoConfig config) {
        super(config);
    }
    
    public InHouseWebViewUserPageSettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // WEB_VIEW_ID has no UNIQUE constraint here, so several rows may share one value.
        db.execSQL("CREATE TABLE " + constraint + "\"IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"WEB_VIEW_ID\" TEXT NOT NULL ," + // 1: webViewId
                "\"IS_HIDDEN\" INTEGER NOT NULL ," + // 2: isHidden
                "\"ORDER\" INTEGER NOT NULL );"); // 3: order
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Setting entity) {
        // Clears earlier bindings so a null oid leaves _id as NULL and not a prior row's key.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getName fills WEB_VIEW_ID with no null check, matching the NOT NULL column. isEnabled
        // fills IS_HIDDEN as 1 or 0, and getLimit fills ORDER.
        stmt.bindString(2, entity.getName());
        stmt.bindLong(3, entity.isEnabled() ? 1L: 0L);
        stmt.bindLong(4, entity.getLimit());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Setting entity) {
        // Keep in step with the DatabaseStatement overload, which binds the same four parameters.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindLong(3, entity.isEnabled() ? 1L: 0L);
        stmt.bindLong(4, entity.getLimit());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this table's cursor columns, returning null for NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Setting readEntity(Cursor cursor, int offset) {
        // A nonzero IS_HIDDEN reads as true. ORDER is read as an int to match the int property.
        Setting entity = new Setting( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // webViewId
            cursor.getShort(offset + 2) != 0, // isHidden
            cursor.getInt(offset + 3) // order
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Setting entity, int offset) {
        // Overwrites an existing Setting's fields from the row at offset.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setEnabled(cursor.getShort(offset + 2) != 0);
        entity.setLimit(cursor.getInt(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Setting entity, long rowId) {
        // Stores the insert's row id as the oid so the entity is keyed from then on.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Setting entity) {
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Setting entity) {
        // True only after an oid is present. The entity must not be null.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
