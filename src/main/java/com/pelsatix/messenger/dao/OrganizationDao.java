/*
 * Persists Device entities in the ORGANIZATION table through greenDAO, mapping getName to
 * ORGANIZATION_ID, getToken to NAME, getEnabled to IS_PUBLIC, getLabel to PARENT_ID and
 * getPriority to SORT_KEY. createTable defines the schema, the bindValues overloads write an
 * entity into statement parameters 1 to 6, and the readEntity overloads read columns offset+0 to
 * offset+5 back into a Device. ORGANIZATION_ID, NAME and SORT_KEY are NOT NULL and are bound and
 * read without null checks, while IS_PUBLIC and PARENT_ID are nullable and are skipped or read as
 * null when absent.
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
 * DAO for table "ORGANIZATION".
*/
public class OrganizationDao extends AbstractDao<Device, Long> {

    public static final String TABLENAME = "ORGANIZATION";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OrganizationId = new Property(1, String.class, "organizationId", false, "ORGANIZATION_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * IS_PUBLIC is nullable, so its Java type is the boxed Boolean and a missing value stays
         * null instead of turning into false.
         */
        public final static Property IsPublic = new Property(3, Boolean.class, "isPublic", false, "IS_PUBLIC");
        public final static Property ParentId = new Property(4, String.class, "parentId", false, "PARENT_ID");
        /**
         * SORT_KEY uses the primitive int type, matching its NOT NULL column.
         */
        public final static Property SortKey = new Property(5, int.class, "sortKey", false, "SORT_KEY");
    }


    public OrganizationDao(DaoConfig config) {
        super(config);
    }
    
    public OrganizationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ORGANIZATION_ID is NOT NULL UNIQUE: SQLite rejects an insert that leaves it NULL or
        // repeats a value already stored in another row.
        db.execSQL("CREATE TABLE " + constraint + "\"ORGANIZATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORGANIZATION_ID\" TEXT NOT NULL UNIQUE ," + // 1: organizationId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"IS_PUBLIC\" INTEGER," + // 3: isPublic
                "\"PARENT_ID\" TEXT," + // 4: parentId
                "\"SORT_KEY\" INTEGER NOT NULL );"); // 5: sortKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ORGANIZATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Device entity) {
        // Old bindings are cleared so that skipped nullable parameters are written as NULL, not as
        // a previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameters 2 and 3 fill the NOT NULL columns ORGANIZATION_ID and NAME with no null
        // check, so getName and getToken must return non-null values; Android's
        // SQLiteStatement.bindString throws IllegalArgumentException for null.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getToken());
 
        Boolean isPublic = entity.getEnabled();
        if (isPublic != null) {
            // True binds 1L and false 0L; a null getEnabled leaves parameter 4 unbound, so
            // IS_PUBLIC is stored as NULL.
            stmt.bindLong(4, isPublic ? 1L: 0L);
        }
 
        String parentId = entity.getLabel();
        if (parentId != null) {
            stmt.bindString(5, parentId);
        }
        // getPriority is bound on every write; an int such as 5 widens to 5L.
        stmt.bindLong(6, entity.getPriority());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Device entity) {
        // Mirrors the DatabaseStatement overload; both must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getToken());
 
        Boolean isPublic = entity.getEnabled();
        if (isPublic != null) {
            stmt.bindLong(4, isPublic ? 1L: 0L);
        }
 
        String parentId = entity.getLabel();
        if (parentId != null) {
            stmt.bindString(5, parentId);
        }
        stmt.bindLong(6, entity.getPriority());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Device readEntity(Cursor cursor, int offset) {
        // Offsets 1, 2 and 5 are read without isNull because their columns are NOT NULL. IS_PUBLIC
        // becomes null for NULL, false for 0 and true for 1 or any other nonzero value.
        Device entity = new Device( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // organizationId
            cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isPublic
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // parentId
            cursor.getInt(offset + 5) // sortKey
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        // Uses the same column order as the constructor call above: column 1 into setName, 2 into
        // setToken, 3 into setEnabled, 4 into setLabel, 5 into setPriority.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setToken(cursor.getString(offset + 2));
        entity.setEnabled(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setLabel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPriority(cursor.getInt(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Device entity, long rowId) {
        // Stores the generated row id on the entity so later updates and deletes address its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Device entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Device entity) {
        // Expects a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
