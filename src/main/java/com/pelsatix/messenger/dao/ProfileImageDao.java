/*
 * Converts ImageData objects to and from rows of the PROFILE_IMAGE table for greenDAO's
 * AbstractDao, which calls bindValues to fill its insert and update statements and readEntity or
 * readKey to turn cursor rows back into objects. The getters map by position: getOid to _id,
 * getFilename to JID, getFavorite to NEED_UPDATE and getData to AVATAR, and the matching setters
 * are used the same way when reading. After an insert, updateKeyAfterInsert copies the row id
 * SQLite assigned back into the entity, so later updates and deletes can find the row through
 * getOid.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ProfileImageDao extends AbstractDao<ImageData, Long> {

    public static final String TABLENAME = "PROFILE_IMAGE";

    public static class Properties {
        /**
         * The first Property argument is the column position; it must match the table column
         * order, the bind index minus one and the cursor offset used by readEntity.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property needUpdate = new Property(2, Boolean.class, "needUpdate", false, "NEED_UPDATE");
        public final static Property avatar = new Property(3, byte[].class, "avatar", false, "AVATAR");
    }

    public ProfileImageDao(DaoConfig config) {
        super(config);
    }

    public ProfileImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // JID is UNIQUE, so a plain insert of a second entity whose getFilename value is already
        // stored fails with a constraint error; NEED_UPDATE and AVATAR allow NULL, matching the
        // null checks in bindValues.
        db.execSQL("CREATE TABLE " + constraint + "\"PROFILE_IMAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL UNIQUE ," + // 1: jid
                "\"NEED_UPDATE\" INTEGER," + // 2: needUpdate
                "\"AVATAR\" BLOB);"); // 3: avatar
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROFILE_IMAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ImageData entity) {
        // The statement is reused across entities, so bindings are cleared first; a null field
        // that is left unbound then goes in as NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getOid();
        // With no id set, parameter 1 stays NULL and SQLite assigns the next AUTOINCREMENT row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getFilename());

        Boolean needUpdate = entity.getFavorite();
        if (needUpdate != null) {
            // Booleans are stored as integers: true becomes 1 and false 0, and readEntity turns
            // any non-zero value back into true.
            stmt.bindLong(3, needUpdate ? 1L : 0L);
        }

        byte[] data = entity.getData();
        if (data != null) {
            stmt.bindBlob(4, data);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ImageData entity) {
        stmt.clearBindings();

        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getFilename());

        Boolean needUpdate = entity.getFavorite();
        if (needUpdate != null) {
            stmt.bindLong(3, needUpdate ? 1L : 0L);
        }

        byte[] data = entity.getData();
        if (data != null) {
            stmt.bindBlob(4, data);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read from a cursor whose entity columns do not start at 0;
        // with an offset of 2, the id is read from column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ImageData readEntity(Cursor cursor, int offset) {
        ImageData entity = new ImageData(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // jid
                cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // needUpdate
                cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3) // avatar
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ImageData entity, int offset) {
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setFavorite(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setData(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(ImageData entity, long rowId) {
        // Stores SQLite's new row id in the entity so hasKey and getKey see it after the insert.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ImageData entity) {
        if (entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ImageData entity) {
        // Unlike getKey, this has no null check, so the entity passed in must not be null.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
