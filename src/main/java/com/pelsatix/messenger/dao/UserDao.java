/*
 * Maps Message2 entities to rows of the USER table through greenDAO's AbstractDao, keyed by a long
 * _id that SQLite assigns. bindValues writes thirteen columns from Message2 getters, and readKey
 * and the two readEntity methods read them back from a cursor starting at a given offset.
 * updateKeyAfterInsert copies the assigned id back onto the entity. The Properties indexes, the
 * createTable column order, the 1-based bind positions and the 0-based cursor offsets must stay
 * aligned. Several columns are NOT NULL and JID is UNIQUE, so the entity must carry those values
 * before an insert.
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
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<Message2, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity Message2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 is the _id key. Each Property index equals its cursor offset and is one less
         * than its bind position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property UniqueKey = new Property(3, String.class, "uniqueKey", false, "UNIQUE_KEY");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Kana = new Property(5, String.class, "kana", false, "KANA");
        public final static Property OrganizationId = new Property(6, String.class, "organizationId", false, "ORGANIZATION_ID");
        public final static Property OrganizationName = new Property(7, String.class, "organizationName", false, "ORGANIZATION_NAME");
        public final static Property OrganizationTitle = new Property(8, String.class, "organizationTitle", false, "ORGANIZATION_TITLE");
        /**
         * STATUS holds an int. TERMINAL_LOGGING_IN and IS_BOT are booleans stored as INTEGER 1 or
         * 0.
         */
        public final static Property Status = new Property(9, int.class, "status", false, "STATUS");
        public final static Property TerminalLoggingIn = new Property(10, boolean.class, "terminalLoggingIn", false, "TERMINAL_LOGGING_IN");
        public final static Property IsBot = new Property(11, boolean.class, "isBot", false, "IS_BOT");
        /**
         * The type is Integer rather than int, so VERSION can be NULL and is read back as null.
         */
        public final static Property Version = new Property(12, Integer.class, "version", false, "VERSION");
    }


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY AUTOINCREMENT lets SQLite assign _id when it is bound as NULL, and
        // AUTOINCREMENT keeps it from reusing the id of a deleted row. Because JID is UNIQUE, a
        // plain insert of a second row with the same JID fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL UNIQUE ," + // 1: jid
                "\"USER_ID\" TEXT NOT NULL ," + // 2: userId
                "\"UNIQUE_KEY\" TEXT," + // 3: uniqueKey
                "\"NAME\" TEXT NOT NULL ," + // 4: name
                "\"KANA\" TEXT NOT NULL ," + // 5: kana
                "\"ORGANIZATION_ID\" TEXT," + // 6: organizationId
                "\"ORGANIZATION_NAME\" TEXT," + // 7: organizationName
                "\"ORGANIZATION_TITLE\" TEXT," + // 8: organizationTitle
                "\"STATUS\" INTEGER NOT NULL ," + // 9: status
                "\"TERMINAL_LOGGING_IN\" INTEGER NOT NULL ," + // 10: terminalLoggingIn
                "\"IS_BOT\" INTEGER NOT NULL ," + // 11: isBot
                "\"VERSION\" INTEGER);"); // 12: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Message2 entity) {
        // Clearing first makes each field skipped below go in as NULL, rather than keeping a value
        // bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so the column gets NULL and SQLite assigns the next id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // These are bound without null checks, matching the NOT NULL columns: getSenderName feeds
        // JID and getRecipientName USER_ID, and below getSubject feeds NAME and getPreview KANA.
        // Android's SQLiteStatement.bindString rejects a null with an IllegalArgumentException, so
        // these four getters must return non-null strings.
        stmt.bindString(2, entity.getSenderName());
        stmt.bindString(3, entity.getRecipientName());
 
        String uniqueKey = entity.getBody();
        if (uniqueKey != null) {
            stmt.bindString(4, uniqueKey);
        }
        stmt.bindString(5, entity.getSubject());
        stmt.bindString(6, entity.getPreview());
 
        // getFolder, getStatus and getLabel go to ORGANIZATION_ID, ORGANIZATION_NAME and
        // ORGANIZATION_TITLE, and each may be null.
        String organizationId = entity.getFolder();
        if (organizationId != null) {
            stmt.bindString(7, organizationId);
        }
 
        String organizationName = entity.getStatus();
        if (organizationName != null) {
            stmt.bindString(8, organizationName);
        }
 
        String organizationTitle = entity.getLabel();
        if (organizationTitle != null) {
            stmt.bindString(9, organizationTitle);
        }
        // getPresence goes to STATUS. isRead and isStarred become 1 or 0 in TERMINAL_LOGGING_IN
        // and IS_BOT; for example, isRead() returning true binds 1.
        stmt.bindLong(10, entity.getPresence());
        stmt.bindLong(11, entity.isRead() ? 1L: 0L);
        stmt.bindLong(12, entity.isStarred() ? 1L: 0L);
 
        // getColorIndex feeds VERSION, and a null leaves that column NULL.
        Integer version = entity.getColorIndex();
        if (version != null) {
            stmt.bindLong(13, version);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Message2 entity) {
        // Same bindings as the DatabaseStatement overload. A change to one must be repeated in the
        // other.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getSenderName());
        stmt.bindString(3, entity.getRecipientName());
 
        String uniqueKey = entity.getBody();
        if (uniqueKey != null) {
            stmt.bindString(4, uniqueKey);
        }
        stmt.bindString(5, entity.getSubject());
        stmt.bindString(6, entity.getPreview());
 
        String organizationId = entity.getFolder();
        if (organizationId != null) {
            stmt.bindString(7, organizationId);
        }
 
        String organizationName = entity.getStatus();
        if (organizationName != null) {
            stmt.bindString(8, organizationName);
        }
 
        String organizationTitle = entity.getLabel();
        if (organizationTitle != null) {
            stmt.bindString(9, organizationTitle);
        }
        stmt.bindLong(10, entity.getPresence());
        stmt.bindLong(11, entity.isRead() ? 1L: 0L);
        stmt.bindLong(12, entity.isStarred() ? 1L: 0L);
 
        Integer version = entity.getColorIndex();
        if (version != null) {
            stmt.bindLong(13, version);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column from offset; a NULL there gives a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Message2 readEntity(Cursor cursor, int offset) {
        // Reads thirteen columns from offset onward. NOT NULL text columns are read with getString
        // without an isNull check. The two booleans come back true for any nonzero value, so a
        // stored 1 gives true.
        Message2 entity = new Message2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // jid
            cursor.getString(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uniqueKey
            cursor.getString(offset + 4), // name
            cursor.getString(offset + 5), // kana
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // organizationId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // organizationName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // organizationTitle
            cursor.getInt(offset + 9), // status
            cursor.getShort(offset + 10) != 0, // terminalLoggingIn
            cursor.getShort(offset + 11) != 0, // isBot
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12) // version
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Message2 entity, int offset) {
        // Refreshes an existing Message2 in place, with one setter per column in the same order
        // that bindValues uses for its getters.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSenderName(cursor.getString(offset + 1));
        entity.setRecipientName(cursor.getString(offset + 2));
        entity.setBody(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSubject(cursor.getString(offset + 4));
        entity.setPreview(cursor.getString(offset + 5));
        entity.setFolder(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLabel(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPresence(cursor.getInt(offset + 9));
        entity.setRead(cursor.getShort(offset + 10) != 0);
        entity.setStarred(cursor.getShort(offset + 11) != 0);
        entity.setColorIndex(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Message2 entity, long rowId) {
        // Copies the id SQLite assigned onto the entity, so after inserting an entity whose id was
        // null, getId() returns the new row id, for example 42, and that value becomes its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Message2 entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Message2 entity) {
        // An entity with a null id counts as not yet stored. Unlike getKey, this calls getId on
        // the entity directly and needs a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
