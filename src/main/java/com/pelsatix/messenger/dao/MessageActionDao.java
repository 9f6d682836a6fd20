/*
 * Maps ContactCard objects to rows of the MESSAGE_ACTION table for greenDAO's AbstractDao, which
 * builds the statements and queries around these hooks. createTable and dropTable manage the
 * schema. bindValues copies an entity's fields into an insert or update statement, readEntity and
 * readKey turn a cursor row back into an object, and updateKeyAfterInsert writes the new row id
 * back. Property ordinals, the column order in createTable, the bind indexes (ordinal plus one)
 * and the cursor offsets all follow the same fourteen-column order, so a column that is added or
 * moved must be changed in every one of these places together.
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
 * DAO for table "MESSAGE_ACTION".
 */
public class MessageActionDao extends AbstractDao<ContactCard, Long> {

    /**
     * createTable and dropTable spell this name out literally rather than reading it from here, so
     * a rename must touch all three places.
     */
    public static final String TABLENAME = "MESSAGE_ACTION";

    /**
     * Properties of entity ContactCard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n of each property is column n of the table and parameter n+1 of the bound
         * statements. The key property is named id and stored in the _id column; primaryKey is
         * only the field callers use to reach it, for example in QueryBuilder conditions.
         */
        public final static Property primaryKey = new Property(0, Long.class, "id", true, "_id");
        /**
         * messageId, type, label, value and style are NOT NULL columns; the other text columns may
         * hold NULL.
         */
        public final static Property messageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property mode = new Property(3, String.class, "mode", false, "MODE");
        public final static Property label = new Property(4, String.class, "label", false, "LABEL");
        public final static Property value = new Property(5, String.class, "value", false, "VALUE");
        public final static Property style = new Property(6, String.class, "style", false, "STYLE");
        public final static Property hint = new Property(7, String.class, "hint", false, "HINT");
        public final static Property token = new Property(8, String.class, "token", false, "TOKEN");
        public final static Property data = new Property(9, String.class, "data", false, "DATA");
        public final static Property min = new Property(10, String.class, "min", false, "MIN");
        public final static Property max = new Property(11, String.class, "max", false, "MAX");
        public final static Property init = new Property(12, String.class, "init", false, "INIT");
        /**
         * PANEL_ID is nullable but indexed both alone and together with MESSAGE_ID, so queries on
         * either column or on both can use an index.
         */
        public final static Property panelId = new Property(13, String.class, "panelId", false, "PANEL_ID");
    }

    ;


    public MessageActionDao(DaoConfig config) {
        super(config);
    }

    /**
     * Both constructors only pass their arguments to AbstractDao, which takes the table and column
     * setup from config.
     */
    public MessageActionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the same prefix goes on the table and on every index, so calling
        // this on an existing schema does nothing. With false, SQLite fails on the first object
        // that already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, an insert with no bound id lets SQLite
        // choose an id larger than any used before in this table; updateKeyAfterInsert then stores
        // that id in the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_ACTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" TEXT NOT NULL ," + // 1: messageId
                "\"TYPE\" TEXT NOT NULL ," + // 2: type
                "\"MODE\" TEXT," + // 3: mode
                "\"LABEL\" TEXT NOT NULL ," + // 4: label
                "\"VALUE\" TEXT NOT NULL ," + // 5: value
                "\"STYLE\" TEXT NOT NULL ," + // 6: style
                "\"HINT\" TEXT," + // 7: hint
                "\"TOKEN\" TEXT," + // 8: token
                "\"DATA\" TEXT," + // 9: data
                "\"MIN\" TEXT," + // 10: min
                "\"MAX\" TEXT," + // 11: max
                "\"INIT\" TEXT," + // 12: init
                "\"PANEL_ID\" TEXT);"); // 13: panelId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_ACTION_MESSAGE_ID ON \"MESSAGE_ACTION\"" +
                " (\"MESSAGE_ID\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_ACTION_PANEL_ID ON \"MESSAGE_ACTION\"" +
                " (\"PANEL_ID\" ASC);");
        // SQLite can use a leftmost prefix of an index, so this composite index also serves
        // lookups on MESSAGE_ID alone. The separate PANEL_ID index covers lookups by panel with no
        // message id.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_ACTION_MESSAGE_ID_PANEL_ID ON \"MESSAGE_ACTION\"" +
                " (\"MESSAGE_ID\" ASC,\"PANEL_ID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also drops the three indexes created above. With ifExists false,
        // SQLite raises an error if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_ACTION\"";
        db.execSQL(sql);
    }

    /**
     * Binds an entity into a greenDAO DatabaseStatement. The SQLiteStatement overload below does
     * the same for Android's native statement, and AbstractDao calls whichever fits the wrapped
     * database, so the two bodies must stay identical.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactCard entity) {
        // Clearing first sets every parameter to NULL, so the nullable fields skipped below are
        // stored as NULL rather than keeping a value from the statement's previous use.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, which lets the AUTOINCREMENT key supply the id on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // messageId and type are bound without a null check, matching their NOT NULL columns, so
        // the entity must supply them before an insert or update.
        stmt.bindString(2, entity.getMessageId());
        stmt.bindString(3, entity.getType());

        // Each nullable field is bound only when present. For example, a card whose mode is null
        // leaves parameter 4 NULL after clearBindings.
        String mode = entity.getMode();
        if (mode != null) {
            stmt.bindString(4, mode);
        }
        // label, value and style follow the same rule as messageId: they must be non-null.
        stmt.bindString(5, entity.getLabel());
        stmt.bindString(6, entity.getValue());
        stmt.bindString(7, entity.getStyle());

        String hint = entity.getHint();
        if (hint != null) {
            stmt.bindString(8, hint);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(9, token);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(10, data);
        }

        String min = entity.getMin();
        if (min != null) {
            stmt.bindString(11, min);
        }

        String max = entity.getMax();
        if (max != null) {
            stmt.bindString(12, max);
        }

        String init = entity.getInit();
        if (init != null) {
            stmt.bindString(13, init);
        }

        String panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindString(14, panelId);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload above, column for column.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactCard entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMessageId());
        stmt.bindString(3, entity.getType());

        String mode = entity.getMode();
        if (mode != null) {
            stmt.bindString(4, mode);
        }
        stmt.bindString(5, entity.getLabel());
        stmt.bindString(6, entity.getValue());
        stmt.bindString(7, entity.getStyle());

        String hint = entity.getHint();
        if (hint != null) {
            stmt.bindString(8, hint);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(9, token);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(10, data);
        }

        String min = entity.getMin();
        if (min != null) {
            stmt.bindString(11, min);
        }

        String max = entity.getMax();
        if (max != null) {
            stmt.bindString(12, max);
        }

        String init = entity.getInit();
        if (init != null) {
            stmt.bindString(13, init);
        }

        String panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindString(14, panelId);
        }
    }

    /**
     * offset is the cursor column where this entity's columns begin, and the key is the first of
     * them. A NULL there gives a null key rather than the 0 that getLong would return.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ContactCard readEntity(Cursor cursor, int offset) {
        // Column offset+n holds property n; for example, with offset 0 the label is read from
        // column 4 and panelId from column 13. Nullable columns go through isNull so that NULL
        // becomes a Java null, which matters most for the id, where getLong on NULL would give 0.
        ContactCard entity = new ContactCard( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // messageId
                cursor.getString(offset + 2), // type
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mode
                cursor.getString(offset + 4), // label
                cursor.getString(offset + 5), // value
                cursor.getString(offset + 6), // style
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // hint
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // token
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // data
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // min
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // max
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // init
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // panelId
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ContactCard entity, int offset) {
        // Fills an existing ContactCard from the row instead of creating one. It overwrites every
        // field, including setting nullable ones back to null when their column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.getString(offset + 1));
        entity.setType(cursor.getString(offset + 2));
        entity.setMode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLabel(cursor.getString(offset + 4));
        entity.setValue(cursor.getString(offset + 5));
        entity.setStyle(cursor.getString(offset + 6));
        entity.setHint(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setToken(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setData(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMin(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMax(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setInit(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPanelId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(ContactCard entity, long rowId) {
        // After an insert, the row id SQLite assigned becomes the entity's id, so later updates
        // and deletes through this DAO can find the row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(ContactCard entity) {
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
    public boolean hasKey(ContactCard entity) {
        // Requires a non-null entity, unlike getKey, which accepts null. An entity with a null id
        // counts as having no key.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that it may write into ContactCard instances, such as
        // setting the id through updateKeyAfterInsert.
        return true;
    }

}
