/*
 * Maps Profile3 entities to the TALK_MENU table through greenDAO, where many rows may share one
 * JID. createTable builds the table plus an index on JID and one on TITLE_ORDER then ACTION_ORDER.
 * bindValues copies twelve fields into 1-based statement parameters, and readEntity restores them
 * from cursor columns starting at offset, so parameter n matches column offset + n - 1. Profile3's
 * getter and setter names differ from the column names, so the pairing rests on position alone and
 * both directions must change together.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TalkMenuDao extends AbstractDao<Profile3, Long> {

    public static final String TABLENAME = "TALK_MENU";

    public TalkMenuDao(DaoConfig config) {
        super(config);
    }

    public TalkMenuDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // JID is not UNIQUE here, so several menu rows can share one JID. ICON, HINT, TOKEN and
        // DATA are the only nullable columns besides _id.
        db.execSQL("CREATE TABLE " + constraint + "\"TALK_MENU\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL ," + // 1: jid
                "\"TITLE\" TEXT NOT NULL ," + // 2: title
                "\"TYPE\" TEXT NOT NULL ," + // 3: type
                "\"LABEL\" TEXT NOT NULL ," + // 4: label
                "\"VALUE\" TEXT NOT NULL ," + // 5: value
                "\"ICON\" TEXT," + // 6: icon
                "\"HINT\" TEXT," + // 7: hint
                "\"TOKEN\" TEXT," + // 8: token
                "\"DATA\" TEXT," + // 9: data
                "\"TITLE_ORDER\" INTEGER NOT NULL ," + // 10: titleOrder
                "\"ACTION_ORDER\" INTEGER NOT NULL );"); // 11: actionOrder
        // Speeds queries that filter on JID.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TALK_MENU_JID ON \"TALK_MENU\"" +
                " (\"JID\" ASC);");
        // Composite index for ordering by TITLE_ORDER, then by ACTION_ORDER within equal
        // TITLE_ORDER values.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TALK_MENU_TITLE_ORDER_ACTION_ORDER ON \"TALK_MENU\"" +
                " (\"TITLE_ORDER\" ASC,\"ACTION_ORDER\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL fail; both indexes are dropped
        // together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TALK_MENU\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Profile3 entity) {
        // Clearing first keeps a skipped parameter (the id, or any of 7 to 10) from carrying the
        // previous row's value into this one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameters 2 to 6 fill the NOT NULL columns JID, TITLE, TYPE, LABEL and VALUE from
        // getName through getCity, so none of these getters may return null.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getPhone());
        stmt.bindString(4, entity.getEmail());
        stmt.bindString(5, entity.getAddress());
        stmt.bindString(6, entity.getCity());

        // Parameters 7 to 10 fill ICON, HINT, TOKEN and DATA; a null getter result leaves the
        // parameter NULL.
        String jid = entity.getRegion();
        if (jid != null) {
            stmt.bindString(7, jid);
        }

        String title = entity.getPostalCode();
        if (title != null) {
            stmt.bindString(8, title);
        }

        String type = entity.getCountry();
        if (type != null) {
            stmt.bindString(9, type);
        }

        String label = entity.getWebsite();
        if (label != null) {
            stmt.bindString(10, label);
        }
        // getSortOrder fills TITLE_ORDER and getRevision fills ACTION_ORDER, the two columns of
        // the composite index.
        stmt.bindLong(11, entity.getSortOrder());
        stmt.bindLong(12, entity.getRevision());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Profile3 entity) {
        // Same layout as the SQLiteStatement overload; a change to one must be repeated in the
        // other.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getPhone());
        stmt.bindString(4, entity.getEmail());
        stmt.bindString(5, entity.getAddress());
        stmt.bindString(6, entity.getCity());

        String jid = entity.getRegion();
        if (jid != null) {
            stmt.bindString(7, jid);
        }

        String title = entity.getPostalCode();
        if (title != null) {
            stmt.bindString(8, title);
        }

        String type = entity.getCountry();
        if (type != null) {
            stmt.bindString(9, type);
        }

        String label = entity.getWebsite();
        if (label != null) {
            stmt.bindString(10, label);
        }
        stmt.bindLong(11, entity.getSortOrder());
        stmt.bindLong(12, entity.getRevision());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields null instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Profile3 readEntity(Cursor cursor, int offset) {
        // Arguments follow column order; with offset 3, for example, _id comes from column 3 and
        // ACTION_ORDER from column 14.
        Profile3 entity = new Profile3( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // jid
                cursor.getString(offset + 2), // title
                cursor.getString(offset + 3), // type
                cursor.getString(offset + 4), // label
                cursor.getString(offset + 5), // value
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // icon
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // hint
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // token
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // data
                cursor.getInt(offset + 10), // titleOrder
                cursor.getInt(offset + 11) // actionOrder
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Profile3 entity, int offset) {
        // Overwrites all twelve fields. The nullable columns 6 to 9 come back as null when NULL,
        // not as empty strings.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setPhone(cursor.getString(offset + 2));
        entity.setEmail(cursor.getString(offset + 3));
        entity.setAddress(cursor.getString(offset + 4));
        entity.setCity(cursor.getString(offset + 5));
        entity.setRegion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPostalCode(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCountry(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWebsite(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // TITLE_ORDER goes back through setSortOrder and ACTION_ORDER through setRevision, the
        // reverse of bindValues.
        entity.setSortOrder(cursor.getInt(offset + 10));
        entity.setRevision(cursor.getInt(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(Profile3 entity, long rowId) {
        // Writes the insert's rowid, which equals _id for this AUTOINCREMENT key, into the entity
        // and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Profile3 entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Profile3 entity) {
        // Dereferences the entity, so callers must pass a non-null one.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Marks entities as mutable for AbstractDao, which the key write-back above relies on.
        return true;
    }

    /**
     * Properties of entity Profile3.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {

        /**
         * Ordinals equal column positions and cursor offsets; only id is the primary key.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");

        public final static Property jid = new Property(1, String.class, "jid", false, "JID");

        public final static Property title = new Property(2, String.class, "title", false, "TITLE");

        public final static Property type = new Property(3, String.class, "type", false, "TYPE");

        public final static Property label = new Property(4, String.class, "label", false, "LABEL");

        public final static Property value = new Property(5, String.class, "value", false, "VALUE");

        public final static Property icon = new Property(6, String.class, "icon", false, "ICON");

        public final static Property hint = new Property(7, String.class, "hint", false, "HINT");

        public final static Property token = new Property(8, String.class, "token", false, "TOKEN");

        public final static Property data = new Property(9, String.class, "data", false, "DATA");

        /**
         * The two int order properties are the columns of the composite index.
         */
        public final static Property titleOrder = new Property(10, int.class, "titleOrder", false, "TITLE_ORDER");

        public final static Property actionOrder = new Property(11, int.class, "actionOrder", false, "ACTION_ORDER");
    }
}
