/*
 * Stores Conversation3 objects in the PROFILE_INFORMATION table through greenDAO's AbstractDao.
 * The getters map by position: getTitle to JID, getLastMessage to KEY, getPeerOid to NAME_JP,
 * getPreview to NAME_EN, getDraft to VALUE, getUnreadCount to ORDER, getAvatarUrl to KIND, and
 * isPinned and isMuted to IS_VISIBLE and IS_EDITABLE. bindValues writes these by 1-based parameter
 * index, both readEntity methods read them back by 0-based cursor offset in the same order, and
 * updateKeyAfterInsert stores the generated row id in the entity. Only _id and KIND may hold NULL,
 * so those are the only fields checked for null.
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
 * DAO for table "PROFILE_INFORMATION".
 */
public class ProfileInformationDao extends AbstractDao<Conversation3, Long> {

    public static final String TABLENAME = "PROFILE_INFORMATION";

    /**
     * Properties of entity Conversation3.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property key = new Property(2, String.class, "key", false, "KEY");
        public final static Property nameJp = new Property(3, String.class, "name_jp", false, "NAME_JP");
        public final static Property nameEn = new Property(4, String.class, "name_en", false, "NAME_EN");
        public final static Property value = new Property(5, String.class, "value", false, "VALUE");
        /**
         * ORDER is a primitive int property, so it is bound without a null check on every write
         * and is never read back as null.
         */
        public final static Property order = new Property(6, int.class, "order", false, "ORDER");
        public final static Property kind = new Property(7, String.class, "kind", false, "KIND");
        public final static Property isVisible = new Property(8, boolean.class, "isVisible", false, "IS_VISIBLE");
        public final static Property isEditable = new Property(9, boolean.class, "isEditable", false, "IS_EDITABLE");
    }

    public ProfileInformationDao(DaoConfig config) {
        super(config);
    }

    public ProfileInformationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is used for the index statement, so with ifNotExists true both the table
        // and the index are skipped if they already exist; with false, an existing table makes the
        // first statement fail before the index is built.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every column except _id and KIND is NOT NULL, which is why bindValues binds them
        // unchecked, so getTitle, getLastMessage, getPeerOid, getPreview and getDraft must return
        // non-null values. JID is indexed but not unique here, so many rows may share one JID
        // value.
        db.execSQL("CREATE TABLE " + constraint + "\"PROFILE_INFORMATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"JID\" TEXT NOT NULL ," +
                "\"KEY\" TEXT NOT NULL ," +
                "\"NAME_JP\" TEXT NOT NULL ," +
                "\"NAME_EN\" TEXT NOT NULL ," +
                "\"VALUE\" TEXT NOT NULL ," +
                "\"ORDER\" INTEGER NOT NULL ," +
                "\"KIND\" TEXT," + // 7: kind
                "\"IS_VISIBLE\" INTEGER NOT NULL ," +
                "\"IS_EDITABLE\" INTEGER NOT NULL );"); // 9: isEditable
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PROFILE_INFORMATION_JID" +
                " ON \"PROFILE_INFORMATION\" (\"JID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROFILE_INFORMATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Conversation3 entity) {
        // Clearing first matters for parameters 1 and 8, which may be left unbound; an unbound
        // parameter is NULL rather than the last entity's value.
        stmt.clearBindings();

        Long oid = entity.getOid();
        // A null oid leaves _id NULL, so SQLite assigns the next AUTOINCREMENT row id.
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getLastMessage());
        stmt.bindString(4, entity.getPeerOid());
        stmt.bindString(5, entity.getPreview());
        stmt.bindString(6, entity.getDraft());
        // The unread count goes into ORDER as a long, but readEntity reads it back with getInt, so
        // it is treated as an int value.
        stmt.bindLong(7, entity.getUnreadCount());

        String avatarUrl = entity.getAvatarUrl();
        // A null avatar URL leaves parameter 8 unbound, and after clearBindings KIND is stored as
        // NULL.
        if (avatarUrl != null) {
            stmt.bindString(8, avatarUrl);
        }
        // Each flag is written as 1 or 0; pinned true and muted false give IS_VISIBLE 1 and
        // IS_EDITABLE 0.
        stmt.bindLong(9, entity.isPinned() ? 1L : 0L);
        stmt.bindLong(10, entity.isMuted() ? 1L : 0L);
    }

    /**
     * Same mapping as the DatabaseStatement overload above, but for a raw Android SQLiteStatement;
     * any column added or moved must change both methods in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Conversation3 entity) {
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getLastMessage());
        stmt.bindString(4, entity.getPeerOid());
        stmt.bindString(5, entity.getPreview());
        stmt.bindString(6, entity.getDraft());
        stmt.bindLong(7, entity.getUnreadCount());

        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(8, avatarUrl);
        }
        stmt.bindLong(9, entity.isPinned() ? 1L : 0L);
        stmt.bindLong(10, entity.isMuted() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Conversation3 readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order; with an offset of 0, JID comes from
        // column 1 and IS_EDITABLE from column 9, and with an offset of 5 every index shifts by 5.
        Conversation3 entity = new Conversation3(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // jid
                cursor.getString(offset + 2), // key
                cursor.getString(offset + 3), // name_jp
                cursor.getString(offset + 4), // name_en
                cursor.getString(offset + 5), // value
                cursor.getInt(offset + 6), // order
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // kind
                cursor.getShort(offset + 8) != 0, // isVisible
                cursor.getShort(offset + 9) != 0 // isEditable
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Conversation3 entity, int offset) {
        // Refreshes an existing instance in place through its setters, in the same column order as
        // the constructor path, so the two readEntity methods must be kept in step.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setLastMessage(cursor.getString(offset + 2));
        entity.setPeerOid(cursor.getString(offset + 3));
        entity.setPreview(cursor.getString(offset + 4));
        entity.setDraft(cursor.getString(offset + 5));
        entity.setUnreadCount(cursor.getInt(offset + 6));
        // A NULL KIND becomes null; the two flag columns are NOT NULL and are read without an
        // isNull check, with any non-zero value meaning true.
        entity.setAvatarUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPinned(cursor.getShort(offset + 8) != 0);
        entity.setMuted(cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Conversation3 entity, long rowId) {
        // Writes SQLite's new row id back so the entity has a key for later updates and deletes.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Conversation3 entity) {
        if (entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Conversation3 entity) {
        // There is no null check here, unlike getKey, so the entity passed in must not be null.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
