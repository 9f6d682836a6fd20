/*
 * Maps Session objects to rows of the CONTACT table through greenDAO: createTable and dropTable
 * issue the schema statements, the two bindValues overloads copy an entity into a prepared insert
 * or update statement, and readKey and the readEntity overloads turn cursor rows back into
 * entities. One column order is shared by the Properties ordinals, the CREATE TABLE columns, the
 * 1-based statement bind indices and the 0-based cursor offsets, so adding or moving a column
 * means changing all four together. The key is the entity's oid, which updateKeyAfterInsert fills
 * in once the database assigns a row id.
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
 * DAO for table "CONTACT".
*/
public class ContactDao extends AbstractDao<Session, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Session.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property UserOid = new Property(2, long.class, "userOid", false, "USER_OID");
        public final static Property IsBot = new Property(3, boolean.class, "isBot", false, "IS_BOT");
    }


    public ContactDao(DaoConfig config) {
        super(config);
    }
    
    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is reused for the index statement, so calling createTable twice with
        // ifNotExists true leaves both the table and its USER_OID index in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // JID is declared UNIQUE, so inserting a second Session whose jid already exists fails
        // with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL UNIQUE ," + // 1: jid
                "\"USER_OID\" INTEGER NOT NULL ," + // 2: userOid
                "\"IS_BOT\" INTEGER NOT NULL );"); // 3: isBot
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTACT_USER_OID ON \"CONTACT\"" +
                " (\"USER_OID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Session entity) {
        // Clearing first matters because parameter 1 is bound only when oid is non-null; an
        // unbound parameter is NULL, which lets AUTOINCREMENT choose the key.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getJid());
        stmt.bindLong(3, entity.getUserOid());
        // Booleans are stored as 1 or 0 and read back with getShort != 0, so a stored 1 becomes
        // true.
        stmt.bindLong(4, entity.isIsBot() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Session entity) {
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getJid());
        stmt.bindLong(3, entity.getUserOid());
        stmt.bindLong(4, entity.isIsBot() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id comes back as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Session readEntity(Cursor cursor, int offset) {
        Session entity = new Session( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // jid
            cursor.getLong(offset + 2), // userOid
            cursor.getShort(offset + 3) != 0 // isBot
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Session entity, int offset) {
        // Overwrites all four fields of an existing instance in place instead of allocating a new
        // Session.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.getString(offset + 1));
        entity.setUserOid(cursor.getLong(offset + 2));
        entity.setIsBot(cursor.getShort(offset + 3) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Session entity, long rowId) {
        // Writing the row id back makes hasKey true for this entity after the insert.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Session entity) {
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Session entity) {
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
