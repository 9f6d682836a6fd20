/*
 * Maps Attachment objects to rows of STAMP_SET through greenDAO's AbstractDao, keyed by a String
 * taken from the entity's name. Every column is NOT NULL and every bind is unconditional. Name
 * goes to SET_ID, text to NAME, width to SIZE and height to SORT. Data goes to TAB_ICON, creation
 * time to UPDATE_AT in epoch milliseconds, and the read flag to NEED_UPDATE as 0 or 1. Reading
 * reverses the same positions, so bindValues, both readEntity overloads and createTable must
 * change together.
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
 * DAO for table "STAMP_SET".
*/
public class StampSetDao extends AbstractDao<Attachment, String> {

    public static final String TABLENAME = "STAMP_SET";

    /**
     * Properties of entity Attachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * SET_ID is the primary key and is filled from the Attachment's name.
         */
        public final static Property SetId = new Property(0, String.class, "setId", true, "SET_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Size = new Property(2, int.class, "size", false, "SIZE");
        public final static Property Sort = new Property(3, int.class, "sort", false, "SORT");
        public final static Property TabIcon = new Property(4, byte[].class, "tabIcon", false, "TAB_ICON");
        /**
         * The constant is named CreatedAt while its property name is updateAt and its column is
         * UPDATE_AT.
         */
        public final static Property CreatedAt = new Property(5, java.util.Date.class, "updateAt", false, "UPDATE_AT");
        public final static Property NeedUpdate = new Property(6, boolean.class, "needUpdate", false, "NEED_UPDATE");
    }


    public StampSetDao(DaoConfig config) {
        super(config);
    }
    
    public StampSetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All seven columns are NOT NULL, so every value must be set before insert.
        db.execSQL("CREATE TABLE " + constraint + "\"STAMP_SET\" (" + //
                "\"SET_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: setId
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"SIZE\" INTEGER NOT NULL ," + // 2: size
                "\"SORT\" INTEGER NOT NULL ," + // 3: sort
                "\"TAB_ICON\" BLOB NOT NULL ," + // 4: tabIcon
                "\"UPDATE_AT\" INTEGER NOT NULL ," + // 5: updateAt
                "\"NEED_UPDATE\" INTEGER NOT NULL );"); // 6: needUpdate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STAMP_SET\"";
        db.execSQL(sql);
    }

    /**
     * Binds positions 1 to 7 without null checks. getCreatedAt() is dereferenced for getTime(), so
     * a null creation date fails here before the statement runs.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Attachment entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getName());
        stmt.bindString(2, entity.getText());
        // The int width and height widen to long for binding; for example, width 120 is stored as
        // SIZE 120.
        stmt.bindLong(3, entity.getWidth());
        stmt.bindLong(4, entity.getHeight());
        stmt.bindBlob(5, entity.getData());
        stmt.bindLong(6, entity.getCreatedAt().getTime());
        // true is stored as 1 and false as 0; readEntity treats any non-zero NEED_UPDATE as true.
        stmt.bindLong(7, entity.isRead() ? 1L: 0L);
    }

    /**
     * Same seven bindings, for the platform SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Attachment entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getName());
        stmt.bindString(2, entity.getText());
        stmt.bindLong(3, entity.getWidth());
        stmt.bindLong(4, entity.getHeight());
        stmt.bindBlob(5, entity.getData());
        stmt.bindLong(6, entity.getCreatedAt().getTime());
        stmt.bindLong(7, entity.isRead() ? 1L: 0L);
    }

    /**
     * The key column is NOT NULL, so no isNull check is made.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /**
     * No isNull checks are made because the schema forbids NULL in every column. UPDATE_AT
     * milliseconds become a new Date; for example, 1000 gives one second after the epoch.
     */
    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        Attachment entity = new Attachment( //
            cursor.getString(offset + 0), // setId
            cursor.getString(offset + 1), // name
            cursor.getInt(offset + 2), // size
            cursor.getInt(offset + 3), // sort
            cursor.getBlob(offset + 4), // tabIcon
            new java.util.Date(cursor.getLong(offset + 5)), // updateAt
            cursor.getShort(offset + 6) != 0 // needUpdate
        );
        return entity;
    }
     
    /**
     * Writes the row into an existing Attachment through its setters, in the same order as the
     * constructor variant.
     */
    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset) {
        entity.setName(cursor.getString(offset + 0));
        entity.setText(cursor.getString(offset + 1));
        entity.setWidth(cursor.getInt(offset + 2));
        entity.setHeight(cursor.getInt(offset + 3));
        entity.setData(cursor.getBlob(offset + 4));
        entity.setCreatedAt(new java.util.Date(cursor.getLong(offset + 5)));
        entity.setRead(cursor.getShort(offset + 6) != 0);
     }
    
    /**
     * The entity supplies the key, so the row id is ignored and the existing name is returned.
     */
    @Override
    protected final String updateKeyAfterInsert(Attachment entity, long rowId) {
        return entity.getName();
    }
    
    @Override
    public String getKey(Attachment entity) {
        if(entity != null) {
            return entity.getName();
        } else {
            return null;
        }
    }

    /**
     * Throws on every call; use getKey to read the key.
     */
    @Override
    public boolean hasKey(Attachment entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
