/*
 * Persists Options entities in the PIN_CODE table through greenDAO, mapping the id, pinMissCount,
 * pinAuthEnabled, pinCode and biometricsEnabled fields to the columns of matching names. Every
 * value column is nullable and every entity field is a boxed type, so each value is bound only
 * when non-null and read back with an isNull check, keeping an unset value distinct from 0 or
 * false. The bindValues overloads feed writes, readEntity rebuilds or refreshes an Options from a
 * cursor row, and updateKeyAfterInsert stores the generated row id. Options also has alias setters
 * such as setEnabled, setActive and setLevel that write these same fields.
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
 * DAO for table "PIN_CODE".
*/
public class PinCodeDao extends AbstractDao<Options, Long> {

    public static final String TABLENAME = "PIN_CODE";

    /**
     * Properties of entity Options.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PinMissCount = new Property(1, Integer.class, "pinMissCount", false, "PIN_MISS_COUNT");
        public final static Property PinAuthEnabled = new Property(2, Boolean.class, "pinAuthEnabled", false, "PIN_AUTH_ENABLED");
        /**
         * The constant is named Options but describes the pinCode property and the PIN_CODE column
         * at index 3.
         */
        public final static Property Options = new Property(3, String.class, "pinCode", false, "PIN_CODE");
        public final static Property BiometricsEnabled = new Property(4, Boolean.class, "biometricsEnabled", false, "BIOMETRICS_ENABLED");
    }


    public PinCodeDao(DaoConfig config) {
        super(config);
    }
    
    public PinCodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No value column is NOT NULL, so a row may hold NULL in any of the four.
        db.execSQL("CREATE TABLE " + constraint + "\"PIN_CODE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PIN_MISS_COUNT\" INTEGER," + // 1: pinMissCount
                "\"PIN_AUTH_ENABLED\" INTEGER," + // 2: pinAuthEnabled
                "\"PIN_CODE\" TEXT," + // 3: pinCode
                "\"BIOMETRICS_ENABLED\" INTEGER);"); // 4: biometricsEnabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PIN_CODE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Options entity) {
        // Clearing first makes every skipped null field below land as NULL rather than a value
        // bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer pinMissCount = entity.getPinMissCount();
        if (pinMissCount != null) {
            // The Integer is unboxed and widened to long, so a count of 3 binds as 3L.
            stmt.bindLong(2, pinMissCount);
        }
 
        Boolean pinAuthEnabled = entity.getPinAuthEnabled();
        if (pinAuthEnabled != null) {
            // True binds 1L and false 0L; null leaves parameter 3 NULL, so all three states
            // survive a round trip.
            stmt.bindLong(3, pinAuthEnabled ? 1L: 0L);
        }
 
        String pinCode = entity.getPinCode();
        if (pinCode != null) {
            // The code string is bound as TEXT.
            stmt.bindString(4, pinCode);
        }
 
        Boolean biometricsEnabled = entity.getBiometricsEnabled();
        if (biometricsEnabled != null) {
            stmt.bindLong(5, biometricsEnabled ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Options entity) {
        // Mirrors the DatabaseStatement overload; both must be kept in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer pinMissCount = entity.getPinMissCount();
        if (pinMissCount != null) {
            stmt.bindLong(2, pinMissCount);
        }
 
        Boolean pinAuthEnabled = entity.getPinAuthEnabled();
        if (pinAuthEnabled != null) {
            stmt.bindLong(3, pinAuthEnabled ? 1L: 0L);
        }
 
        String pinCode = entity.getPinCode();
        if (pinCode != null) {
            stmt.bindString(4, pinCode);
        }
 
        Boolean biometricsEnabled = entity.getBiometricsEnabled();
        if (biometricsEnabled != null) {
            stmt.bindLong(5, biometricsEnabled ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 is _id; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Options readEntity(Cursor cursor, int offset) {
        // Example: a row with _id 7, PIN_MISS_COUNT 3, PIN_AUTH_ENABLED 1, PIN_CODE NULL and
        // BIOMETRICS_ENABLED 0 yields Options(7, 3, true, null, false), following the
        // constructor's parameter order.
        Options entity = new Options( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // pinMissCount
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // pinAuthEnabled
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pinCode
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // biometricsEnabled
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Options entity, int offset) {
        // Refreshes an existing instance in place, writing nulls too, so no field keeps a value
        // from before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPinMissCount(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setPinAuthEnabled(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setPinCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBiometricsEnabled(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Options entity, long rowId) {
        // Copies the assigned row id onto the entity so later updates and deletes address its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Options entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Options entity) {
        // Expects a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
