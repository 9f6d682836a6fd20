/*
 * Maps Conversation objects to rows of the MESSAGE table through greenDAO's AbstractDao, using
 * eighteen columns of text, integer, date and boolean values. createTable builds the table and
 * four composite indexes, all of which begin with TYPE and _from. bindValues writes an entity into
 * a statement, readEntity builds or refreshes one from a cursor row, and updateKeyAfterInsert
 * stores the id SQLite assigns. The Date timestamp is kept as a millisecond count and the booleans
 * as 0 or 1 integers, and every conversion in the bind methods must match its inverse in the read
 * methods.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n of each property is column n in createTable and bind parameter n+1 in
         * bindValues. The key property is named id but stored in the _id column.
         */
        public final static Property primaryKey = new Property(0, Long.class, "id", true, "_id");
        public final static Property stanzaId = new Property(1, String.class, "stanzaId", false, "STANZA_ID");
        public final static Property type = new Property(2, int.class, "type", false, "TYPE");
        /**
         * from and to are stored in the columns _from and _to, so raw SQL must use those column
         * names, while QueryBuilder code can refer to these Property objects.
         */
        public final static Property from = new Property(3, String.class, "from", false, "_from");
        public final static Property to = new Property(4, String.class, "to", false, "_to");
        public final static Property body = new Property(5, String.class, "body", false, "BODY");
        public final static Property fileId = new Property(6, String.class, "fileId", false, "FILE_ID");
        public final static Property filename = new Property(7, String.class, "filename", false, "FILENAME");
        public final static Property mimeType = new Property(8, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property language = new Property(9, String.class, "language", false, "LANGUAGE");
        public final static Property translatedMessage = new Property(10, String.class, "translatedMessage", false, "TRANSLATED_MESSAGE");
        /**
         * Declared as a Date but stored as an INTEGER of milliseconds since the epoch, so
         * comparisons in queries work on that number.
         */
        public final static Property timestamp = new Property(11, Date.class, "timestamp", false, "TIMESTAMP");
        /**
         * read, broadcast, systemMessage and deleted are INTEGER columns that hold 1 for true and
         * 0 for false.
         */
        public final static Property read = new Property(12, boolean.class, "read", false, "READ");
        public final static Property broadcast = new Property(13, boolean.class, "broadcast", false, "BROADCAST");
        public final static Property systemMessage = new Property(14, boolean.class, "systemMessage", false, "SYSTEM_MESSAGE");
        /**
         * sendStatus and type are plain ints with no range enforced here; any int value is stored
         * as given.
         */
        public final static Property sendStatus = new Property(15, int.class, "sendStatus", false, "SEND_STATUS");
        public final static Property deleted = new Property(16, boolean.class, "deleted", false, "DELETED");
        public final static Property stampId = new Property(17, String.class, "stampId", false, "STAMP_ID");
    }

    ;


    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The prefix also applies to each of the four indexes, so a repeat call with true leaves
        // an existing schema untouched.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Ten columns besides _id are NOT NULL, including the timestamp and every flag. The other
        // seven accept NULL and are bound only when the entity has a value.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STANZA_ID\" TEXT NOT NULL ," + // 1: stanzaId
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"_from\" TEXT NOT NULL ," + // 3: from
                "\"_to\" TEXT NOT NULL ," + // 4: to
                "\"BODY\" TEXT," + // 5: body
                "\"FILE_ID\" TEXT," + // 6: fileId
                "\"FILENAME\" TEXT," + // 7: filename
                "\"MIME_TYPE\" TEXT," + // 8: mimeType
                "\"LANGUAGE\" TEXT," + // 9: language
                "\"TRANSLATED_MESSAGE\" TEXT," + // 10: translatedMessage
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 11: timestamp
                "\"READ\" INTEGER NOT NULL ," + // 12: read
                "\"BROADCAST\" INTEGER NOT NULL ," + // 13: broadcast
                "\"SYSTEM_MESSAGE\" INTEGER NOT NULL ," + // 14: systemMessage
                "\"SEND_STATUS\" INTEGER NOT NULL ," + // 15: sendStatus
                "\"DELETED\" INTEGER NOT NULL ," + // 16: deleted
                "\"STAMP_ID\" TEXT);"); // 17: stampId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_TYPE__from__to_STANZA_ID_DELETED ON \"MESSAGE\"" +
                " (\"TYPE\" ASC,\"_from\" ASC,\"_to\" ASC,\"STANZA_ID\" ASC,\"DELETED\" ASC);");
        // SQLite can use an index only through a leftmost prefix of its columns. A filter on TYPE
        // and _from can therefore use any of the four indexes, while a filter on _to without TYPE
        // and _from can use none of them. This index serves STANZA_ID lookups that skip _to.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_TYPE__from_STANZA_ID_DELETED ON \"MESSAGE\"" +
                " (\"TYPE\" ASC,\"_from\" ASC,\"STANZA_ID\" ASC,\"DELETED\" ASC);");
        // READ comes before TIMESTAMP here, so a query that fixes TYPE, _from, _to and READ can
        // also range over TIMESTAMP within the index, for example rows with READ 0 after a given
        // time.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_TYPE__from__to_READ_TIMESTAMP_DELETED ON \"MESSAGE\"" +
                " (\"TYPE\" ASC,\"_from\" ASC,\"_to\" ASC,\"READ\" ASC,\"TIMESTAMP\" ASC,\"DELETED\" ASC);");
        // Same leading columns without READ, for TIMESTAMP ranges that do not filter on READ.
        // DELETED sits after TIMESTAMP, so with a TIMESTAMP range SQLite can test DELETED from the
        // index entries but cannot seek on it.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_TYPE__from__to_TIMESTAMP_DELETED ON \"MESSAGE\"" +
                " (\"TYPE\" ASC,\"_from\" ASC,\"_to\" ASC,\"TIMESTAMP\" ASC,\"DELETED\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Also removes the four indexes along with the table. With ifExists false, a missing table
        // makes SQLite report an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /**
     * Writes all eighteen fields in column order. AbstractDao picks this overload or the
     * SQLiteStatement one below depending on the database wrapper, so both must change together.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Conversation entity) {
        // Resets all parameters to NULL so that skipped nullable fields do not inherit the
        // previous entity's values from this reused statement.
        stmt.clearBindings();

        // With no id, parameter 1 stays NULL and AUTOINCREMENT assigns a new id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // stanzaId, from and to are bound with no null check and must be non-null, matching their
        // NOT NULL columns.
        stmt.bindString(2, entity.getStanzaId());
        // type is an int, widened to long for binding.
        stmt.bindLong(3, entity.getType());
        stmt.bindString(4, entity.getFrom());
        stmt.bindString(5, entity.getTo());

        // The seven nullable text fields are bound only when set. For example, with fileId,
        // filename and mimeType all null, parameters 7 to 9 stay NULL.
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(6, body);
        }

        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(7, fileId);
        }

        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(8, filename);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(9, mimeType);
        }

        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(10, language);
        }

        String translatedMessage = entity.getTranslatedMessage();
        if (translatedMessage != null) {
            stmt.bindString(11, translatedMessage);
        }
        // getTime() turns the Date into epoch milliseconds, so a Date 1000 ms after the epoch is
        // stored as 1000. A null timestamp would throw a NullPointerException here, so every
        // entity needs one.
        stmt.bindLong(12, entity.getTimestamp().getTime());
        // Each flag becomes 1 or 0, the form readEntity expects when it tests for a non-zero
        // value.
        stmt.bindLong(13, entity.getRead() ? 1L : 0L);
        stmt.bindLong(14, entity.getBroadcast() ? 1L : 0L);
        stmt.bindLong(15, entity.getSystemMessage() ? 1L : 0L);
        // sendStatus is stored as its int value, unchanged.
        stmt.bindLong(16, entity.getSendStatus());
        stmt.bindLong(17, entity.getDeleted() ? 1L : 0L);

        // stampId is the last column and is nullable; it is bound at parameter 18.
        String stampId = entity.getStampId();
        if (stampId != null) {
            stmt.bindString(18, stampId);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload above, for Android's own SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Conversation entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getStanzaId());
        stmt.bindLong(3, entity.getType());
        stmt.bindString(4, entity.getFrom());
        stmt.bindString(5, entity.getTo());

        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(6, body);
        }

        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(7, fileId);
        }

        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(8, filename);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(9, mimeType);
        }

        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(10, language);
        }

        String translatedMessage = entity.getTranslatedMessage();
        if (translatedMessage != null) {
            stmt.bindString(11, translatedMessage);
        }
        stmt.bindLong(12, entity.getTimestamp().getTime());
        stmt.bindLong(13, entity.getRead() ? 1L : 0L);
        stmt.bindLong(14, entity.getBroadcast() ? 1L : 0L);
        stmt.bindLong(15, entity.getSystemMessage() ? 1L : 0L);
        stmt.bindLong(16, entity.getSendStatus());
        stmt.bindLong(17, entity.getDeleted() ? 1L : 0L);

        String stampId = entity.getStampId();
        if (stampId != null) {
            stmt.bindString(18, stampId);
        }
    }

    /**
     * The key is at offset+0, the first of this entity's columns in the cursor. A NULL there gives
     * a null key rather than 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Column offset+n feeds constructor argument n in property order. For example, with offset
        // 0 the timestamp comes from column 11 as a long and is wrapped back into a Date, and the
        // flags come from columns 12 to 14 and 16, where any non-zero value means true.
        Conversation entity = new Conversation( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // stanzaId
                cursor.getInt(offset + 2), // type
                cursor.getString(offset + 3), // from
                cursor.getString(offset + 4), // to
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // body
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileId
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // filename
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // mimeType
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // language
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // translatedMessage
                new java.util.Date(cursor.getLong(offset + 11)), // timestamp
                cursor.getShort(offset + 12) != 0, // read
                cursor.getShort(offset + 13) != 0, // broadcast
                cursor.getShort(offset + 14) != 0, // systemMessage
                cursor.getInt(offset + 15), // sendStatus
                cursor.getShort(offset + 16) != 0, // deleted
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // stampId
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Overwrites every field of an existing Conversation from the row, setting nullable fields
        // to null when their column is NULL, so no earlier value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStanzaId(cursor.getString(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setFrom(cursor.getString(offset + 3));
        entity.setTo(cursor.getString(offset + 4));
        entity.setBody(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFilename(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMimeType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLanguage(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTranslatedMessage(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Builds a new Date from the stored millisecond count, the inverse of getTime() in
        // bindValues.
        entity.setTimestamp(new java.util.Date(cursor.getLong(offset + 11)));
        entity.setRead(cursor.getShort(offset + 12) != 0);
        entity.setBroadcast(cursor.getShort(offset + 13) != 0);
        entity.setSystemMessage(cursor.getShort(offset + 14) != 0);
        entity.setSendStatus(cursor.getInt(offset + 15));
        entity.setDeleted(cursor.getShort(offset + 16) != 0);
        entity.setStampId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // Stores the row id from the insert as the entity's id, so getKey and hasKey then see the
        // entity as keyed.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Conversation entity) {
        // Accepts null and returns null; hasKey below instead needs a non-null entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(Conversation entity) {
        // True only once an id is set, for example after updateKeyAfterInsert.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that it may write into Conversation instances, such as
        // setting the id after an insert.
        return true;
    }

}
