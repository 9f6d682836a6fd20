/*
 * Maps Draft objects to the TIMESTAMP table. The table has two NOT NULL text columns, TYPE and
 * NAME, and an optional VALUE column that holds a date as epoch milliseconds. bindValues converts
 * the Date from getSentAt to a millisecond integer and readEntity converts it back; in both
 * directions a missing date is treated as SQL NULL. Separate indexes on TYPE and NAME are created
 * with the table.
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
 * DAO for table "TIMESTAMP".
*/
public class TimestampDao extends AbstractDao<Draft, Long> {

    public static final String TABLENAME = "TIMESTAMP";

    /**
     * Properties of entity Draft.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * type and name are lower-case here, so queries use Properties.type and Properties.name.
         */
        public final static Property type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Value = new Property(3, java.util.Date.class, "value", false, "VALUE");
    }


    public TimestampDao(DaoConfig config) {
        super(config);
    }
    
    public TimestampDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TIMESTAMP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" TEXT NOT NULL ," + // 1: type
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"VALUE\" INTEGER);"); // 3: value
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TIMESTAMP_TYPE ON \"TIMESTAMP\"" +
                " (\"TYPE\");");
        // Both index statements reuse the table's IF NOT EXISTS prefix, so with ifNotExists true a
        // repeated call leaves the table and both indexes as they are.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TIMESTAMP_NAME ON \"TIMESTAMP\"" +
                " (\"NAME\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIMESTAMP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Draft entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getSubject and getBody fill the NOT NULL TYPE and NAME columns. They must not be null,
        // since bindString rejects null.
        stmt.bindString(2, entity.getSubject());
        stmt.bindString(3, entity.getBody());
 
        // A null date leaves parameter 4 unbound, so after clearBindings VALUE is stored as NULL.
        // A date 60,000 ms after the epoch is stored as 60000.
        java.util.Date value = entity.getSentAt();
        if (value != null) {
            stmt.bindLong(4, value.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Draft entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getSubject());
        stmt.bindString(3, entity.getBody());
 
        java.util.Date value = entity.getSentAt();
        if (value != null) {
            stmt.bindLong(4, value.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Draft readEntity(Cursor cursor, int offset) {
        // VALUE is checked with isNull first because getLong would turn NULL into 0, which would
        // read back as the epoch date instead of null.
        Draft entity = new Draft( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // type
            cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // value
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Draft entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubject(cursor.getString(offset + 1));
        entity.setBody(cursor.getString(offset + 2));
        // Uses the same conversion as the readEntity that constructs a new instance: NULL gives a
        // null date, and 60000 gives a Date 60,000 ms after the epoch.
        entity.setSentAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Draft entity, long rowId) {
        // Sets the key SQLite generated on the entity, so a later update or delete addresses this
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Draft entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Requires a non-null entity. A false result means no id has been assigned yet.
     */
    @Override
    public boolean hasKey(Draft entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
