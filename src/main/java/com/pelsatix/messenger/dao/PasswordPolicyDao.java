/*
 * Persists Preference entities in the PASSWORD_POLICY table through greenDAO. Every column besides
 * _id is NOT NULL and backed by a primitive accessor, so both bindValues overloads bind all eight
 * of them on every write and readEntity reads them with no isNull checks. The accessors map by
 * position: getUpdatedAt to POLICY_OID, getCount to MIN_LENGTH, isEnabled, isVisible, isLocked,
 * isArchived and isPinned to the five flag columns NUMERIC_REQUIRED through CAN_CHANGE in that
 * order, and getLevel to DURATION. Any reordering has to be applied to Properties, createTable,
 * both bindValues overloads and both readEntity overloads together.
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
 * DAO for table "PASSWORD_POLICY".
*/
public class PasswordPolicyDao extends AbstractDao<Preference, Long> {

    public static final String TABLENAME = "PASSWORD_POLICY";

    /**
     * Properties of entity Preference.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * POLICY_OID uses the primitive long type, matching its NOT NULL column.
         */
        public final static Property PolicyOid = new Property(1, long.class, "policyOid", false, "POLICY_OID");
        public final static Property MinLength = new Property(2, int.class, "minLength", false, "MIN_LENGTH");
        /**
         * The five flag properties use primitive boolean and are stored as INTEGER 1 or 0.
         */
        public final static Property NumericRequired = new Property(3, boolean.class, "numericRequired", false, "NUMERIC_REQUIRED");
        public final static Property SymbolRequired = new Property(4, boolean.class, "symbolRequired", false, "SYMBOL_REQUIRED");
        public final static Property AlphabetRequired = new Property(5, boolean.class, "alphabetRequired", false, "ALPHABET_REQUIRED");
        public final static Property CaseSensitivityRequired = new Property(6, boolean.class, "caseSensitivityRequired", false, "CASE_SENSITIVITY_REQUIRED");
        public final static Property CanChange = new Property(7, boolean.class, "canChange", false, "CAN_CHANGE");
        public final static Property Duration = new Property(8, int.class, "duration", false, "DURATION");
    }


    public PasswordPolicyDao(DaoConfig config) {
        super(config);
    }
    
    public PasswordPolicyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // POLICY_OID is UNIQUE, so SQLite rejects a plain insert of a second row that repeats an
        // existing value.
        db.execSQL("CREATE TABLE " + constraint + "\"PASSWORD_POLICY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"POLICY_OID\" INTEGER NOT NULL UNIQUE ," + // 1: policyOid
                "\"MIN_LENGTH\" INTEGER NOT NULL ," + // 2: minLength
                "\"NUMERIC_REQUIRED\" INTEGER NOT NULL ," + // 3: numericRequired
                "\"SYMBOL_REQUIRED\" INTEGER NOT NULL ," + // 4: symbolRequired
                "\"ALPHABET_REQUIRED\" INTEGER NOT NULL ," + // 5: alphabetRequired
                "\"CASE_SENSITIVITY_REQUIRED\" INTEGER NOT NULL ," + // 6: caseSensitivityRequired
                "\"CAN_CHANGE\" INTEGER NOT NULL ," + // 7: canChange
                "\"DURATION\" INTEGER NOT NULL );"); // 8: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PASSWORD_POLICY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Preference entity) {
        // Clearing first keeps a previous entity's id out of parameter 1 when this entity has no
        // id yet.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameter n holds column n-1: 2 is POLICY_OID from getUpdatedAt, 3 is MIN_LENGTH from
        // getCount, and so on up to 9, DURATION from getLevel; int values widen to long.
        stmt.bindLong(2, entity.getUpdatedAt());
        stmt.bindLong(3, entity.getCount());
        // Flags become 1L for true and 0L for false, since SQLite has no separate boolean type.
        stmt.bindLong(4, entity.isEnabled() ? 1L: 0L);
        stmt.bindLong(5, entity.isVisible() ? 1L: 0L);
        stmt.bindLong(6, entity.isLocked() ? 1L: 0L);
        stmt.bindLong(7, entity.isArchived() ? 1L: 0L);
        stmt.bindLong(8, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(9, entity.getLevel());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Preference entity) {
        // Mirrors the DatabaseStatement overload; both must be kept in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUpdatedAt());
        stmt.bindLong(3, entity.getCount());
        stmt.bindLong(4, entity.isEnabled() ? 1L: 0L);
        stmt.bindLong(5, entity.isVisible() ? 1L: 0L);
        stmt.bindLong(6, entity.isLocked() ? 1L: 0L);
        stmt.bindLong(7, entity.isArchived() ? 1L: 0L);
        stmt.bindLong(8, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(9, entity.getLevel());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 is _id; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Preference readEntity(Cursor cursor, int offset) {
        // Arguments are positional and follow columns 0 to 8, so the Preference constructor must
        // accept them in that order. Each flag is true for any nonzero stored value; rows written
        // by bindValues hold only 1 or 0.
        Preference entity = new Preference( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // policyOid
            cursor.getInt(offset + 2), // minLength
            cursor.getShort(offset + 3) != 0, // numericRequired
            cursor.getShort(offset + 4) != 0, // symbolRequired
            cursor.getShort(offset + 5) != 0, // alphabetRequired
            cursor.getShort(offset + 6) != 0, // caseSensitivityRequired
            cursor.getShort(offset + 7) != 0, // canChange
            cursor.getInt(offset + 8) // duration
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Preference entity, int offset) {
        // Fills an existing instance using the same mapping as bindValues: column 1 into
        // setUpdatedAt, 2 into setCount, 3 to 7 into setEnabled through setPinned, 8 into
        // setLevel.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUpdatedAt(cursor.getLong(offset + 1));
        entity.setCount(cursor.getInt(offset + 2));
        entity.setEnabled(cursor.getShort(offset + 3) != 0);
        entity.setVisible(cursor.getShort(offset + 4) != 0);
        entity.setLocked(cursor.getShort(offset + 5) != 0);
        entity.setArchived(cursor.getShort(offset + 6) != 0);
        entity.setPinned(cursor.getShort(offset + 7) != 0);
        entity.setLevel(cursor.getInt(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Preference entity, long rowId) {
        // Writes the assigned row id back so the same object can later be updated or deleted by
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Preference entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Preference entity) {
        // Expects a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
