/*
 * Stores Credential objects in the REPLY table, keyed by a text primary key supplied by the entity
 * instead of a generated row id. getAlias goes to MESSAGE_ID, getCertPem to JID, getKeyPem to NAME
 * and getIssuer to REF_ID, while the optional getSecret, getSalt, getIv and getAlgorithm go to
 * BODY, FILE_ID, FILE_NAME and MIME_TYPE. Because the key comes from the entity,
 * updateKeyAfterInsert ignores SQLite's row id, getKey and readKey both work on the alias string,
 * and hasKey throws instead of answering.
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
 * DAO for table "REPLY".
 */
public class ReplyDao extends AbstractDao<Credential, String> {

    public static final String TABLENAME = "REPLY";

    /**
     * Properties of entity Credential.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key; it is a String, which matches the DAO's String key
         * type.
         */
        public final static Property messageId = new Property(0, String.class, "messageId", true, "MESSAGE_ID");
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        public final static Property refId = new Property(3, String.class, "refId", false, "REF_ID");
        public final static Property body = new Property(4, String.class, "body", false, "BODY");
        public final static Property fileId = new Property(5, String.class, "fileId", false, "FILE_ID");
        public final static Property fileName = new Property(6, String.class, "fileName", false, "FILE_NAME");
        public final static Property mimeType = new Property(7, String.class, "mimeType", false, "MIME_TYPE");
    }

    public ReplyDao(DaoConfig config) {
        super(config);
    }

    public ReplyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is applied to the MESSAGE_ID index statement, so with ifNotExists true
        // both statements are skipped if their object already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // MESSAGE_ID has no AUTOINCREMENT, so the caller must supply a value, and a plain insert
        // with an alias that is already stored fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"REPLY\" (" +
                "\"MESSAGE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: messageId
                "\"JID\" TEXT NOT NULL ," + // 1: jid
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"REF_ID\" TEXT NOT NULL ," + // 3: refId
                "\"BODY\" TEXT," + // 4: body
                "\"FILE_ID\" TEXT," + // 5: fileId
                "\"FILE_NAME\" TEXT," + // 6: fileName
                "\"MIME_TYPE\" TEXT);"); // 7: mimeType
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_REPLY_MESSAGE_ID" +
                " ON \"REPLY\" (\"MESSAGE_ID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REPLY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Credential entity) {
        // Four parameters may be left unbound, so old bindings are cleared first; each unset
        // optional field is then stored as NULL.
        stmt.clearBindings();

        // The first four values are bound without null checks into NOT NULL columns, so each
        // getter, including the alias that becomes the key, must return non-null.
        stmt.bindString(1, entity.getAlias());
        stmt.bindString(2, entity.getCertPem());
        stmt.bindString(3, entity.getKeyPem());
        stmt.bindString(4, entity.getIssuer());

        // Each optional field is checked on its own; with a secret and an algorithm set and the
        // salt and iv null, BODY and MIME_TYPE are filled while FILE_ID and FILE_NAME stay NULL.
        String secret = entity.getSecret();
        if (secret != null) {
            stmt.bindString(5, secret);
        }

        String salt = entity.getSalt();
        if (salt != null) {
            stmt.bindString(6, salt);
        }

        String iv = entity.getIv();
        if (iv != null) {
            stmt.bindString(7, iv);
        }

        String algorithm = entity.getAlgorithm();
        if (algorithm != null) {
            stmt.bindString(8, algorithm);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload above, for a raw Android SQLiteStatement;
     * both must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Credential entity) {
        stmt.clearBindings();

        stmt.bindString(1, entity.getAlias());
        stmt.bindString(2, entity.getCertPem());
        stmt.bindString(3, entity.getKeyPem());
        stmt.bindString(4, entity.getIssuer());

        String secret = entity.getSecret();
        if (secret != null) {
            stmt.bindString(5, secret);
        }

        String salt = entity.getSalt();
        if (salt != null) {
            stmt.bindString(6, salt);
        }

        String iv = entity.getIv();
        if (iv != null) {
            stmt.bindString(7, iv);
        }

        String algorithm = entity.getAlgorithm();
        if (algorithm != null) {
            stmt.bindString(8, algorithm);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the MESSAGE_ID text at the offset, read without an isNull check because the
        // primary key column is NOT NULL.
        return cursor.getString(offset + 0);
    }

    @Override
    public Credential readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order from the offset; only the last four columns may be
        // NULL, and they are turned into null strings.
        Credential entity = new Credential(
                cursor.getString(offset + 0), // messageId
                cursor.getString(offset + 1), // jid
                cursor.getString(offset + 2), // name
                cursor.getString(offset + 3), // refId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // body
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileId
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileName
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // mimeType
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Credential entity, int offset) {
        // Refreshes an existing instance in place in the same column order as the constructor
        // path, so the two readEntity methods must stay aligned.
        entity.setAlias(cursor.getString(offset + 0));
        entity.setCertPem(cursor.getString(offset + 1));
        entity.setKeyPem(cursor.getString(offset + 2));
        entity.setIssuer(cursor.getString(offset + 3));
        entity.setSecret(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSalt(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIv(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAlgorithm(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final String updateKeyAfterInsert(Credential entity, long rowId) {
        // The rowId is not used because the key is the alias already bound as MESSAGE_ID, so
        // AbstractDao gets the same string it would read back with readKey.
        return entity.getAlias();
    }

    @Override
    public String getKey(Credential entity) {
        if (entity != null) {
            // The alias serves as the key, so this returns the same value stored in MESSAGE_ID; a
            // null entity gives null.
            return entity.getAlias();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Credential entity) {
        // Throws for every entity, null included, because the key here comes from getAlias and is
        // expected to be present rather than generated.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
