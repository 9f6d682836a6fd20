/*
 * Persists GroupSetting entities in the TALK_INPUT table, holding one INPUT text per TALK_JID,
 * through the same greenDAO flow as the other DAOs. bindValues writes getId, getName and
 * getDescription to parameters 1 to 3, and the readEntity methods read cursor columns offset to
 * offset + 2 back in that order.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TalkInputDao extends AbstractDao<GroupSetting, Long> {

    public static final String TABLENAME = "TALK_INPUT";

    public TalkInputDao(DaoConfig config) {
        super(config);
    }

    public TalkInputDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // SQLite backs the UNIQUE TALK_JID column with its own index, and a second row with the
        // same TALK_JID violates the constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"TALK_INPUT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TALK_JID\" TEXT NOT NULL UNIQUE ," + // 1: talkJid
                "\"INPUT\" TEXT NOT NULL );"); // 2: input
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TALK_INPUT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupSetting entity) {
        // The id is the only bind that can be skipped, so clearing first keeps a null id NULL and
        // lets SQLite assign a new _id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Both columns are NOT NULL, so getName and getDescription are bound unconditionally and
        // must hold values.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getDescription());
    }

    /**
     * Must stay identical to the SQLiteStatement overload above.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupSetting entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getDescription());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupSetting readEntity(Cursor cursor, int offset) {
        // Column 1 (TALK_JID) becomes the constructor's second argument and column 2 (INPUT) the
        // third, matching the order bindValues writes them.
        GroupSetting entity = new GroupSetting( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // talkJid
                cursor.getString(offset + 2) // input
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupSetting entity, int offset) {
        // Refills an existing entity: setName takes TALK_JID and setDescription takes INPUT.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setDescription(cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(GroupSetting entity, long rowId) {
        // The insert's rowid equals the new _id and becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupSetting entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupSetting entity) {
        // Needs a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Properties of entity GroupSetting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {

        public final static Property id = new Property(0, Long.class, "id", true, "_id");

        public final static Property talkJid = new Property(1, String.class, "talkJid", false, "TALK_JID");

        public final static Property input = new Property(2, String.class, "input", false, "INPUT");
    }
}
