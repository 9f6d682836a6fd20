/*
 * Stores ForbiddenWord objects in the FORBIDDEN_WORD table through greenDAO's AbstractDao, and
 * serves the to-many list of words that belong to one message policy. Each row holds an optional
 * MESSAGE_POLICY_ID, which links a word to its policy, and a required VALUE, which holds the
 * word's name. bindValues and readEntity move these columns by position, and updateKeyAfterInsert
 * gives a newly inserted word its generated id. _queryMessagePolicy_ForbiddenWords builds its
 * query once, caches it on this DAO for all threads, and gives each thread its own copy when it
 * runs.
 */
package com.pelsatix.messenger.dao;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "FORBIDDEN_WORD".
*/
public class ForbiddenWordDao extends AbstractDao<ForbiddenWord, Long> {

    /**
     * Matches the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "FORBIDDEN_WORD";

    /**
     * Properties of entity ForbiddenWord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is "_id". Ordinals match the cursor offsets in readEntity and are one below
         * the bind indexes in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Filters the to-many query. A word with a null value here belongs to no policy.
         */
        public final static Property MessagePolicyId = new Property(1, Long.class, "messagePolicyId", false, "MESSAGE_POLICY_ID");
        /**
         * VALUE is written from the entity's name and read back into name.
         */
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
    }

    /**
     * Built lazily on first use and then reused by every later call and every thread.
     */
    private Query<ForbiddenWord> messagePolicy_ForbiddenWordsQuery;

    public ForbiddenWordDao(DaoConfig config) {
        super(config);
    }
    
    public ForbiddenWordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adds IF NOT EXISTS only when requested, so repeated setup on an existing database does
        // not throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MESSAGE_POLICY_ID is the only column without NOT NULL, which is why the bind code and
        // read code null-check it while VALUE is read directly.
        db.execSQL("CREATE TABLE " + constraint + "\"FORBIDDEN_WORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_POLICY_ID\" INTEGER," + // 1: messagePolicyId
                "\"VALUE\" TEXT NOT NULL );"); // 2: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS makes dropping a missing table a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FORBIDDEN_WORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ForbiddenWord entity) {
        // Clears the previous entity's values so that skipped slots are NULL. Without this, a word
        // with no policy could keep the last word's policy id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // A null policy id leaves slot 2 unbound, so the row stores NULL.
        Long messagePolicyId = entity.getMessagePolicyId();
        if (messagePolicyId != null) {
            stmt.bindLong(2, messagePolicyId);
        }
        // name is bound without a check, so it must be set before saving, because VALUE rejects
        // NULL.
        stmt.bindString(3, entity.getName());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ForbiddenWord entity) {
        // Mirror of the DatabaseStatement overload for Android's SQLiteStatement, so both
        // overloads must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long messagePolicyId = entity.getMessagePolicyId();
        if (messagePolicyId != null) {
            stmt.bindLong(2, messagePolicyId);
        }
        stmt.bindString(3, entity.getName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns start. For example, offset 2 reads the key from
        // column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ForbiddenWord readEntity(Cursor cursor, int offset) {
        // Maps SQL NULL to a null Long for both the id and the policy id. VALUE is read as is
        // because it is NOT NULL.
        ForbiddenWord entity = new ForbiddenWord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // messagePolicyId
            cursor.getString(offset + 2) // value
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ForbiddenWord entity, int offset) {
        // Fills an existing instance in place, with the same null handling as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessagePolicyId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ForbiddenWord entity, long rowId) {
        // Copies the row id SQLite assigned into the entity. For example, row 5 makes getId return
        // 5.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ForbiddenWord entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ForbiddenWord entity) {
        // Calls getId directly, so the entity must be non-null. A null id means the word has no
        // key yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets the base class write keys and refreshed values into ForbiddenWord instances.
        return true;
    }
    
    /** Internal query to resolve the "forbiddenWords" to-many relationship of MessagePolicy. */
    public List<ForbiddenWord> _queryMessagePolicy_ForbiddenWords(Long id) {
        // The lock ensures only one thread builds and stores the shared query. Later callers find
        // it already set.
        synchronized (this) {
            if (messagePolicy_ForbiddenWordsQuery == null) {
                QueryBuilder<ForbiddenWord> queryBuilder = queryBuilder();
                // The null is a placeholder parameter, which setParameter(0, id) replaces on each
                // call.
                queryBuilder.where(Properties.MessagePolicyId.eq(null));
                messagePolicy_ForbiddenWordsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy tied to this thread, so setting the parameter here does
        // not disturb another thread running the same query.
        Query<ForbiddenWord> query = messagePolicy_ForbiddenWordsQuery.forCurrentThread();
        query.setParameter(0, id);
        // Returns every word whose MESSAGE_POLICY_ID equals id, or an empty list when none match.
        return query.list();
    }

}
