/*
 * Maps GroupRelation rows, each pairing a group id with a contact id, to and from the
 * GROUP_RELATION table through greenDAO's AbstractDao. Writes go through bindValues, reads through
 * readEntity, and inserts copy the generated row id back through updateKeyAfterInsert. The
 * deep-load path builds one SELECT that left-joins GROUP_DATA and CONTACT, and loadCurrentDeep
 * then splits each cursor row into the relation and its two joined objects. The deep methods read
 * the daoSession passed to the two-argument constructor, so a DAO built from the config alone
 * cannot run them.
 */
package com.pelsatix.messenger.dao;

import java.util.List;
import java.util.ArrayList;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.SqlUtils;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "GROUP_RELATION".
*/
public class GroupRelationDao extends AbstractDao<GroupRelation, Long> {

    public static final String TABLENAME = "GROUP_RELATION";

    /**
     * Properties of entity GroupRelation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 match the column order in createTable and the cursor offsets used by
         * readEntity; only Id is marked as the primary key, mapped to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupOid = new Property(1, long.class, "groupOid", false, "GROUP_OID");
        public final static Property ContactOid = new Property(2, long.class, "contactOid", false, "CONTACT_OID");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity, getSelectDeep and
     * loadCurrentDeep all read it.
     */
    private DaoSession daoSession;


    public GroupRelationDao(DaoConfig config) {
        super(config);
    }
    
    public GroupRelationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes on the table and on all three indexes, so a repeated call with
        // ifNotExists true leaves the schema as it is instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_RELATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"GROUP_OID\" INTEGER NOT NULL ," + // 1: groupOid
                "\"CONTACT_OID\" INTEGER NOT NULL );"); // 2: contactOid
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_GROUP_RELATION_GROUP_OID ON \"GROUP_RELATION\"" +
                " (\"GROUP_OID\");");
        // Each foreign id column gets its own index, so a WHERE on GROUP_OID alone or on
        // CONTACT_OID alone can use an index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GROUP_RELATION_CONTACT_OID ON \"GROUP_RELATION\"" +
                " (\"CONTACT_OID\");");
        // This composite index serves filters on both ids together; it is not declared UNIQUE, so
        // the same group and contact pair can be stored more than once.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GROUP_RELATION_GROUP_OID_CONTACT_OID ON \"GROUP_RELATION\"" +
                " (\"GROUP_OID\",\"CONTACT_OID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops the table's indexes together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_RELATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupRelation entity) {
        // Clearing first resets every slot to NULL, so if the statement was used before, an entity
        // without an id leaves slot 1 NULL and AUTOINCREMENT assigns a fresh row id instead of
        // reusing an earlier entity's key.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Slots 2 and 3 follow the column order GROUP_OID, then CONTACT_OID.
        stmt.bindLong(2, entity.getGroupOid());
        stmt.bindLong(3, entity.getContactOid());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupRelation entity) {
        // Same binding as the DatabaseStatement overload, for the plain Android statement type;
        // both must change together when columns change.
        stmt.clearBindings();
 
        Long id = entity.getOid();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroupOid());
        stmt.bindLong(3, entity.getContactOid());
    }

    @Override
    protected final void attachEntity(GroupRelation entity) {
        // The base class registers the entity first, and only then is this DAO's session handed to
        // it.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset + 0; a NULL _id reads as a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GroupRelation readEntity(Cursor cursor, int offset) {
        // Columns are read at offset, offset + 1 and offset + 2, so offset must point at this
        // table's first column, as loadCurrentDeep does by passing 0.
        GroupRelation entity = new GroupRelation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // groupOid
            cursor.getLong(offset + 2) // contactOid
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GroupRelation entity, int offset) {
        // Refreshes an existing instance in place, using the same column layout as the constructor
        // form.
        entity.setOid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupOid(cursor.getLong(offset + 1));
        entity.setContactOid(cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(GroupRelation entity, long rowId) {
        // The SQLite row id becomes the entity's oid; for example, an insert returning 42 makes
        // getOid and getKey both give 42.
        entity.setOid(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GroupRelation entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getOid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupRelation entity) {
        // Unlike getKey, this dereferences entity, so a null argument throws NullPointerException.
        return entity.getOid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Deep SELECT text, built once on first use by getSelectDeep and reused after that.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The column order T, then T0, then T1 fixes the cursor layout that loadCurrentDeep
            // reads by offset.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getContactDao().getAllColumns());
            builder.append(" FROM GROUP_RELATION T");
            builder.append(" LEFT JOIN GROUP_DATA T0 ON T.\"GROUP_OID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN CONTACT T1 ON T.\"CONTACT_OID\"=T1.\"_id\"");
            // The trailing space lets loadDeep and queryDeep append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected GroupRelation loadCurrentDeep(Cursor cursor, boolean lock) {
        // The relation's own columns start at 0; lock is passed on unchanged to loadCurrent.
        GroupRelation entity = loadCurrent(cursor, 0, lock);
        // Worked example: the relation has 3 columns, so the group's columns start at 3; if
        // GroupDao has 4 columns, the contact's columns start at 3 + 4 = 7.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
         // When loadCurrentOther returns null, as for a LEFT JOIN row with no match, the setter is
         // skipped and the relation is returned without that object.
         if(group != null) {
            entity.setGroup(group);
        }
        offset += daoSession.getGroupDao().getAllColumns().length;

        Session contact = loadCurrentOther(daoSession.getContactDao(), cursor, offset);
         if(contact != null) {
            entity.setContact(contact);
        }

        return entity;    
    }

    public GroupRelation loadDeep(Long key) {
        // Loading by key this way needs a primary key of exactly one column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality on T's primary key column with a ? placeholder, which is filled from
        // keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null and more than one row throws; in every case the finally block
            // closes the cursor.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ImageTO objects. */
    public List<GroupRelation> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<GroupRelation> list = new ArrayList<GroupRelation>(count);
        
        if (cursor.moveToFirst()) {
            // When an identity scope exists, it is locked once for the whole batch and sized for
            // count entries, which is why each row is loaded with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally keeps an exception on one row from leaving the scope
                // locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor returns an empty list and never touches the identity scope.
        return list;
    }
    
    /**
     * The cursor is closed even when reading fails.
     */
    protected List<GroupRelation> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<GroupRelation> queryDeep(String where, String... selectionArg) {
        // where is appended after getSelectDeep's trailing space, so it must carry its own WHERE
        // keyword and use the T, T0 and T1 aliases; the selectionArg values fill its ?
        // placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
