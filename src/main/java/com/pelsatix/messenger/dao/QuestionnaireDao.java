/*
 * Maps Event3 objects to rows of the QUESTIONNAIRE table for greenDAO's AbstractDao. getTitle goes
 * to QUESTIONNAIRE_ID, getBody to TITLE, getLocation to SENDER_NAME, getStartTime to CLOSING_DATE
 * and getPriority to STATUS, and the matching setters are used when reading. The date is converted
 * by hand: bindValues stores its milliseconds as an INTEGER and both readEntity methods rebuild a
 * new Date from that number. updateKeyAfterInsert writes the generated row id into the entity
 * after an insert.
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
 * DAO for table "QUESTIONNAIRE".
 */
public class QuestionnaireDao extends AbstractDao<Event3, Long> {

    public static final String TABLENAME = "QUESTIONNAIRE";

    /**
     * Properties of entity Event3.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property questionnaireId = new Property(1, String.class, "questionnaireId", false, "QUESTIONNAIRE_ID");
        public final static Property title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property senderName = new Property(3, String.class, "senderName", false, "SENDER_NAME");
        /**
         * Declared as Date, but the column is INTEGER; the conversion to and from milliseconds
         * happens in bindValues and readEntity, not in the column itself.
         */
        public final static Property closingDate = new Property(4, Date.class, "closingDate", false, "CLOSING_DATE");
        public final static Property status = new Property(5, int.class, "status", false, "STATUS");
    }

    public QuestionnaireDao(DaoConfig config) {
        super(config);
    }

    public QuestionnaireDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // QUESTIONNAIRE_ID is UNIQUE, so a second entity with an existing getTitle value fails a
        // plain insert; all non-key columns are NOT NULL, so every text getter and getStartTime
        // must return non-null.
        db.execSQL("CREATE TABLE " + constraint + "\"QUESTIONNAIRE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"QUESTIONNAIRE_ID\" TEXT NOT NULL UNIQUE ," +
                "\"TITLE\" TEXT NOT NULL ," +
                "\"SENDER_NAME\" TEXT NOT NULL ," +
                "\"CLOSING_DATE\" INTEGER NOT NULL ," +
                "\"STATUS\" INTEGER NOT NULL );"); // 5: status
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"QUESTIONNAIRE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Event3 entity) {
        // Parameter 1 may be left unbound, so old bindings are cleared first and a missing id is
        // stored as NULL.
        stmt.clearBindings();

        Long oid = entity.getOid();
        // A null oid leaves _id NULL, and SQLite assigns the next AUTOINCREMENT value.
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getBody());
        stmt.bindString(4, entity.getLocation());
        // getStartTime must not be null because getTime is called on it directly; a Date 1500 ms
        // past the epoch is stored as 1500.
        stmt.bindLong(5, entity.getStartTime().getTime());
        // The priority is stored in STATUS as a long and read back with getInt.
        stmt.bindLong(6, entity.getPriority());
    }

    /**
     * Same mapping as the DatabaseStatement overload above, for a raw Android SQLiteStatement;
     * both must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Event3 entity) {
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindString(3, entity.getBody());
        stmt.bindString(4, entity.getLocation());
        stmt.bindLong(5, entity.getStartTime().getTime());
        stmt.bindLong(6, entity.getPriority());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Event3 readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order from the offset; a stored CLOSING_DATE of 1500 becomes
        // a new Date equal to the one written.
        Event3 entity = new Event3(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // questionnaireId
                cursor.getString(offset + 2), // title
                cursor.getString(offset + 3), // senderName
                new java.util.Date(cursor.getLong(offset + 4)), // closingDate
                cursor.getInt(offset + 5) // status
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Event3 entity, int offset) {
        // Refreshes an existing instance in the same column order as the constructor path; keep
        // the two readEntity methods aligned.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setBody(cursor.getString(offset + 2));
        entity.setLocation(cursor.getString(offset + 3));
        // A fresh Date is built on every read, so the entity never shares a Date instance with an
        // earlier load.
        entity.setStartTime(new java.util.Date(cursor.getLong(offset + 4)));
        entity.setPriority(cursor.getInt(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(Event3 entity, long rowId) {
        // Stores SQLite's new row id in the entity so it can be found again by key.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Event3 entity) {
        if (entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Event3 entity) {
        // There is no null check here, unlike getKey, so the entity passed in must not be null.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
