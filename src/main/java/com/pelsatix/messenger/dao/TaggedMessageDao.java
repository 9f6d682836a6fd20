/*
 * Maps MailMessage objects to the fourteen-column TAGGED_MESSAGE table and back. The two
 * bindValues overloads write an entity into a prepared statement: NOT NULL columns are bound
 * directly and nullable ones only when a value is present. The two readEntity methods read the
 * same columns in the same order from a cursor. Booleans are stored as INTEGER 1 or 0 and the
 * timestamp as epoch milliseconds, and each encoding is reversed on read, so the bind code and the
 * read code must change together. An index on TAG_ID is created with the table.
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
 * DAO for table "TAGGED_MESSAGE".
*/
public class TaggedMessageDao extends AbstractDao<MailMessage, Long> {

    public static final String TABLENAME = "TAGGED_MESSAGE";

    /**
     * Properties of entity MailMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 13 are the cursor offsets used by readEntity, and each is one less than
         * the matching parameter index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TagId = new Property(1, String.class, "tagId", false, "TAG_ID");
        public final static Property StanzaId = new Property(2, String.class, "stanzaId", false, "STANZA_ID");
        public final static Property TalkJid = new Property(3, String.class, "talkJid", false, "TALK_JID");
        public final static Property SpeakerJid = new Property(4, String.class, "speakerJid", false, "SPEAKER_JID");
        public final static Property SpeakerName = new Property(5, String.class, "speakerName", false, "SPEAKER_NAME");
        public final static Property Body = new Property(6, String.class, "body", false, "BODY");
        public final static Property Broadcast = new Property(7, Boolean.class, "broadcast", false, "BROADCAST");
        public final static Property FileId = new Property(8, String.class, "fileId", false, "FILE_ID");
        public final static Property FileName = new Property(9, String.class, "fileName", false, "FILE_NAME");
        public final static Property Timestamp = new Property(10, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property MimeType = new Property(11, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property Deleted = new Property(12, Boolean.class, "deleted", false, "DELETED");
        public final static Property SystemMessage = new Property(13, Boolean.class, "systemMessage", false, "SYSTEM_MESSAGE");
    }


    public TaggedMessageDao(DaoConfig config) {
        super(config);
    }
    
    public TaggedMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only BODY, BROADCAST, FILE_ID, FILE_NAME, DELETED and SYSTEM_MESSAGE accept NULL. Every
        // other column must be supplied on insert.
        db.execSQL("CREATE TABLE " + constraint + "\"TAGGED_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TAG_ID\" TEXT NOT NULL ," + // 1: tagId
                "\"STANZA_ID\" TEXT NOT NULL ," + // 2: stanzaId
                "\"TALK_JID\" TEXT NOT NULL ," + // 3: talkJid
                "\"SPEAKER_JID\" TEXT NOT NULL ," + // 4: speakerJid
                "\"SPEAKER_NAME\" TEXT NOT NULL ," + // 5: speakerName
                "\"BODY\" TEXT," + // 6: body
                "\"BROADCAST\" INTEGER," + // 7: broadcast
                "\"FILE_ID\" TEXT," + // 8: fileId
                "\"FILE_NAME\" TEXT," + // 9: fileName
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 10: timestamp
                "\"MIME_TYPE\" TEXT NOT NULL ," + // 11: mimeType
                "\"DELETED\" INTEGER," + // 12: deleted
                "\"SYSTEM_MESSAGE\" INTEGER);"); // 13: systemMessage
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TAGGED_MESSAGE_TAG_ID ON \"TAGGED_MESSAGE\"" +
                " (\"TAG_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error. With true, the drop
        // is silently skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAGGED_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MailMessage entity) {
        // Parameter n binds the column whose Property ordinal is n−1. For example, getReceivedAt
        // lands in parameter 11, the TIMESTAMP column with ordinal 10.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameters 2 to 6 are NOT NULL text columns bound without a check. bindString rejects
        // null, so getSubject, getBody, getSender, getRecipient and getFolder must all be set
        // before saving.
        stmt.bindString(2, entity.getSubject());
        stmt.bindString(3, entity.getBody());
        stmt.bindString(4, entity.getSender());
        stmt.bindString(5, entity.getRecipient());
        stmt.bindString(6, entity.getFolder());
 
        // Nullable columns are skipped when the value is null. Because clearBindings ran first, a
        // skipped parameter is sent as NULL rather than as a value left from the previous entity.
        String body = entity.getLabel();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        Boolean broadcast = entity.getImportant();
        if (broadcast != null) {
            // Boolean encoding: true binds 1, false binds 0, and null binds nothing and stores
            // NULL, so the column keeps three distinct states.
            stmt.bindLong(8, broadcast ? 1L: 0L);
        }
 
        String fileId = entity.getThreadId();
        if (fileId != null) {
            stmt.bindString(9, fileId);
        }
 
        String fileName = entity.getMimeType();
        if (fileName != null) {
            stmt.bindString(10, fileName);
        }
        // TIMESTAMP is NOT NULL and getReceivedAt is dereferenced directly, so it must not be
        // null. A Date 1,500 ms after the epoch is stored as 1500.
        stmt.bindLong(11, entity.getReceivedAt().getTime());
        // MIME_TYPE is NOT NULL, so getUri must return a value.
        stmt.bindString(12, entity.getUri());
 
        Boolean deleted = entity.getSeen();
        if (deleted != null) {
            stmt.bindLong(13, deleted ? 1L: 0L);
        }
 
        Boolean systemMessage = entity.getDeleted();
        if (systemMessage != null) {
            stmt.bindLong(14, systemMessage ? 1L: 0L);
        }
    }

    /**
     * Uses the same column mapping as the DatabaseStatement overload, but for the raw Android
     * statement. Any change to one overload must be mirrored in the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MailMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getSubject());
        stmt.bindString(3, entity.getBody());
        stmt.bindString(4, entity.getSender());
        stmt.bindString(5, entity.getRecipient());
        stmt.bindString(6, entity.getFolder());
 
        String body = entity.getLabel();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        Boolean broadcast = entity.getImportant();
        if (broadcast != null) {
            stmt.bindLong(8, broadcast ? 1L: 0L);
        }
 
        String fileId = entity.getThreadId();
        if (fileId != null) {
            stmt.bindString(9, fileId);
        }
 
        String fileName = entity.getMimeType();
        if (fileName != null) {
            stmt.bindString(10, fileName);
        }
        stmt.bindLong(11, entity.getReceivedAt().getTime());
        stmt.bindString(12, entity.getUri());
 
        Boolean deleted = entity.getSeen();
        if (deleted != null) {
            stmt.bindLong(13, deleted ? 1L: 0L);
        }
 
        Boolean systemMessage = entity.getDeleted();
        if (systemMessage != null) {
            stmt.bindLong(14, systemMessage ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The _id sits at offset itself, so the key can be read without building the whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MailMessage readEntity(Cursor cursor, int offset) {
        // Nullable boolean columns are checked with isNull first because getShort would turn NULL
        // into 0, which reads as false. With the check, NULL, 0 and 1 read back as null, false and
        // true.
        MailMessage entity = new MailMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // tagId
            cursor.getString(offset + 2), // stanzaId
            cursor.getString(offset + 3), // talkJid
            cursor.getString(offset + 4), // speakerJid
            cursor.getString(offset + 5), // speakerName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // body
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // broadcast
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fileId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // fileName
            new java.util.Date(cursor.getLong(offset + 10)), // timestamp
            cursor.getString(offset + 11), // mimeType
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // deleted
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0 // systemMessage
        );
        return entity;
    }
     
    /**
     * Updates every field of the given instance from the row at offset, using the same null and
     * boolean rules as the readEntity that constructs a new instance.
     */
    @Override
    public void readEntity(Cursor cursor, MailMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubject(cursor.getString(offset + 1));
        entity.setBody(cursor.getString(offset + 2));
        entity.setSender(cursor.getString(offset + 3));
        entity.setRecipient(cursor.getString(offset + 4));
        entity.setFolder(cursor.getString(offset + 5));
        entity.setLabel(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImportant(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setThreadId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMimeType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // The stored millisecond value is wrapped back into a Date without a null check, in line
        // with the NOT NULL TIMESTAMP column. A stored 1500 reads back as a Date 1,500 ms after
        // the epoch.
        entity.setReceivedAt(new java.util.Date(cursor.getLong(offset + 10)));
        entity.setUri(cursor.getString(offset + 11));
        entity.setSeen(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setDeleted(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MailMessage entity, long rowId) {
        // After insert, the generated rowId becomes the entity's id, which makes hasKey true and
        // lets later updates target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MailMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Expects a non-null entity. getKey, by contrast, returns null for a null entity.
     */
    @Override
    public boolean hasKey(MailMessage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
