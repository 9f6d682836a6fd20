/*
 * Maps Document entities to rows of the URL_METADATA table through greenDAO's AbstractDao, keyed
 * by a text URL. bindValues copies Document getters into the eight columns by position for writes.
 * readKey and the two readEntity methods turn cursor columns at a given offset back into a
 * Document. The Properties indexes, the column order in createTable, the 1-based bind positions
 * and the 0-based cursor offsets must stay aligned, so a column change has to be made in each of
 * them. The key is the URL the entity carries, so the database assigns no key on insert.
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
 * DAO for table "URL_METADATA".
*/
public class UrlMetadataDao extends AbstractDao<Document, String> {

    public static final String TABLENAME = "URL_METADATA";

    /**
     * Properties of entity Document.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 is the URL primary key. Each Property index equals its cursor offset in
         * readEntity and is one less than its bind position in bindValues.
         */
        public final static Property Url = new Property(0, String.class, "url", true, "URL");
        public final static Property contentType = new Property(1, String.class, "contentType", false, "CONTENT_TYPE");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property SiteName = new Property(4, String.class, "siteName", false, "SITE_NAME");
        public final static Property Image = new Property(5, byte[].class, "image", false, "IMAGE");
        public final static Property Favicon = new Property(6, byte[].class, "favicon", false, "FAVICON");
        /**
         * A Date kept in an INTEGER column as milliseconds since the epoch: Date.getTime() when
         * writing, new Date(long) when reading.
         */
        public final static Property LastAccessDate = new Property(7, java.util.Date.class, "lastAccessDate", false, "LAST_ACCESS_DATE");
    }


    public UrlMetadataDao(DaoConfig config) {
        super(config);
    }
    
    public UrlMetadataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true this becomes CREATE TABLE IF NOT EXISTS "URL_METADATA" (...), so
        // calling it on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only URL and LAST_ACCESS_DATE are NOT NULL. Every other column may hold NULL, which is
        // why bindValues skips null fields and readEntity checks isNull for them.
        db.execSQL("CREATE TABLE " + constraint + "\"URL_METADATA\" (" + //
                "\"URL\" TEXT PRIMARY KEY NOT NULL ," + // 0: url
                "\"CONTENT_TYPE\" TEXT," + // 1: contentType
                "\"TITLE\" TEXT," + // 2: title
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"SITE_NAME\" TEXT," + // 4: siteName
                "\"IMAGE\" BLOB," + // 5: image
                "\"FAVICON\" BLOB," + // 6: favicon
                "\"LAST_ACCESS_DATE\" INTEGER NOT NULL );"); // 7: lastAccessDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"URL_METADATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Document entity) {
        // Clearing first makes every field skipped below go in as NULL, rather than keeping a
        // value bound for an earlier entity on the same statement.
        stmt.clearBindings();
 
        // The getters feed columns by position: getUid to URL, getTitle to CONTENT_TYPE, getAuthor
        // to TITLE, getSummary to DESCRIPTION, getLanguage to SITE_NAME, getThumbnail to IMAGE and
        // getContent to FAVICON.
        String url = entity.getUid();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String contentType = entity.getTitle();
        if (contentType != null) {
            stmt.bindString(2, contentType);
        }
 
        String title = entity.getAuthor();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String description = entity.getSummary();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String siteName = entity.getLanguage();
        if (siteName != null) {
            stmt.bindString(5, siteName);
        }
 
        byte[] image = entity.getThumbnail();
        if (image != null) {
            stmt.bindBlob(6, image);
        }
 
        byte[] favicon = entity.getContent();
        if (favicon != null) {
            stmt.bindBlob(7, favicon);
        }
        // There is no null check here, so getUpdatedAt() must return a Date to match the NOT NULL
        // column; a null throws a NullPointerException on getTime() before the statement runs.
        stmt.bindLong(8, entity.getUpdatedAt().getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Document entity) {
        // Same bindings as the DatabaseStatement overload, for the SQLiteStatement path. A change
        // to one must be repeated in the other.
        stmt.clearBindings();
 
        String url = entity.getUid();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String contentType = entity.getTitle();
        if (contentType != null) {
            stmt.bindString(2, contentType);
        }
 
        String title = entity.getAuthor();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String description = entity.getSummary();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String siteName = entity.getLanguage();
        if (siteName != null) {
            stmt.bindString(5, siteName);
        }
 
        byte[] image = entity.getThumbnail();
        if (image != null) {
            stmt.bindBlob(6, image);
        }
 
        byte[] favicon = entity.getContent();
        if (favicon != null) {
            stmt.bindBlob(7, favicon);
        }
        stmt.bindLong(8, entity.getUpdatedAt().getTime());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a plain query on this
        // table; the key is the first of those columns.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Document readEntity(Cursor cursor, int offset) {
        // Reads the eight columns from offset onward; with offset 3, url comes from column 3 and
        // lastAccessDate from column 10. Nullable columns are checked with isNull so that a NULL
        // becomes null.
        Document entity = new Document( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // url
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contentType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // siteName
            cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5), // image
            cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6), // favicon
            new java.util.Date(cursor.getLong(offset + 7)) // lastAccessDate
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Document entity, int offset) {
        // Refreshes an existing Document in place, using the same column order that bindValues
        // uses for writing, so a write followed by this read gives back the same values.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAuthor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSummary(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLanguage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setThumbnail(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
        entity.setContent(cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6));
        // LAST_ACCESS_DATE is NOT NULL, so it is read without an isNull check.
        entity.setUpdatedAt(new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Document entity, long rowId) {
        // The key is the URL the entity already carries, so the rowId SQLite returns is not used.
        return entity.getUid();
    }
    
    @Override
    public String getKey(Document entity) {
        // A null entity gives a null key here, whereas hasKey below calls getUid on the entity
        // directly and needs a non-null one.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Document entity) {
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
