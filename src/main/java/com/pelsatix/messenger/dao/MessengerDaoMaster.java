/*
 * Builds and manages the SQLite schema for the messenger's greenDAO layer. One static method
 * creates the 62 entity tables and another drops them, while the constructor registers the same 62
 * DAO classes so that sessions can hand them out. createSession ties these together: it opens a
 * named database through UpgradingOpenHelper, which either creates every table for a new file or
 * wipes and recreates them when the stored version is below SCHEMA_VERSION, then wraps the open
 * database in a master and returns a session. The three lists must name the same DAOs, since a DAO
 * left out of one of them is never created, never dropped, or not available from sessions.
 */
package com.pelsatix.messenger.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 40): knows all DAOs.
 */
public class MessengerDaoMaster extends AbstractDaoMaster {
    /**
     * The open helper stores this number in the database file, and raising it makes the next open
     * of an older file call onUpgrade. With UpgradingOpenHelper, that deletes every existing row.
     * For example, a file at 39 opened with this value at 40 goes through dropAllTables and then
     * createAllTables.
     */
    public static final int SCHEMA_VERSION = 40;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Each DAO's createTable issues its own CREATE TABLE. With ifNotExists true, a table that
        // is already present is skipped, and with false an existing table makes the statement
        // fail. When reached through onCreate or onUpgrade, Android's open helper runs this inside
        // its own transaction, so a failure part way rolls back.
        AuthenticationDao.createTable(db, ifNotExists);
        BroadcastDao.createTable(db, ifNotExists);
        CacheVersionDao.createTable(db, ifNotExists);
        CarouselActionDao.createTable(db, ifNotExists);
        CarouselPanelDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        FilePolicyDao.createTable(db, ifNotExists);
        FileRelationDao.createTable(db, ifNotExists);
        FileRelationThumbnailDao.createTable(db, ifNotExists);
        ForbiddenWordDao.createTable(db, ifNotExists);
        GlobalConfigDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupRelationDao.createTable(db, ifNotExists);
        InHouseWebViewBodyDao.createTable(db, ifNotExists);
        InHouseWebViewCookieDao.createTable(db, ifNotExists);
        InHouseWebViewHeaderDao.createTable(db, ifNotExists);
        InHouseWebViewParamDao.createTable(db, ifNotExists);
        InHouseWebViewPolicyDao.createTable(db, ifNotExists);
        InHouseWebViewSettingDao.createTable(db, ifNotExists);
        InHouseWebViewTopPageSettingDao.createTable(db, ifNotExists);
        InHouseWebViewUserPageSettingDao.createTable(db, ifNotExists);
        InlineMediaPolicyDao.createTable(db, ifNotExists);
        InlineMediaSettingDao.createTable(db, ifNotExists);
        PelsatixJointPolicyDao.createTable(db, ifNotExists);
        LomSettingDao.createTable(db, ifNotExists);
        MentionDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        MessageActionDao.createTable(db, ifNotExists);
        MessageListDao.createTable(db, ifNotExists);
        MessagePolicyDao.createTable(db, ifNotExists);
        NotificationSettingDao.createTable(db, ifNotExists);
        OrganizationDao.createTable(db, ifNotExists);
        PasswordPolicyDao.createTable(db, ifNotExists);
        PinCodeDao.createTable(db, ifNotExists);
        PolicyDao.createTable(db, ifNotExists);
        PresenceDao.createTable(db, ifNotExists);
        ProfileDao.createTable(db, ifNotExists);
        ProfileImageDao.createTable(db, ifNotExists);
        ProfileInformationDao.createTable(db, ifNotExists);
        ProfilePolicyDao.createTable(db, ifNotExists);
        QuestionnaireDao.createTable(db, ifNotExists);
        ReplyDao.createTable(db, ifNotExists);
        RoomDao.createTable(db, ifNotExists);
        RoomPolicyDao.createTable(db, ifNotExists);
        RoomUserDao.createTable(db, ifNotExists);
        SearchHistoryDao.createTable(db, ifNotExists);
        SmartDevicePolicyDao.createTable(db, ifNotExists);
        StampDao.createTable(db, ifNotExists);
        StampSetDao.createTable(db, ifNotExists);
        SubjectDao.createTable(db, ifNotExists);
        SubjectUserDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        TaggedIdDao.createTable(db, ifNotExists);
        TaggedMessageDao.createTable(db, ifNotExists);
        TalkDao.createTable(db, ifNotExists);
        TalkInputDao.createTable(db, ifNotExists);
        TalkMenuDao.createTable(db, ifNotExists);
        TalkSettingsDao.createTable(db, ifNotExists);
        TimestampDao.createTable(db, ifNotExists);
        UrlMetadataDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        UserSettingDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // ifExists true lets the drop pass for a table absent from the file, such as one added in
        // a newer schema than the file was written with. Tables that are in the file but not named
        // here are left in place.
        AuthenticationDao.dropTable(db, ifExists);
        BroadcastDao.dropTable(db, ifExists);
        CacheVersionDao.dropTable(db, ifExists);
        CarouselActionDao.dropTable(db, ifExists);
        CarouselPanelDao.dropTable(db, ifExists);
        ContactDao.dropTable(db, ifExists);
        FilePolicyDao.dropTable(db, ifExists);
        FileRelationDao.dropTable(db, ifExists);
        FileRelationThumbnailDao.dropTable(db, ifExists);
        ForbiddenWordDao.dropTable(db, ifExists);
        GlobalConfigDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        GroupRelationDao.dropTable(db, ifExists);
        InHouseWebViewBodyDao.dropTable(db, ifExists);
        InHouseWebViewCookieDao.dropTable(db, ifExists);
        InHouseWebViewHeaderDao.dropTable(db, ifExists);
        InHouseWebViewParamDao.dropTable(db, ifExists);
        InHouseWebViewPolicyDao.dropTable(db, ifExists);
        InHouseWebViewSettingDao.dropTable(db, ifExists);
        InHouseWebViewTopPageSettingDao.dropTable(db, ifExists);
        InHouseWebViewUserPageSettingDao.dropTable(db, ifExists);
        InlineMediaPolicyDao.dropTable(db, ifExists);
        InlineMediaSettingDao.dropTable(db, ifExists);
        PelsatixJointPolicyDao.dropTable(db, ifExists);
        LomSettingDao.dropTable(db, ifExists);
        MentionDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        MessageActionDao.dropTable(db, ifExists);
        MessageListDao.dropTable(db, ifExists);
        MessagePolicyDao.dropTable(db, ifExists);
        NotificationSettingDao.dropTable(db, ifExists);
        OrganizationDao.dropTable(db, ifExists);
        PasswordPolicyDao.dropTable(db, ifExists);
        PinCodeDao.dropTable(db, ifExists);
        PolicyDao.dropTable(db, ifExists);
        PresenceDao.dropTable(db, ifExists);
        ProfileDao.dropTable(db, ifExists);
        ProfileImageDao.dropTable(db, ifExists);
        ProfileInformationDao.dropTable(db, ifExists);
        ProfilePolicyDao.dropTable(db, ifExists);
        QuestionnaireDao.dropTable(db, ifExists);
        ReplyDao.dropTable(db, ifExists);
        RoomDao.dropTable(db, ifExists);
        RoomPolicyDao.dropTable(db, ifExists);
        RoomUserDao.dropTable(db, ifExists);
        SearchHistoryDao.dropTable(db, ifExists);
        SmartDevicePolicyDao.dropTable(db, ifExists);
        StampDao.dropTable(db, ifExists);
        StampSetDao.dropTable(db, ifExists);
        SubjectDao.dropTable(db, ifExists);
        SubjectUserDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        TaggedIdDao.dropTable(db, ifExists);
        TaggedMessageDao.dropTable(db, ifExists);
        TalkDao.dropTable(db, ifExists);
        TalkInputDao.dropTable(db, ifExists);
        TalkMenuDao.dropTable(db, ifExists);
        TalkSettingsDao.dropTable(db, ifExists);
        TimestampDao.dropTable(db, ifExists);
        UrlMetadataDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        UserSettingDao.dropTable(db, ifExists);
    }
    
    /**
     * Fixes the version passed to the platform open helper at SCHEMA_VERSION and creates the full
     * schema on first open. It stays abstract so a subclass chooses how to move an existing file
     * between versions.
     */
    public static abstract class SchemaOpenHelper extends DatabaseOpenHelper {
        public SchemaOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate only runs for a database with no stored
            // version, so none of these tables should exist yet. A leftover table would make
            // creation fail rather than be silently reused.
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade. */
    public static class UpgradingOpenHelper extends SchemaOpenHelper {
        public UpgradingOpenHelper(Context context, String name) {
            super(context, name);
        }

        public UpgradingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // No data is migrated: every table is dropped and rebuilt empty whatever the old and
            // new versions are, so all rows in the 62 tables are gone once this returns.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Runs after the drops so that createAllTables, called with ifNotExists false, meets
            // no existing table.
            onCreate(db);
        }
    }

    /**
     * Serves callers holding a raw Android SQLiteDatabase, which is wrapped in greenDAO's
     * StandardDatabase adapter and handed to the main constructor.
     */
    public MessengerDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public MessengerDaoMaster(Database db) {
        // The base class keeps db and the schema version. Each registerDaoClass call then adds a
        // DaoConfig for that DAO to daoConfigMap, which both newSession overloads pass to
        // DaoSession. Registering does not create tables, so the file must already hold them, as
        // createSession ensures by opening through the helper first.
        super(db, SCHEMA_VERSION);
        registerDaoClass(AuthenticationDao.class);
        registerDaoClass(BroadcastDao.class);
        registerDaoClass(CacheVersionDao.class);
        registerDaoClass(CarouselActionDao.class);
        registerDaoClass(CarouselPanelDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(FilePolicyDao.class);
        registerDaoClass(FileRelationDao.class);
        registerDaoClass(FileRelationThumbnailDao.class);
        registerDaoClass(ForbiddenWordDao.class);
        registerDaoClass(GlobalConfigDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupRelationDao.class);
        registerDaoClass(InHouseWebViewBodyDao.class);
        registerDaoClass(InHouseWebViewCookieDao.class);
        registerDaoClass(InHouseWebViewHeaderDao.class);
        registerDaoClass(InHouseWebViewParamDao.class);
        registerDaoClass(InHouseWebViewPolicyDao.class);
        registerDaoClass(InHouseWebViewSettingDao.class);
        registerDaoClass(InHouseWebViewTopPageSettingDao.class);
        registerDaoClass(InHouseWebViewUserPageSettingDao.class);
        registerDaoClass(InlineMediaPolicyDao.class);
        registerDaoClass(InlineMediaSettingDao.class);
        registerDaoClass(PelsatixJointPolicyDao.class);
        registerDaoClass(LomSettingDao.class);
        registerDaoClass(MentionDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(MessageActionDao.class);
        registerDaoClass(MessageListDao.class);
        registerDaoClass(MessagePolicyDao.class);
        registerDaoClass(NotificationSettingDao.class);
        registerDaoClass(OrganizationDao.class);
        registerDaoClass(PasswordPolicyDao.class);
        registerDaoClass(PinCodeDao.class);
        registerDaoClass(PolicyDao.class);
        registerDaoClass(PresenceDao.class);
        registerDaoClass(ProfileDao.class);
        registerDaoClass(ProfileImageDao.class);
        registerDaoClass(ProfileInformationDao.class);
        registerDaoClass(ProfilePolicyDao.class);
        registerDaoClass(QuestionnaireDao.class);
        registerDaoClass(ReplyDao.class);
        registerDaoClass(RoomDao.class);
        registerDaoClass(RoomPolicyDao.class);
        registerDaoClass(RoomUserDao.class);
        registerDaoClass(SearchHistoryDao.class);
        registerDaoClass(SmartDevicePolicyDao.class);
        registerDaoClass(StampDao.class);
        registerDaoClass(StampSetDao.class);
        registerDaoClass(SubjectDao.class);
        registerDaoClass(SubjectUserDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(TaggedIdDao.class);
        registerDaoClass(TaggedMessageDao.class);
        registerDaoClass(TalkDao.class);
        registerDaoClass(TalkInputDao.class);
        registerDaoClass(TalkMenuDao.class);
        registerDaoClass(TalkSettingsDao.class);
        registerDaoClass(TimestampDao.class);
        registerDaoClass(UrlMetadataDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserSettingDao.class);
    }

    @Override
    public DaoSession newSession() {
        // IdentityScopeType.Session makes the session cache entities by key, so loading the same
        // row twice through one session returns the same object. Separate sessions do not share
        // that cache.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller choose the identity scope, for example IdentityScopeType.None to load
        // fresh objects on every query instead of reusing cached ones.
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * userHash becomes the database file name, so each distinct value gets its own database, and
     * calling with the same value reopens the same file. getWritableDb is where the file is
     * created or opened and where onCreate or onUpgrade runs, so any wipe caused by a version
     * change happens before the session is returned. Each call builds a new helper and master, and
     * the helper is not kept.
     */
    public static DaoSession createSession(Context context, String userHash) {
        UpgradingOpenHelper helper = new UpgradingOpenHelper(context, userHash);
        Database db = helper.getWritableDb();
        return new MessengerDaoMaster(db).newSession();
    }
}
