/*
 * Persists MessageRecord objects in the twelve-column PROFILE table through greenDAO's
 * AbstractDao. bindValues reads the entity through getOid, getBody, getSubject and the other
 * getters, and binds them to parameters 1 to 12 in Properties order. readEntity does the reverse
 * from cursor positions offset to offset + 11, passing the values to the constructor or to the
 * matching setters. Besides the key, only JID and VERSION are required columns. Every other column
 * may be NULL, and the bind and read code keeps those nulls instead of turning them into defaults.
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
 * DAO for table "PROFILE".
*/
public class ProfileDao extends AbstractDao<MessageRecord, Long> {

    public static final String TABLENAME = "PROFILE";

    /**
     * Properties of entity MessageRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The JID column is filled from getBody and read back with setBody. It is NOT NULL and
         * UNIQUE.
         */
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Kana = new Property(4, String.class, "kana", false, "KANA");
        public final static Property Comment = new Property(5, String.class, "comment", false, "COMMENT");
        public final static Property Version = new Property(6, int.class, "version", false, "VERSION");
        public final static Property OrganizationId = new Property(7, String.class, "organizationId", false, "ORGANIZATION_ID");
        public final static Property OrganizationTitle = new Property(8, String.class, "organizationTitle", false, "ORGANIZATION_TITLE");
        /**
         * IsBot, NeedUpdate and Type use boxed types, so each can hold null as well as a value. On
         * the entity they map to isRead, isStarred and getRetryCount.
         */
        public final static Property IsBot = new Property(9, Boolean.class, "isBot", false, "IS_BOT");
        public final static Property NeedUpdate = new Property(10, Boolean.class, "needUpdate", false, "NEED_UPDATE");
        public final static Property Type = new Property(11, Integer.class, "type", false, "TYPE");
    }


    public ProfileDao(DaoConfig config) {
        super(config);
    }
    
    public ProfileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals, because the bind index is ordinal
        // + 1 and the cursor position is offset + ordinal. For example, ORGANIZATION_ID has
        // ordinal 7, bind index 8 and cursor position offset + 7.
        db.execSQL("CREATE TABLE " + constraint + "\"PROFILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL UNIQUE ," + // 1: jid
                "\"USER_ID\" TEXT," + // 2: userId
                "\"NAME\" TEXT," + // 3: name
                "\"KANA\" TEXT," + // 4: kana
                "\"COMMENT\" TEXT," + // 5: comment
                "\"VERSION\" INTEGER NOT NULL ," + // 6: version
                "\"ORGANIZATION_ID\" TEXT," + // 7: organizationId
                "\"ORGANIZATION_TITLE\" TEXT," + // 8: organizationTitle
                "\"IS_BOT\" INTEGER," + // 9: isBot
                "\"NEED_UPDATE\" INTEGER," + // 10: needUpdate
                "\"TYPE\" INTEGER);"); // 11: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROFILE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageRecord entity) {
        // Clears bindings first so that, if the statement is reused, optional columns skipped
        // below become NULL instead of keeping the previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // This is bound without a null check because JID is NOT NULL, so getBody must return a
        // value before saving.
        stmt.bindString(2, entity.getBody());
 
        // Optional strings are bound only when present, and an unbound parameter stores NULL. A
        // null subject is therefore kept as NULL in USER_ID rather than stored as an empty string.
        String userId = entity.getSubject();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
 
        String name = entity.getSender();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String kana = entity.getRecipient();
        if (kana != null) {
            stmt.bindString(5, kana);
        }
 
        String comment = entity.getMediaPath();
        if (comment != null) {
            stmt.bindString(6, comment);
        }
        // VERSION is NOT NULL and is always bound from getStatus.
        stmt.bindLong(7, entity.getStatus());
 
        String organizationId = entity.getTimestamp();
        if (organizationId != null) {
            stmt.bindString(8, organizationId);
        }
 
        String organizationTitle = entity.getAttachment();
        if (organizationTitle != null) {
            stmt.bindString(9, organizationTitle);
        }
 
        // A nullable Boolean gives three stored states: null leaves NULL, true binds 1 and false
        // binds 0.
        Boolean isBot = entity.isRead();
        if (isBot != null) {
            stmt.bindLong(10, isBot ? 1L: 0L);
        }
 
        Boolean needUpdate = entity.isStarred();
        if (needUpdate != null) {
            stmt.bindLong(11, needUpdate ? 1L: 0L);
        }
 
        // The Integer retry count goes to TYPE, and a null count leaves the column NULL.
        Integer type = entity.getRetryCount();
        if (type != null) {
            stmt.bindLong(12, type);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageRecord entity) {
        // This overload mirrors the DatabaseStatement overload above parameter for parameter, and
        // both must change together.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getBody());
 
        String userId = entity.getSubject();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
 
        String name = entity.getSender();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String kana = entity.getRecipient();
        if (kana != null) {
            stmt.bindString(5, kana);
        }
 
        String comment = entity.getMediaPath();
        if (comment != null) {
            stmt.bindString(6, comment);
        }
        stmt.bindLong(7, entity.getStatus());
 
        String organizationId = entity.getTimestamp();
        if (organizationId != null) {
            stmt.bindString(8, organizationId);
        }
 
        String organizationTitle = entity.getAttachment();
        if (organizationTitle != null) {
            stmt.bindString(9, organizationTitle);
        }
 
        Boolean isBot = entity.isRead();
        if (isBot != null) {
            stmt.bindLong(10, isBot ? 1L: 0L);
        }
 
        Boolean needUpdate = entity.isStarred();
        if (needUpdate != null) {
            stmt.bindLong(11, needUpdate ? 1L: 0L);
        }
 
        Integer type = entity.getRetryCount();
        if (type != null) {
            stmt.bindLong(12, type);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the _id column is NULL, otherwise the stored rowid.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MessageRecord readEntity(Cursor cursor, int offset) {
        // Each optional column is checked with isNull first, so NULL becomes null rather than
        // whatever a plain getter returns. For example, a NULL IS_BOT yields null, while a stored
        // 0 yields false.
        MessageRecord entity = new MessageRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // kana
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // comment
            cursor.getInt(offset + 6), // version
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // organizationId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // organizationTitle
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isBot
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // needUpdate
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MessageRecord entity, int offset) {
        // Refreshes an existing instance in place, writing every field, including the key, in the
        // same column order as the constructor call above.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBody(cursor.getString(offset + 1));
        entity.setSubject(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSender(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRecipient(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMediaPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // VERSION has no isNull check because the column is NOT NULL.
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setTimestamp(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAttachment(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRead(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setStarred(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setRetryCount(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MessageRecord entity, long rowId) {
        // Copies the generated rowid into the entity, so it counts as stored and later updates
        // address this row.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MessageRecord entity) {
        // A null entity yields a null key here rather than an exception.
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageRecord entity) {
        // Needs a non-null entity. Returns false while oid is null, for example before the first
        // insert.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class update existing rows of this entity type.
        return true;
    }
    
}
