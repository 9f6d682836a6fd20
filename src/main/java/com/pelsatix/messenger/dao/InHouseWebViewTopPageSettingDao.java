/*
 * Maps Token entities to the IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING table, which holds a key, one flag
 * and one optional text, through greenDAO's AbstractDao hooks. Writes go from Token getters
 * through bindValues. Reads come from cursor columns at offset plus ordinal through readEntity.
 * The oid holds the _id key and is set from the row id after insert.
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
 * DAO for table "IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING".
*/
public class InHouseWebViewTopPageSettingDao extends AbstractDao<Token, Long> {

    public static final String TABLENAME = "IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING";

    /**
     * Properties of entity Token.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 match both the createTable column order and readEntity's cursor offsets.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsPortalFormat = new Property(1, boolean.class, "isPortalFormat", false, "IS_PORTAL_FORMAT");
        public final static Property BannerId = new Property(2, String.class, "bannerId", false, "BANNER_ID");
    }


    public InHouseWebViewTopPageSettingDao(DaoConfig config) {
        super(config);
    }
    
    public InHouseWebViewTopPageSettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when asked, so creating over an existing table then succeeds
        // without change.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column besides _id is UNIQUE, so the schema alone allows any number of rows.
        db.execSQL("CREATE TABLE " + constraint + "\"IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IS_PORTAL_FORMAT\" INTEGER NOT NULL ," + // 1: isPortalFormat
                "\"BANNER_ID\" TEXT);"); // 2: bannerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Token entity) {
        // Without clearing, a null banner id would leave the previous statement's text bound to
        // parameter 3.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // isValid fills IS_PORTAL_FORMAT as 1 for true and 0 for false.
        stmt.bindLong(2, entity.isValid() ? 1L: 0L);
 
        // getValue fills BANNER_ID only when non-null. Null stays unbound and is stored as NULL.
        String bannerId = entity.getValue();
        if (bannerId != null) {
            stmt.bindString(3, bannerId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Token entity) {
        // Same steps as the DatabaseStatement overload, for a raw SQLiteStatement.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.isValid() ? 1L: 0L);
 
        String bannerId = entity.getValue();
        if (bannerId != null) {
            stmt.bindString(3, bannerId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is _id; NULL there means the row has no key, and null is returned.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Token readEntity(Cursor cursor, int offset) {
        // IS_PORTAL_FORMAT reads as true for any nonzero value. A NULL BANNER_ID comes back as
        // null.
        Token entity = new Token( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // isPortalFormat
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // bannerId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Token entity, int offset) {
        // Refills an existing Token from the row, the reverse of bindValues' mapping.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setValid(cursor.getShort(offset + 1) != 0);
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Token entity, long rowId) {
        // The row id from the insert, e.g. 3, becomes the oid and is also returned as the key.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Token entity) {
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Token entity) {
        // Dereferences the entity, so a null argument is not allowed here, unlike getKey.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
