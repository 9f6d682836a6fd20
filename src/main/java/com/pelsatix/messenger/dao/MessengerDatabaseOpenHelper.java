/*
 * Migrates this app's SQLite schema forward from an older stored version by running ordered SQL
 * steps built from the string constants below. onUpgrade rebuilds everything for versions under 5;
 * otherwise it walks a chain of version checks in which each matching step runs its statements and
 * bumps a local oldVersion so the next check matches in turn. Each step is a private method that
 * issues CREATE TABLE, CREATE INDEX, ALTER TABLE ADD COLUMN, UPDATE or INSERT statements through
 * the greenDAO Database, and many finish by calling refreshCacheVersions. The steps share only the
 * database and that oldVersion counter, so they must run in ascending version order, each at most
 * once, because SQLite rejects adding a column that already exists.
 */
package com.pelsatix.messenger.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelsatix.messenger.util.TaggedLogger;

import org.greenrobot.greendao.database.Database;

/**
 * Supplies only the upgrade path; building a fresh schema is left to the inherited onCreate, which
 * onUpgrade also calls for databases too old to migrate.
 */
public class MessengerDatabaseOpenHelper extends MessengerDaoMaster.SchemaOpenHelper {

    /**
     * Copies the five listed columns back from the renamed table and keeps each row's _id; no
     * other column of the old table is carried over. The new POLICY_OID is UNIQUE, so two old rows
     * sharing a POLICY_OID would make this insert fail.
     */
    private static final String COPY_MESSAGE_POLICY_SQL = "INSERT INTO MESSAGE_POLICY (_id, POLICY_OID, MAX_LENGTH, BROADCAST_ENABLED, EMOTICON_ENABLED)"
            + "SELECT _id, POLICY_OID, MAX_LENGTH, BROADCAST_ENABLED, EMOTICON_ENABLED FROM MessagePolicyTemp";

    /**
     * Renaming instead of dropping keeps the existing rows so they can be copied into the rebuilt
     * table; in SQLite the renamed table keeps its indexes under their old names, including
     * IDX_MESSAGE_POLICY_POLICY_OID.
     */
    private static final String RENAME_MESSAGE_POLICY_SQL = "ALTER TABLE MESSAGE_POLICY RENAME TO MessagePolicyTemp";

    /**
     * Index names share one namespace per schema, so the index that followed the table into
     * MessagePolicyTemp must be dropped before the rebuilt table can create an index with the same
     * name.
     */
    private static final String DROP_MESSAGE_POLICY_OID_INDEX = "DROP INDEX IDX_MESSAGE_POLICY_POLICY_OID";

    /**
     * Must run only after the copy has finished, or the policy rows are gone for good.
     */
    private static final String DROP_MESSAGE_POLICY_TEMP_SQL = "DROP TABLE MessagePolicyTemp";

    /**
     * Seeds one row with POLICY_OID 1 and every flag set to 1, with _id assigned by AUTOINCREMENT.
     * It runs right after ROOM_POLICY is created, so the UNIQUE POLICY_OID cannot clash.
     */
    private static final String INSERT_DEFAULT_ROOM_POLICY_SQL = "INSERT INTO ROOM_POLICY ( POLICY_OID, ENABLED, CREATE_ENABLED, EDIT_CONTROL) values( 1, 1, 1, 1)";

    /**
     * Runs right after MESSAGE gains its MIME_TYPE column, when every existing row holds null
     * there; rows with a body are marked as plain text.
     */
    private static final String UPDATE_MESSAGE_MIME_TYPE_TEXT_SQL = "UPDATE MESSAGE SET MIME_TYPE = 'text/plain' " +
            "WHERE BODY IS NOT NULL";

    /**
     * No WHERE clause, so every existing BROADCAST row, just given a null MIME_TYPE by the added
     * column, becomes text/plain.
     */
    private static final String UPDATE_BROADCAST_MIME_TYPE_TEXT_SQL = "UPDATE BROADCAST SET MIME_TYPE = 'text/plain'";

    /**
     * Its WHERE is the exact opposite of the text update, so after both run every existing MESSAGE
     * row has a non-null MIME_TYPE, and the order of the two does not matter.
     */
    private static final String UPDATE_MESSAGE_MIME_TYPE_OCTET_SQL = "UPDATE MESSAGE SET MIME_TYPE = 'application/octet-stream' " +
            "WHERE BODY IS NULL";

    /**
     * Runs one version after the text/octet split and overwrites it. A row with body 'hi' and no
     * FILE_ID goes from text/plain to text/x.cmtext, a row with a FILE_ID keeps what it had, and a
     * row with neither goes from application/octet-stream to text/x.cmtext.
     */
    private static final String UPDATE_MESSAGE_MIME_TYPE_CMTEXT_SQL = "UPDATE MESSAGE SET MIME_TYPE = 'text/x.cmtext' " +
            "WHERE FILE_ID IS NULL";

    /**
     * No WHERE clause, so every BROADCAST row is rewritten, replacing the text/plain set one
     * version earlier.
     */
    private static final String UPDATE_BROADCAST_MIME_TYPE_CMTEXT_SQL = "UPDATE BROADCAST SET MIME_TYPE = 'text/x.cmtext'";


    /**
     * Seeds the single starting PIN_CODE row with zero misses and PIN auth off; PIN_CODE is not
     * listed, so it stays null.
     */
    private static final String INSERT_DEFAULT_PIN_CODE_SQL = "INSERT INTO PIN_CODE(PIN_MISS_COUNT,PIN_AUTH_ENABLED) VALUES(0,0)";

