/*
 * Maps SyncRecord entities to and from the TALK table through greenDAO. createTable and dropTable
 * manage the schema, the two bindValues overloads copy an entity's fields into a prepared insert
 * or update statement, and the two readEntity methods build or refill an entity from a cursor row.
 * Statement parameters are 1-based while cursor columns count from an offset, so parameter n and
 * cursor column offset + n - 1 hold the same field. Both directions must follow the column order
 * of createTable and Properties. Keys live in _id and are written back to the entity after insert
 * through updateKeyAfterInsert.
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
 * The key type is Long, read and written through SyncRecord's getKey and setKey.
 */
public class TalkDao extends AbstractDao<SyncRecord, Long> {

    /**
     * Matches the literal table name used in createTable and dropTable; the SQL below spells the
     * name out rather than using this constant, so a rename has to touch all of them.
     */
    public static final String TABLENAME = "TALK";

    public TalkDao(DaoConfig config) {
        super(config);
    }

    /**
     * Both constructors only hand their arguments to AbstractDao; this one also passes the owning
     * DaoSession.
     */
    public TalkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, both the table and its index get IF NOT EXISTS, so running this
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is AUTOINCREMENT, so SQLite does not reuse the id of a deleted row. JID is UNIQUE,
        // so a second row with the same JID fails with a constraint error. The columns without NOT
        // NULL are the ones bindValues binds only when non-null.
        db.execSQL("CREATE TABLE " + constraint + "\"TALK\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STANZA_ID\" TEXT," + // 1: stanzaId
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"PRIORITY\" INTEGER NOT NULL ," + // 3: priority
                "\"JID\" TEXT NOT NULL UNIQUE ," + // 4: jid
                "\"NAME\" TEXT NOT NULL ," + // 5: name
                "\"BODY\" TEXT," + // 6: body
                "\"MIME_TYPE\" TEXT," + // 7: mimeType
                "\"FILE_ID\" TEXT," + // 8: fileId
                "\"FILENAME\" TEXT," + // 9: filename
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 10: timestamp
                "\"UNREAD_COUNT\" INTEGER NOT NULL ," + // 11: unreadCount
                "\"HIGHLIGHT_UNREAD_COUNT\" INTEGER NOT NULL ," + // 12: highlightUnreadCount
                "\"MENTION_UNREAD_COUNT\" INTEGER NOT NULL ," + // 13: mentionUnreadCount
                "\"REPLY_UNREAD_COUNT\" INTEGER NOT NULL ," + // 14: replyUnreadCount
                "\"UNREAD\" INTEGER NOT NULL ," + // 15: unread
                "\"STATUS\" INTEGER NOT NULL ," + // 16: status
                "\"TERMINAL_LOGGING_IN\" INTEGER NOT NULL ," + // 17: terminalLoggingIn
                "\"PUSH_ENABLED\" INTEGER NOT NULL ," + // 18: pushEnabled
                "\"IS_PINNING\" INTEGER NOT NULL ," + // 19: isPinning
                "\"VISIBLE\" INTEGER NOT NULL );"); // 20: visible
        // Composite index ordered by PRIORITY, then TIMESTAMP within equal priorities, for queries
        // that filter or sort on those columns in that order.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TALK_PRIORITY_TIMESTAMP ON \"TALK\"" +
                " (\"PRIORITY\" ASC,\"TIMESTAMP\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL fail; the index is
        // dropped together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TALK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SyncRecord entity) {
        // Statements are reused across rows, so clearing first makes every parameter skipped below
        // for a null value read as NULL instead of keeping the previous row's value.
        stmt.clearBindings();

        // A null key leaves parameter 1 unbound, so SQLite assigns a new _id on insert.
        Long key = entity.getKey();
        if (key != null) {
            stmt.bindLong(1, key);
        }

