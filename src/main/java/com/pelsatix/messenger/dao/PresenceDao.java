/*
 * Persists NotificationState objects in the PRESENCE table through greenDAO's AbstractDao, with
 * one row per distinct USER_JID. bindValues copies the entity's oid, title, count and enabled flag
 * into statement parameters 1 to 4. Both readEntity forms read them back, in the same order, from
 * cursor positions offset through offset + 3. After an insert, the generated rowid is written back
 * into the entity's oid, which getKey and hasKey then report.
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
 * DAO for table "PRESENCE".
*/
public class PresenceDao extends AbstractDao<NotificationState, Long> {

    public static final String TABLENAME = "PRESENCE";

    /**
     * Properties of entity NotificationState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property userJid = new Property(1, String.class, "userJid", false, "USER_JID");
        public final static Property Status = new Property(2, int.class, "status", false, "STATUS");
        public final static Property TerminalLoggingIn = new Property(3, boolean.class, "terminalLoggingIn", false, "TERMINAL_LOGGING_IN");
    }


    public PresenceDao(DaoConfig config) {
        super(config);
    }
    
    public PresenceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_JID is UNIQUE, so a second row with the same title breaks the constraint.
        // TERMINAL_LOGGING_IN holds the flag as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"PRESENCE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_JID\" TEXT NOT NULL UNIQUE ," + // 1: userJid
                "\"STATUS\" INTEGER NOT NULL ," + // 2: status
                "\"TERMINAL_LOGGING_IN\" INTEGER NOT NULL );"); // 3: terminalLoggingIn
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRESENCE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NotificationState entity) {
        stmt.clearBindings();
 
        // A null oid leaves parameter 1 unbound, which stores NULL, so the AUTOINCREMENT _id
        // column receives a new value on insert.
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindLong(3, entity.getCount());
        // Booleans are stored as integers: true binds 1 and false binds 0.
        stmt.bindLong(4, entity.isEnabled() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NotificationState entity) {
        // This overload repeats the DatabaseStatement overload above. If one changes without the
        // other, the stored data would depend on which statement type the base class uses.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTitle());
        stmt.bindLong(3, entity.getCount());
        stmt.bindLong(4, entity.isEnabled() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public NotificationState readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's _id column. With offset 2, status is read
        // from index 4 and the flag from index 5, where any non-zero value reads as true.
        NotificationState entity = new NotificationState( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // userJid
            cursor.getInt(offset + 2), // status
            cursor.getShort(offset + 3) != 0 // terminalLoggingIn
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, NotificationState entity, int offset) {
        // Overwrites every field of an existing instance, including oid, so the object mirrors the
        // current row.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setCount(cursor.getInt(offset + 2));
        entity.setEnabled(cursor.getShort(offset + 3) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(NotificationState entity, long rowId) {
        // Stores the new rowid in the entity, so later updates and deletes by key address the
        // inserted row.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(NotificationState entity) {
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NotificationState entity) {
        // Unlike getKey, this dereferences entity without a null check, so callers must pass a
        // non-null entity.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
