/*
 * Maps Stamp objects to rows of STAMP through greenDAO's AbstractDao, keyed by a String taken from
 * the entity's talk JID. Fields go to columns by position: talk JID to STAMP_ID, body to SET_ID,
 * talk name to NAME, unread count to ORDER, sent time to SEND_DATE in epoch milliseconds, and
 * thumbnail to DATA. The bindValues pair writes this order and the readEntity pair reads it back,
 * so both pairs must match createTable. The entity supplies the key, so the SQLite row id is not
 * used as the key.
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
 * DAO for table "STAMP".
*/
public class StampDao extends AbstractDao<Stamp, String> {

    public static final String TABLENAME = "STAMP";

    /**
     * Properties of entity Stamp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * true marks STAMP_ID as the primary key, so the string, not a row id, identifies a row.
         */
        public final static Property StampId = new Property(0, String.class, "stampId", true, "STAMP_ID");
        public final static Property SetId = new Property(1, String.class, "setId", false, "SET_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Order = new Property(3, Integer.class, "order", false, "ORDER");
        /**
         * SEND_DATE holds milliseconds since the epoch; the constant is named UsedAt while its
         * property name is sendDate.
         */
        public final static Property UsedAt = new Property(4, java.util.Date.class, "sendDate", false, "SEND_DATE");
        public final static Property Data = new Property(5, byte[].class, "data", false, "DATA");
    }


    public StampDao(DaoConfig config) {
        super(config);
    }
    
    public StampDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // STAMP_ID and DATA are NOT NULL. SET_ID, NAME, ORDER and SEND_DATE accept NULL and are
        // the only positions bindValues may leave unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"STAMP\" (" + //
                "\"STAMP_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: stampId
                "\"SET_ID\" TEXT," + // 1: setId
                "\"NAME\" TEXT," + // 2: name
                "\"ORDER\" INTEGER," + // 3: order
                "\"SEND_DATE\" INTEGER," + // 4: sendDate
                "\"DATA\" BLOB NOT NULL );"); // 5: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STAMP\"";
        db.execSQL(sql);
    }

    /**
     * Binds positions 1 to 6. The four nullable values are bound only when present, so after
     * clearBindings a missing one is stored as NULL.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Stamp entity) {
        stmt.clearBindings();
        // The talk JID is bound without a check because it is the NOT NULL primary key.
        stmt.bindString(1, entity.getTalkJid());
 
        String setId = entity.getBody();
        if (setId != null) {
            stmt.bindString(2, setId);
        }
 
        String name = entity.getTalkName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Integer order = entity.getUnreadCount();
        if (order != null) {
            // The Integer unboxes to a long here; a null count skips this and leaves ORDER as
            // NULL.
            stmt.bindLong(4, order);
        }
 
        java.util.Date sendDate = entity.getSentAt();
        if (sendDate != null) {
            // A Date is stored as getTime(); for example, one second after the epoch becomes 1000,
            // which readEntity turns back into a Date with new Date(long).
            stmt.bindLong(5, sendDate.getTime());
        }
        // DATA is NOT NULL, so a row can be stored only with a non-null thumbnail.
        stmt.bindBlob(6, entity.getThumbnail());
    }

    /**
     * Same order and null handling as the DatabaseStatement overload.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Stamp entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getTalkJid());
 
        String setId = entity.getBody();
        if (setId != null) {
            stmt.bindString(2, setId);
        }
 
        String name = entity.getTalkName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Integer order = entity.getUnreadCount();
        if (order != null) {
            stmt.bindLong(4, order);
        }
 
        java.util.Date sendDate = entity.getSentAt();
        if (sendDate != null) {
            stmt.bindLong(5, sendDate.getTime());
        }
        stmt.bindBlob(6, entity.getThumbnail());
    }

    /**
     * STAMP_ID is NOT NULL, so the key is read without an isNull check.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /**
     * Each nullable column is checked with isNull first, so a NULL stays null instead of being
     * read as a number or a Date.
     */
    @Override
    public Stamp readEntity(Cursor cursor, int offset) {
        Stamp entity = new Stamp( //
            cursor.getString(offset + 0), // stampId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // setId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // order
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // sendDate
            cursor.getBlob(offset + 5) // data
        );
        return entity;
    }
     
    /**
     * Refreshes an existing Stamp in place through its setters, replacing its thumbnail reference
     * with the array read from the cursor.
     */
    @Override
    public void readEntity(Cursor cursor, Stamp entity, int offset) {
        entity.setTalkJid(cursor.getString(offset + 0));
        entity.setBody(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTalkName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUnreadCount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSentAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setThumbnail(cursor.getBlob(offset + 5));
     }
    
    /**
     * Ignores rowId and returns the key the entity already holds, since STAMP_ID is supplied, not
     * generated.
     */
    @Override
    protected final String updateKeyAfterInsert(Stamp entity, long rowId) {
        return entity.getTalkJid();
    }
    
    @Override
    public String getKey(Stamp entity) {
        if(entity != null) {
            return entity.getTalkJid();
        } else {
            return null;
        }
    }

    /**
     * Throws on every call, so code that needs the key must use getKey.
     */
    @Override
    public boolean hasKey(Stamp entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