        // Getter names differ from the column names, so position alone decides the pairing:
        // getTitle fills STANZA_ID as parameter 2, and readEntity hands column 1 back to setTitle.
        String stanzaId = entity.getTitle();
        if (stanzaId != null) {
            stmt.bindString(2, stanzaId);
        }
        // Parameters 3 to 6 go to the NOT NULL columns TYPE, PRIORITY, JID and NAME and are bound
        // unconditionally, so getDescription and getPath must return a value.
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getRevision());
        stmt.bindString(5, entity.getDescription());
        stmt.bindString(6, entity.getPath());

        // Parameters 7 to 10 fill the nullable text columns BODY, MIME_TYPE, FILE_ID and FILENAME;
        // each is left NULL when its getter returns null.
        String body = entity.getToken();
        if (body != null) {
            stmt.bindString(7, body);
        }

        String mimeType = entity.getChecksum();
        if (mimeType != null) {
            stmt.bindString(8, mimeType);
        }

        String fileId = entity.getUuid();
        if (fileId != null) {
            stmt.bindString(9, fileId);
        }

        String name = entity.getMimeType();
        if (name != null) {
            stmt.bindString(10, name);
        }
        // The date is stored as epoch milliseconds: new Date(1000) is written as 1000, and
        // readEntity turns 1000 back into new Date(1000). getUpdatedAt must not be null here.
        stmt.bindLong(11, entity.getUpdatedAt().getTime());
        // Parameters 12 to 21 fill UNREAD_COUNT through VISIBLE in column order, with each boolean
        // written as 1 or 0.
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getRetryCount());
        stmt.bindLong(14, entity.getPriority());
        stmt.bindLong(15, entity.getSyncState());
        stmt.bindLong(16, entity.isPinned() ? 1L : 0L);
        stmt.bindLong(17, entity.getSequence());
        stmt.bindLong(18, entity.isMuted() ? 1L : 0L);
        stmt.bindLong(19, entity.isHidden() ? 1L : 0L);
        stmt.bindLong(20, entity.isArchived() ? 1L : 0L);
        stmt.bindLong(21, entity.isReadOnly() ? 1L : 0L);
    }

    /**
     * Same layout as the SQLiteStatement overload, used through greenDAO's Database wrapper; the
     * two must stay identical, or rows written by one path read back differently.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SyncRecord entity) {
        stmt.clearBindings();

        Long id = entity.getKey();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stanzaId = entity.getTitle();
        if (stanzaId != null) {
            stmt.bindString(2, stanzaId);
        }
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getRevision());
        stmt.bindString(5, entity.getDescription());
        stmt.bindString(6, entity.getPath());

        String body = entity.getToken();
        if (body != null) {
            stmt.bindString(7, body);
        }

        String mimeType = entity.getChecksum();
        if (mimeType != null) {
            stmt.bindString(8, mimeType);
        }

        String fileId = entity.getUuid();
        if (fileId != null) {
            stmt.bindString(9, fileId);
        }

        String fileType = entity.getMimeType();
        if (fileType != null) {
            stmt.bindString(10, fileType);
        }
        stmt.bindLong(11, entity.getUpdatedAt().getTime());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getRetryCount());
        stmt.bindLong(14, entity.getPriority());
        stmt.bindLong(15, entity.getSyncState());
        stmt.bindLong(16, entity.isPinned() ? 1L : 0L);
        stmt.bindLong(17, entity.getSequence());
        stmt.bindLong(18, entity.isMuted() ? 1L : 0L);
        stmt.bindLong(19, entity.isHidden() ? 1L : 0L);
        stmt.bindLong(20, entity.isArchived() ? 1L : 0L);
        stmt.bindLong(21, entity.isReadOnly() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is _id; a NULL there yields a null key instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SyncRecord readEntity(Cursor cursor, int offset) {
        // Arguments follow column order starting at offset; with offset 5, for example, _id is
        // read from column 5 and VISIBLE from column 25.
        SyncRecord entity = new SyncRecord( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stanzaId
                cursor.getInt(offset + 2), // type
                cursor.getInt(offset + 3), // priority
                cursor.getString(offset + 4), // jid
                cursor.getString(offset + 5), // name
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // body
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mimeType
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fileId
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // filename
                new Date(cursor.getLong(offset + 10)), // timestamp
                cursor.getInt(offset + 11), // unreadCount
                cursor.getInt(offset + 12), // highlightUnreadCount
                cursor.getInt(offset + 13), // mentionUnreadCount
                cursor.getInt(offset + 14), // replyUnreadCount
                cursor.getShort(offset + 15) != 0, // unread
                cursor.getInt(offset + 16), // status
                cursor.getShort(offset + 17) != 0, // terminalLoggingIn
                cursor.getShort(offset + 18) != 0, // pushEnabled
                cursor.getShort(offset + 19) != 0, // isPinning
                cursor.getShort(offset + 20) != 0 // visible
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SyncRecord entity, int offset) {
        // Overwrites every field of an existing entity in the same column order as the constructor
        // path, so a refilled entity matches a newly read one.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosition(cursor.getInt(offset + 2));
        entity.setRevision(cursor.getInt(offset + 3));
        entity.setDescription(cursor.getString(offset + 4));
        entity.setPath(cursor.getString(offset + 5));
        entity.setToken(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setChecksum(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMimeType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUpdatedAt(new Date(cursor.getLong(offset + 10)));
        entity.setStatus(cursor.getInt(offset + 11));
        entity.setRetryCount(cursor.getInt(offset + 12));
        entity.setPriority(cursor.getInt(offset + 13));
        entity.setSyncState(cursor.getInt(offset + 14));
        // Booleans come back true for any nonzero stored value, not only for 1.
        entity.setPinned(cursor.getShort(offset + 15) != 0);
        entity.setSequence(cursor.getInt(offset + 16));
        entity.setMuted(cursor.getShort(offset + 17) != 0);
        entity.setHidden(cursor.getShort(offset + 18) != 0);
        entity.setArchived(cursor.getShort(offset + 19) != 0);
        entity.setReadOnly(cursor.getShort(offset + 20) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(SyncRecord entity, long rowId) {
        // For an AUTOINCREMENT INTEGER PRIMARY KEY, the rowid returned by the insert is the new
        // _id, so the entity receives its key here; the same value is returned as the key.
        entity.setKey(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SyncRecord entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SyncRecord entity) {
        // Unlike getKey, this dereferences the entity, so it needs a non-null argument; a null key
        // counts as no key.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Marks entities as mutable for AbstractDao, which the key write-back in
        // updateKeyAfterInsert relies on.
        return true;
    }

    /**
     * Properties of entity SyncRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {

        /**
         * Ordinals equal column positions and cursor offsets. Only id is flagged as the primary
         * key, mapped to _id. Property names follow the columns, not SyncRecord's getters.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");

        public final static Property stanzaId = new Property(1, String.class, "stanzaId", false, "STANZA_ID");

        public final static Property type = new Property(2, int.class, "type", false, "TYPE");

        public final static Property priority = new Property(3, int.class, "priority", false, "PRIORITY");

        public final static Property jid = new Property(4, String.class, "jid", false, "JID");

        public final static Property name = new Property(5, String.class, "name", false, "NAME");

        public final static Property body = new Property(6, String.class, "body", false, "BODY");

        public final static Property mimeType = new Property(7, String.class, "mimeType", false, "MIME_TYPE");

        public final static Property fileId = new Property(8, String.class, "fileId", false, "FILE_ID");

        public final static Property filename = new Property(9, String.class, "filename", false, "FILENAME");

        /**
         * Typed as Date, while the column holds the epoch milliseconds written by bindValues.
         */
        public final static Property timestamp = new Property(10, java.util.Date.class, "timestamp", false, "TIMESTAMP");

        public final static Property unreadCount = new Property(11, int.class, "unreadCount", false, "UNREAD_COUNT");

        public final static Property highlightUnreadCount = new Property(12, int.class, "highlightUnreadCount", false, "HIGHLIGHT_UNREAD_COUNT");

        public final static Property mentionUnreadCount = new Property(13, int.class, "mentionUnreadCount", false, "MENTION_UNREAD_COUNT");

        public final static Property replyUnreadCount = new Property(14, int.class, "replyUnreadCount", false, "REPLY_UNREAD_COUNT");

        /**
         * Boolean properties map to the integer columns holding 0 or 1.
         */
        public final static Property unread = new Property(15, boolean.class, "unread", false, "UNREAD");

        public final static Property status = new Property(16, int.class, "status", false, "STATUS");

        public final static Property terminalLoggingIn = new Property(17, boolean.class, "terminalLoggingIn", false, "TERMINAL_LOGGING_IN");

        public final static Property pushEnabled = new Property(18, boolean.class, "pushEnabled", false, "PUSH_ENABLED");

        public final static Property isPinning = new Property(19, boolean.class, "isPinning", false, "IS_PINNING");

        public final static Property visible = new Property(20, boolean.class, "visible", false, "VISIBLE");
    }

}
