/*
 * A greenDAO data access object that stores Event entities as rows of the BROADCAST table. The
 * entity's accessors map to columns by position, not by name: count goes to SUBJECT_OID, label to
 * BROADCAST_ID, code to STANZA_ID, detail to MIME_TYPE, extra to BODY, and modifiedAt to TIMESTAMP
 * as epoch milliseconds. createTable defines the columns and three indexes, bindValues writes an
 * entity's fields to parameters 1 to 7, and readEntity reads them back from cursor columns offset
 * to offset+6. All of these must be edited together.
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

/**
 * DAO for table "BROADCAST".
*/
public class BroadcastDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "BROADCAST";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared as a primitive long, so the column is NOT NULL and is read without a null
         * check.
         */
        public final static Property subjectOidProperty = new Property(1, long.class, "subjectOid", false, "SUBJECT_OID");
        public final static Property broadcastIdProperty = new Property(2, String.class, "broadcastId", false, "BROADCAST_ID");
        public final static Property stanzaIdProperty = new Property(3, String.class, "stanzaId", false, "STANZA_ID");
        public final static Property mimeTypeProperty = new Property(4, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property bodyProperty = new Property(5, String.class, "body", false, "BODY");
        /**
         * Stored as an INTEGER of epoch milliseconds and rebuilt into a Date when read.
         */
        public final static Property timestampProperty = new Property(6, Date.class, "timestamp", false, "TIMESTAMP");
    }


    public BroadcastDao(DaoConfig config) {
        super(config);
    }

    public BroadcastDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BROADCAST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SUBJECT_OID\" INTEGER NOT NULL ," + // 1: subjectOid
                "\"BROADCAST_ID\" TEXT NOT NULL ," + // 2: broadcastId
                "\"STANZA_ID\" TEXT NOT NULL ," + // 3: stanzaId
                "\"MIME_TYPE\" TEXT NOT NULL ," + // 4: mimeType
                "\"BODY\" TEXT NOT NULL ," + // 5: body
                "\"TIMESTAMP\" INTEGER NOT NULL );"); // 6: timestamp
        // All three indexes lead with SUBJECT_OID, which serves per-subject lookups by stanza id,
        // by broadcast id, or in timestamp order. constraint also makes each index creation skip
        // an index that already exists.
        db.execSQL("CREATE INDEX " + constraint + "IDX_BROADCAST_SUBJECT_OID_STANZA_ID ON \"BROADCAST\"" +
                " (\"SUBJECT_OID\" ASC,\"STANZA_ID\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_BROADCAST_SUBJECT_OID_BROADCAST_ID ON \"BROADCAST\"" +
                " (\"SUBJECT_OID\" ASC,\"BROADCAST_ID\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_BROADCAST_SUBJECT_OID_TIMESTAMP ON \"BROADCAST\"" +
                " (\"SUBJECT_OID\" ASC,\"TIMESTAMP\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BROADCAST\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Event entity) {
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Every field except id is bound without a null check, so each must be set before an
        // insert or update, because the columns are NOT NULL.
        stmt.bindLong(2, entity.getCount());
        stmt.bindString(3, entity.getLabel());
        stmt.bindString(4, entity.getCode());
        stmt.bindString(5, entity.getDetail());
        stmt.bindString(6, entity.getExtra());
        // getTime gives milliseconds since the epoch, so a Date one second after the epoch is
        // stored as 1000.
        stmt.bindLong(7, entity.getModifiedAt().getTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public boolean hasKey(Event entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Only _id is checked for NULL; columns 1 to 6 are NOT NULL in the schema, so they are
        // read directly.
        Event entity = new Event( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // subjectOid
                cursor.getString(offset + 2), // broadcastId
                cursor.getString(offset + 3), // stanzaId
                cursor.getString(offset + 4), // mimeType
                cursor.getString(offset + 5), // body
                new Date(cursor.getLong(offset + 6)) // timestamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Refreshes an existing Event in place, using the same column order as the constructor
        // call above.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCount(cursor.getLong(offset + 1));
        entity.setLabel(cursor.getString(offset + 2));
        entity.setCode(cursor.getString(offset + 3));
        entity.setDetail(cursor.getString(offset + 4));
        entity.setExtra(cursor.getString(offset + 5));
        entity.setModifiedAt(new Date(cursor.getLong(offset + 6)));
     }

    @Override
    protected final Long updateKeyAfterInsert(Event entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, which hasKey and getKey then
        // report.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Event entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * A twin of the DatabaseStatement binding for the platform SQLiteStatement; the two must keep
     * the same indexes and conversions.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Event entity) {
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCount());
        stmt.bindString(3, entity.getLabel());
        stmt.bindString(4, entity.getCode());
        stmt.bindString(5, entity.getDetail());
        stmt.bindString(6, entity.getExtra());
        stmt.bindLong(7, entity.getModifiedAt().getTime());
    }
}
