/*
 * Maps Metric objects to rows of the MESSAGE_LIST table through greenDAO's AbstractDao.
 * createTable and dropTable manage the table and its index on KEY, bindValues writes the five
 * fields into a statement in column order, and readEntity builds or refreshes a Metric from a
 * cursor row. SQLite assigns the id on insert, and updateKeyAfterInsert copies it back into the
 * entity.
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
 * DAO for table "MESSAGE_LIST".
 */
public class MessageListDao extends AbstractDao<Metric, Long> {

    public static final String TABLENAME = "MESSAGE_LIST";

    /**
     * Properties of entity Metric.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is column n and bind parameter n+1. The key property is named id and stored as
         * _id; it is separate from the text property called key.
         */
        public final static Property primaryKey = new Property(0, Long.class, "id", true, "_id");
        public final static Property key = new Property(1, String.class, "key", false, "KEY");
        public final static Property baseStanzaId = new Property(2, String.class, "baseStanzaId", false, "BASE_STANZA_ID");
        public final static Property baseScrollPosition = new Property(3, int.class, "baseScrollPosition", false, "BASE_SCROLL_POSITION");
        /**
         * The offset property names the OFFSET column. It is unrelated to the offset parameter of
         * readKey and readEntity, which is a cursor position.
         */
        public final static Property offset = new Property(4, int.class, "offset", false, "OFFSET");
    }

    ;


    public MessageListDao(DaoConfig config) {
        super(config);
    }

    public MessageListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The prefix applies to both the table and the KEY index.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only BASE_STANZA_ID may be NULL; KEY, BASE_SCROLL_POSITION and OFFSET must always have
        // values. KEY is indexed but not unique, so several rows may share one key.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_LIST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT NOT NULL ," + // 1: key
                "\"BASE_STANZA_ID\" TEXT," + // 2: baseStanzaId
                "\"BASE_SCROLL_POSITION\" INTEGER NOT NULL ," + // 3: baseScrollPosition
                "\"OFFSET\" INTEGER NOT NULL );"); // 4: offset
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_LIST_KEY ON \"MESSAGE_LIST\"" +
                " (\"KEY\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also removes IDX_MESSAGE_LIST_KEY.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_LIST\"";
        db.execSQL(sql);
    }

    /**
     * Binds a Metric into a DatabaseStatement; the SQLiteStatement overload below must keep the
     * same five bindings.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Metric entity) {
        // Clears old values so that a null id or baseStanzaId is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // key has no null check and must be non-null.
        stmt.bindString(2, entity.getKey());

        String baseStanzaId = entity.getBaseStanzaId();
        if (baseStanzaId != null) {
            stmt.bindString(3, baseStanzaId);
        }
        // The two ints are widened to long. For example, baseScrollPosition 12 and offset 3 go to
        // parameters 4 and 5 as 12 and 3.
        stmt.bindLong(4, entity.getBaseScrollPosition());
        stmt.bindLong(5, entity.getOffset());
    }

    /**
     * Same five bindings for Android's native SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Metric entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getKey());

        String baseStanzaId = entity.getBaseStanzaId();
        if (baseStanzaId != null) {
            stmt.bindString(3, baseStanzaId);
        }
        stmt.bindLong(4, entity.getBaseScrollPosition());
        stmt.bindLong(5, entity.getOffset());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Metric readEntity(Cursor cursor, int offset) {
        // With a cursor offset of 0, the entity's own offset field comes from column 4 and
        // baseScrollPosition from column 3. Only id and baseStanzaId are null-checked, because the
        // other columns are NOT NULL.
        Metric entity = new Metric( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // key
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // baseStanzaId
                cursor.getInt(offset + 3), // baseScrollPosition
                cursor.getInt(offset + 4) // offset
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Metric entity, int offset) {
        // Overwrites all five fields of an existing Metric in place, resetting baseStanzaId to
        // null when its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.getString(offset + 1));
        entity.setBaseStanzaId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBaseScrollPosition(cursor.getInt(offset + 3));
        entity.setOffset(cursor.getInt(offset + 4));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(Metric entity, long rowId) {
        // Copies the new row id into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Metric entity) {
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
    public boolean hasKey(Metric entity) {
        // Needs a non-null entity, unlike getKey, and is true only once an id is set.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
