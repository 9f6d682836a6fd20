/*
 * Maps CarouselPanelRecord objects to the CAROUSEL_PANEL table, whose key is a Long row id. When
 * an entity's id is null it is left unbound, so the column stays NULL after clearBindings. The
 * AUTOINCREMENT primary key then gives the row a new id, which updateKeyAfterInsert stores back on
 * the entity. The ordinals in Properties, the column order in createTable, the bind indices and
 * the cursor offsets all follow the same seven-column order and must change together.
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
 * DAO for table "CAROUSEL_PANEL".
*/
public class CarouselPanelDao extends AbstractDao<CarouselPanelRecord, Long> {

    public static final String TABLENAME = "CAROUSEL_PANEL";

    /**
     * Properties of entity CarouselPanelRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The id field maps to the column named _id, the only column not named in upper case.
         * Ordinal 0 means it is bound at index 1 and read at offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property PanelId = new Property(2, String.class, "panelId", false, "PANEL_ID");
        public final static Property Body = new Property(3, String.class, "body", false, "BODY");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property ImageUrl = new Property(5, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property Title = new Property(6, String.class, "title", false, "TITLE");
    }


    public CarouselPanelDao(DaoConfig config) {
        super(config);
    }
    
    public CarouselPanelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The prefix applies to both the table and the MESSAGE_ID index, so with ifNotExists false
        // a second call fails on whichever already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, AUTOINCREMENT stops ids of deleted rows from being reused, so each new row
        // gets an id above any used before.
        db.execSQL("CREATE TABLE " + constraint + "\"CAROUSEL_PANEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" TEXT NOT NULL ," + // 1: messageId
                "\"PANEL_ID\" TEXT NOT NULL ," + // 2: panelId
                "\"BODY\" TEXT NOT NULL ," + // 3: body
                "\"TYPE\" TEXT NOT NULL ," + // 4: type
                "\"IMAGE_URL\" TEXT," + // 5: imageUrl
                "\"TITLE\" TEXT);"); // 6: title
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CAROUSEL_PANEL_MESSAGE_ID ON \"CAROUSEL_PANEL\"" +
                " (\"MESSAGE_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CAROUSEL_PANEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CarouselPanelRecord entity) {
        // Clearing first means an unset id or optional field is bound as NULL rather than left
        // over from the previous entity.
        stmt.clearBindings();
 
        // A null id stays unbound so SQLite assigns one on insert; a set id is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // messageId, panelId, body and type are bound with no null check and must be set before
        // saving.
        stmt.bindString(2, entity.getMessageId());
        stmt.bindString(3, entity.getPanelId());
        stmt.bindString(4, entity.getBody());
        stmt.bindString(5, entity.getType());
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(6, imageUrl);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
    }

    /**
     * This mirrors the overload above for a raw Android statement; keep both in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CarouselPanelRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMessageId());
        stmt.bindString(3, entity.getPanelId());
        stmt.bindString(4, entity.getBody());
        stmt.bindString(5, entity.getType());
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(6, imageUrl);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives a null key instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CarouselPanelRecord readEntity(Cursor cursor, int offset) {
        // The seven columns are read in ordinal order from offset. Only id, imageUrl and title are
        // checked for NULL, matching the nullable columns.
        CarouselPanelRecord entity = new CarouselPanelRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // messageId
            cursor.getString(offset + 2), // panelId
            cursor.getString(offset + 3), // body
            cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // imageUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // title
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CarouselPanelRecord entity, int offset) {
        // Overwrites every field of an existing instance in place, in the same order as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.getString(offset + 1));
        entity.setPanelId(cursor.getString(offset + 2));
        entity.setBody(cursor.getString(offset + 3));
        entity.setType(cursor.getString(offset + 4));
        entity.setImageUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CarouselPanelRecord entity, long rowId) {
        // Writes the SQLite row id onto the entity so later updates and deletes by key reach the
        // row. For example, the first insert into a fresh table sets id to 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CarouselPanelRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CarouselPanelRecord entity) {
        // Unlike CarouselActionDao, a missing key is a normal state here; false means no id has
        // been set or assigned yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true enables the in-place readEntity refresh above.
        return true;
    }
    
}
