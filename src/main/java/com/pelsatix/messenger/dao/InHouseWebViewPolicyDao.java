/*
 * Maps Task entities to rows of the IN_HOUSE_WEB_VIEW_POLICY table through greenDAO's AbstractDao,
 * which calls these hooks when it inserts, loads, refreshes and keys entities. On write,
 * bindValues copies Task getters into statement parameters whose index is one above the Properties
 * ordinal. On read, both readEntity methods take cursor columns at offset plus ordinal. The _id
 * key comes from getOid, is filled from the SQLite row id after insert, and decides hasKey.
 * Booleans are stored as INTEGER 1 or 0, and the static createTable and dropTable work on a
 * Database directly, with no DAO instance needed.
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
 * DAO for table "IN_HOUSE_WEB_VIEW_POLICY".
*/
public class InHouseWebViewPolicyDao extends AbstractDao<Task, Long> {

    /**
     * createTable and dropTable repeat this table name as their own literal, so a rename must
     * change all three places.
     */
    public static final String TABLENAME = "IN_HOUSE_WEB_VIEW_POLICY";

    /**
     * Properties of entity Task.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key. Each ordinal equals the column's position in createTable
         * and the cursor offset readEntity uses, so reordering one breaks the others.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * POLICY_OID is UNIQUE in the table, so inserting a second row with the same value
         * violates the constraint.
         */
        public final static Property PolicyOid = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        public final static Property IsWebViewEnabled = new Property(2, boolean.class, "isWebViewEnabled", false, "IS_WEB_VIEW_ENABLED");
        public final static Property WebViewCollectionId = new Property(3, String.class, "webViewCollectionId", false, "WEB_VIEW_COLLECTION_ID");
        public final static Property NeedClearCookies = new Property(4, boolean.class, "needClearCookies", false, "NEED_CLEAR_COOKIES");
        public final static Property IsWebViewToolDisplayEnabled = new Property(5, boolean.class, "isWebViewToolDisplayEnabled", false, "IS_WEB_VIEW_TOOL_DISPLAY_ENABLED");
        public final static Property ExternalActionEnabled = new Property(6, boolean.class, "externalActionEnabled", false, "EXTERNAL_ACTION_ENABLED");
    }


    public InHouseWebViewPolicyDao(DaoConfig config) {
        super(config);
    }
    
    public InHouseWebViewPolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, a row inserted with NULL there gets a
        // fresh row id that is not reused. WEB_VIEW_COLLECTION_ID is the only nullable data
        // column.
        db.execSQL("CREATE TABLE " + constraint + "\"IN_HOUSE_WEB_VIEW_POLICY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," + // 1: policyOid
                "\"IS_WEB_VIEW_ENABLED\" INTEGER NOT NULL ," + // 2: isWebViewEnabled
                "\"WEB_VIEW_COLLECTION_ID\" TEXT," + // 3: webViewCollectionId
                "\"NEED_CLEAR_COOKIES\" INTEGER NOT NULL ," + // 4: needClearCookies
                "\"IS_WEB_VIEW_TOOL_DISPLAY_ENABLED\" INTEGER NOT NULL ," + // 5: isWebViewToolDisplayEnabled
                "\"EXTERNAL_ACTION_ENABLED\" INTEGER NOT NULL );"); // 6: externalActionEnabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is absent does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IN_HOUSE_WEB_VIEW_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Task entity) {
        // Cleared first because statements are reused. A nullable value left unbound must read as
        // NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        // A null oid leaves parameter 1 unbound, which is NULL, so SQLite assigns the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Each parameter index is the column ordinal plus one. getLastUpdated fills POLICY_OID,
        // isRunning fills IS_WEB_VIEW_ENABLED, and the mapping goes on in column order down to
        // isFailed into EXTERNAL_ACTION_ENABLED.
        stmt.bindLong(2, entity.getLastUpdated());
        stmt.bindLong(3, entity.isRunning() ? 1L: 0L);
 
        String webViewCollectionId = entity.getLabel();
        if (webViewCollectionId != null) {
            stmt.bindString(4, webViewCollectionId);
        }
        stmt.bindLong(5, entity.isCompleted() ? 1L: 0L);
        stmt.bindLong(6, entity.isCancelled() ? 1L: 0L);
        stmt.bindLong(7, entity.isFailed() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Task entity) {
        // Same bindings as the DatabaseStatement overload, but for a plain Android
        // SQLiteStatement. The two must change together.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLastUpdated());
        stmt.bindLong(3, entity.isRunning() ? 1L: 0L);
 
        String webViewCollectionId = entity.getLabel();
        if (webViewCollectionId != null) {
            stmt.bindString(4, webViewCollectionId);
        }
        stmt.bindLong(5, entity.isCompleted() ? 1L: 0L);
        stmt.bindLong(6, entity.isCancelled() ? 1L: 0L);
        stmt.bindLong(7, entity.isFailed() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor, so offset + 0 is _id. A NULL
        // _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Task readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. Any nonzero stored flag reads as true, e.g. 2
        // in NEED_CLEAR_COOKIES gives true.
        Task entity = new Task( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // policyOid
            cursor.getShort(offset + 2) != 0, // isWebViewEnabled
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // webViewCollectionId
            cursor.getShort(offset + 4) != 0, // needClearCookies
            cursor.getShort(offset + 5) != 0, // isWebViewToolDisplayEnabled
            cursor.getShort(offset + 6) != 0 // externalActionEnabled
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Task entity, int offset) {
        // Refreshes an existing Task in place, using the reverse of bindValues' column-to-getter
        // mapping through the matching setters.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastUpdated(cursor.getLong(offset + 1));
        entity.setRunning(cursor.getShort(offset + 2) != 0);
        entity.setLabel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCompleted(cursor.getShort(offset + 4) != 0);
        entity.setCancelled(cursor.getShort(offset + 5) != 0);
        entity.setFailed(cursor.getShort(offset + 6) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Task entity, long rowId) {
        // Called after an insert with SQLite's row id, e.g. 42. That value becomes the oid, so
        // later updates and deletes find the row.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Task entity) {
        // Null-safe, unlike hasKey, which dereferences the entity.
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Task entity) {
        // Requires a non-null entity. It is true once an oid exists, whether set by the caller or
        // by updateKeyAfterInsert.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to update existing Task rows.
        return true;
    }
    
}
