/*
 * Maps FriendEntry entities to the INLINE_MEDIA_SETTING table through greenDAO's AbstractDao
 * hooks, with getUserId and setUserId carrying the _id key. Both flag columns are nullable
 * INTEGERs bound from Boolean, so each can be true, false or unset, and EXCEPTION_WORDS is
 * optional text. bindValues skips every null, and both readEntity methods turn a NULL column back
 * into null, so an absent value round-trips as absent rather than false.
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
 * DAO for table "INLINE_MEDIA_SETTING".
*/
public class InlineMediaSettingDao extends AbstractDao<FriendEntry, Long> {

    public static final String TABLENAME = "INLINE_MEDIA_SETTING";

    /**
     * Properties of entity FriendEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Boolean.class, not boolean.class, marks these properties as nullable, matching columns
         * declared without NOT NULL.
         */
        public final static Property ImagePreviewEnabled = new Property(1, Boolean.class, "imagePreviewEnabled", false, "IMAGE_PREVIEW_ENABLED");
        public final static Property WebsitePreviewEnabled = new Property(2, Boolean.class, "websitePreviewEnabled", false, "WEBSITE_PREVIEW_ENABLED");
        public final static Property ExceptionWords = new Property(3, String.class, "exceptionWords", false, "EXCEPTION_WORDS");
    }


    public InlineMediaSettingDao(DaoConfig config) {
        super(config);
    }
    
    public InlineMediaSettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id carries a constraint. Every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"INLINE_MEDIA_SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IMAGE_PREVIEW_ENABLED\" INTEGER," + // 1: imagePreviewEnabled
                "\"WEBSITE_PREVIEW_ENABLED\" INTEGER," + // 2: websitePreviewEnabled
                "\"EXCEPTION_WORDS\" TEXT);"); // 3: exceptionWords
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INLINE_MEDIA_SETTING\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FriendEntry entity) {
        // Clearing matters most here since every column is optional. Without it a skipped null
        // would keep the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getUserId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // getBlocked fills IMAGE_PREVIEW_ENABLED: true binds 1, false binds 0, and null binds
        // nothing and stores NULL.
        Boolean imagePreviewEnabled = entity.getBlocked();
        if (imagePreviewEnabled != null) {
            stmt.bindLong(2, imagePreviewEnabled ? 1L: 0L);
        }
 
        // getFavorite fills WEBSITE_PREVIEW_ENABLED under the same three-way rule.
        Boolean websitePreviewEnabled = entity.getFavorite();
        if (websitePreviewEnabled != null) {
            stmt.bindLong(3, websitePreviewEnabled ? 1L: 0L);
        }
 
        // getNickname fills EXCEPTION_WORDS only when present.
        String exceptionWords = entity.getNickname();
        if (exceptionWords != null) {
            stmt.bindString(4, exceptionWords);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FriendEntry entity) {
        // Same null-skipping bindings as the DatabaseStatement overload, for a raw
        // SQLiteStatement.
        stmt.clearBindings();
 
        Long id = entity.getUserId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean imagePreviewEnabled = entity.getBlocked();
        if (imagePreviewEnabled != null) {
            stmt.bindLong(2, imagePreviewEnabled ? 1L: 0L);
        }
 
        Boolean websitePreviewEnabled = entity.getFavorite();
        if (websitePreviewEnabled != null) {
            stmt.bindLong(3, websitePreviewEnabled ? 1L: 0L);
        }
 
        String exceptionWords = entity.getNickname();
        if (exceptionWords != null) {
            stmt.bindString(4, exceptionWords);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the row's _id is NULL, otherwise the stored user id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public FriendEntry readEntity(Cursor cursor, int offset) {
        // isNull is tested first so a NULL flag comes back as null instead of going through
        // getShort. Example: IMAGE_PREVIEW_ENABLED NULL and WEBSITE_PREVIEW_ENABLED 0 yield null
        // and false.
        FriendEntry entity = new FriendEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // imagePreviewEnabled
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // websitePreviewEnabled
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // exceptionWords
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FriendEntry entity, int offset) {
        // Every setter gets null for a NULL column, so a refresh can clear fields that were set
        // before.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBlocked(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setFavorite(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(FriendEntry entity, long rowId) {
        // The insert's row id becomes the user id.
        entity.setUserId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(FriendEntry entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FriendEntry entity) {
        // Dereferences the entity, so it must be non-null. It is true once a user id is set.
        return entity.getUserId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to update FriendEntry rows already stored.
        return true;
    }
    
}
