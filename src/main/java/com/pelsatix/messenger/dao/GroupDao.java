/*
 * Maps Group objects to the GROUP_DATA table, which holds only a generated id and a name. greenDAO
 * uses the bind methods for writes, the readEntity methods for reads and updateKeyAfterInsert to
 * store a new row's id on the object. The key is the id property and _id column, but the entity
 * exposes it through getOid and setOid.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupDao extends AbstractDao<Group, Long> {

    public static final String TABLENAME = "GROUP_DATA";
    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
    }

    public GroupDao(DaoConfig config) {
        super(config);
    }

    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NAME is NOT NULL UNIQUE, so inserting a group with a name already stored, or with no
        // name, fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"" + TABLENAME + "\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL UNIQUE );"); // 1: name
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Group entity) {
        stmt.clearBindings();

        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check, unlike the id, so the name must be set before any insert or
        // update.
        stmt.bindString(2, entity.getName());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Group entity) {
        stmt.clearBindings();

        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
    }

    @Override
    protected final Long updateKeyAfterInsert(Group entity, long rowId) {
        // The new row id is written through setOid, so the object carries its key after the
        // insert.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Group entity) {
        if (entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Group entity) {
        // Needs a non-null entity, unlike getKey; false means the group has no oid yet.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Group readEntity(Cursor cursor, int offset) {
        // name is read without an isNull check because its column is NOT NULL; with offset 0, _id
        // is column 0 and NAME is column 1.
        Group entity = new Group( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1) // name
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
    }

}
