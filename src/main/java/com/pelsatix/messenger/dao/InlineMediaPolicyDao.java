/*
 * Maps RoomPreference entities to the INLINE_MEDIA_POLICY table of three flags through greenDAO's
 * AbstractDao hooks. getRoomId and setRoomId carry the key: bindValues writes it to _id, readKey
 * and readEntity read it back, and updateKeyAfterInsert stores the row id there. Every flag column
 * is NOT NULL and stored as 1 or 0.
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
 * DAO for table "INLINE_MEDIA_POLICY".
*/
public class InlineMediaPolicyDao extends AbstractDao<RoomPreference, Long> {

    public static final String TABLENAME = "INLINE_MEDIA_POLICY";

    /**
     * Properties of entity RoomPreference.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals match both the DDL column order and the cursor offsets used when reading.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Editable = new Property(1, boolean.class, "editable", false, "EDITABLE");
        public final static Property ImagePreviewEnabled = new Property(2, boolean.class, "imagePreviewEnabled", false, "IMAGE_PREVIEW_ENABLED");
        public final static Property WebsitePreviewEnabled = new Property(3, boolean.class, "websitePreviewEnabled", false, "WEBSITE_PREVIEW_ENABLED");
    }


    public InlineMediaPolicyDao(DaoConfig config) {
        super(config);
    }
    
    public InlineMediaPolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All three flag columns are INTEGER NOT NULL, so each insert must supply them, which
        // bindValues does unconditionally.
        db.execSQL("CREATE TABLE " + constraint + "\"INLINE_MEDIA_POLICY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EDITABLE\" INTEGER NOT NULL ," + // 1: editable
                "\"IMAGE_PREVIEW_ENABLED\" INTEGER NOT NULL ," + // 2: imagePreviewEnabled
                "\"WEBSITE_PREVIEW_ENABLED\" INTEGER NOT NULL );"); // 3: websitePreviewEnabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INLINE_MEDIA_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RoomPreference entity) {
        // Reset so that a null room id is not replaced by a key bound for an earlier entity.
        stmt.clearBindings();
 
        // A null room id leaves _id NULL, so SQLite picks the key. A set id such as 7 is written
        // as row 7.
        Long id = entity.getRoomId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // isMuted, isPinned and isHidden fill EDITABLE, IMAGE_PREVIEW_ENABLED and
        // WEBSITE_PREVIEW_ENABLED, in that order.
        stmt.bindLong(2, entity.isMuted() ? 1L: 0L);
        stmt.bindLong(3, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(4, entity.isHidden() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RoomPreference entity) {
        // Same mapping as the DatabaseStatement overload, for a raw SQLiteStatement.
        stmt.clearBindings();
 
        Long id = entity.getRoomId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.isMuted() ? 1L: 0L);
        stmt.bindLong(3, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(4, entity.isHidden() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset + 0 is the _id column of this table within the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RoomPreference readEntity(Cursor cursor, int offset) {
        // Each flag reads as true when its stored integer is nonzero, e.g. 1 or 5, and as false
        // only for 0.
        RoomPreference entity = new RoomPreference( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // editable
            cursor.getShort(offset + 2) != 0, // imagePreviewEnabled
            cursor.getShort(offset + 3) != 0 // websitePreviewEnabled
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RoomPreference entity, int offset) {
        // Refreshes an existing RoomPreference through the setters that mirror the getters bound
        // in bindValues.
        entity.setRoomId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMuted(cursor.getShort(offset + 1) != 0);
        entity.setPinned(cursor.getShort(offset + 2) != 0);
        entity.setHidden(cursor.getShort(offset + 3) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(RoomPreference entity, long rowId) {
        // The row id returned by the insert becomes the room id.
        entity.setRoomId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(RoomPreference entity) {
        // Null-safe lookup of the room id used as key.
        if(entity != null) {
            return entity.getRoomId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RoomPreference entity) {
        // Needs a non-null entity. It is true once a room id is set.
        return entity.getRoomId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to update stored RoomPreference rows.
        return true;
    }
    
}
