/*
 * Maps SubjectMember objects to rows of SUBJECT_USER through greenDAO's AbstractDao, with a Long
 * id generated by AUTOINCREMENT and written back after insert. Each row holds a user JID, name and
 * kana, organization details, the subject row id in SUBJECT_OID and a bot flag stored as 0 or 1.
 * createTable adds an index on JID and a composite index on SUBJECT_OID then JID, covering lookups
 * by user and by member within a subject. The bindValues pair, the readEntity pair and createTable
 * share one nine-column order.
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
 * DAO for table "SUBJECT_USER".
*/
public class SubjectUserDao extends AbstractDao<SubjectMember, Long> {

    public static final String TABLENAME = "SUBJECT_USER";

    /**
     * Properties of entity SubjectMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The constant is UserJid but its column is JID, so queries should use this Property
         * rather than a literal column name.
         */
        public final static Property UserJid = new Property(1, String.class, "jid", false, "JID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Kana = new Property(3, String.class, "kana", false, "KANA");
        public final static Property OrganizationId = new Property(4, String.class, "organizationId", false, "ORGANIZATION_ID");
        public final static Property OrganizationName = new Property(5, String.class, "organizationName", false, "ORGANIZATION_NAME");
        public final static Property OrganizationTitle = new Property(6, String.class, "organizationTitle", false, "ORGANIZATION_TITLE");
        /**
         * SUBJECT_OID holds the subject's row id as a plain long. The schema declares no foreign
         * key, so the database does not check that the subject exists.
         */
        public final static Property SubjectRowId = new Property(7, long.class, "subjectOid", false, "SUBJECT_OID");
        public final static Property IsBot = new Property(8, boolean.class, "isBot", false, "IS_BOT");
    }


    public SubjectUserDao(DaoConfig config) {
        super(config);
    }
    
    public SubjectUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // JID, NAME, KANA, ORGANIZATION_ID, SUBJECT_OID and IS_BOT are NOT NULL; only _id and the
        // two organization text columns may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"SUBJECT_USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL ," + // 1: jid
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"KANA\" TEXT NOT NULL ," + // 3: kana
                "\"ORGANIZATION_ID\" TEXT NOT NULL ," + // 4: organizationId
                "\"ORGANIZATION_NAME\" TEXT," + // 5: organizationName
                "\"ORGANIZATION_TITLE\" TEXT," + // 6: organizationTitle
                "\"SUBJECT_OID\" INTEGER NOT NULL ," + // 7: subjectOid
                "\"IS_BOT\" INTEGER NOT NULL );"); // 8: isBot
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBJECT_USER_JID ON \"SUBJECT_USER\"" +
                " (\"JID\");");
        // Column order matters here. This index serves filters on SUBJECT_OID alone or on
        // SUBJECT_OID with JID, but not on JID alone, which the separate JID index covers.
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBJECT_USER_SUBJECT_OID_JID ON \"SUBJECT_USER\"" +
                " (\"SUBJECT_OID\",\"JID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBJECT_USER\"";
        db.execSQL(sql);
    }

    /**
     * Binds positions 1 to 9. The four NOT NULL strings are bound without checks, so each must be
     * set before saving; id and the two organization texts are bound only when present.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SubjectMember entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getUserJid());
        stmt.bindString(3, entity.getName());
        stmt.bindString(4, entity.getKana());
        stmt.bindString(5, entity.getOrganizationId());
 
        // A null organization name or title is skipped, so it stays NULL from clearBindings.
        String organizationName = entity.getOrganizationName();
        if (organizationName != null) {
            stmt.bindString(6, organizationName);
        }
 
        String organizationTitle = entity.getOrganizationTitle();
        if (organizationTitle != null) {
            stmt.bindString(7, organizationTitle);
        }
        // The subject row id and the bot flag (1 or 0) are always bound; an unset subject row id
        // is stored as 0.
        stmt.bindLong(8, entity.getSubjectRowId());
        stmt.bindLong(9, entity.isBot() ? 1L: 0L);
    }

    /**
     * Same nine bindings, for the platform SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SubjectMember entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getUserJid());
        stmt.bindString(3, entity.getName());
        stmt.bindString(4, entity.getKana());
        stmt.bindString(5, entity.getOrganizationId());
 
        String organizationName = entity.getOrganizationName();
        if (organizationName != null) {
            stmt.bindString(6, organizationName);
        }
 
        String organizationTitle = entity.getOrganizationTitle();
        if (organizationTitle != null) {
            stmt.bindString(7, organizationTitle);
        }
        stmt.bindLong(8, entity.getSubjectRowId());
        stmt.bindLong(9, entity.isBot() ? 1L: 0L);
    }

    /**
     * Reads _id at offset and returns null for a NULL value.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * isNull checks guard only _id and the two organization texts, matching the schema's nullable
     * columns. IS_BOT is true for any non-zero value.
     */
    @Override
    public SubjectMember readEntity(Cursor cursor, int offset) {
        SubjectMember entity = new SubjectMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // jid
            cursor.getString(offset + 2), // name
            cursor.getString(offset + 3), // kana
            cursor.getString(offset + 4), // organizationId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // organizationName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // organizationTitle
            cursor.getLong(offset + 7), // subjectOid
            cursor.getShort(offset + 8) != 0 // isBot
        );
        return entity;
    }
     
    /**
     * Fills an existing member through its setters in the constructor's column order.
     */
    @Override
    public void readEntity(Cursor cursor, SubjectMember entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserJid(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setKana(cursor.getString(offset + 3));
        entity.setOrganizationId(cursor.getString(offset + 4));
        entity.setOrganizationName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setOrganizationTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSubjectRowId(cursor.getLong(offset + 7));
        entity.setBot(cursor.getShort(offset + 8) != 0);
     }
    
    /**
     * Writes the inserted row id into the entity's id and returns it, so the same object can then
     * be updated or deleted by key.
     */
    @Override
    protected final Long updateKeyAfterInsert(SubjectMember entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SubjectMember entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Requires a non-null entity and reports whether an id has been assigned.
     */
    @Override
    public boolean hasKey(SubjectMember entity) {
        return entity.getId() != null;
    }

    /**
     * Lets the base class write keys and reloaded values into existing instances.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