    /**
     * Oldest version that can be migrated in place; anything below it is rebuilt from scratch.
     */
    private static final int VERSION_5 = 5;
    private static final String CREATE_QUESTIONNAIRE_TABLE = "CREATE TABLE 'QUESTIONNAIRE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'QUESTIONNAIRE_ID' TEXT NOT NULL UNIQUE, 'TITLE' TEXT NOT NULL, 'SENDER_NAME' TEXT NOT NULL, 'CLOSING_DATE' INTEGER NOT NULL, 'STATUS' INTEGER NOT NULL )";
    private static final String CREATE_QUESTIONNAIRE_ID_INDEX = "CREATE INDEX IDX_QUESTIONNAIRE_QUESTIONNAIRE_ID ON QUESTIONNAIRE (QUESTIONNAIRE_ID);";
    /**
     * SQLite lets ALTER TABLE add a NOT NULL column only when it has a non-null default, so this
     * and every other NOT NULL addition here carries a DEFAULT, which all existing rows receive.
     */
    private static final String ADD_SMART_DEVICE_POLICY_ENABLED = "ALTER TABLE SMART_DEVICE_POLICY ADD COLUMN SMART_DEVICE_ENABLED INTEGER DEFAULT 1 NOT NULL";
    private static final int VERSION_6 = 6;
    private static final int VERSION_7 = 7;
    private static final String CREATE_JOINT_POLICY_TABLE = "CREATE TABLE 'PELSATIX_JOINT_POLICY' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'POLICY_OID' INTEGER NOT NULL UNIQUE ,'IS_LOM_ENABLED' INTEGER NOT NULL )";
    private static final String CREATE_JOINT_POLICY_OID_INDEX = "CREATE INDEX IDX_PELSATIX_JOINT_POLICY_POLICY_OID ON PELSATIX_JOINT_POLICY (POLICY_OID);";
    private static final int VERSION_8 = 8;
    /**
     * Both columns are nullable and there is no unique key, so nothing limits how many rows the
     * table holds.
     */
    private static final String CREATE_LOM_SETTING_TABLE = "CREATE TABLE 'LOM_SETTING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'SIGN_IN_RESOURCE' TEXT, 'REFERER' TEXT )";
    private static final String ADD_MESSAGE_POLICY_SHAKE_ENABLED = "ALTER TABLE MESSAGE_POLICY ADD COLUMN SHAKE_ENABLED INTEGER DEFAULT 0 NOT NULL";
    private static final int VERSION_9 = 9;
    private static final String ADD_BROADCAST_MIME_TYPE = "ALTER TABLE BROADCAST ADD COLUMN MIME_TYPE TEXT";
    private static final int VERSION_10 = 10;
    private static final int VERSION_11 = 11;
    private static final int VERSION_12 = 12;
    private static final int VERSION_13 = 13;
    private static final String ADD_USER_IS_BOT = "ALTER TABLE USER ADD COLUMN IS_BOT INTEGER DEFAULT 0 NOT NULL";
    private static final int VERSION_14 = 14;
    private static final String ADD_MESSAGE_MIME_TYPE = "ALTER TABLE MESSAGE ADD COLUMN MIME_TYPE TEXT";
    private static final String ADD_ROOM_USER_IS_BOT = "ALTER TABLE ROOM_USER ADD COLUMN IS_BOT INTEGER DEFAULT 0 NOT NULL";
    private static final int VERSION_15 = 15;
    private static final String ADD_SUBJECT_USER_IS_BOT = "ALTER TABLE SUBJECT_USER ADD COLUMN IS_BOT INTEGER DEFAULT 0 NOT NULL";
    private static final String ADD_CONTACT_IS_BOT = "ALTER TABLE CONTACT ADD COLUMN IS_BOT INTEGER DEFAULT 0 NOT NULL";
    private static final int VERSION_16 = 16;
    private static final String ADD_TALK_IS_PINNING = "ALTER TABLE TALK ADD COLUMN IS_PINNING INTEGER DEFAULT 0 NOT NULL";
    private static final int VERSION_17 = 17;
    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a deleted
     * row.
     */
    private static final String CREATE_INLINE_MEDIA_POLICY_TABLE = "CREATE TABLE 'INLINE_MEDIA_POLICY' ('_id' INTEGER PRIMARY KEY ,'EDITABLE' INTEGER NOT NULL ,'IMAGE_PREVIEW_ENABLED' INTEGER NOT NULL ,'WEBSITE_PREVIEW_ENABLED' INTEGER NOT NULL );";
    private static final String ADD_MESSAGE_POLICY_INLINE_MEDIA_POLICY_OID = "ALTER TABLE MESSAGE_POLICY ADD COLUMN 'INLINE_MEDIA_POLICY_OID' INTEGER NOT NULL DEFAULT 0;";
    /**
     * TALK_JID is UNIQUE, so each talk has at most one row here; a second insert for the same JID
     * fails.
     */
    private static final String CREATE_TALK_INPUT_TABLE = "CREATE TABLE 'TALK_INPUT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'TALK_JID' TEXT NOT NULL UNIQUE ,'INPUT' TEXT NOT NULL);";
    /**
     * URL is the primary key, so each URL has at most one row; IMAGE and FAVICON hold raw bytes.
     */
    private static final String CREATE_URL_METADATA_TABLE = "CREATE TABLE 'URL_METADATA' ('URL' TEXT PRIMARY KEY NOT NULL ,'CONTENT_TYPE' TEXT,'TITLE' TEXT,'DESCRIPTION' TEXT,'SITE_NAME' TEXT,'IMAGE' BLOB,'FAVICON' BLOB,'LAST_ACCESS_DATE' INTEGER NOT NULL );";
    private static final String CREATE_TALK_INPUT_TALK_JID_INDEX = "CREATE INDEX IDX_TALK_INPUT_TALK_JID ON TALK_INPUT (TALK_JID);";

    private static final int VERSION_18 = 18;
    private static final String CREATE_TAGGED_MESSAGE_TABLE = "CREATE TABLE 'TAGGED_MESSAGE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'TAG_ID' TEXT NOT NULL, 'STANZA_ID' TEXT NOT NULL, 'TALK_JID' TEXT NOT NULL, 'SPEAKER_JID' TEXT NOT NULL, 'SPEAKER_NAME' TEXT NOT NULL, 'BODY' TEXT, 'BROADCAST' INTEGER DEFAULT 0, 'FILE_ID' TEXT, 'FILE_NAME' TEXT, 'TIMESTAMP' INTEGER NOT NULL, 'MIME_TYPE' TEXT NOT NULL, 'DELETED' INTEGER DEFAULT 0, 'SYSTEM_MESSAGE' INTEGER DEFAULT 0 )";
    private static final String CREATE_TAG_TABLE = "CREATE TABLE 'TAG' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'TAG_ID' TEXT NOT NULL UNIQUE, 'TAG_NAME' TEXT NOT NULL )";
    private static final String CREATE_TAGGED_ID_TABLE = "CREATE TABLE 'TAGGED_ID' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'MESSAGE_ID' TEXT NOT NULL, 'TAG_ID' TEXT NOT NULL )";

    private static final int VERSION_19 = 19;
    private static final String ADD_PIN_CODE_BIOMETRICS_ENABLED = "ALTER TABLE PIN_CODE ADD COLUMN BIOMETRICS_ENABLED INTEGER DEFAULT 0";

    private static final int VERSION_20 = 20;
    private static final String ADD_GLOBAL_CONFIG_PHOTO_DOWNLOADABLE = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN PHOTO_DOWNLOADABLE INTEGER DEFAULT 0 NOT NULL";

    /**
     * No VERSION_21 constant exists; onUpgrade reaches this value with a less-than check, so
     * databases at 20 and at 21 both land on the same step.
     */
    private static final int VERSION_22 = 22;
    private static final String ADD_ORGANIZATION_PARENT_ID = "ALTER TABLE ORGANIZATION ADD COLUMN PARENT_ID TEXT";
    private static final String ADD_ORGANIZATION_SORT_KEY = "ALTER TABLE ORGANIZATION ADD COLUMN SORT_KEY INTEGER DEFAULT 0 NOT NULL";

    private static final int VERSION_23 = 23;
    private static final String ADD_ROOM_POLICY_DELETE_CONTROL = "ALTER TABLE ROOM_POLICY ADD COLUMN DELETE_CONTROL DEFAULT 0 NOT NULL";

    private static final int VERSION_24 = 24;
    private static final String CREATE_MENTION_TABLE = "CREATE TABLE 'MENTION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'MESSAGE_ID' TEXT NOT NULL, 'USER_ID' TEXT NOT NULL, 'NAME' TEXT NOT NULL )";
    private static final String ADD_TALK_MENTION_UNREAD_COUNT = "ALTER TABLE TALK ADD COLUMN MENTION_UNREAD_COUNT INTEGER DEFAULT 0 NOT NULL";

    private static final int VERSION_25 = 25;
    /**
     * Every existing Authentication row receives the literal 'dummy' as METHOD, since the NOT NULL
     * column needs a default.
     */
    private static final String ADD_AUTHENTICATION_METHOD = "ALTER TABLE Authentication ADD COLUMN METHOD TEXT DEFAULT 'dummy' NOT NULL";

    private static final int VERSION_26 = 26;
    private static final String ADD_GLOBAL_CONFIG_MESSAGE_DELETION_ENABLED = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN MESSAGE_DELETION_ENABLED INTEGER DEFAULT 0 NOT NULL";
    /**
     * Every USER row already present receives the same literal 'userId', so USER_ID is not
     * distinct across old rows after this runs.
     */
    private static final String ADD_USER_USER_ID = "ALTER TABLE USER ADD COLUMN USER_ID TEXT DEFAULT 'userId' NOT NULL";

