/*
 * Stores Transfer objects as rows of the ROOM table through greenDAO's AbstractDao, keyed by a
 * nullable Long oid kept in the _id column. createTable and dropTable manage the table and its JID
 * index. bindValues writes an entity's fields into a statement by position, and the two readEntity
 * methods build or refill an entity from a cursor in the same column order. After an insert,
 * updateKeyAfterInsert stores the new row id on the entity, which is what getKey and hasKey then
 * report.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RoomDao extends AbstractDao<Transfer, Long> {

    public static final String TABLENAME = "ROOM";

    /**
     * Properties of entity Room.<br/> Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position and must match the order in createTable and
         * readEntity, and the bind position minus one; only id is marked as primary key, mapped to
         * _id.
         */
        public final static Property id                = new Property(0, Long.class, "id", true, "_id");
        public final static Property version           = new Property(1, int.class, "version", false, "VERSION");
        public final static Property jid               = new Property(2, String.class, "jid", false, "JID");
        public final static Property name              = new Property(3, String.class, "name", false, "NAME");
        public final static Property ownerJid          = new Property(4, String.class, "ownerJid", false, "OWNER_JID");
        public final static Property publicRoom        = new Property(5, boolean.class, "publicRoom", false, "PUBLIC_ROOM");
        public final static Property searchableRoom    = new Property(6, boolean.class, "searchableRoom", false, "SEARCHABLE_ROOM");
        public final static Property creationDate      = new Property(7, java.util.Date.class, "creationDate", false, "CREATION_DATE");
        public final static Property canWithdraw       = new Property(8, boolean.class, "canWithdraw", false, "CAN_WITHDRAW");
        public final static Property automaticCreated  = new Property(9, boolean.class, "automaticCreated", false, "AUTOMATIC_CREATED");
    }

    public RoomDao(DaoConfig config) {
        super(config);
    }

    public RoomDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix guards both the table and the index, so a repeat call with true does
        // nothing, while a repeat call with false fails with a SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT lets a NULL bound at position 1 make SQLite pick an id larger than any
        // used before in this table; every other column is NOT NULL, so each of those values must
        // be bound.
        db.execSQL("CREATE TABLE " + constraint + "\"ROOM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +  // 0: id
                "\"VERSION\" INTEGER NOT NULL ," +               // 1: version
                "\"JID\" TEXT NOT NULL ," +                      // 2: jid
                "\"NAME\" TEXT NOT NULL ," +                     // 3: name
                "\"OWNER_JID\" TEXT NOT NULL ," +                // 4: ownerJid
                "\"PUBLIC_ROOM\" INTEGER NOT NULL ," +           // 5: publicRoom
                "\"SEARCHABLE_ROOM\" INTEGER NOT NULL ," +       // 6: searchableRoom
                "\"CREATION_DATE\" INTEGER NOT NULL ," +         // 7: creationDate
                "\"CAN_WITHDRAW\" INTEGER NOT NULL ," +          // 8: canWithdraw
                "\"AUTOMATIC_CREATED\" INTEGER NOT NULL );");    // 9: automaticCreated
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ROOM_JID ON \"ROOM\"" +
                " (\"JID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table in SQLite also drops IDX_ROOM_JID, so the index needs no statement of
        // its own.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROOM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Transfer entity) {
        // A statement may be reused across entities, so clearing first makes a null oid bind NULL
        // at position 1, letting SQLite assign an id, instead of keeping an earlier entity's
        // value.
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        // Bind positions run one ahead of the column index: position 2 fills VERSION (column 1)
        // with the progress value, up to position 10 for AUTOMATIC_CREATED.
        stmt.bindLong(2, entity.getProgress());
        stmt.bindString(3, entity.getPath());
        stmt.bindString(4, entity.getName());
        stmt.bindString(5, entity.getMimeType());
        // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(6, entity.isPaused() ? 1L : 0L);
        stmt.bindLong(7, entity.isFinished() ? 1L : 0L);
        // Dates are stored as epoch milliseconds; a null createdAt throws here, matching the NOT
        // NULL column.
        stmt.bindLong(8, entity.getCreatedAt().getTime());
        stmt.bindLong(9, entity.isDeleted() ? 1L : 0L);
        stmt.bindLong(10, entity.isSynced() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Transfer entity) {
        // Must bind exactly as the DatabaseStatement overload does, since which of the two runs
        // depends on the kind of statement the framework passes in.
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindLong(2, entity.getProgress());
        stmt.bindString(3, entity.getPath());
        stmt.bindString(4, entity.getName());
        stmt.bindString(5, entity.getMimeType());
        stmt.bindLong(6, entity.isPaused() ? 1L : 0L);
        stmt.bindLong(7, entity.isFinished() ? 1L : 0L);
        stmt.bindLong(8, entity.getCreatedAt().getTime());
        stmt.bindLong(9, entity.isDeleted() ? 1L : 0L);
        stmt.bindLong(10, entity.isSynced() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is _id; a NULL there gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Transfer readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor: with offset 3 the oid comes
        // from column 3, progress from 4 and the last flag from 12.
        Transfer entity = new Transfer( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getInt(offset + 1),
                cursor.getString(offset + 2),
                cursor.getString(offset + 3),
                cursor.getString(offset + 4),
                cursor.getShort(offset + 5) != 0,
                cursor.getShort(offset + 6) != 0,
                new Date(cursor.getLong(offset + 7)),
                cursor.getShort(offset + 8) != 0,
                cursor.getShort(offset + 9) != 0);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Transfer entity, int offset) {
        // Refills an existing instance using the same mapping as the constructor call above,
        // overwriting every field including the oid.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProgress(cursor.getInt(offset + 1));
        entity.setPath(cursor.getString(offset + 2));
        entity.setName(cursor.getString(offset + 3));
        entity.setMimeType(cursor.getString(offset + 4));
        entity.setPaused(cursor.getShort(offset + 5) != 0);
        entity.setFinished(cursor.getShort(offset + 6) != 0);
        entity.setCreatedAt(new Date(cursor.getLong(offset + 7)));
        entity.setDeleted(cursor.getShort(offset + 8) != 0);
        entity.setSynced(cursor.getShort(offset + 9) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(Transfer entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it makes hasKey true, so later updates
        // and deletes can find the row.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Transfer entity) {
        // Returns null both for a null entity and for one not yet inserted; hasKey below
        // dereferences its argument and so needs a non-null entity.
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Transfer entity) {
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
