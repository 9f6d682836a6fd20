/*
 * Maps CarouselAction objects to and from rows of the CAROUSEL_ACTION table for greenDAO, keyed by
 * the text panel id rather than by a generated row id. The Properties ordinals, the column order
 * in createTable, the 1-based bind indices in both bindValues overloads and the cursor offsets in
 * the readEntity methods all describe the same twelve columns in the same order. Adding or moving
 * a field therefore means changing every one of them together. On insert or update, values go from
 * entity to statement through bindValues. On reads, they come back from the cursor into a new or
 * existing entity through readEntity.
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
 * DAO for table "CAROUSEL_ACTION".
*/
public class CarouselActionDao extends AbstractDao<CarouselAction, String> {

    /**
     * The create and drop statements below spell this table name out literally instead of using
     * the constant, so a rename must touch them as well.
     */
    public static final String TABLENAME = "CAROUSEL_ACTION";

    /**
     * Properties of entity CarouselAction.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only this property carries the primary-key flag true. Each ordinal equals the column's
         * position, so PANEL_ID is read at offset + 0 and bound at index 1.
         */
        public final static Property PanelId = new Property(0, String.class, "panelId", true, "PANEL_ID");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Mode = new Property(3, String.class, "mode", false, "MODE");
        public final static Property Value = new Property(4, String.class, "value", false, "VALUE");
        public final static Property Label = new Property(5, String.class, "label", false, "LABEL");
        public final static Property Hint = new Property(6, String.class, "hint", false, "HINT");
        public final static Property Token = new Property(7, String.class, "token", false, "TOKEN");
        public final static Property Data = new Property(8, String.class, "data", false, "DATA");
        public final static Property Min = new Property(9, String.class, "min", false, "MIN");
        public final static Property Max = new Property(10, String.class, "max", false, "MAX");
        /**
         * This is the last ordinal, 11. As a worked case, init is bound at index 12 and read from
         * cursor offset + 11.
         */
        public final static Property Init = new Property(11, String.class, "init", false, "INIT");
    }


    public CarouselActionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Both constructors hand the configuration to AbstractDao; this one also passes the DaoSession
     * it belongs to.
     */
    public CarouselActionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the prefix goes on both the table and the index statement, so a
        // repeat call does nothing. With false, either statement fails if its object already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CAROUSEL_ACTION\" (" + //
                "\"PANEL_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: panelId
                "\"MESSAGE_ID\" TEXT NOT NULL ," + // 1: messageId
                "\"TYPE\" TEXT NOT NULL ," + // 2: type
                "\"MODE\" TEXT," + // 3: mode
                "\"VALUE\" TEXT NOT NULL ," + // 4: value
                "\"LABEL\" TEXT," + // 5: label
                "\"HINT\" TEXT," + // 6: hint
                "\"TOKEN\" TEXT," + // 7: token
                "\"DATA\" TEXT," + // 8: data
                "\"MIN\" TEXT," + // 9: min
                "\"MAX\" TEXT," + // 10: max
                "\"INIT\" TEXT);"); // 11: init
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CAROUSEL_ACTION_PANEL_ID ON \"CAROUSEL_ACTION\"" +
                " (\"PANEL_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS the statement fails when the table is absent. In SQLite, dropping the
        // table also removes its index.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CAROUSEL_ACTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CarouselAction entity) {
        // Bindings are cleared first so that any optional column skipped below is written as NULL
        // instead of keeping a value bound for an earlier entity.
        stmt.clearBindings();
        // Mandatory columns are bound with no null check, so panelId, messageId, type and value
        // must be set before insert or update; Android's bindString rejects null.
        stmt.bindString(1, entity.getPanelId());
        stmt.bindString(2, entity.getMessageId());
        stmt.bindString(3, entity.getType());
 
        // Each optional column follows the same pattern. It is bound only when non-null and
        // otherwise relies on the clear above to become NULL.
        String mode = entity.getMode();
        if (mode != null) {
            stmt.bindString(4, mode);
        }
        stmt.bindString(5, entity.getValue());
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(6, label);
        }
 
        String hint = entity.getHint();
        if (hint != null) {
            stmt.bindString(7, hint);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(8, token);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(9, data);
        }
 
        String min = entity.getMin();
        if (min != null) {
            stmt.bindString(10, min);
        }
 
        String max = entity.getMax();
        if (max != null) {
            stmt.bindString(11, max);
        }
 
        String init = entity.getInit();
        if (init != null) {
            stmt.bindString(12, init);
        }
    }

    /**
     * This does the same binding as the DatabaseStatement overload above, for a raw Android
     * statement. The two bodies must stay in step, index for index.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CarouselAction entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getPanelId());
        stmt.bindString(2, entity.getMessageId());
        stmt.bindString(3, entity.getType());
 
        String mode = entity.getMode();
        if (mode != null) {
            stmt.bindString(4, mode);
        }
        stmt.bindString(5, entity.getValue());
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(6, label);
        }
 
        String hint = entity.getHint();
        if (hint != null) {
            stmt.bindString(7, hint);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(8, token);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(9, data);
        }
 
        String min = entity.getMin();
        if (min != null) {
            stmt.bindString(10, min);
        }
 
        String max = entity.getMax();
        if (max != null) {
            stmt.bindString(11, max);
        }
 
        String init = entity.getInit();
        if (init != null) {
            stmt.bindString(12, init);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the PANEL_ID text at the first of this entity's columns. The offset allows
        // the cursor to carry other columns before them.
        return cursor.getString(offset + 0);
    }    

    @Override
    public CarouselAction readEntity(Cursor cursor, int offset) {
        // Mandatory columns are read directly. Optional ones test isNull first, so a NULL column
        // produces a null field.
        CarouselAction entity = new CarouselAction( //
            cursor.getString(offset + 0), // panelId
            cursor.getString(offset + 1), // messageId
            cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mode
            cursor.getString(offset + 4), // value
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // label
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // hint
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // token
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // data
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // min
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // max
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // init
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CarouselAction entity, int offset) {
        // Refreshes an existing instance in place, column for column, in the same order as the
        // constructor form above.
        entity.setPanelId(cursor.getString(offset + 0));
        entity.setMessageId(cursor.getString(offset + 1));
        entity.setType(cursor.getString(offset + 2));
        entity.setMode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setValue(cursor.getString(offset + 4));
        entity.setLabel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHint(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setToken(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setData(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMin(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMax(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setInit(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    @Override
    protected final String updateKeyAfterInsert(CarouselAction entity, long rowId) {
        // The key comes from the entity itself, so the SQLite rowId of the insert is ignored and
        // panelId is returned unchanged.
        return entity.getPanelId();
    }
    
    @Override
    public String getKey(CarouselAction entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getPanelId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CarouselAction entity) {
        // This always throws, because every entity is expected to carry its text key and there is
        // no unsaved-key state to test.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true enables the in-place readEntity refresh above.
        return true;
    }
    
}
