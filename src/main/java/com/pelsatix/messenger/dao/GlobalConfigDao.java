/*
 * Maps GlobalConfig2 objects to rows of the GLOBAL_CONFIG SQLite table for greenDAO. Properties
 * fixes the column order, and createTable and dropTable manage the schema. The two bindValues
 * overloads copy an object's fields into statement parameters for writes, and the readEntity
 * methods copy a cursor row back into a new or existing object. After an insert, greenDAO calls
 * updateKeyAfterInsert to store the generated _id on the object, and getKey, hasKey and readKey
 * expose that id. The ordinals, the createTable column list, the bind indexes and the cursor
 * offsets share one order, so any added or moved column must change in all of them together.
 */
package com.pelsatix.messenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GlobalConfigDao extends AbstractDao<GlobalConfig2, Long> {

    /**
     * Table name used, inside double quotes, by createTable and dropTable.
     */
    public static final String TABLENAME = "GLOBAL_CONFIG";
    /**
     * Properties of entity GlobalConfig2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's zero-based position. The same number is the cursor
         * offset added in readEntity, and one more than it is the bind index in bindValues, so
         * talkFetchLimit at 7 is read from offset + 7 and bound at index 8. The fourth argument
         * marks the primary key, here only id, stored in the _id column.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property locale = new Property(1, String.class, "locale", false, "LOCALE");
        public final static Property timeZone = new Property(2, String.class, "timeZone", false, "TIME_ZONE");
        public final static Property sucEnabled = new Property(3, boolean.class, "sucEnabled", false, "SUC_ENABLED");
        public final static Property mucEnabled = new Property(4, boolean.class, "mucEnabled", false, "MUC_ENABLED");
        public final static Property broadcastEnabled = new Property(5, boolean.class, "broadcastEnabled", false, "BROADCAST_ENABLED");
        public final static Property fileEnabled = new Property(6, boolean.class, "fileEnabled", false, "FILE_ENABLED");
        public final static Property talkFetchLimit = new Property(7, int.class, "talkFetchLimit", false, "TALK_FETCH_LIMIT");
        public final static Property messageFetchLimit = new Property(8, int.class, "messageFetchLimit", false, "MESSAGE_FETCH_LIMIT");
        public final static Property subjectFetchLimit = new Property(9, int.class, "subjectFetchLimit", false, "SUBJECT_FETCH_LIMIT");
        public final static Property broadcastFetchLimit = new Property(10, int.class, "broadcastFetchLimit", false, "BROADCAST_FETCH_LIMIT");
        public final static Property smartDeviceAuthMailAddresses = new Property(11, String.class, "smartDeviceAuthMailAddresses", false, "SMART_DEVICE_AUTH_MAIL_ADDRESSES");
        /**
         * Boolean and Integer here, like Long and String elsewhere, are wrapper types because
         * their columns allow NULL; the primitive boolean and int properties all map to NOT NULL
         * columns.
         */
        public final static Property pinAuthForced = new Property(12, Boolean.class, "pinAuthForced", false, "PIN_AUTH_FORCED");
        public final static Property pinLockCount = new Property(13, Integer.class, "pinLockCount", false, "PIN_LOCK_COUNT");
        public final static Property defaultNotificationSoundKey = new Property(14, String.class, "defaultNotificationSoundKey", false, "DEFAULT_NOTIFICATION_SOUND_KEY");
        public final static Property messageForwardingLimit = new Property(15, int.class, "messageForwardingLimit", false, "MESSAGE_FORWARDING_LIMIT");
        public final static Property messageForwardingDestinationLimit = new Property(16, int.class, "messageForwardingDestinationLimit", false, "MESSAGE_FORWARDING_DESTINATION_LIMIT");
        public final static Property thumbnailMimeTypes = new Property(17, String.class, "thumbnailMimeTypes", false, "THUMBNAIL_MIME_TYPES");
        public final static Property messageDeletionEnabled = new Property(18, boolean.class, "messageDeletionEnabled", false, "MESSAGE_DELETION_ENABLED");
        public final static Property offlineModeEnabled = new Property(19, boolean.class, "offlineModeEnabled", false, "OFFLINE_MODE_ENABLED");
        public final static Property smartDeviceAuthEnabled = new Property(20, boolean.class, "smartDeviceAuthEnabled", false, "SMART_DEVICE_AUTH_ENABLED");
        public final static Property translationUsable = new Property(21, boolean.class, "translationUsable", false, "TRANSLATION_USABLE");
        public final static Property photoDownloadable = new Property(22, boolean.class, "photoDownloadable", false, "PHOTO_DOWNLOADABLE");
        public final static Property stampEnabled = new Property(23, boolean.class, "stampEnabled", false, "STAMP_ENABLED");
    }

    public GlobalConfigDao(DaoConfig config) {
        super(config);
    }

    /**
     * Used when the DAO is part of a DaoSession; the session goes straight to the AbstractDao
     * constructor along with the config.
     */
    public GlobalConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "GLOBAL_CONFIG",
        // so a database that already has the table is left as it is; with false, an existing table
        // makes execSQL fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns appear in Properties order. _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an
        // insert with no id gets a new one that SQLite does not reuse after deletes. Every
        // primitive field's column is NOT NULL, and booleans are stored as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"" + TABLENAME + "\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOCALE\" TEXT," + // 1: locale
                "\"TIME_ZONE\" TEXT," + // 2: timeZone
                "\"SUC_ENABLED\" INTEGER NOT NULL ," + // 3: sucEnabled
                "\"MUC_ENABLED\" INTEGER NOT NULL ," + // 4: mucEnabled
                "\"BROADCAST_ENABLED\" INTEGER NOT NULL ," + // 5: broadcastEnabled
                "\"FILE_ENABLED\" INTEGER NOT NULL ," + // 6: fileEnabled
                "\"TALK_FETCH_LIMIT\" INTEGER NOT NULL ," + // 7: talkFetchLimit
                "\"MESSAGE_FETCH_LIMIT\" INTEGER NOT NULL ," + // 8: messageFetchLimit
                "\"SUBJECT_FETCH_LIMIT\" INTEGER NOT NULL ," + // 9: subjectFetchLimit
                "\"BROADCAST_FETCH_LIMIT\" INTEGER NOT NULL ," + // 10: broadcastFetchLimit
                "\"SMART_DEVICE_AUTH_MAIL_ADDRESSES\" TEXT," + // 11: smartDeviceAuthMailAddresses
                "\"PIN_AUTH_FORCED\" INTEGER," + // 12: pinAuthForced
                "\"PIN_LOCK_COUNT\" INTEGER," + // 13: pinLockCount
                "\"DEFAULT_NOTIFICATION_SOUND_KEY\" TEXT," + // 14: defaultNotificationSoundKey
                "\"MESSAGE_FORWARDING_LIMIT\" INTEGER NOT NULL ," + // 15: messageForwardingLimit
                "\"MESSAGE_FORWARDING_DESTINATION_LIMIT\" INTEGER NOT NULL ," + // 16: messageForwardingDestinationLimit
                "\"THUMBNAIL_MIME_TYPES\" TEXT," + // 17: thumbnailMimeTypes
                "\"MESSAGE_DELETION_ENABLED\" INTEGER NOT NULL ," + // 18: messageDeletionEnabled
                "\"OFFLINE_MODE_ENABLED\" INTEGER NOT NULL ," + // 19: offlineModeEnabled
                "\"SMART_DEVICE_AUTH_ENABLED\" INTEGER NOT NULL ," + // 20: smartDeviceAuthEnabled
                "\"TRANSLATION_USABLE\" INTEGER NOT NULL ," + // 21: translationUsable
                "\"PHOTO_DOWNLOADABLE\" INTEGER NOT NULL ," + // 22: photoDownloadable
                "\"STAMP_ENABLED\" INTEGER NOT NULL );"); // 23: stampEnabled
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true yields DROP TABLE IF EXISTS "GLOBAL_CONFIG", which does nothing when the
        // table is absent; false makes dropping a missing table an error. Either way, all stored
        // rows go with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GlobalConfig2 entity) {
        // A prepared statement may be reused for many entities. Clearing first makes every
        // parameter skipped below for a null field bind as NULL, instead of keeping the previous
        // entity's value.
        stmt.clearBindings();

        // A null id leaves parameter 1 as NULL, which lets SQLite assign the next _id on insert;
        // updateKeyAfterInsert then copies it back onto the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(2, locale);
        }

        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(3, timeZone);
        }
        // Booleans go in as 1 or 0, the form readEntity turns back into true whenever the stored
        // value is not 0.
        stmt.bindLong(4, entity.getSucEnabled() ? 1L : 0L);
        stmt.bindLong(5, entity.getMucEnabled() ? 1L : 0L);
        stmt.bindLong(6, entity.getBroadcastEnabled() ? 1L : 0L);
        stmt.bindLong(7, entity.getFileEnabled() ? 1L : 0L);
        // The int limits are widened to long for bindLong; every int value fits, so nothing is
        // lost.
        stmt.bindLong(8, entity.getTalkFetchLimit());
        stmt.bindLong(9, entity.getMessageFetchLimit());
        stmt.bindLong(10, entity.getSubjectFetchLimit());
        stmt.bindLong(11, entity.getBroadcastFetchLimit());

        String smartDeviceAuthMailAddresses = entity.getSmartDeviceAuthMailAddresses();
        if (smartDeviceAuthMailAddresses != null) {
            stmt.bindString(12, smartDeviceAuthMailAddresses);
        }

        // pinAuthForced has three states: true binds 1, false binds 0, and null leaves the
        // parameter NULL, which readEntity returns as null again. pinLockCount below follows the
        // same rule.
        Boolean pinAuthForced = entity.getPinAuthForced();
        if (pinAuthForced != null) {
            stmt.bindLong(13, pinAuthForced ? 1L : 0L);
        }

        Integer pinLockCount = entity.getPinLockCount();
        if (pinLockCount != null) {
            stmt.bindLong(14, pinLockCount);
        }

        String defaultNotificationSoundKey = entity.getDefaultNotificationSoundKey();
        if (defaultNotificationSoundKey != null) {
            stmt.bindString(15, defaultNotificationSoundKey);
        }
        stmt.bindLong(16, entity.getMessageForwardingLimit());
        stmt.bindLong(17, entity.getMessageForwardingDestinationLimit());

        String thumbnailMimeTypes = entity.getThumbnailMimeTypes();
        if (thumbnailMimeTypes != null) {
            stmt.bindString(18, thumbnailMimeTypes);
        }
        stmt.bindLong(19, entity.getMessageDeletionEnabled() ? 1L : 0L);
        stmt.bindLong(20, entity.getOfflineModeEnabled() ? 1L : 0L);
        stmt.bindLong(21, entity.getSmartDeviceAuthEnabled() ? 1L : 0L);
        stmt.bindLong(22, entity.getTranslationUsable() ? 1L : 0L);
        stmt.bindLong(23, entity.getPhotoDownloadable() ? 1L : 0L);
        stmt.bindLong(24, entity.getStampEnabled() ? 1L : 0L);
    }

    /**
     * Same mapping for a raw Android SQLiteStatement. Its indexes and null handling must stay
     * identical to the DatabaseStatement overload above, or rows written by the two paths would
     * differ.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GlobalConfig2 entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(2, locale);
        }

        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(3, timeZone);
        }
        stmt.bindLong(4, entity.getSucEnabled() ? 1L : 0L);
        stmt.bindLong(5, entity.getMucEnabled() ? 1L : 0L);
        stmt.bindLong(6, entity.getBroadcastEnabled() ? 1L : 0L);
        stmt.bindLong(7, entity.getFileEnabled() ? 1L : 0L);
        stmt.bindLong(8, entity.getTalkFetchLimit());
        stmt.bindLong(9, entity.getMessageFetchLimit());
        stmt.bindLong(10, entity.getSubjectFetchLimit());
        stmt.bindLong(11, entity.getBroadcastFetchLimit());

        String smartDeviceAuthMailAddresses = entity.getSmartDeviceAuthMailAddresses();
        if (smartDeviceAuthMailAddresses != null) {
            stmt.bindString(12, smartDeviceAuthMailAddresses);
        }

        Boolean pinAuthForced = entity.getPinAuthForced();
        if (pinAuthForced != null) {
            stmt.bindLong(13, pinAuthForced ? 1L : 0L);
        }

        Integer pinLockCount = entity.getPinLockCount();
        if (pinLockCount != null) {
            stmt.bindLong(14, pinLockCount);
        }

        String defaultNotificationSoundKey = entity.getDefaultNotificationSoundKey();
        if (defaultNotificationSoundKey != null) {
            stmt.bindString(15, defaultNotificationSoundKey);
        }
        stmt.bindLong(16, entity.getMessageForwardingLimit());
        stmt.bindLong(17, entity.getMessageForwardingDestinationLimit());

        String thumbnailMimeTypes = entity.getThumbnailMimeTypes();
        if (thumbnailMimeTypes != null) {
            stmt.bindString(18, thumbnailMimeTypes);
        }
        stmt.bindLong(19, entity.getMessageDeletionEnabled() ? 1L : 0L);
        stmt.bindLong(20, entity.getOfflineModeEnabled() ? 1L : 0L);
        stmt.bindLong(21, entity.getSmartDeviceAuthEnabled() ? 1L : 0L);
        stmt.bindLong(22, entity.getTranslationUsable() ? 1L : 0L);
        stmt.bindLong(23, entity.getPhotoDownloadable() ? 1L : 0L);
        stmt.bindLong(24, entity.getStampEnabled() ? 1L : 0L);
    }

    @Override
    protected final Long updateKeyAfterInsert(GlobalConfig2 entity, long rowId) {
        // rowId is the SQLite row id of the new row, which equals _id because _id is an INTEGER
        // PRIMARY KEY. Storing it gives the entity a key, so later updates and deletes can find
        // the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GlobalConfig2 entity) {
        // A null entity has no key, so null is returned instead of throwing; an entity whose id
        // was never set also yields null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GlobalConfig2 entity) {
        // Unlike getKey, this reads entity directly, so the caller must pass a non-null entity;
        // false means the object has no _id yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true; the entity has setters, which updateKeyAfterInsert and the three-argument
        // readEntity use to change an existing instance.
        return true;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset; checking isNull first returns
        // null for a NULL _id instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GlobalConfig2 readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row: with offset 0, _id is
        // column 0 and STAMP_ENABLED is column 23, and with offset 5 they are 5 and 28. Arguments
        // must follow the order of GlobalConfig2's constructor, and only the nullable columns are
        // checked with isNull first.
        GlobalConfig2 entity = new GlobalConfig2( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // locale
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // timeZone
                cursor.getShort(offset + 3) != 0, // sucEnabled
                cursor.getShort(offset + 4) != 0, // mucEnabled
                cursor.getShort(offset + 5) != 0, // broadcastEnabled
                cursor.getShort(offset + 6) != 0, // fileEnabled
                cursor.getInt(offset + 7), // talkFetchLimit
                cursor.getInt(offset + 8), // messageFetchLimit
                cursor.getInt(offset + 9), // subjectFetchLimit
                cursor.getInt(offset + 10), // broadcastFetchLimit
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // smartDeviceAuthMailAddresses
                cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // pinAuthForced
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // pinLockCount
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // defaultNotificationSoundKey
                cursor.getInt(offset + 15), // messageForwardingLimit
                cursor.getInt(offset + 16), // messageForwardingDestinationLimit
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // thumbnailMimeTypes
                cursor.getShort(offset + 18) != 0, // messageDeletionEnabled
                cursor.getShort(offset + 19) != 0, // offlineModeEnabled
                cursor.getShort(offset + 20) != 0, // smartDeviceAuthEnabled
                cursor.getShort(offset + 21) != 0, // translationUsable
                cursor.getShort(offset + 22) != 0, // photoDownloadable
                cursor.getShort(offset + 23) != 0 // stampEnabled
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GlobalConfig2 entity, int offset) {
        // Fills an existing instance from the row rather than building a new one, using the same
        // offsets and null rules as the method above; every field is overwritten, including the
        // id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLocale(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimeZone(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // getShort != 0 turns the stored 1 or 0 into true or false, and any other non-zero value
        // also reads as true.
        entity.setSucEnabled(cursor.getShort(offset + 3) != 0);
        entity.setMucEnabled(cursor.getShort(offset + 4) != 0);
        entity.setBroadcastEnabled(cursor.getShort(offset + 5) != 0);
        entity.setFileEnabled(cursor.getShort(offset + 6) != 0);
        entity.setTalkFetchLimit(cursor.getInt(offset + 7));
        entity.setMessageFetchLimit(cursor.getInt(offset + 8));
        entity.setSubjectFetchLimit(cursor.getInt(offset + 9));
        entity.setBroadcastFetchLimit(cursor.getInt(offset + 10));
        entity.setSmartDeviceAuthMailAddresses(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // Checked for NULL before getShort so that an unset pinAuthForced stays null instead of
        // becoming true or false; pinLockCount below does the same for its Integer.
        entity.setPinAuthForced(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setPinLockCount(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setDefaultNotificationSoundKey(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setMessageForwardingLimit(cursor.getInt(offset + 15));
        entity.setMessageForwardingDestinationLimit(cursor.getInt(offset + 16));
        entity.setThumbnailMimeTypes(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setMessageDeletionEnabled(cursor.getShort(offset + 18) != 0);
        entity.setOfflineModeEnabled(cursor.getShort(offset + 19) != 0);
        entity.setSmartDeviceAuthEnabled(cursor.getShort(offset + 20) != 0);
        entity.setTranslationUsable(cursor.getShort(offset + 21) != 0);
        entity.setPhotoDownloadable(cursor.getShort(offset + 22) != 0);
        entity.setStampEnabled(cursor.getShort(offset + 23) != 0);
    }

}
