/*
 * Stores Announcement objects in the SEARCH_HISTORY table, which has no primary key column, so the
 * DAO's key type is Void and every key method returns null or false. bindValues writes the title
 * and body into KEYWORD and TYPE and the optional date into SEARCH_DATE, and both readEntity
 * methods read the same three columns back. A unique index on KEYWORD and TYPE keeps the table
 * from holding duplicate pairs.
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

public class SearchHistoryDao extends AbstractDao<Announcement, Void> {

    public static final String TABLENAME = "SEARCH_HISTORY";

    /**
     * Properties of entity SearchHistory.<br/> Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * None of the three properties is a primary key; ordinals 0 to 2 match the column order in
         * createTable.
         */
        public final static Property keyword    = new Property(0, String.class, "keyword", false, "KEYWORD");
        public final static Property type       = new Property(1, String.class, "type", false, "TYPE");
        public final static Property searchDate = new Property(2, Date.class, "searchDate", false, "SEARCH_DATE");
    }

    public SearchHistoryDao(DaoConfig config) {
        super(config);
    }

    public SearchHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";

        // Because of the unique index, a plain insert of a pair that is already stored fails with
        // a constraint error, while an insert-or-replace swaps in the new row, for example one
        // with a newer SEARCH_DATE.
        db.execSQL("CREATE TABLE " + constraint + "\"SEARCH_HISTORY\" (" +
                "\"KEYWORD\" TEXT NOT NULL ," + // 0: keyword
                "\"TYPE\" TEXT NOT NULL ," +    // 1: type
                "\"SEARCH_DATE\" INTEGER);");   // 2: searchDate

        // Add Unique Constraints
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_SEARCH_HISTORY_KEYWORD_TYPE ON \"SEARCH_HISTORY\" (\"KEYWORD\" ASC,\"TYPE\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Announcement entity) {
        // Positions start at 1 because there is no _id; clearing matters because SEARCH_DATE is
        // bound only when set, and without clearing a null date would keep the previous entity's
        // value.
        stmt.clearBindings();

        stmt.bindString(1, entity.getTitle());
        stmt.bindString(2, entity.getBody());

        // A null date leaves SEARCH_DATE NULL; otherwise it is stored as epoch milliseconds and
        // read back with new Date(long).
        Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(3, createdAt.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Announcement entity) {
        // Must bind exactly as the DatabaseStatement overload above does, since either may run.
        stmt.clearBindings();

        stmt.bindString(1, entity.getTitle());
        stmt.bindString(2, entity.getBody());

        Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(3, createdAt.getTime());
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With no key column there is nothing to read, so entities loaded here carry no key.
        return null;
    }

    @Override
    public Announcement readEntity(Cursor cursor, int offset) {
        return new Announcement(
                cursor.getString(offset + 0),
                cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
    }

    @Override
    public void readEntity(Cursor cursor, Announcement entity, int offset) {
        entity.setTitle(cursor.getString(offset + 0));
        entity.setBody(cursor.getString(offset + 1));
        entity.setCreatedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
    }

    @Override
    public Void getKey(Announcement entity) {
        return null;
    }

    @Override
    protected final Void updateKeyAfterInsert(Announcement entity, long rowId) {
        // The row id SQLite returns for the insert is dropped, since the entity has no field to
        // hold it.
        return null;
    }

    @Override
    public boolean hasKey(Announcement entity) {
        // Always false, as no Announcement handled here can carry a key.
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