    private static final int VERSION_27 = 27;
    private static final String ADD_ROOM_USER_USER_ID = "ALTER TABLE ROOM_USER ADD COLUMN USER_ID TEXT DEFAULT 'userId' NOT NULL";
    /**
     * MESSAGE_ID is the primary key, so a message has at most one reply row; the body, file and
     * MIME columns may all be null.
     */
    private static final String CREATE_REPLY_TABLE = "CREATE TABLE 'REPLY' ('MESSAGE_ID' TEXT PRIMARY KEY NOT NULL,'JID' TEXT NOT NULL, 'NAME' TEXT NOT NULL, 'REF_ID' TEXT NOT NULL, 'BODY' TEXT, 'FILE_ID' TEXT, 'FILE_NAME' TEXT, 'MIME_TYPE' TEXT )";
    private static final String CREATE_REPLY_MESSAGE_ID_INDEX = "CREATE INDEX IDX_REPLY_MESSAGE_ID ON REPLY (MESSAGE_ID);";
    private static final String ADD_USER_UNIQUE_KEY = "ALTER TABLE USER ADD COLUMN UNIQUE_KEY TEXT;";
    private static final String CREATE_IN_HOUSE_WEB_VIEW_POLICY_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_POLICY' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT,'POLICY_OID' INTEGER NOT NULL UNIQUE, 'IS_WEB_VIEW_ENABLED' INTEGER NOT NULL, 'WEB_VIEW_COLLECTION_ID' TEXT )";
    private static final String CREATE_IN_HOUSE_WEB_VIEW_SETTING_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_SETTING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'WEB_VIEW_ID' TEXT NOT NULL UNIQUE, 'HOME_URL' TEXT NOT NULL, 'TITLE' TEXT NOT NULL, 'METHOD' INTEGER NOT NULL, 'ICON_ID' TEXT )";
    /**
     * HEADER, COOKIE, BODY and PARAM share this layout; WEB_VIEW_ID is not unique in any of them,
     * so one web view can own many key/value rows.
     */
    private static final String CREATE_IN_HOUSE_WEB_VIEW_HEADER_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_HEADER' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'WEB_VIEW_ID' TEXT NOT NULL, 'KEY' TEXT NOT NULL, 'VALUE' TEXT NOT NULL, 'DEFINED' INTEGER NOT NULL )";
    private static final String CREATE_IN_HOUSE_WEB_VIEW_COOKIE_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_COOKIE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'WEB_VIEW_ID' TEXT NOT NULL, 'KEY' TEXT NOT NULL, 'VALUE' TEXT NOT NULL, 'DEFINED' INTEGER NOT NULL )";
    private static final String CREATE_IN_HOUSE_WEB_VIEW_BODY_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_BODY' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'WEB_VIEW_ID' TEXT NOT NULL, 'KEY' TEXT NOT NULL, 'VALUE' TEXT NOT NULL, 'DEFINED' INTEGER NOT NULL )";
    private static final String CREATE_IN_HOUSE_WEB_VIEW_PARAM_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_PARAM' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'WEB_VIEW_ID' TEXT NOT NULL, 'KEY' TEXT NOT NULL, 'VALUE' TEXT NOT NULL, 'DEFINED' INTEGER NOT NULL )";
    /**
     * ORDER is an SQL keyword; the quotes around every column name let it serve as a column here,
     * and queries on it must quote it as well.
     */
    private static final String CREATE_IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'WEB_VIEW_ID' TEXT NOT NULL UNIQUE, 'IS_HIDDEN' INTEGER NOT NULL, 'ORDER' INTEGER NOT NULL )";

    private static final int VERSION_28 = 28;
    private static final String ADD_IN_HOUSE_WEB_VIEW_POLICY_NEED_CLEAR_COOKIES = "ALTER TABLE IN_HOUSE_WEB_VIEW_POLICY ADD COLUMN NEED_CLEAR_COOKIES INTEGER DEFAULT 1 NOT NULL";

    private static final int VERSION_29 = 29;
    private static final String ADD_MESSAGE_ACTION_MODE = "ALTER TABLE MESSAGE_ACTION ADD COLUMN MODE TEXT";
    private static final String ADD_MESSAGE_ACTION_MIN = "ALTER TABLE MESSAGE_ACTION ADD COLUMN MIN TEXT";
    private static final String ADD_MESSAGE_ACTION_MAX = "ALTER TABLE MESSAGE_ACTION ADD COLUMN MAX TEXT";
    private static final String ADD_MESSAGE_ACTION_INIT = "ALTER TABLE MESSAGE_ACTION ADD COLUMN INIT TEXT";
    private static final String ADD_CAROUSEL_ACTION_MODE = "ALTER TABLE CAROUSEL_ACTION ADD COLUMN MODE TEXT";
    private static final String ADD_CAROUSEL_ACTION_MIN = "ALTER TABLE CAROUSEL_ACTION ADD COLUMN MIN TEXT";
    private static final String ADD_CAROUSEL_ACTION_MAX = "ALTER TABLE CAROUSEL_ACTION ADD COLUMN MAX TEXT";
    private static final String ADD_CAROUSEL_ACTION_INIT = "ALTER TABLE CAROUSEL_ACTION ADD COLUMN INIT TEXT";

    private static final int VERSION_30 = 30;
    private static final String ADD_TALK_HIGHLIGHT_UNREAD_COUNT = "ALTER TABLE TALK ADD COLUMN HIGHLIGHT_UNREAD_COUNT INTEGER DEFAULT 0 NOT NULL";
    /**
     * JID is UNIQUE, so there is at most one profile row per JID; VERSION is the only other
     * required column.
     */
    private static final String CREATE_PROFILE_TABLE = "CREATE TABLE 'PROFILE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'JID' TEXT NOT NULL UNIQUE ,'USER_ID' TEXT ,'NAME' TEXT ,'KANA' TEXT ,'COMMENT' TEXT ,'ORGANIZATION_ID' TEXT ,'ORGANIZATION_TITLE' TEXT ,'VERSION' INTEGER NOT NULL ,'IS_BOT' INTEGER ,'NEED_UPDATE' INTEGER ,'TYPE' INTEGER );";
    private static final String CREATE_PROFILE_JID_INDEX = "CREATE INDEX IDX_PROFILE_JID ON PROFILE (JID);";
    /**
     * JID is not unique here, so one JID can have many information rows, each with its own KEY and
     * a quoted ORDER value.
     */
    private static final String CREATE_PROFILE_INFORMATION_TABLE = "CREATE TABLE 'PROFILE_INFORMATION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'JID' TEXT NOT NULL ,'KEY' TEXT NOT NULL ,'NAME_JP' TEXT NOT NULL ,'NAME_EN' TEXT NOT NULL ,'VALUE' TEXT NOT NULL ,'ORDER' INTEGER NOT NULL ,'KIND' TEXT ,'IS_EDITABLE' INTEGER  NOT NULL ,'IS_VISIBLE' INTEGER  NOT NULL );";
    private static final String CREATE_PROFILE_INFORMATION_JID_INDEX = "CREATE INDEX IDX_PROFILE_INFORMATION_JID ON PROFILE_INFORMATION (JID);";
    private static final String CREATE_PROFILE_IMAGE_TABLE = "CREATE TABLE 'PROFILE_IMAGE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'JID' TEXT NOT NULL UNIQUE ,'NEED_UPDATE' INTEGER ,'AVATAR' BLOB  );";
    private static final String CREATE_PROFILE_IMAGE_JID_INDEX = "CREATE INDEX IDX_PROFILE_IMAGE_JID ON PROFILE_IMAGE (JID);";
    private static final String CREATE_USER_SETTING_TABLE = "CREATE TABLE 'USER_SETTING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'KEY' TEXT,'VALUE' TEXT);";
    /**
     * POLICY_OID is UNIQUE, and both preview flags default to 0 when an insert leaves them out.
     */
    private static final String CREATE_SMART_DEVICE_POLICY_TABLE = "CREATE TABLE 'SMART_DEVICE_POLICY' ('_id' INTEGER PRIMARY KEY ,'POLICY_OID' INTEGER NOT NULL UNIQUE ,'PUSH_NOTIFICATION_MESSAGE_PREVIEW_EDITABLE' INTEGER DEFAULT 0 NOT NULL ,'PUSH_NOTIFICATION_MESSAGE_PREVIEW_ENABLED' INTEGER DEFAULT 0 NOT NULL );";
    private static final String CREATE_PROFILE_POLICY_TABLE = "CREATE TABLE 'PROFILE_POLICY' ('_id' INTEGER PRIMARY KEY ,'POLICY_OID' INTEGER NOT NULL UNIQUE ,'EDITABLE' INTEGER DEFAULT 1 NOT NULL ,'ALLOW_IMAGE' INTEGER DEFAULT 1 NOT NULL ,'ALLOW_TEXT_ICON' INTEGER DEFAULT 1 NOT NULL );";
    private static final String ADD_GLOBAL_CONFIG_OFFLINE_MODE_ENABLED = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN OFFLINE_MODE_ENABLED INTEGER DEFAULT 1 NOT NULL";
    private static final String ADD_ROOM_AUTOMATIC_CREATED = "ALTER TABLE ROOM ADD COLUMN AUTOMATIC_CREATED DEFAULT 0 NOT NULL";

    private static final int VERSION_31 = 31;
    private static final String ADD_IN_HOUSE_WEB_VIEW_POLICY_TOOL_DISPLAY_ENABLED = "ALTER TABLE IN_HOUSE_WEB_VIEW_POLICY ADD COLUMN IS_WEB_VIEW_TOOL_DISPLAY_ENABLED INTEGER DEFAULT 1 NOT NULL";

    private static final int VERSION_32 = 32;
    private static final String ADD_TALK_REPLY_UNREAD_COUNT = "ALTER TABLE TALK ADD COLUMN REPLY_UNREAD_COUNT INTEGER DEFAULT 0 NOT NULL";

    private static final int VERSION_33 = 33;
    private static final String ADD_TALK_MIME_TYPE = "ALTER TABLE TALK ADD COLUMN MIME_TYPE TEXT";
    private static final String ADD_STAMP_SEND_DATE = "ALTER TABLE STAMP ADD COLUMN SEND_DATE INTEGER";
    private static final String ADD_MESSAGE_ACTION_PANEL_ID = "ALTER TABLE MESSAGE_ACTION ADD COLUMN PANEL_ID TEXT";

    private static final int VERSION_34 = 34;
    private static final String ADD_TALK_VISIBLE = "ALTER TABLE TALK ADD COLUMN VISIBLE INTEGER DEFAULT 1 NOT NULL";
    /**
     * MESSAGE_ID is not unique, so a message can own many action rows; the index below speeds
     * lookups by message.
     */
    private static final String CREATE_MESSAGE_ACTION_TABLE = "CREATE TABLE 'MESSAGE_ACTION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'MESSAGE_ID' TEXT NOT NULL ,'TYPE' TEXT NOT NULL ,'LABEL' TEXT NOT NULL ,'VALUE' TEXT NOT NULL ,'STYLE' TEXT NOT NULL ,'HINT' TEXT ,'TOKEN' TEXT ,'DATA' TEXT );";
    private static final String CREATE_MESSAGE_ACTION_MESSAGE_ID_INDEX = "CREATE INDEX IDX_MESSAGE_ACTION_MESSAGE_ID ON MESSAGE_ACTION (MESSAGE_ID);";
    private static final String CREATE_TALK_MENU_TABLE = "CREATE TABLE 'TALK_MENU' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'JID' TEXT NOT NULL ,'TITLE' TEXT NOT NULL ,'TYPE' TEXT NOT NULL ,'LABEL' TEXT NOT NULL ,'VALUE' TEXT NOT NULL ,'ICON' TEXT NOT NULL ,'HINT' TEXT ,'TOKEN' TEXT ,'DATA' TEXT ,'TITLE_ORDER' INTEGER ,'ACTION_ORDER' INTEGER );";
    /**
     * Composite ascending index that matches a sort by TITLE_ORDER and then ACTION_ORDER.
     */
    private static final String CREATE_TALK_MENU_ORDER_INDEX = "CREATE INDEX IDX_TALK_MENU_TITLE_ORDER_ACTION_ORDER ON TALK_MENU (TITLE_ORDER ASC,ACTION_ORDER ASC);";
    private static final String ADD_USER_VERSION = "ALTER TABLE USER ADD COLUMN VERSION INTEGER DEFAULT 0";

    private static final int VERSION_35 = 35;
    private static final String ADD_SUBJECT_DELETED = "ALTER TABLE SUBJECT ADD COLUMN DELETED INTEGER DEFAULT 0 NOT NULL";
    private static final String ADD_GLOBAL_CONFIG_STAMP_ENABLED = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN STAMP_ENABLED INTEGER DEFAULT 0 NOT NULL";
    /**
     * Several panels can share one MESSAGE_ID; each names its PANEL_ID, which CAROUSEL_ACTION rows
     * refer to.
     */
    private static final String CREATE_CAROUSEL_PANEL_TABLE = "CREATE TABLE 'CAROUSEL_PANEL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'MESSAGE_ID' TEXT NOT NULL ,'PANEL_ID' TEXT NOT NULL ,'BODY' TEXT NOT NULL ,'TYPE' TEXT NOT NULL ,'IMAGE_URL' TEXT ,'TITLE' TEXT );";
    private static final String CREATE_CAROUSEL_PANEL_MESSAGE_ID_INDEX = "CREATE INDEX IDX_CAROUSEL_PANEL_MESSAGE_ID ON CAROUSEL_PANEL (MESSAGE_ID);";
    /**
     * MESSAGE_ID is the primary key, so each message holds at most one row in this table, while
     * PANEL_ID gets its own index.
     */
    private static final String CREATE_CAROUSEL_ACTION_TABLE = "CREATE TABLE 'CAROUSEL_ACTION' ('MESSAGE_ID' TEXT PRIMARY KEY NOT NULL ,'PANEL_ID' TEXT NOT NULL ,'TYPE' TEXT NOT NULL ,'VALUE' TEXT NOT NULL ,'LABEL' TEXT ,'HINT' TEXT ,'TOKEN' TEXT ,'DATA' TEXT );";
    private static final String CREATE_CAROUSEL_ACTION_PANEL_ID_INDEX = "CREATE INDEX IDX_CAROUSEL_ACTION_PANEL_ID ON CAROUSEL_ACTION (PANEL_ID);";
    private static final String CREATE_MESSAGE_ACTION_MESSAGE_ID_PANEL_ID_INDEX = "CREATE INDEX IDX_MESSAGE_ACTION_MESSAGE_ID_PANEL_ID ON MESSAGE_ACTION (MESSAGE_ID ,PANEL_ID);";
    /**
     * No declared key; the unique index on the next constant allows each KEYWORD and TYPE pair at
     * most once, so inserting a repeated pair fails unless the insert uses a conflict clause.
     */
    private static final String CREATE_SEARCH_HISTORY_TABLE = "CREATE TABLE 'SEARCH_HISTORY' ('KEYWORD' TEXT NOT NULL ,'TYPE' TEXT NOT NULL ,'SEARCH_DATE' INTEGER)";
    private static final String CREATE_SEARCH_HISTORY_KEYWORD_TYPE_INDEX = "CREATE UNIQUE INDEX 'IDX_SEARCH_HISTORY_KEYWORD_TYPE' ON 'SEARCH_HISTORY' ('KEYWORD','TYPE');";
    private static final int VERSION_36 = 36;
    /**
     * The COLUMN keyword is optional in SQLite; no type or default is given, so existing rooms get
     * null.
     */
    private static final String ADD_ROOM_OWNER_JID = "ALTER TABLE ROOM ADD OWNER_JID";
    private static final String ADD_GLOBAL_CONFIG_SMART_DEVICE_AUTH_ENABLED = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN SMART_DEVICE_AUTH_ENABLED INTEGER DEFAULT 1 NOT NULL";
    private static final String ADD_MESSAGE_STAMP_ID = "ALTER TABLE MESSAGE ADD COLUMN STAMP_ID TEXT";
    private static final String ADD_GLOBAL_CONFIG_DEFAULT_NOTIFICATION_SOUND_KEY = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN DEFAULT_NOTIFICATION_SOUND_KEY TEXT";
    /**
     * Existing GLOBAL_CONFIG rows get 20 here and 10 for the destination limit below.
     */
    private static final String ADD_GLOBAL_CONFIG_MESSAGE_FORWARDING_LIMIT = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN MESSAGE_FORWARDING_LIMIT INTEGER DEFAULT 20 NOT NULL";
    private static final String ADD_GLOBAL_CONFIG_FORWARDING_DESTINATION_LIMIT = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN MESSAGE_FORWARDING_DESTINATION_LIMIT INTEGER DEFAULT 10 NOT NULL";
    private static final String ADD_MESSAGE_POLICY_MESSAGE_FORWARDING_ENABLED = "ALTER TABLE MESSAGE_POLICY ADD COLUMN MESSAGE_FORWARDING_ENABLED INTEGER DEFAULT 0 NOT NULL";
    /**
     * SET_ID is the primary key, and TAB_ICON is a required BLOB, so a set row cannot be stored
     * without its icon bytes.
     */
    private static final String CREATE_STAMP_SET_TABLE = "CREATE TABLE 'STAMP_SET' ('SET_ID' TEXT PRIMARY KEY NOT NULL , 'NAME' TEXT NOT NULL , 'SIZE' INTEGER NOT NULL, 'SORT' INTEGER NOT NULL, 'TAB_ICON' BLOB NOT NULL, 'UPDATE_AT' INTEGER NOT NULL, 'NEED_UPDATE' INTEGER NOT NULL )";
    /**
     * STAMP_ID is the primary key; SET_ID is nullable, and ORDER is quoted because it is a
     * keyword.
     */
    private static final String CREATE_STAMP_TABLE = "CREATE TABLE 'STAMP' ('STAMP_ID' TEXT PRIMARY KEY NOT NULL , 'SET_ID' TEXT , 'NAME' TEXT , 'ORDER' INTEGER , 'DATA' BLOB NOT NULL )";
    private static final int VERSION_37 = 37;
    private static final int VERSION_38 = 38;
    /**
     * Layout used by the rebuild at version 5; it lacks columns such as SHAKE_ENABLED,
     * MESSAGE_FORWARDING_ENABLED and INLINE_MEDIA_POLICY_OID, which later steps in the chain add.
     */
    private static final String CREATE_MESSAGE_POLICY_TABLE = "CREATE TABLE 'MESSAGE_POLICY' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'POLICY_OID' INTEGER NOT NULL UNIQUE ,'MAX_LENGTH' INTEGER NOT NULL ,'BROADCAST_ENABLED' INTEGER NOT NULL ,'EMOTICON_ENABLED' INTEGER NOT NULL );";
    private static final String CREATE_MESSAGE_POLICY_OID_INDEX = "CREATE INDEX IDX_MESSAGE_POLICY_POLICY_OID ON MESSAGE_POLICY (POLICY_OID);";
    private static final String CREATE_ROOM_POLICY_TABLE = "CREATE TABLE 'ROOM_POLICY' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'POLICY_OID' INTEGER NOT NULL UNIQUE ,'ENABLED' INTEGER NOT NULL ,'CREATE_ENABLED' INTEGER NOT NULL ,'EDIT_CONTROL' INTEGER NOT NULL );";
    private static final String CREATE_ROOM_POLICY_OID_INDEX = "CREATE INDEX IDX_ROOM_POLICY_POLICY_OID ON ROOM_POLICY (POLICY_OID);";
    private static final String ADD_ORGANIZATION_IS_PUBLIC = "ALTER TABLE ORGANIZATION ADD COLUMN IS_PUBLIC INTEGER DEFAULT 1 NOT NULL";
    /**
     * Declared without a type; every existing ROOM_USER row receives the literal 'dummy', as does
     * SUBJECT_USER in the next constant.
     */
    private static final String ADD_ROOM_USER_ORGANIZATION_ID = "ALTER TABLE ROOM_USER ADD COLUMN ORGANIZATION_ID DEFAULT 'dummy' NOT NULL";
    private static final String ADD_SUBJECT_USER_ORGANIZATION_ID = "ALTER TABLE SUBJECT_USER ADD COLUMN ORGANIZATION_ID DEFAULT 'dummy' NOT NULL";
    /**
     * Neither of these two columns has a type or NOT NULL, so existing rows get 0 and 3
     * respectively, and null can still be stored later.
     */
    private static final String ADD_GLOBAL_CONFIG_PIN_AUTH_FORCED = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN PIN_AUTH_FORCED DEFAULT 0";
    private static final String ADD_GLOBAL_CONFIG_PIN_LOCK_COUNT = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN PIN_LOCK_COUNT DEFAULT 3";
    /**
     * Every column but _id is nullable; the seed insert fills only the first two.
     */
    private static final String CREATE_PIN_CODE_TABLE = "CREATE TABLE 'PIN_CODE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'PIN_MISS_COUNT' INTEGER,'PIN_AUTH_ENABLED' INTEGER,'PIN_CODE' TEXT);";
    private static final String CREATE_NOTIFICATION_SETTING_TABLE = "CREATE TABLE 'NOTIFICATION_SETTING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'KEY' TEXT,'VALUE' TEXT);";
    private static final String ADD_FILE_POLICY_THUMBNAIL_ENABLED = "ALTER TABLE FILE_POLICY ADD COLUMN THUMBNAIL_ENABLED INTEGER DEFAULT 0 NOT NULL";
    /**
     * PATH and FILE_ID are each UNIQUE, so a second row that reuses either one fails.
     */
    private static final String CREATE_FILE_RELATION_THUMBNAIL_TABLE = "CREATE TABLE 'FILE_RELATION_THUMBNAIL' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'PATH' TEXT NOT NULL UNIQUE ,'SIZE' INTEGER NOT NULL ,'TIMESTAMP' INTEGER NOT NULL ,'FILE_ID' TEXT NOT NULL UNIQUE ,'FILENAME' TEXT NOT NULL );";
    private static final String ADD_GLOBAL_CONFIG_THUMBNAIL_MIME_TYPES = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN THUMBNAIL_MIME_TYPES TEXT";
    private static final String CREATE_INLINE_MEDIA_SETTING_TABLE = "CREATE TABLE 'INLINE_MEDIA_SETTING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'IMAGE_PREVIEW_ENABLED' INTEGER,'WEBSITE_PREVIEW_ENABLED' INTEGER,'EXCEPTION_WORDS' TEXT);";
    private static final String ADD_ROOM_CAN_WITHDRAW = "ALTER TABLE ROOM ADD COLUMN CAN_WITHDRAW DEFAULT 1 NOT NULL";
    private static final String ADD_MESSAGE_DELETED = "ALTER TABLE MESSAGE ADD COLUMN \"DELETED\" INTEGER  DEFAULT 0 NOT NULL;";
    /**
     * USER_JID is UNIQUE, so each user has at most one presence row; TERMINAL_LOGGING_IN defaults
     * to 0.
     */
    private static final String CREATE_PRESENCE_TABLE = "CREATE TABLE 'Presence' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'USER_JID' TEXT NOT NULL UNIQUE ,'TERMINAL_LOGGING_IN' INTEGER DEFAULT 0 NOT NULL ,'STATUS' INTEGER NOT NULL );";
    private static final String CREATE_AUTHENTICATION_TABLE = "CREATE TABLE 'Authentication' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'FORGOT_PASSWORD_URL' TEXT );";
    private static final String ADD_FILE_POLICY_MOVIE_ENABLED = "ALTER TABLE FILE_POLICY ADD COLUMN MOVIE_ENABLED INTEGER DEFAULT 1 NOT NULL";
    private static final String ADD_MESSAGE_LANGUAGE = "ALTER TABLE MESSAGE ADD COLUMN LANGUAGE TEXT";
    private static final String ADD_MESSAGE_TRANSLATED_MESSAGE = "ALTER TABLE MESSAGE ADD COLUMN TRANSLATED_MESSAGE TEXT";
    private static final String ADD_GLOBAL_CONFIG_TRANSLATION_USABLE = "ALTER TABLE GLOBAL_CONFIG ADD COLUMN TRANSLATION_USABLE INTEGER DEFAULT 0 NOT NULL";
    /**
     * No unique key other than _id, and IS_PORTAL_FORMAT defaults to 0.
     */
    private static final String CREATE_IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING_TABLE = "CREATE TABLE 'IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'IS_PORTAL_FORMAT' INTEGER DEFAULT 0 NOT NULL ,'BANNER_ID' TEXT );";
    private static final String ADD_IN_HOUSE_WEB_VIEW_POLICY_EXTERNAL_ACTION_ENABLED = "ALTER TABLE IN_HOUSE_WEB_VIEW_POLICY ADD COLUMN EXTERNAL_ACTION_ENABLED INTEGER DEFAULT 0 NOT NULL";
    /**
     * Used only to record the versions at the start of an upgrade.
     */
    private static final TaggedLogger LOG = TaggedLogger.forClass(MessengerDatabaseOpenHelper.class);

    /**
     * Passes all three arguments straight to the parent; this class keeps no instance state of its
     * own.
     */
    public MessengerDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    /**
     * Brings the schema from oldVersion forward by running each step whose starting version
     * matches, in order. oldVersion is a local copy that the chain advances, so a database at 30
     * runs the steps for 30 through 38 in one call. A statement that fails throws out of this
     * method, and the steps after it do not run.
     */
    @Override
    public void onUpgrade(Database database, int oldVersion, int newVersion) {
        LOG.info("Upgrading schema from version " + oldVersion + " to " + newVersion);

        // Below version 5 there is no migration: all tables are dropped and the current schema is
        // created again, so every stored row is lost. The return keeps the chain below from
        // running ALTER statements against the new tables.
        if (oldVersion < MessengerDatabaseOpenHelper.VERSION_5) {
            MessengerDaoMaster.dropAllTables(database, true);
            onCreate(database);
            return;
        }

        // An equal or lower newVersion skips everything. Inside, each check compares only
        // oldVersion, not newVersion, so the chain runs every remaining step through the version
        // 38 one.
        if (oldVersion < newVersion) {
            // The checks are separate ifs, not else-ifs, and each step bumps oldVersion, so the
            // next check sees the version just produced. Starting at 5: rebuildMessagePolicy, then
            // 6 runs createPinCode, 7 runs addMessageForwardingSettings, and so on down the chain.
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_5) {
                rebuildMessagePolicy(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_6) {
                createPinCode(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_7) {
                addMessageForwardingSettings(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_8) {
                addThumbnailsAndMimeTypes(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_9) {
                addIsBotColumns(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_10) {
                addTalkPinning(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_11) {
                createUrlMetadataAndInlineMedia(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_12) {
                createInlineMediaSetting(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_13) {
                addPresenceAndRoomPolicyColumns(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_14) {
                createProfileTables(database);
                oldVersion++;
            }

            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_15) {
                createAuthenticationAndMenu(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_16) {
                addSubjectDeleted(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_17) {
                createCarousel(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_18) {
                addTalkVisible(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_19) {
                createQuestionnaire(database);
                oldVersion++;
            }
            // Uses less-than because there is no separate step for 20 or 21: both run
            // createJointPolicy and jump straight to 22. A database stored at 21 skips every
            // equality check above, runs this step, then continues at 22.
            if (oldVersion < MessengerDatabaseOpenHelper.VERSION_22) {
                createJointPolicy(database);
                oldVersion = MessengerDatabaseOpenHelper.VERSION_22;
            }
            if(oldVersion == MessengerDatabaseOpenHelper.VERSION_22){
                addMovieAndLanguageColumns(database);
                oldVersion++;
            }
            if(oldVersion == MessengerDatabaseOpenHelper.VERSION_23){
                addTranslationUsable(database);
                oldVersion++;
            }
            if(oldVersion == MessengerDatabaseOpenHelper.VERSION_24){
                createTagTables(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_25) {
                addPinBiometrics(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_26) {
                addPhotoDownloadable(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_27) {
                addOrganizationColumns(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_28) {
                createMention(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_29) {
                addAuthenticationMethod(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_30) {
                createUserIdAndWebViewTables(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_31) {
                addWebViewCookieClearing(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_32) {
                addWebViewToolDisplay(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_33) {
                addTalkReplyUnreadCount(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_34) {
                createStampTables(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_35) {
                addStampSendDate(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_36) {
                addStampEnabled(database);
                oldVersion++;
            }
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_37) {
                addActionAttributeColumns(database);
                oldVersion++;
            }
            // Last step, so oldVersion is not advanced; nothing after it reads the value.
            if (oldVersion == MessengerDatabaseOpenHelper.VERSION_38) {
                createWebViewTopPage(database);
            }

        }
    }


    /**
     * Version 38 step: adds the top-page setting table and the EXTERNAL_ACTION_ENABLED flag, which
     * is 0 on existing policy rows, then resets cache versions.
     */
    private void createWebViewTopPage(Database database) {
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_TOP_PAGE_SETTING_TABLE);
        database.execSQL(ADD_IN_HOUSE_WEB_VIEW_POLICY_EXTERNAL_ACTION_ENABLED);
        refreshCacheVersions(database);
    }

    /**
     * Version 19 step. The SMART_DEVICE_POLICY alter needs that table, which the version 14 step
     * creates for databases that came through the chain; existing rows get SMART_DEVICE_ENABLED 1
     * and SMART_DEVICE_AUTH_ENABLED 1.
     */
    private void createQuestionnaire(Database database) {
        database.execSQL(ADD_GLOBAL_CONFIG_SMART_DEVICE_AUTH_ENABLED);
        database.execSQL(CREATE_QUESTIONNAIRE_TABLE);
        database.execSQL(CREATE_QUESTIONNAIRE_ID_INDEX);
        database.execSQL(ADD_SMART_DEVICE_POLICY_ENABLED);
    }

    /**
     * Step for versions 20 and 21: adds the joint policy table with its POLICY_OID index, the
     * LOM_SETTING table and SHAKE_ENABLED, which is 0 on existing MESSAGE_POLICY rows, then resets
     * cache versions.
     */
    private void createJointPolicy(Database database) {
        database.execSQL(CREATE_JOINT_POLICY_TABLE);
        database.execSQL(CREATE_JOINT_POLICY_OID_INDEX);

        database.execSQL(CREATE_LOM_SETTING_TABLE);

        database.execSQL(ADD_MESSAGE_POLICY_SHAKE_ENABLED);

        refreshCacheVersions(database);
    }

    /**
     * Version 8 step. Each MIME_TYPE column must exist before the UPDATEs that fill it, on MESSAGE
     * and on BROADCAST alike; reversing either pair would fail with no such column.
     */
    private void addThumbnailsAndMimeTypes(Database database) {
        database.execSQL(ADD_MESSAGE_MIME_TYPE);
        database.execSQL(UPDATE_MESSAGE_MIME_TYPE_TEXT_SQL);
        database.execSQL(UPDATE_MESSAGE_MIME_TYPE_OCTET_SQL);

        database.execSQL(ADD_FILE_POLICY_THUMBNAIL_ENABLED);
        database.execSQL(CREATE_FILE_RELATION_THUMBNAIL_TABLE);

        database.execSQL(ADD_GLOBAL_CONFIG_THUMBNAIL_MIME_TYPES);

        database.execSQL(ADD_BROADCAST_MIME_TYPE);
        database.execSQL(UPDATE_BROADCAST_MIME_TYPE_TEXT_SQL);

        refreshCacheVersions(database);
    }

    /**
     * Version 7 step that only adds columns, so existing rows take the declared defaults: a null
     * sound key, limits of 20 and 10, and forwarding set to 0.
     */
    private void addMessageForwardingSettings(Database database) {
        database.execSQL(ADD_GLOBAL_CONFIG_DEFAULT_NOTIFICATION_SOUND_KEY);
        database.execSQL(ADD_GLOBAL_CONFIG_MESSAGE_FORWARDING_LIMIT);
        database.execSQL(ADD_GLOBAL_CONFIG_FORWARDING_DESTINATION_LIMIT);
        database.execSQL(ADD_MESSAGE_POLICY_MESSAGE_FORWARDING_ENABLED);
    }

    /**
     * Version 6 step. PIN_CODE must exist before its seed row is inserted; afterwards the table
     * holds exactly that one row.
     */
    private void createPinCode(Database database) {
        database.execSQL(ADD_GLOBAL_CONFIG_PIN_AUTH_FORCED);
        database.execSQL(ADD_GLOBAL_CONFIG_PIN_LOCK_COUNT);
        database.execSQL(CREATE_PIN_CODE_TABLE);
        database.execSQL(INSERT_DEFAULT_PIN_CODE_SQL);
        database.execSQL(CREATE_NOTIFICATION_SETTING_TABLE);
    }

    /**
     * Version 9 step: rewrites MIME types to text/x.cmtext first, then adds IS_BOT to four tables,
     * so every existing row there gets IS_BOT 0.
     */
    private void addIsBotColumns(Database database) {
        database.execSQL(UPDATE_MESSAGE_MIME_TYPE_CMTEXT_SQL);
        database.execSQL(UPDATE_BROADCAST_MIME_TYPE_CMTEXT_SQL);

        database.execSQL(ADD_USER_IS_BOT);
        database.execSQL(ADD_ROOM_USER_IS_BOT);
        database.execSQL(ADD_SUBJECT_USER_IS_BOT);
        database.execSQL(ADD_CONTACT_IS_BOT);
    }

    /**
     * Version 10 step; every existing talk gets IS_PINNING 0.
     */
    private void addTalkPinning(Database database) {
        database.execSQL(ADD_TALK_IS_PINNING);
    }

    /**
     * Version 11 step. INLINE_MEDIA_POLICY is created before MESSAGE_POLICY gets
     * INLINE_MEDIA_POLICY_OID; existing policies point at 0, and no INLINE_MEDIA_POLICY row is
     * inserted here.
     */
    private void createUrlMetadataAndInlineMedia(Database database) {
        database.execSQL(CREATE_URL_METADATA_TABLE);

        database.execSQL(CREATE_TALK_INPUT_TABLE);
        database.execSQL(CREATE_TALK_INPUT_TALK_JID_INDEX);

        database.execSQL(CREATE_INLINE_MEDIA_POLICY_TABLE);
        database.execSQL(ADD_MESSAGE_POLICY_INLINE_MEDIA_POLICY_OID);

        refreshCacheVersions(database);
    }

    /**
     * Version 12 step: an empty settings table whose columns are all nullable, then a cache
     * version reset.
     */
    private void createInlineMediaSetting(Database database) {
        database.execSQL(CREATE_INLINE_MEDIA_SETTING_TABLE);
        refreshCacheVersions(database);
    }

    /**
     * Version 13 step: DELETE_CONTROL and DELETED default to 0, CAN_WITHDRAW to 1, and the global
     * deletion flag to 0 on existing rows; then the Presence table is created empty.
     */
    private void addPresenceAndRoomPolicyColumns(Database database) {
        database.execSQL(ADD_ROOM_POLICY_DELETE_CONTROL);
        database.execSQL(ADD_ROOM_CAN_WITHDRAW);
        database.execSQL(ADD_MESSAGE_DELETED);
        database.execSQL(ADD_GLOBAL_CONFIG_MESSAGE_DELETION_ENABLED);

        database.execSQL(CREATE_PRESENCE_TABLE);
        refreshCacheVersions(database);
    }

    /**
     * Version 26 step; existing GLOBAL_CONFIG rows get PHOTO_DOWNLOADABLE 0.
     */
    private void addPhotoDownloadable(Database database) {
        database.execSQL(ADD_GLOBAL_CONFIG_PHOTO_DOWNLOADABLE);
    }

    /**
     * Version 27 step: PARENT_ID stays null on existing rows, while SORT_KEY gets 0.
     */
    private void addOrganizationColumns(Database database) {
        database.execSQL(ADD_ORGANIZATION_PARENT_ID);
        database.execSQL(ADD_ORGANIZATION_SORT_KEY);
        refreshCacheVersions(database);
    }

    /**
     * Version 25 step; the row seeded at version 6 gets BIOMETRICS_ENABLED 0 from the default.
     */
    private void addPinBiometrics(Database database) {
        database.execSQL(ADD_PIN_CODE_BIOMETRICS_ENABLED);
    }

    /**
     * Version 24 step. Only TAG.TAG_ID is unique, so TAGGED_ID and TAGGED_MESSAGE accept repeated
     * MESSAGE_ID and TAG_ID pairings.
     */
    private void createTagTables(Database database) {
        database.execSQL(CREATE_TAG_TABLE);
        database.execSQL(CREATE_TAGGED_ID_TABLE);
        database.execSQL(CREATE_TAGGED_MESSAGE_TABLE);
    }

    /**
     * Version 22 step: MOVIE_ENABLED defaults to 1 on existing file policies, and the two new
     * MESSAGE text columns start null.
     */
    private void addMovieAndLanguageColumns(Database database) {
        database.execSQL(ADD_FILE_POLICY_MOVIE_ENABLED);
        database.execSQL(ADD_MESSAGE_LANGUAGE);
        database.execSQL(ADD_MESSAGE_TRANSLATED_MESSAGE);
        refreshCacheVersions(database);
    }

    /**
     * Version 23 step; TRANSLATION_USABLE starts at 0 on existing GLOBAL_CONFIG rows.
     */
    private void addTranslationUsable(Database database){
        database.execSQL(ADD_GLOBAL_CONFIG_TRANSLATION_USABLE);
        refreshCacheVersions(database);
    }

    /**
     * Version 14 step: the three profile tables each get a JID index, and user settings plus
     * smart-device and profile policy tables are added alongside new TALK, GLOBAL_CONFIG and ROOM
     * columns. It must run before the version 19 step, which alters SMART_DEVICE_POLICY.
     */
    private void createProfileTables(Database database) {
        database.execSQL(CREATE_PROFILE_TABLE);
        database.execSQL(CREATE_PROFILE_JID_INDEX);
        database.execSQL(CREATE_PROFILE_INFORMATION_TABLE);
        database.execSQL(CREATE_PROFILE_INFORMATION_JID_INDEX);
        database.execSQL(CREATE_PROFILE_IMAGE_TABLE);
        database.execSQL(CREATE_PROFILE_IMAGE_JID_INDEX);
        database.execSQL(ADD_TALK_HIGHLIGHT_UNREAD_COUNT);
        database.execSQL(CREATE_USER_SETTING_TABLE);
        database.execSQL(CREATE_SMART_DEVICE_POLICY_TABLE);
        database.execSQL(CREATE_PROFILE_POLICY_TABLE);
        database.execSQL(ADD_GLOBAL_CONFIG_OFFLINE_MODE_ENABLED);
        database.execSQL(ADD_ROOM_AUTOMATIC_CREATED);
        refreshCacheVersions(database);
    }

    /**
     * Version 17 step. MESSAGE_ACTION gets PANEL_ID before the composite MESSAGE_ID and PANEL_ID
     * index is built, since an index cannot name a missing column; MESSAGE_ACTION itself comes
     * from the version 15 step.
     */
    private void createCarousel(Database database) {
        database.execSQL(CREATE_CAROUSEL_PANEL_TABLE);
        database.execSQL(CREATE_CAROUSEL_PANEL_MESSAGE_ID_INDEX);
        database.execSQL(CREATE_CAROUSEL_ACTION_TABLE);
        database.execSQL(CREATE_CAROUSEL_ACTION_PANEL_ID_INDEX);
        database.execSQL(ADD_MESSAGE_ACTION_PANEL_ID);
        database.execSQL(CREATE_MESSAGE_ACTION_MESSAGE_ID_PANEL_ID_INDEX);
        database.execSQL(CREATE_SEARCH_HISTORY_TABLE);
        database.execSQL(CREATE_SEARCH_HISTORY_KEYWORD_TYPE_INDEX);
        refreshCacheVersions(database);
    }

    /**
     * Version 18 step; every existing talk gets VISIBLE 1.
     */
    private void addTalkVisible(Database database) {
        database.execSQL(ADD_TALK_VISIBLE);
    }

    /**
     * Version 34 step. STAMP is created here, and its SEND_DATE column comes in the next step, so
     * that step must run after this one.
     */
    private void createStampTables(Database database) {
        database.execSQL(CREATE_STAMP_SET_TABLE);
        database.execSQL(CREATE_STAMP_TABLE);
        database.execSQL(ADD_MESSAGE_STAMP_ID);
        database.execSQL(ADD_TALK_MIME_TYPE);
    }

    /**
     * Version 35 step; SEND_DATE is nullable with no default, so existing stamps get null.
     */
    private void addStampSendDate(Database database) {
        database.execSQL(ADD_STAMP_SEND_DATE);
    }

    /**
     * Version 36 step; existing GLOBAL_CONFIG rows get STAMP_ENABLED 0.
     */
    private void addStampEnabled(Database database) {
        database.execSQL(ADD_GLOBAL_CONFIG_STAMP_ENABLED);
    }

    /**
     * Version 15 step: creates MESSAGE_ACTION, which the version 17 and 37 steps extend, the
     * Authentication table that the version 29 step alters, and TALK_MENU with its ordering index;
     * USER.VERSION defaults to 0.
     */
    private void createAuthenticationAndMenu(Database database) {
        database.execSQL(CREATE_AUTHENTICATION_TABLE);

        database.execSQL(CREATE_MESSAGE_ACTION_TABLE);
        database.execSQL(CREATE_MESSAGE_ACTION_MESSAGE_ID_INDEX);

        database.execSQL(ADD_USER_VERSION);

        database.execSQL(CREATE_TALK_MENU_TABLE);
        database.execSQL(CREATE_TALK_MENU_ORDER_INDEX);

        refreshCacheVersions(database);
    }

    /**
     * Version 16 step; existing subjects get DELETED 0 before the cache versions are reset.
     */
    private void addSubjectDeleted(Database database) {
        database.execSQL(ADD_SUBJECT_DELETED);
        refreshCacheVersions(database);
    }

    /**
     * Version 5 step: rebuilds MESSAGE_POLICY by rename, copy and drop, creates ROOM_POLICY with
     * its seed row, and adds room, organization and membership columns. The rebuild order matters:
     * the old index must go before its name is reused, and the copy must finish before the temp
     * table is dropped.
     */
    private void rebuildMessagePolicy(Database database) {
        database.execSQL(RENAME_MESSAGE_POLICY_SQL);
        database.execSQL(DROP_MESSAGE_POLICY_OID_INDEX);
        database.execSQL(CREATE_MESSAGE_POLICY_TABLE);
        database.execSQL(CREATE_MESSAGE_POLICY_OID_INDEX);
        database.execSQL(COPY_MESSAGE_POLICY_SQL);
        database.execSQL(DROP_MESSAGE_POLICY_TEMP_SQL);

        database.execSQL(CREATE_ROOM_POLICY_TABLE);
        database.execSQL(CREATE_ROOM_POLICY_OID_INDEX);
        database.execSQL(INSERT_DEFAULT_ROOM_POLICY_SQL);

        database.execSQL(ADD_ROOM_OWNER_JID);
        database.execSQL(ADD_ORGANIZATION_IS_PUBLIC);
        database.execSQL(ADD_ROOM_USER_ORGANIZATION_ID);
        database.execSQL(ADD_SUBJECT_USER_ORGANIZATION_ID);

    }

    // Recreates the cache version table so cached data is fetched again after a schema change.
    private void refreshCacheVersions(Database database) {
        // Drop comes before create, leaving an empty table; several steps call this in one
        // upgrade, and each call simply empties it again.
        CacheVersionDao.dropTable(database, false);
        CacheVersionDao.createTable(database, false);
    }

    /**
     * Version 30 step: existing USER and ROOM_USER rows all get USER_ID 'userId', and UNIQUE_KEY
     * is left null. The seven web view tables start empty; the policy table allows one row per
     * POLICY_OID, and the setting and page-setting tables one per WEB_VIEW_ID.
     */
    private void createUserIdAndWebViewTables(Database database) {
        database.execSQL(ADD_USER_USER_ID);
        database.execSQL(ADD_ROOM_USER_USER_ID);
        database.execSQL(CREATE_REPLY_TABLE);
        database.execSQL(CREATE_REPLY_MESSAGE_ID_INDEX);
        database.execSQL(ADD_USER_UNIQUE_KEY);
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_POLICY_TABLE);
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_SETTING_TABLE);
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_HEADER_TABLE);
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_COOKIE_TABLE);
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_BODY_TABLE);
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_PARAM_TABLE);
        database.execSQL(CREATE_IN_HOUSE_WEB_VIEW_USER_PAGE_SETTING_TABLE);
        refreshCacheVersions(database);
    }

    /**
     * Version 31 step; existing web view policies get NEED_CLEAR_COOKIES 1.
     */
    private void addWebViewCookieClearing(Database database) {
        database.execSQL(ADD_IN_HOUSE_WEB_VIEW_POLICY_NEED_CLEAR_COOKIES);
        refreshCacheVersions(database);
    }

    /**
     * Version 32 step; existing web view policies get the tool-display flag 1.
     */
    private void addWebViewToolDisplay(Database database) {
        database.execSQL(ADD_IN_HOUSE_WEB_VIEW_POLICY_TOOL_DISPLAY_ENABLED);
        refreshCacheVersions(database);
    }

    /**
     * Version 33 step; every existing talk starts with REPLY_UNREAD_COUNT 0.
     */
    private void addTalkReplyUnreadCount(Database database) {
        database.execSQL(ADD_TALK_REPLY_UNREAD_COUNT);
    }

    /**
     * Version 28 step: MENTION has no unique key, so a message can list the same user more than
     * once, and each talk's MENTION_UNREAD_COUNT starts at 0.
     */
    private void createMention(Database database) {
        database.execSQL(CREATE_MENTION_TABLE);
        database.execSQL(ADD_TALK_MENTION_UNREAD_COUNT);
        refreshCacheVersions(database);
    }

    /**
     * Version 29 step, altering the Authentication table created by the version 15 step.
     */
    private void addAuthenticationMethod(Database database) {
        database.execSQL(ADD_AUTHENTICATION_METHOD);
    }

    /**
     * Version 37 step: the same four nullable TEXT columns go onto MESSAGE_ACTION and onto
     * CAROUSEL_ACTION, which comes from the version 17 step, and existing rows get null in each.
     */
    private void addActionAttributeColumns(Database database) {
        database.execSQL(ADD_MESSAGE_ACTION_MODE);
        database.execSQL(ADD_MESSAGE_ACTION_MIN);
        database.execSQL(ADD_MESSAGE_ACTION_MAX);
        database.execSQL(ADD_MESSAGE_ACTION_INIT);

        database.execSQL(ADD_CAROUSEL_ACTION_MODE);
        database.execSQL(ADD_CAROUSEL_ACTION_MIN);
        database.execSQL(ADD_CAROUSEL_ACTION_MAX);
        database.execSQL(ADD_CAROUSEL_ACTION_INIT);
    }

}
