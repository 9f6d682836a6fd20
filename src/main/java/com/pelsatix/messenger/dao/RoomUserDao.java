/*
 * Stores RoomUser objects in the ROOM_USER table through greenDAO's AbstractDao, with two
 * composite indexes that both begin with ROOM_OID. Writes go through bindValues, which fills
 * sixteen positions from the entity's getters and leaves the two nullable text columns unbound
 * when their values are null. Loads go through readEntity, which builds or refills an entity
 * column by column. After an insert, updateKeyAfterInsert copies SQLite's new row id onto the
 * entity, and getKey and hasKey report it from then on.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps RoomUser entities to ROOM_USER, keyed by a Long oid. Bind position n fills column n-1 in
 * createTable order, and readEntity reads the columns back in that same order.
 */
public class RoomUserDao extends AbstractDao<RoomUser, Long> {

    public static final String TABLENAME = "ROOM_USER";

    /**
     * Properties of entity RoomUser.<br/> Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * QueryBuilder conditions built from these properties use the column name in the last
         * argument, so a column renamed in createTable must be renamed here as well.
         */
        public final static Property id                  = new Property(0, Long.class, "id", true, "_id");
        public final static Property jid                 = new Property(1, String.class, "jid", false, "JID");
        public final static Property userId              = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property name                = new Property(3, String.class, "name", false, "NAME");
        public final static Property kana                = new Property(4, String.class, "kana", false, "KANA");
        public final static Property organizationId      = new Property(5, String.class, "organizationId", false, "ORGANIZATION_ID");
        public final static Property organizationName    = new Property(6, String.class, "organizationName", false, "ORGANIZATION_NAME");
        public final static Property organizationTitle   = new Property(7, String.class, "organizationTitle", false, "ORGANIZATION_TITLE");
        public final static Property status              = new Property(8, int.class, "status", false, "STATUS");
        public final static Property terminalLoggingIn   = new Property(9, boolean.class, "terminalLoggingIn", false, "TERMINAL_LOGGING_IN");
        public final static Property roomOid             = new Property(10, long.class, "roomOid", false, "ROOM_OID");
        public final static Property mucStatus           = new Property(11, int.class, "mucStatus", false, "MUC_STATUS");
        public final static Property affiliation          = new Property(12, int.class, "affiliation", false, "AFFILIATION");
        public final static Property role                = new Property(13, int.class, "role", false, "ROLE");
        public final static Property unreadCount        = new Property(14, int.class, "unreadCount", false, "UNREAD_COUNT");
        public final static Property isBot                = new Property(15, boolean.class, "isBot", false, "IS_BOT");
    }

    public RoomUserDao(DaoConfig config) {
        super(config);
    }

    public RoomUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";

        // Apart from _id, only ORGANIZATION_NAME and ORGANIZATION_TITLE accept NULL; for any other
        // column a null or unbound value makes the insert fail.
        db.execSQL("CREATE TABLE " + constraint + "\"ROOM_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +  // 0: id
                "\"JID\" TEXT NOT NULL ," +                      // 1: jid
                "\"USER_ID\" TEXT NOT NULL ," +                  // 2: userId
                "\"NAME\" TEXT NOT NULL ," +                     // 3: name
                "\"KANA\" TEXT NOT NULL ," +                     // 4: kana
                "\"ORGANIZATION_ID\" TEXT NOT NULL ," +          // 5: organizationId
                "\"ORGANIZATION_NAME\" TEXT," +                  // 6: organizationName
                "\"ORGANIZATION_TITLE\" TEXT," +                 // 7: organizationTitle
                "\"STATUS\" INTEGER NOT NULL ," +                // 8: status
                "\"TERMINAL_LOGGING_IN\" INTEGER NOT NULL ," +   // 9: terminalLoggingIn
                "\"ROOM_OID\" INTEGER NOT NULL ," +              // 10: roomOid
                "\"MUC_STATUS\" INTEGER NOT NULL ," +            // 11: mucStatus
                "\"AFFILIATION\" INTEGER NOT NULL ," +           // 12: affiliation
                "\"ROLE\" INTEGER NOT NULL ," +                  // 13: role
                "\"UNREAD_COUNT\" INTEGER NOT NULL ," +          // 14: unreadCount
                "\"IS_BOT\" INTEGER NOT NULL );");               // 15: isBot

        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ROOM_USER_ROOM_OID_JID ON \"ROOM_USER\" (\"ROOM_OID\" ASC,\"JID\" ASC);");
        // Both indexes begin with ROOM_OID, so queries filtered by room can use either; the second
        // also serves filtering by MUC_STATUS within a room with rows ordered by KANA, without a
        // separate sort.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ROOM_USER_ROOM_OID_MUC_STATUS_KANA ON \"ROOM_USER\" (\"ROOM_OID\" ASC,\"MUC_STATUS\" ASC,\"KANA\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // In SQLite, dropping the table also removes both of its indexes.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROOM_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RoomUser entity) {
        // Clearing makes the null checks below work: an unbound position is NULL, so a missing oid
        // gets a new AUTOINCREMENT id and a null region leaves ORGANIZATION_NAME NULL instead of
        // keeping an earlier entity's value.
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        // getName through getCity fill the five NOT NULL text columns from JID to ORGANIZATION_ID,
        // so none of them may return null.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getPhone());
        stmt.bindString(4, entity.getEmail());
        stmt.bindString(5, entity.getAddress());
        stmt.bindString(6, entity.getCity());

        // getRegion fills the nullable ORGANIZATION_NAME at position 7 and getCountry fills
        // ORGANIZATION_TITLE at 8; each is skipped when null.
        String organizationName = entity.getRegion();
        if (organizationName != null) {
            stmt.bindString(7, organizationName);
        }
        String organizationTitle = entity.getCountry();
        if (organizationTitle != null) {
            stmt.bindString(8, organizationTitle);
        }
        stmt.bindLong(9, entity.getAge());
        // Flags are stored as 1 or 0 at positions 10 and 16, and readEntity maps any nonzero value
        // back to true.
        stmt.bindLong(10, entity.isVerified() ? 1L : 0L);
        // getCreatedAt is a long and goes into ROOM_OID, the leading column of both indexes.
        stmt.bindLong(11, entity.getCreatedAt());
        stmt.bindLong(12, entity.getScore());
        stmt.bindLong(13, entity.getLevel());
        stmt.bindLong(14, entity.getRank());
        stmt.bindLong(15, entity.getPoints());
        stmt.bindLong(16, entity.isActive() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RoomUser entity) {
        // Must bind exactly as the DatabaseStatement overload does. Android's
        // SQLiteStatement.bindString throws IllegalArgumentException on null, which is why the
        // nullable strings are checked before binding.
        stmt.clearBindings();

        Long oid = entity.getOid();
        if (oid != null) {
            stmt.bindLong(1, oid);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getPhone());
        stmt.bindString(4, entity.getEmail());
        stmt.bindString(5, entity.getAddress());
        stmt.bindString(6, entity.getCity());

        String organizationName = entity.getRegion();
        if (organizationName != null) {
            stmt.bindString(7, organizationName);
        }
        String organizationTitle = entity.getCountry();
        if (organizationTitle != null) {
            stmt.bindString(8, organizationTitle);
        }
        stmt.bindLong(9, entity.getAge());
        stmt.bindLong(10, entity.isVerified() ? 1L : 0L);
        stmt.bindLong(11, entity.getCreatedAt());
        stmt.bindLong(12, entity.getScore());
        stmt.bindLong(13, entity.getLevel());
        stmt.bindLong(14, entity.getRank());
        stmt.bindLong(15, entity.getPoints());
        stmt.bindLong(16, entity.isActive() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset + 0 holds _id; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RoomUser readEntity(Cursor cursor, int offset) {
        // Arguments follow column order from offset: columns 6 and 7 become null strings when
        // NULL, column 10 is read as a long, the other numbers as ints, and columns 9 and 15
        // become booleans.
        RoomUser entity = new RoomUser( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.getString(offset + 3),
                cursor.getString(offset + 4),
                cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
                cursor.getInt(offset + 8),
                cursor.getShort(offset + 9) != 0,
                cursor.getLong(offset + 10),
                cursor.getInt(offset + 11),
                cursor.getInt(offset + 12),
                cursor.getInt(offset + 13),
                cursor.getInt(offset + 14),
                cursor.getShort(offset + 15) != 0);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RoomUser entity, int offset) {
        // Uses the same mapping as the constructor call above, so a change in column order must be
        // made here, there and in both bindValues overloads.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setPhone(cursor.getString(offset + 2));
        entity.setEmail(cursor.getString(offset + 3));
        entity.setAddress(cursor.getString(offset + 4));
        entity.setCity(cursor.getString(offset + 5));
        entity.setRegion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCountry(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAge(cursor.getInt(offset + 8));
        entity.setVerified(cursor.getShort(offset + 9) != 0);
        entity.setCreatedAt(cursor.getLong(offset + 10));
        entity.setScore(cursor.getInt(offset + 11));
        entity.setLevel(cursor.getInt(offset + 12));
        entity.setRank(cursor.getInt(offset + 13));
        entity.setPoints(cursor.getInt(offset + 14));
        entity.setActive(cursor.getShort(offset + 15) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(RoomUser entity, long rowId) {
        // rowId is the value SQLite assigned to _id; setting it on the entity lets later update
        // and delete calls find the row.
        entity.setOid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RoomUser entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if (entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RoomUser entity) {
        // Needs a non-null entity; it is true once an oid is set, either by the caller or by
        // updateKeyAfterInsert.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
