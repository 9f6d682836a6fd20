/*
 * Builds a SQLite schema with the greenDAO generator and writes the matching Java entity and DAO
 * sources. main passes an output directory to generate. generate creates a fresh Schema from the
 * version number and a default package, calls defineAll to register every entity, and then hands
 * the finished schema to DaoGenerator.generateAll. Each define method adds one or more entities to
 * the shared schema field, so none of them may run before generate has assigned it. Each declared
 * relation uses entity objects held in locals of the same define method. Most tables get an
 * autoincrement id through addAutoIncrementId.
 */
package schema;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Index;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * Keeps the schema under construction as instance state. generate is the only place that assigns
 * it, so every define method depends on generate having run first; calling one on a fresh instance
 * would throw a NullPointerException on the null schema field.
 */
public class DaoSchemaGenerator {

    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    private static int schemaVersion = 40;

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------

    private Schema schema;

    // ---------------------------------------------------------------------------------------------
    // Methods (private)
    // ---------------------------------------------------------------------------------------------

    private void defineSmartDevicePolicy() {
        // The table name comes from the entity name, because no setDbName call overrides it here;
        // Group in defineUser is the one entity in this class that sets its table name explicitly.
        Entity smartDevicePolicy = schema.addEntity("SmartDevicePolicy");
        {
            // Adds a Long property named id, stored in greenDAO's _id column, as an AUTOINCREMENT
            // primary key. With AUTOINCREMENT, SQLite does not hand out the id of a deleted row to
            // a later insert.
            addAutoIncrementId(smartDevicePolicy);

            // notNull makes greenDAO emit a primitive long in the generated entity instead of
            // Long, and unique adds a UNIQUE constraint. A second row with the same policyOid
            // therefore fails on insert with a constraint error.
            Property policyOid = smartDevicePolicy.addLongProperty("policyOid").notNull().unique().getProperty();
            // The flags are notNull, so the entity gets primitive booleans stored as 0 or 1, and a
            // flag that was never set is written as false rather than NULL.
            Property smartDeviceEnabled = smartDevicePolicy.addBooleanProperty("smartDeviceEnabled").notNull()
                    .getProperty();
            Property pushNotificationMessagePreviewEditable = smartDevicePolicy
                    .addBooleanProperty("pushNotificationMessagePreviewEditable").notNull().getProperty();
            Property pushNotificationMessagePreviewEnabled = smartDevicePolicy
                    .addBooleanProperty("pushNotificationMessagePreviewEnabled").notNull().getProperty();
        }
    }

    private void defineStamp() {
        // No addAutoIncrementId call here, so this table gets no id property; the stampId string
        // is the only key the generated DAO loads, updates and deletes by.
        Entity stamp = schema.addEntity("Stamp");
        {
            Property stampId = stamp.addStringProperty("stampId").primaryKey().notNull().getProperty();
            // setId is a plain nullable string. No relation is declared to StampSet, so the
            // generated Stamp has no getter that loads its set, and any join has to be done by
            // matching the strings.
            Property setId = stamp.addStringProperty("setId").getProperty();
            Property name = stamp.addStringProperty("name").getProperty();
            Property roder = stamp.addIntProperty("order").getProperty();
            // greenDAO stores Date properties as epoch milliseconds in an INTEGER column; this one
            // is nullable, so a Stamp that has never been sent keeps NULL here.
            Property sendDate = stamp.addDateProperty("sendDate").getProperty();
            // Stored as a BLOB. notNull rejects a null array, but an empty array still passes the
            // constraint.
            Property data = stamp.addByteArrayProperty("data").notNull().getProperty();
        }
    }

    private void defineStampSet() {
        // Keyed by the setId string rather than an autoincrement id, the same string that
        // Stamp.setId carries.
        Entity stampSet = schema.addEntity("StampSet");
        {
            // primaryKey on a String property gives a TEXT primary key, and notNull additionally
            // rejects a null setId on insert.
            Property Id = stampSet.addStringProperty("setId").primaryKey().notNull().getProperty();
            Property name = stampSet.addStringProperty("name").notNull().getProperty();
            Property size = stampSet.addIntProperty("size").notNull().getProperty();
            Property sort = stampSet.addIntProperty("sort").notNull().getProperty();
            // The property name tabIcon sets the column name, not the local name; the icon bytes
            // are required for every set.
            Property ticon = stampSet.addByteArrayProperty("tabIcon").notNull().getProperty();
            // A notNull Date stays a java.util.Date object in the entity, because only numeric and
            // boolean types switch to primitives, but the column carries a NOT NULL constraint.
            Property updateAt = stampSet.addDateProperty("updateAt").notNull().getProperty();
            Property needUpdate = stampSet.addBooleanProperty("needUpdate").notNull().getProperty();
        }
    }


    private void defineTag() {
        // One Tag row per tagId; TaggedMessage and TaggedId refer to tags by the same string and
        // not by this autoincrement id.
        Entity tag = schema.addEntity("Tag");
        {
            addAutoIncrementId(tag);

            // unique on tagId means a second insert of an existing tag id fails, while tagName may
            // repeat across tags.
            Property tagId = tag.addStringProperty("tagId").notNull().unique().getProperty();
            Property tagName = tag.addStringProperty("tagName").notNull().getProperty();
        }
    }

    private void defineTaggedMessage() {
        Entity taggedMessage = schema.addEntity("TaggedMessage");
        {
            addAutoIncrementId(taggedMessage);

            // A plain, non-unique index: many TaggedMessage rows may share one tagId, and the
            // index lets a lookup of every message for a tag seek instead of scanning the table.
            Property tagId = taggedMessage.addStringProperty("tagId").notNull().index().getProperty();
            Property stanzaId = taggedMessage.addStringProperty("stanzaId").notNull().getProperty();
            Property talkJid = taggedMessage.addStringProperty("talkJid").notNull().getProperty();
            Property speakerJid = taggedMessage.addStringProperty("speakerJid").notNull().getProperty();
            Property speakerName = taggedMessage.addStringProperty("speakerName").notNull().getProperty();
            Property body = taggedMessage.addStringProperty("body").getProperty();
            // broadcast, deleted and systemMessage are nullable here, unlike the matching notNull
            // flags in Message, so the generated entity uses Boolean and a stored NULL reads back
            // as null.
            Property broadcast = taggedMessage.addBooleanProperty("broadcast").getProperty();
            Property fileId = taggedMessage.addStringProperty("fileId").getProperty();
            Property fileName = taggedMessage.addStringProperty("fileName").getProperty();
            Property timestamp = taggedMessage.addDateProperty("timestamp").notNull().getProperty();
            Property mimeType = taggedMessage.addStringProperty("mimeType").notNull().getProperty();
            Property deleted = taggedMessage.addBooleanProperty("deleted").getProperty();
            Property systemMessage = taggedMessage.addBooleanProperty("systemMessage").getProperty();
        }
    }

    private void defineTalk() {
        // One row per conversation; the unique jid below is the natural key, while the
        // autoincrement id is the primary key.
        Entity talk = schema.addEntity("Talk");
        {
            addAutoIncrementId(talk);

            // stanzaId is the only nullable identifier in this entity, so a Talk row can exist
            // before any stanza is linked to it.
            Property stanzaId = talk.addStringProperty("stanzaId").getProperty();
            Property type = talk.addIntProperty("type").notNull().getProperty();
            Property priority = talk.addIntProperty("priority").notNull().getProperty();
            // unique on jid allows at most one Talk row per jid; an insert for a jid already
            // present fails, whereas the DAO's insertOrReplace would replace the conflicting row.
            Property jid = talk.addStringProperty("jid").notNull().unique().getProperty();
            Property name = talk.addStringProperty("name").notNull().getProperty();
            Property body = talk.addStringProperty("body").getProperty();
            Property mimeType = talk.addStringProperty("mimeType").getProperty();
            Property fileId = talk.addStringProperty("fileId").getProperty();
            Property filename = talk.addStringProperty("filename").getProperty();
            Property timestamp = talk.addDateProperty("timestamp").notNull().getProperty();
            // The unread counters are notNull ints, so they default to 0 in a new entity object
            // and cannot hold values above 2147483647.
            Property unreadCount = talk.addIntProperty("unreadCount").notNull().getProperty();
            Property highlightUnreadCount = talk.addIntProperty("highlightUnreadCount").notNull().getProperty();
            Property mentionUnreadCount = talk.addIntProperty("mentionUnreadCount").notNull().getProperty();
            Property replyUnreadCount = talk.addIntProperty("replyUnreadCount").notNull().getProperty();
            Property unread = talk.addBooleanProperty("unread").notNull().getProperty();
            Property status = talk.addIntProperty("status").notNull().getProperty();
            Property terminalLoggingIn = talk.addBooleanProperty("terminalLoggingIn").notNull().getProperty();
            Property pushEnabled = talk.addBooleanProperty("pushEnabled").notNull().getProperty();
            // The column name comes from the string isPinning, not from the local name pinning.
            Property pinning = talk.addBooleanProperty("isPinning").notNull().getProperty();
            Property visible = talk.addBooleanProperty("visible").notNull().getProperty();

            // ---------------------------------------------------------------------------------------------
            // Indexes
            // ---------------------------------------------------------------------------------------------

            Index index1 = new Index();
            // The composite index lists priority first and then timestamp. SQLite can use it for a
            // filter or sort on priority alone, or on priority followed by timestamp, but not for
            // timestamp alone.
            index1.addProperty(priority);
            index1.addProperty(timestamp);
            // No index name is set, so greenDAO builds one from the table and column names when it
            // writes the CREATE INDEX statement.
            talk.addIndex(index1);
        }
    }

    private void defineTalkInput() {
        Entity talkInput = schema.addEntity("TalkInput");
        {
            addAutoIncrementId(talkInput);
            // unique on talkJid keeps at most one saved input row per talk; the input text itself
            // is notNull, so an empty string takes the place of no input.
            Property talkJid = talkInput.addStringProperty("talkJid").notNull().unique().getProperty();
            Property input = talkInput.addStringProperty("input").notNull().getProperty();
        }
    }

    private void defineTalkMenu() {
        Entity talkMenu = schema.addEntity("TalkMenu");
        {
            addAutoIncrementId(talkMenu);

            // The plain index on jid supports fetching every menu row of one talk; the same jid
            // may appear on many rows.
            Property jid = talkMenu.addStringProperty("jid").notNull().index().getProperty();
            Property title = talkMenu.addStringProperty("title").notNull().getProperty();
            Property type = talkMenu.addStringProperty("type").notNull().getProperty();
            Property label = talkMenu.addStringProperty("label").notNull().getProperty();
            Property value = talkMenu.addStringProperty("value").notNull().getProperty();
            Property icon = talkMenu.addStringProperty("icon").getProperty();
            Property hint = talkMenu.addStringProperty("hint").getProperty();
            Property token = talkMenu.addStringProperty("token").getProperty();
            Property data = talkMenu.addStringProperty("data").getProperty();

            // Both order columns are notNull ints and together give the display position that the
            // composite index below sorts by.
            Property titleOrder = talkMenu.addIntProperty("titleOrder").notNull().getProperty();
            Property actionOrder = talkMenu.addIntProperty("actionOrder").notNull().getProperty();

            // ---------------------------------------------------------------------------------------------
            // Indexes
            // ---------------------------------------------------------------------------------------------

            Index index1 = new Index();
            // addPropertyAsc writes ASC after each column in the index definition, so the index
            // matches ORDER BY titleOrder, actionOrder; titleOrder leads, so a sort on actionOrder
            // alone cannot use it.
            index1.addPropertyAsc(titleOrder);
            index1.addPropertyAsc(actionOrder);
            talkMenu.addIndex(index1);
        }
    }

    private void defineTalkSettings() {
        Entity talkSettings = schema.addEntity("TalkSettings");
        {
            addAutoIncrementId(talkSettings);
            // A jid holds one TalkSettings row per key.
            Property jid = talkSettings.addStringProperty("jid").notNull().getProperty();
            Property key = talkSettings.addStringProperty("key").notNull().getProperty();
            Property value = talkSettings.addStringProperty("value").notNull().getProperty();
        }
    }

    private void defineTimestamp() {
        Entity data = schema.addEntity("Timestamp");
        {
            addAutoIncrementId(data);
            // type and name each get a separate single-column index rather than one composite
            // index, so a query filtering on both can seek through only one of them and then
            // checks the other column row by row.
            Property type = data.addStringProperty("type").notNull().index().getProperty();
            Property name = data.addStringProperty("name").notNull().index().getProperty();
            // value is a nullable Date, so a type and name pair can be recorded before any time is
            // known.
            Property value = data.addDateProperty("value").getProperty();
        }
    }

    private void defineUrlMetadata() {
        // Keyed by the url string with no autoincrement id. primaryKey is set without notNull
        // here, unlike the other string keys in this class.
        Entity data = schema.addEntity("UrlMetadata");
        {
            Property url = data.addStringProperty("url").primaryKey().getProperty();
            Property contentType = data.addStringProperty("contentType").getProperty();
            Property title = data.addStringProperty("title").getProperty();
            Property description = data.addStringProperty("description").getProperty();
            Property siteName = data.addStringProperty("siteName").getProperty();
            // image and favicon are optional BLOBs, so a row may hold text metadata only.
            Property image = data.addByteArrayProperty("image").getProperty();
            Property favicon = data.addByteArrayProperty("favicon").getProperty();
            // lastAccessDate is the one required column besides the key, stored as epoch
            // milliseconds.
            Property lastAccessDate = data.addDateProperty("lastAccessDate").notNull().getProperty();
        }
    }

    private void defineUser() {
        // Defines four entities: User, Group, Contact and GroupRelation. GroupRelation's relations
        // take the Group and Contact objects created earlier in this method, so those two must be
        // added before it.
        Entity user = schema.addEntity("User");
        {
            addAutoIncrementId(user);

            // unique on jid allows one User row per jid; userId is required but carries no unique
            // constraint.
            Property jid = user.addStringProperty("jid").notNull().unique().getProperty();
            Property userId = user.addStringProperty("userId").notNull().getProperty();
            Property uniqueKey = user.addStringProperty("uniqueKey").getProperty();
            Property name = user.addStringProperty("name").notNull().getProperty();
            Property kana = user.addStringProperty("kana").notNull().getProperty();
            Property organizationId = user.addStringProperty("organizationId").getProperty();
            Property organizationName = user.addStringProperty("organizationName").getProperty();
            Property organizationTitle = user.addStringProperty("organizationTitle").getProperty();
            Property status = user.addIntProperty("status").notNull().getProperty();
            Property terminalLoggingIn = user.addBooleanProperty("terminalLoggingIn").notNull().getProperty();
            Property isBot = user.addBooleanProperty("isBot").notNull().getProperty();
            // version is a nullable Integer here, while Profile.version is notNull.
            Property version = user.addIntProperty("version").getProperty();
        }

        Entity group = schema.addEntity("Group");
        {
            // Overrides the table name; without it greenDAO would derive GROUP, which is the SQL
            // keyword used in GROUP BY.
            group.setDbName("GROUP_DATA");
            addAutoIncrementId(group);

            // Group names are unique across the table, so a second group with an existing name
            // fails on insert.
            Property name = group.addStringProperty("name").notNull().unique().getProperty();
        }

        Entity contact = schema.addEntity("Contact");
        {
            // addAutoIncrementId returns the builder, so getProperty yields the id Property
            // directly; GroupRelation.contactOid holds values of this id.
            Property _id = addAutoIncrementId(contact).getProperty();
            Property jid = contact.addStringProperty("jid").notNull().unique().getProperty();
            // userOid is a notNull long with its own index; no relation is declared on it, so it
            // is only a number to the generated code.
            Property userOid = contact.addLongProperty("userOid").notNull().index().getProperty();
            Property isBot = contact.addBooleanProperty("isBot").notNull().getProperty();
        }

        Entity groupRelation = schema.addEntity("GroupRelation");
        {
            addAutoIncrementId(groupRelation);

            // groupOid and contactOid each get a single-column index, and the composite index
            // below covers them together.
            Property groupOid = groupRelation.addLongProperty("groupOid").notNull().index().getProperty();
            Property contactOid = groupRelation.addLongProperty("contactOid").notNull().index().getProperty();

            // ---------------------------------------------------------------------------------------------
            // Indexes
            // ---------------------------------------------------------------------------------------------

            Index index1 = new Index();
            // The composite index is not made unique, so the schema allows the same group and
            // contact pair to appear in more than one row.
            index1.addProperty(groupOid);
            index1.addProperty(contactOid);
            groupRelation.addIndex(index1);

            // Generates a Group getter on GroupRelation that loads the Group whose id equals
            // groupOid, and a setter that writes the given Group's id back into groupOid. The
            // getter needs the entity to be attached to a DaoSession, for example by loading it
            // through the DAO.
            groupRelation.addToOne(group, groupOid);
            // Works the same way as the Group relation: the Contact is resolved through
            // contactOid, using the Contact's autoincrement id.
            groupRelation.addToOne(contact, contactOid);
        }
    }

    private void defineUserSetting() {
        // key and value are both nullable and key is not unique, so the schema itself does not
        // prevent two rows for the same key.
        Entity userSetting = schema.addEntity("UserSetting");
        {
            addAutoIncrementId(userSetting);

            Property key = userSetting.addStringProperty("key").getProperty();
            Property value = userSetting.addStringProperty("value").getProperty();
        }
    }

    private void defineInHouseWebViewPolicy() {
        Entity inHouseWebViewPolicy = schema.addEntity("InHouseWebViewPolicy");
        {
            addAutoIncrementId(inHouseWebViewPolicy);
            // unique on policyOid keeps at most one web view policy row per policy.
            Property policyOid = inHouseWebViewPolicy.addLongProperty("policyOid").notNull().unique().getProperty();
            Property isWebViewEnabled = inHouseWebViewPolicy.addBooleanProperty("isWebViewEnabled").notNull()
                    .getProperty();
            // The Property is not kept in a local, but the nullable string column is still added
            // to the entity and to the table.
            inHouseWebViewPolicy.addStringProperty("webViewCollectionId").getProperty();
            Property needClearCookies = inHouseWebViewPolicy.addBooleanProperty("needClearCookies").notNull()
                    .getProperty();
            Property isWebViewToolDisplayEnabled = inHouseWebViewPolicy
                    .addBooleanProperty("isWebViewToolDisplayEnabled").notNull().getProperty();
            Property externalActionEnabled = inHouseWebViewPolicy.addBooleanProperty("externalActionEnabled")
                    .notNull().getProperty();
        }
    }

    /**
     * Adds one setting entity keyed by a unique webViewId and four child entities that share one
     * shape: webViewId, key, value and defined. The children are tied to the setting only by the
     * matching webViewId string. No relation or index is declared, so a lookup by webViewId on a
     * child table scans it.
     */
    private void defineInHouseWebViewSettings() {
        // @formatter:off
        Entity inHouseWebViewSetting = schema.addEntity("InHouseWebViewSetting");
        {
            addAutoIncrementId(inHouseWebViewSetting);
            // unique on webViewId allows one setting row per web view id; the child tables below
            // repeat that id on many rows.
            Property webViewId = inHouseWebViewSetting.addStringProperty("webViewId").notNull().unique().getProperty();
            Property homeUrl = inHouseWebViewSetting.addStringProperty("homeUrl").notNull().getProperty();
            Property title = inHouseWebViewSetting.addStringProperty("title").notNull().getProperty();
            // method is a notNull int; its values carry no meaning within the schema itself.
            Property method = inHouseWebViewSetting.addIntProperty("method").notNull().getProperty();
            Property iconId = inHouseWebViewSetting.addStringProperty("iconId").getProperty();
        }

        Entity inHouseWebViewSettingHeader = schema.addEntity("InHouseWebViewHeader");
        {
            addAutoIncrementId(inHouseWebViewSettingHeader);
            // webViewId is neither unique nor indexed here, so one web view may have any number of
            // header rows.
            Property webViewId = inHouseWebViewSettingHeader.addStringProperty("webViewId").notNull().getProperty();
            Property key = inHouseWebViewSettingHeader.addStringProperty("key").notNull().getProperty();
            Property value = inHouseWebViewSettingHeader.addStringProperty("value").notNull().getProperty();
            // defined is a required boolean on every child row, so it is never NULL in any of the
            // four child tables.
            Property defined = inHouseWebViewSettingHeader.addBooleanProperty("defined").notNull().getProperty();
        }

        Entity inHouseWebViewSettingCookie = schema.addEntity("InHouseWebViewCookie");
        {
            addAutoIncrementId(inHouseWebViewSettingCookie);
            // Same shape as the header table, stored in its own table.
            Property webViewId = inHouseWebViewSettingCookie.addStringProperty("webViewId").notNull().getProperty();
            Property key = inHouseWebViewSettingCookie.addStringProperty("key").notNull().getProperty();
            Property value = inHouseWebViewSettingCookie.addStringProperty("value").notNull().getProperty();
            Property defined = inHouseWebViewSettingCookie.addBooleanProperty("defined").notNull().getProperty();
        }

        Entity inHouseWebViewSettingBody = schema.addEntity("InHouseWebViewBody");
        {
            addAutoIncrementId(inHouseWebViewSettingBody);
            // Same shape again, stored in a separate table from the header and cookie rows.
            Property webViewId = inHouseWebViewSettingBody.addStringProperty("webViewId").notNull().getProperty();
            Property key = inHouseWebViewSettingBody.addStringProperty("key").notNull().getProperty();
            Property value = inHouseWebViewSettingBody.addStringProperty("value").notNull().getProperty();
            Property defined = inHouseWebViewSettingBody.addBooleanProperty("defined").notNull().getProperty();
        }

        Entity inHouseWebViewSettingParam = schema.addEntity("InHouseWebViewParam");
        {
            addAutoIncrementId(inHouseWebViewSettingParam);
            // The fourth child table with the same four columns.
            Property webViewId = inHouseWebViewSettingParam.addStringProperty("webViewId").notNull().getProperty();
            Property key = inHouseWebViewSettingParam.addStringProperty("key").notNull().getProperty();
            Property value = inHouseWebViewSettingParam.addStringProperty("value").notNull().getProperty();
            Property defined = inHouseWebViewSettingParam.addBooleanProperty("defined").notNull().getProperty();
        }
        // @formatter:on
    }

    private void defineInHouseWebViewTopPageSetting() {
        Entity inHouseWebViewTopPageSetting = schema.addEntity("InHouseWebViewTopPageSetting");
        {
            addAutoIncrementId(inHouseWebViewTopPageSetting);
            // isPortalFormat is required; bannerId is optional, so a row can exist without a
            // banner.
            Property isPortalFormat = inHouseWebViewTopPageSetting.addBooleanProperty("isPortalFormat").notNull()
                    .getProperty();
            Property bannerId = inHouseWebViewTopPageSetting.addStringProperty("bannerId").getProperty();
        }
    }

    private void defineInHouseWebViewUserPageSetting() {
        Entity inHouseWebViewUserPageSetting = schema.addEntity("InHouseWebViewUserPageSetting");
        {
            addAutoIncrementId(inHouseWebViewUserPageSetting);
            // webViewId is not unique, so more than one row may refer to the same web view;
            // isHidden and order are both required.
            Property webViewId = inHouseWebViewUserPageSetting.addStringProperty("webViewId").notNull().getProperty();
            Property isHidden = inHouseWebViewUserPageSetting.addBooleanProperty("isHidden").notNull().getProperty();
            Property order = inHouseWebViewUserPageSetting.addIntProperty("order").notNull().getProperty();
        }
    }

    /**
     * Must run before any define method. It replaces the schema field with a new Schema, so a
     * second call on the same instance starts from an empty schema rather than adding every entity
     * twice.
     */
    private void generate(String outDir) throws Exception {
        // The version is written into the generated DaoMaster as the SQLite database version, so
        // entity changes need schemaVersion raised before installed databases go through the open
        // helper's upgrade path. The string is the Java package of the generated classes.
        schema = new Schema(schemaVersion, "com.pelsatix.messenger.dao");
        // defineAll has to come before generateAll; otherwise the schema handed to the generator
        // would contain no entities.
        defineAll();
        // Writes one entity class and one DAO per entity, plus DaoMaster and DaoSession, under
        // outDir; any exception from it propagates out of main.
        new DaoGenerator().generateAll(schema, outDir);
    }

    // ---------------------------------------------------------------------------------------------
    // Methods (public)
    // ---------------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        // The first argument, if any, is the output directory (default src/main/java). Any failure,
        // such as a missing output directory, stops generation before all files are written.
        new DaoSchemaGenerator().generate(args.length > 0 ? args[0] : "src/main/java");
    }

    // ---------------------------------------------------------------------------------------------
    // Methods (private)
    // ---------------------------------------------------------------------------------------------

    private void defineSubject() {
        // Defines Subject, SubjectUser and Broadcast. The children refer to a subject through a
        // subjectOid long, and no relation is declared, so the generated entities have no getters
        // that load a Subject.
        Entity subject = schema.addEntity("Subject");
        {
            addAutoIncrementId(subject);

            // subjectId is indexed but not unique, so several Subject rows may carry the same
            // subjectId.
            Property subjectId = subject.addStringProperty("subjectId").notNull().index().getProperty();
            Property name = subject.addStringProperty("name").notNull().getProperty();
            Property body = subject.addStringProperty("body").getProperty();
            // The indexed timestamp lets queries that filter or sort subjects by time seek instead
            // of scanning the table.
            Property timestamp = subject.addDateProperty("timestamp").notNull().index().getProperty();
            Property deleted = subject.addBooleanProperty("deleted").notNull().getProperty();
        }

        Entity subjectUser = schema.addEntity("SubjectUser");
        {
            addAutoIncrementId(subjectUser);

            Property jid = subjectUser.addStringProperty("jid").notNull().index().getProperty();
            Property name = subjectUser.addStringProperty("name").notNull().getProperty();
            Property kana = subjectUser.addStringProperty("kana").notNull().getProperty();
            Property organizationId = subjectUser.addStringProperty("organizationId").notNull().getProperty();
            Property organizationName = subjectUser.addStringProperty("organizationName").getProperty();
            Property organizationTitle = subjectUser.addStringProperty("organizationTitle").getProperty();
            // subjectOid is a plain notNull long; nothing in the schema checks that it matches an
            // existing Subject id.
            Property subjectOid = subjectUser.addLongProperty("subjectOid").notNull().getProperty();
            Property isBot = subjectUser.addBooleanProperty("isBot").notNull().getProperty();

            Index index1 = new Index();
            // The composite index leads with subjectOid, so a lookup of one user in one subject,
            // for example subjectOid 5 with a given jid, seeks on both columns.
            index1.addProperty(subjectOid);
            index1.addProperty(jid);
            subjectUser.addIndex(index1);
        }

        Entity broadcast = schema.addEntity("Broadcast");
        {
            addAutoIncrementId(broadcast);

            // Broadcast has no single-column indexes; all three indexes below lead with
            // subjectOid.
            Property subjectOid = broadcast.addLongProperty("subjectOid").notNull().getProperty();
            Property broadcastId = broadcast.addStringProperty("broadcastId").notNull().getProperty();
            Property stanzaId = broadcast.addStringProperty("stanzaId").notNull().getProperty();
            Property mimeType = broadcast.addStringProperty("mimeType").notNull().getProperty();
            Property body = broadcast.addStringProperty("body").notNull().getProperty();
            Property timestamp = broadcast.addDateProperty("timestamp").notNull().getProperty();

            // ---------------------------------------------------------------------------------------------
            // Indexes
            // ---------------------------------------------------------------------------------------------

            Index index2 = new Index();
            // For subjectOid 5 and stanzaId "a", SQLite can seek through this index on both
            // columns. The timestamp index further down serves a range or sort on timestamp within
            // subject 5 instead.
            index2.addProperty(subjectOid);
            index2.addProperty(stanzaId);
            broadcast.addIndex(index2);

            Index index4 = new Index();
            index4.addProperty(subjectOid);
            // Pairs subjectOid with broadcastId for lookups of one broadcast within a subject; it
            // is not unique, so duplicates are allowed.
            index4.addProperty(broadcastId);
            broadcast.addIndex(index4);

            Index index5 = new Index();
            index5.addProperty(subjectOid);
            index5.addProperty(timestamp);
            broadcast.addIndex(index5);
        }
    }

    private void defineCacheVersion() {
        // A small key-to-version table; each key may appear once.
        Entity data = schema.addEntity("CacheVersion");
        {
            addAutoIncrementId(data);
            // A second insert for an existing key fails because of unique, while the DAO's
            // insertOrReplace would overwrite the conflicting row.
            Property key = data.addStringProperty("key").notNull().unique().getProperty();
            Property version = data.addIntProperty("version").notNull().getProperty();
        }
    }

    /**
     * Calls each define method in this class exactly once. The call order is the order in which
     * entities enter the schema, and the generated DaoMaster and DaoSession follow that list, for
     * example when creating all tables. A method that declares relations creates its targets
     * itself, so the order here does not affect relations.
     */
    private void defineAll() {
        defineCacheVersion();
        defineTimestamp();
        defineMessageList();
        defineOrganization();
        definePolicy();
        definePasswordPolicy();
        defineFilePolicy();
        defineForbiddenWord();
        defineSmartDevicePolicy();
        defineProfilePolicy();
        defineUser();
        defineRoom();
        defineRoomPolicy();
        defineTalk();
        defineTalkMenu();
        defineTalkSettings();
        defineMessage();
        defineSubject();
        defineFileRelation();
        defineFileRelationThumbnail();
        defineGlobalConfig();
        definePinCode();
        defineNotificationSetting();
        defineUserSetting();
        defineUrlMetadata();
        defineTalkInput();
        defineInlineMediaSetting();
        definePresence();
        defineProfile();
        defineAuthentication();
        defineSearchHistory();
        defineQuestionnaire();
        defineJointPolicy();
        defineLomSetting();
        defineTag();
        defineTaggedMessage();
        defineInHouseWebViewPolicy();
        defineInHouseWebViewTopPageSetting();
        defineInHouseWebViewSettings();
        defineInHouseWebViewUserPageSetting();
        defineStampSet();
        defineStamp();
    }

    private void defineFilePolicy() {
        Entity filePolicy = schema.addEntity("FilePolicy");
        {
            addAutoIncrementId(filePolicy);
            // unique policyOid, as in the other policy tables, allows one row per policy.
            Property policyOid = filePolicy.addLongProperty("policyOid").notNull().unique().getProperty();
            Property available = filePolicy.addBooleanProperty("available").notNull().getProperty();
            Property movieEnabled = filePolicy.addBooleanProperty("movieEnabled").notNull().getProperty();
            Property limitCount = filePolicy.addIntProperty("limitCount").notNull().getProperty();
            // limitSize is an int, so values above 2147483647 do not fit the generated field.
            Property limitSize = filePolicy.addIntProperty("limitSize").notNull().getProperty();
            // The only nullable flag in this entity, so the generated entity uses Boolean for it
            // and boolean for the others.
            Property thumbnailEnabled = filePolicy.addBooleanProperty("thumbnailEnabled").getProperty();
        }
    }

    private void defineFileRelation() {
        Entity fileRelation = schema.addEntity("FileRelation");
        {
            addAutoIncrementId(fileRelation);
            // path and fileId are each unique on their own: two rows may not share a path, nor
            // share a fileId even when their paths differ.
            Property path = fileRelation.addStringProperty("path").notNull().unique().getProperty();
            // size is an int, so a file larger than 2147483647 bytes cannot be represented here.
            Property size = fileRelation.addIntProperty("size").notNull().getProperty();
            Property timestamp = fileRelation.addDateProperty("timestamp").notNull().getProperty();
            Property fileId = fileRelation.addStringProperty("fileId").notNull().unique().getProperty();
            Property filename = fileRelation.addStringProperty("filename").notNull().getProperty();
        }
    }

    private void defineFileRelationThumbnail() {
        // Same columns and constraints as FileRelation, but kept in its own table, so one fileId
        // may appear once here and once in FileRelation.
        Entity fileRelationThumbnail = schema.addEntity("FileRelationThumbnail");
        {
            addAutoIncrementId(fileRelationThumbnail);
            Property path = fileRelationThumbnail.addStringProperty("path").notNull().unique().getProperty();
            Property size = fileRelationThumbnail.addIntProperty("size").notNull().getProperty();
            Property timestamp = fileRelationThumbnail.addDateProperty("timestamp").notNull().getProperty();
            Property fileId = fileRelationThumbnail.addStringProperty("fileId").notNull().unique().getProperty();
            Property filename = fileRelationThumbnail.addStringProperty("filename").notNull().getProperty();
        }
    }

    private void defineGlobalConfig() {
        Entity globalConfig = schema.addEntity("GlobalConfig");
        {
            addAutoIncrementId(globalConfig);
            // locale and timeZone are nullable strings, while most flags in this entity are
            // notNull primitives.
            Property locale = globalConfig.addStringProperty("locale").getProperty();
            Property timeZone = globalConfig.addStringProperty("timeZone").getProperty();
            Property sucEnabled = globalConfig.addBooleanProperty("sucEnabled").notNull().getProperty();
            Property mucEnabled = globalConfig.addBooleanProperty("mucEnabled").notNull().getProperty();
            Property broadcastEnabled = globalConfig.addBooleanProperty("broadcastEnabled").notNull().getProperty();
            Property fileEnabled = globalConfig.addBooleanProperty("fileEnabled").notNull().getProperty();
            // The four fetch limits are required ints and become primitive int fields in the
            // generated entity.
            Property talkFetchLimit = globalConfig.addIntProperty("talkFetchLimit").notNull().getProperty();
            Property messageFetchLimit = globalConfig.addIntProperty("messageFetchLimit").notNull().getProperty();
            Property subjectFetchLimit = globalConfig.addIntProperty("subjectFetchLimit").notNull().getProperty();
            Property broadcastFetchLimit = globalConfig.addIntProperty("broadcastFetchLimit").notNull().getProperty();
            Property smartDeviceAuthMailAddresses = globalConfig.addStringProperty("smartDeviceAuthMailAddresses")
                    .getProperty();
            // pinAuthForced and pinLockCount are nullable, so they become Boolean and Integer and
            // may read back as null.
            Property pinAuthForced = globalConfig.addBooleanProperty("pinAuthForced").getProperty();
            Property pinLockCount = globalConfig.addIntProperty("pinLockCount").getProperty();
            Property defaultNotificationSoundKey = globalConfig.addStringProperty("defaultNotificationSoundKey")
                    .getProperty();
            Property messageForwardingLimit = globalConfig.addIntProperty("messageForwardingLimit").notNull()
                    .getProperty();
            Property messageForwardingDestinationLimit = globalConfig
                    .addIntProperty("messageForwardingDestinationLimit").notNull().getProperty();
            // thumbnailMimeTypes is a single nullable string column rather than a child table.
            Property thumbnailMimeTypes = globalConfig.addStringProperty("thumbnailMimeTypes").getProperty();
            Property messageDeletionEnabled = globalConfig.addBooleanProperty("messageDeletionEnabled").notNull()
                    .getProperty();
            Property offlineModeEnabled = globalConfig.addBooleanProperty("offlineModeEnabled").notNull().getProperty();
            Property smartDeviceAuthEnabled = globalConfig.addBooleanProperty("smartDeviceAuthEnabled").notNull()
                    .getProperty();
            Property translationUsable = globalConfig.addBooleanProperty("translationUsable").notNull().getProperty();
            Property photoDownloadable = globalConfig.addBooleanProperty("photoDownloadable").notNull().getProperty();
            Property stampEnabled = globalConfig.addBooleanProperty("stampEnabled").notNull().getProperty();
        }
    }

    private void defineInlineMediaSetting() {
        // Every column here is nullable, unlike InlineMediaPolicy in defineForbiddenWord, whose
        // flags are notNull.
        Entity inlineMediaSetting = schema.addEntity("InlineMediaSetting");
        {
            addAutoIncrementId(inlineMediaSetting);
            Property imagePreviewEnabled = inlineMediaSetting.addBooleanProperty("imagePreviewEnabled").getProperty();
            Property websitePreviewEnabled = inlineMediaSetting.addBooleanProperty("websitePreviewEnabled")
                    .getProperty();
            Property exceptionWords = inlineMediaSetting.addStringProperty("exceptionWords").getProperty();
        }
    }

    private void defineJointPolicy() {
        // The entity name sets both the class and table names; policyOid is unique as in the other
        // policy tables.
        Entity jointPolicy = schema.addEntity("PelsatixJointPolicy");
        {
            addAutoIncrementId(jointPolicy);
            Property policyOid = jointPolicy.addLongProperty("policyOid").notNull().unique().getProperty();
            Property isLomEnabled = jointPolicy.addBooleanProperty("isLomEnabled").notNull().getProperty();
        }
    }

    private void defineLomSetting() {
        // Two optional strings and the autoincrement id; nothing limits the table to one row.
        Entity setting = schema.addEntity("LomSetting");
        {
            addAutoIncrementId(setting);
            Property signInResource = setting.addStringProperty("signInResource").getProperty();
            Property referer = setting.addStringProperty("referer").getProperty();
        }
    }

    /**
     * Defines seven entities: Message, MessageAction, CarouselPanel, CarouselAction, TaggedId,
     * Mention and Reply. None of them declares a relation; the child tables carry a messageId
     * string that must be matched by hand.
     */
    private void defineMessage() {
        Entity message = schema.addEntity("Message");
        {
            addAutoIncrementId(message);

            // stanzaId is required but not unique, so the same stanza id may appear on more than
            // one Message row.
            Property stanzaId = message.addStringProperty("stanzaId").notNull().getProperty();
            Property type = message.addIntProperty("type").notNull().getProperty();
            // dbName fixes the column names as _from and _to instead of names derived from the
            // properties, keeping them clear of the SQL keywords FROM and TO.
            Property from = message.addStringProperty("from").dbName("_from").notNull().getProperty();
            Property to = message.addStringProperty("to").dbName("_to").notNull().getProperty();
            Property body = message.addStringProperty("body").getProperty();
            Property fileId = message.addStringProperty("fileId").getProperty();
            Property filename = message.addStringProperty("filename").getProperty();
            Property mimeType = message.addStringProperty("mimeType").getProperty();
            Property language = message.addStringProperty("language").getProperty();
            Property translatedMessage = message.addStringProperty("translatedMessage").getProperty();
            Property timestamp = message.addDateProperty("timestamp").notNull().getProperty();
            Property read = message.addBooleanProperty("read").notNull().getProperty();
            Property broadcast = message.addBooleanProperty("broadcast").notNull().getProperty();
            Property systemMessage = message.addBooleanProperty("systemMessage").notNull().getProperty();
            Property sendStatus = message.addIntProperty("sendStatus").notNull().getProperty();
            Property deleted = message.addBooleanProperty("deleted").notNull().getProperty();
            // stampId is nullable and not indexed; it holds a Stamp key string, with no relation
            // declared.
            Property stampId = message.addStringProperty("stampId").getProperty();

            // ---------------------------------------------------------------------------------------------
            // Indexes
            // ---------------------------------------------------------------------------------------------

            Index index1 = new Index();
            // SQLite can use a composite index only through a leading run of its columns. This
            // index serves filters on type, from, to and stanzaId together, optionally with
            // deleted.
            index1.addProperty(type);
            index1.addProperty(from);
            index1.addProperty(to);
            index1.addProperty(stanzaId);
            index1.addProperty(deleted);
            message.addIndex(index1);

            Index index2 = new Index();
            // Omits to. A query on type, from and stanzaId without a condition on to could use
            // only the type and from prefix of the first index; this one seeks on all three.
            index2.addProperty(type);
            index2.addProperty(from);
            index2.addProperty(stanzaId);
            index2.addProperty(deleted);
            message.addIndex(index2);

            Index index3 = new Index();
            // Places read before timestamp, so for a given type, from, to and read value, rows can
            // be found in timestamp order through the index.
            index3.addProperty(type);
            index3.addProperty(from);
            index3.addProperty(to);
            index3.addProperty(read);
            index3.addProperty(timestamp);
            index3.addProperty(deleted);
            message.addIndex(index3);

            Index index4 = new Index();
            // Like the previous index but without read, for queries on one conversation ordered or
            // bounded by timestamp regardless of read state.
            index4.addProperty(type);
            index4.addProperty(from);
            index4.addProperty(to);
            index4.addProperty(timestamp);
            index4.addProperty(deleted);
            message.addIndex(index4);
        }

        Entity messageAction = schema.addEntity("MessageAction");
        {
            addAutoIncrementId(messageAction);

            // messageId is indexed and not unique, so one message may own many action rows.
            Property messageId = messageAction.addStringProperty("messageId").notNull().index().getProperty();
            Property type = messageAction.addStringProperty("type").notNull().getProperty();
            Property mode = messageAction.addStringProperty("mode").getProperty();
            Property label = messageAction.addStringProperty("label").notNull().getProperty();
            Property value = messageAction.addStringProperty("value").notNull().getProperty();
            Property style = messageAction.addStringProperty("style").notNull().getProperty();
            Property hint = messageAction.addStringProperty("hint").getProperty();
            Property token = messageAction.addStringProperty("token").getProperty();
            Property data = messageAction.addStringProperty("data").getProperty();
            // min, max and init are stored as nullable strings; nothing here parses them as
            // numbers.
            Property min = messageAction.addStringProperty("min").getProperty();
            Property max = messageAction.addStringProperty("max").getProperty();
            Property init = messageAction.addStringProperty("init").getProperty();
            // Keep sections make greenDAO preserve code written between its KEEP markers in the
            // generated MessageAction class on regeneration; the other entities' classes are
            // written out in full each time.
            messageAction.setHasKeepSections(true);

            // Added after setHasKeepSections, which does not affect columns; panelId becomes the
            // last column and gets its own index.
            Property panelId = messageAction.addStringProperty("panelId").index().getProperty();
            {
                Index index = new Index();
                // The composite index over messageId then panelId adds to the single-column
                // indexes on each, so lookups by message and panel together seek on both.
                index.addProperty(messageId);
                index.addProperty(panelId);
                messageAction.addIndex(index);
            }
        }

        Entity carouselPanel = schema.addEntity("CarouselPanel");
        {
            addAutoIncrementId(carouselPanel);

            // messageId is indexed for fetching all panels of a message; panelId is required but
            // not unique here.
            Property messageId = carouselPanel.addStringProperty("messageId").notNull().index().getProperty();
            Property panelId = carouselPanel.addStringProperty("panelId").notNull().getProperty();
            Property body = carouselPanel.addStringProperty("body").notNull().getProperty();
            Property type = carouselPanel.addStringProperty("type").notNull().getProperty();
            Property imageUrl = carouselPanel.addStringProperty("imageUrl").getProperty();
            Property title = carouselPanel.addStringProperty("title").getProperty();
        }

        Entity carouselAction = schema.addEntity("CarouselAction");
        {
            // panelId is the primary key, so each panel has at most one CarouselAction row; the
            // extra index call adds a second index on the same key column.
            Property panelId = carouselAction.addStringProperty("panelId").notNull().primaryKey().index().getProperty();
            Property messageId = carouselAction.addStringProperty("messageId").notNull().getProperty();
            Property type = carouselAction.addStringProperty("type").notNull().getProperty();
            Property mode = carouselAction.addStringProperty("mode").getProperty();
            Property value = carouselAction.addStringProperty("value").notNull().getProperty();
            Property label = carouselAction.addStringProperty("label").getProperty();
            Property hint = carouselAction.addStringProperty("hint").getProperty();
            Property token = carouselAction.addStringProperty("token").getProperty();
            Property data = carouselAction.addStringProperty("data").getProperty();
            Property min = carouselAction.addStringProperty("min").getProperty();
            Property max = carouselAction.addStringProperty("max").getProperty();
            Property init = carouselAction.addStringProperty("init").getProperty();
        }

        Entity taggedId = schema.addEntity("TaggedId");
        {
            addAutoIncrementId(taggedId);

            // One row per message and tag pair; messageId is indexed, tagId is not.
            Property messageId = taggedId.addStringProperty("messageId").notNull().index().getProperty();
            Property tagId = taggedId.addStringProperty("tagId").notNull().getProperty();
        }

        Entity mention = schema.addEntity("Mention");
        {
            addAutoIncrementId(mention);

            // messageId is indexed so all mentions in one message can be found; userId and name
            // are required.
            Property messageId = mention.addStringProperty("messageId").notNull().index().getProperty();
            Property userId = mention.addStringProperty("userId").notNull().getProperty();
            Property name = mention.addStringProperty("name").notNull().getProperty();
        }

        Entity reply = schema.addEntity("Reply");
        {
            // messageId as primary key allows one Reply row per message; the DAO's insertOrReplace
            // for an existing messageId overwrites that row.
            Property messageId = reply.addStringProperty("messageId").notNull().primaryKey().index().getProperty();
            Property jid = reply.addStringProperty("jid").notNull().getProperty();
            Property name = reply.addStringProperty("name").notNull().getProperty();
            Property refId = reply.addStringProperty("refId").notNull().getProperty();
            Property body = reply.addStringProperty("body").getProperty();
            Property fileId = reply.addStringProperty("fileId").getProperty();
            Property fileName = reply.addStringProperty("fileName").getProperty();
            Property mimeType = reply.addStringProperty("mimeType").getProperty();
        }
    }

    private void defineMessageList() {
        // Rows are found by key through a non-unique index; baseScrollPosition and offset are
        // required ints.
        Entity data = schema.addEntity("MessageList");
        {
            addAutoIncrementId(data);

            Property key = data.addStringProperty("key").notNull().index().getProperty();
            // baseStanzaId is nullable, so a list entry can exist without a base stanza.
            Property baseStanzaId = data.addStringProperty("baseStanzaId").getProperty();
            Property baseScrollPosition = data.addIntProperty("baseScrollPosition").notNull().getProperty();
            Property offset = data.addIntProperty("offset").notNull().getProperty();
        }
    }

    private void defineForbiddenWord() {
        // Defines ForbiddenWord, InlineMediaPolicy and MessagePolicy. MessagePolicy's to-many and
        // to-one relations use the first two entity objects, so those must be added before it in
        // this method.
        Entity forbiddenWord = schema.addEntity("ForbiddenWord");
        Property id = addAutoIncrementId(forbiddenWord).getProperty();
        // Nullable Long foreign key read by the to-many relation below; a ForbiddenWord whose
        // messagePolicyId is null belongs to no policy.
        Property messagePolicyId = forbiddenWord.addLongProperty("messagePolicyId").getProperty();
        {
            // Each forbidden word is a required string; nothing prevents the same word twice for
            // one policy.
            Property value = forbiddenWord.addStringProperty("value").notNull().getProperty();
        }

        Entity data = schema.addEntity("InlineMediaPolicy");
        {
            addAutoIncrementId(data);
            // These flags are notNull, unlike InlineMediaSetting's nullable flags with the same
            // names.
            Property editable = data.addBooleanProperty("editable").notNull().getProperty();
            Property imagePreviewEnabled = data.addBooleanProperty("imagePreviewEnabled").notNull().getProperty();
            Property websitePreviewEnabled = data.addBooleanProperty("websitePreviewEnabled").notNull().getProperty();
        }

        Entity messagePolicy = schema.addEntity("MessagePolicy");
        {
            addAutoIncrementId(messagePolicy);

            // unique policyOid allows one message policy per policy.
            Property policyOid = messagePolicy.addLongProperty("policyOid").notNull().unique().getProperty();
            Property maxLength = messagePolicy.addIntProperty("maxLength").notNull().getProperty();
            Property broadcastEnabled = messagePolicy.addBooleanProperty("broadcastEnabled").notNull().getProperty();
            Property emoticonEnabled = messagePolicy.addBooleanProperty("emoticonEnabled").notNull().getProperty();
            Property shakeEnabled = messagePolicy.addBooleanProperty("shakeEnabled").notNull().getProperty();

            // Generates a forbiddenWords list on MessagePolicy holding the ForbiddenWord rows
            // whose messagePolicyId equals this policy's id. greenDAO loads it on first access and
            // keeps the list until it is reset.
            messagePolicy.addToMany(forbiddenWord, messagePolicyId, "forbiddenWords");

            // Declared after the relation; relations add no columns, so this is simply the next
            // column after shakeEnabled.
            Property messageForwardingEnabled = messagePolicy.addBooleanProperty("messageForwardingEnabled").notNull()
                    .getProperty();

            // notNull makes the key a primitive long, so a MessagePolicy always stores some
            // InlineMediaPolicy id, 0 when none was set.
            Property inlineMediaPolicyOid = messagePolicy.addLongProperty("inlineMediaPolicyOid").notNull()
                    .getProperty();
            // Generates an InlineMediaPolicy getter that loads the row whose id equals
            // inlineMediaPolicyOid, and a setter that writes the target's id back into that field.
            messagePolicy.addToOne(data, inlineMediaPolicyOid);
        }
    }

    private void defineNotificationSetting() {
        Entity notificationSetting = schema.addEntity("NotificationSetting");
        {
            addAutoIncrementId(notificationSetting);

            // key and value are both nullable and key is not unique, the same shape as
            // UserSetting.
            Property key = notificationSetting.addStringProperty("key").getProperty();
            Property value = notificationSetting.addStringProperty("value").getProperty();
        }
    }

    private void defineOrganization() {
        Entity organization = schema.addEntity("Organization");
        {
            addAutoIncrementId(organization);
            // organizationId is unique, so each organization id appears once; name is required.
            Property organizationId = organization.addStringProperty("organizationId").notNull().unique().getProperty();
            Property name = organization.addStringProperty("name").notNull().getProperty();
            Property publicOrganization = organization.addBooleanProperty("isPublic").getProperty();
            // parentId is a nullable string. No relation ties it to organizationId, so walking the
            // hierarchy needs explicit queries on that column.
            Property parentId = organization.addStringProperty("parentId").getProperty();
            // sortKey is a required int used as a plain column; it has no index.
            Property sortKey = organization.addIntProperty("sortKey").notNull().getProperty();
        }
    }

    private void definePasswordPolicy() {
        Entity passwordPolicyDao = schema.addEntity("PasswordPolicy");
        {
            addAutoIncrementId(passwordPolicyDao);

            // unique policyOid allows one password policy per policy.
            Property policyOid = passwordPolicyDao.addLongProperty("policyOid").notNull().unique().getProperty();
            Property minLength = passwordPolicyDao.addIntProperty("minLength").notNull().getProperty();
            Property numericRequired = passwordPolicyDao.addBooleanProperty("numericRequired").notNull().getProperty();
            Property symbolRequired = passwordPolicyDao.addBooleanProperty("symbolRequired").notNull().getProperty();
            Property alphabetRequired = passwordPolicyDao.addBooleanProperty("alphabetRequired").notNull().getProperty();
            Property caseSensitivityRequired = passwordPolicyDao.addBooleanProperty("caseSensitivityRequired").notNull()
                    .getProperty();
            Property canChange = passwordPolicyDao.addBooleanProperty("canChange").notNull().getProperty();
            // duration is a required int; the schema gives it no unit.
            Property duration = passwordPolicyDao.addIntProperty("duration").notNull().getProperty();
        }
    }

    private void definePinCode() {
        Entity pinCode = schema.addEntity("PinCode");
        {
            addAutoIncrementId(pinCode);
            // Every PinCode column is nullable, so the entity uses Integer, Boolean and String,
            // and a fresh row may hold nulls throughout.
            Property pinMissCount = pinCode.addIntProperty("pinMissCount").getProperty();
            Property pinAuthEnabled = pinCode.addBooleanProperty("pinAuthEnabled").getProperty();
            Property pinCodeString = pinCode.addStringProperty("pinCode").getProperty();
            Property biometricsEnabled = pinCode.addBooleanProperty("biometricsEnabled").getProperty();
        }
    }

    private void definePolicy() {
        Entity policy = schema.addEntity("Policy");
        {
            addAutoIncrementId(policy);
            // policyId is a required unique string, while the other policy tables refer to
            // policies through a long policyOid.
            Property policyId = policy.addStringProperty("policyId").notNull().unique().getProperty();
        }
    }

    private void definePresence() {
        Entity presence = schema.addEntity("Presence");
        {
            addAutoIncrementId(presence);
            // unique userJid keeps one presence row per user jid.
            Property userJid = presence.addStringProperty("userJid").notNull().unique().getProperty();
            Property status = presence.addIntProperty("status").notNull().getProperty();
            Property terminalLoggingIn = presence.addBooleanProperty("terminalLoggingIn").notNull().getProperty();
        }
    }

    private void defineProfile() {
        // Defines Profile, ProfileInformation and ProfileImage; all three are keyed by jid strings
        // with no relation declared.
        Entity profile = schema.addEntity("Profile");
        {
            addAutoIncrementId(profile);
            Property jid = profile.addStringProperty("jid").notNull().unique().getProperty();
            // Properties added without locals still become columns; only version among them is
            // notNull.
            profile.addStringProperty("userId").getProperty();
            profile.addStringProperty("name").getProperty();
            profile.addStringProperty("kana").getProperty();
            profile.addStringProperty("comment").getProperty();
            // version is notNull, so it is a primitive int and a new row stores 0 unless one is
            // set.
            profile.addIntProperty("version").notNull().getProperty();
            profile.addStringProperty("organizationId").getProperty();
            profile.addStringProperty("organizationTitle").getProperty();
            profile.addBooleanProperty("isBot").getProperty();
            profile.addBooleanProperty("needUpdate").getProperty();
            profile.addIntProperty("type").getProperty();
        }

        Entity profileInformation = schema.addEntity("ProfileInformation");
        {
            addAutoIncrementId(profileInformation);
            // jid is indexed but not unique, so one profile may have many information rows, one
            // per key.
            Property jid = profileInformation.addStringProperty("jid").notNull().index().getProperty();
            Property key = profileInformation.addStringProperty("key").notNull().getProperty();
            // name_jp and name_en keep their underscores as property names, and both are required
            // on every row.
            Property nameJp = profileInformation.addStringProperty("name_jp").notNull().getProperty();
            Property nameEn = profileInformation.addStringProperty("name_en").notNull().getProperty();
            Property value = profileInformation.addStringProperty("value").notNull().getProperty();
            Property order = profileInformation.addIntProperty("order").notNull().getProperty();
            Property kind = profileInformation.addStringProperty("kind").getProperty();
            // The column names come from isVisible and isEditable, not from the local names.
            Property visible = profileInformation.addBooleanProperty("isVisible").notNull().getProperty();
            Property editable = profileInformation.addBooleanProperty("isEditable").notNull().getProperty();
        }

        Entity profileImage = schema.addEntity("ProfileImage");
        {
            addAutoIncrementId(profileImage);
            // unique jid allows one image row per profile; avatar is an optional BLOB.
            Property jid = profileImage.addStringProperty("jid").notNull().unique().getProperty();
            Property needUpdate = profileImage.addBooleanProperty("needUpdate").getProperty();
            Property avatar = profileImage.addByteArrayProperty("avatar").getProperty();
        }
    }

    private void defineProfilePolicy() {
        Entity profilePolicy = schema.addEntity("ProfilePolicy");
        {
            addAutoIncrementId(profilePolicy);

            // unique policyOid allows one profile policy per policy; the three flags are required.
            Property policyOid = profilePolicy.addLongProperty("policyOid").notNull().unique().getProperty();
            Property editable = profilePolicy.addBooleanProperty("editable").notNull().getProperty();
            Property allowImage = profilePolicy.addBooleanProperty("allowImage").notNull().getProperty();
            Property allowTextIcon = profilePolicy.addBooleanProperty("allowTextIcon").notNull().getProperty();
        }
    }

    private void defineQuestionnaire() {
        Entity questionnaire = schema.addEntity("Questionnaire");
        {
            addAutoIncrementId(questionnaire);
            // questionnaireId is unique, so a second row for the same questionnaire fails on
            // insert.
            Property questionnaireId = questionnaire.addStringProperty("questionnaireId").notNull().unique()
                    .getProperty();
            Property title = questionnaire.addStringProperty("title").notNull().getProperty();
            Property senderName = questionnaire.addStringProperty("senderName").notNull().getProperty();
            // closingDate is required and stored as epoch milliseconds.
            Property closingDate = questionnaire.addDateProperty("closingDate").notNull().getProperty();
            Property status = questionnaire.addIntProperty("status").notNull().getProperty();
        }
    }

    private void defineRoom() {
        Entity room = schema.addEntity("Room");
        {
            addAutoIncrementId(room);
            Property version = room.addIntProperty("version").notNull().getProperty();
            // jid is indexed but not unique here, unlike Talk and User, so several Room rows may
            // share a jid.
            Property jid = room.addStringProperty("jid").notNull().index().getProperty();
            Property name = room.addStringProperty("name").notNull().getProperty();
            Property ownerJid = room.addStringProperty("ownerJid").notNull().getProperty();
            Property publicRoom = room.addBooleanProperty("publicRoom").notNull().getProperty();
            Property searchableRoom = room.addBooleanProperty("searchableRoom").notNull().getProperty();
            Property creationDate = room.addDateProperty("creationDate").notNull().getProperty();
            Property canWithdraw = room.addBooleanProperty("canWithdraw").notNull().getProperty();
            Property automaticCreated = room.addBooleanProperty("automaticCreated").notNull().getProperty();
        }

        Entity roomUser = schema.addEntity("RoomUser");
        {
            addAutoIncrementId(roomUser);

            Property jid = roomUser.addStringProperty("jid").notNull().getProperty();
            Property userId = roomUser.addStringProperty("userId").notNull().getProperty();
            Property name = roomUser.addStringProperty("name").notNull().getProperty();
            Property kana = roomUser.addStringProperty("kana").notNull().getProperty();
            Property organizationId = roomUser.addStringProperty("organizationId").notNull().getProperty();
            Property organizationName = roomUser.addStringProperty("organizationName").getProperty();
            Property organizationTitle = roomUser.addStringProperty("organizationTitle").getProperty();
            Property status = roomUser.addIntProperty("status").notNull().getProperty();
            Property terminalLoggingIn = roomUser.addBooleanProperty("terminalLoggingIn").notNull().getProperty();
            // roomOid is a plain long; no relation to Room is declared.
            Property roomOid = roomUser.addLongProperty("roomOid").notNull().getProperty();
            Property mucStatus = roomUser.addIntProperty("mucStatus").notNull().getProperty();
            Property affiliation = roomUser.addIntProperty("affiliation").notNull().getProperty();
            Property role = roomUser.addIntProperty("role").notNull().getProperty();
            Property unreadCount = roomUser.addIntProperty("unreadCount").notNull().getProperty();
            Property isBot = roomUser.addBooleanProperty("isBot").notNull().getProperty();

            Index index1 = new Index();
            // Leads with roomOid, so looking up one member of a room seeks on roomOid and then
            // jid.
            index1.addProperty(roomOid);
            index1.addProperty(jid);
            roomUser.addIndex(index1);

            Index index2 = new Index();
            // For roomOid 3 and a given mucStatus, SQLite can return the matching members in kana
            // order straight from this index without a separate sort.
            index2.addProperty(roomOid);
            index2.addProperty(mucStatus);
            index2.addProperty(kana);
            roomUser.addIndex(index2);
        }
    }

    private void defineRoomPolicy() {
        Entity roomPolicy = schema.addEntity("RoomPolicy");
        {
            addAutoIncrementId(roomPolicy);
            Property policyOid = roomPolicy.addLongProperty("policyOid").notNull().unique().getProperty();

            // Column names come from enabled, createEnabled, editControl and deleteControl, not
            // from the local names.
            Property roomEnabled = roomPolicy.addBooleanProperty("enabled").notNull().getProperty();
            Property roomCreateEnabled = roomPolicy.addBooleanProperty("createEnabled").notNull().getProperty();
            Property roomEditControl = roomPolicy.addIntProperty("editControl").notNull().getProperty();
            Property roomDeleteControl = roomPolicy.addIntProperty("deleteControl").notNull().getProperty();
        }
    }

    private void defineSearchHistory() {
        Entity searchHistory = schema.addEntity("SearchHistory");
        {
            // No addAutoIncrementId call and no primaryKey: this entity has no key property, and
            // uniqueness rests only on the unique index below.
            Property keyword = searchHistory.addStringProperty("keyword").notNull().getProperty();
            Property type = searchHistory.addStringProperty("type").notNull().getProperty();
            // searchDate is an optional Date stored as epoch milliseconds.
            Property date = searchHistory.addDateProperty("searchDate").getProperty();

            Index index1 = new Index();
            index1.addProperty(keyword);
            index1.addProperty(type);
            // makeUnique turns the composite index into a UNIQUE index, so inserting keyword "abc"
            // with type "user" twice fails the second time; insertOrReplace would replace the
            // earlier row instead.
            index1.makeUnique();
            searchHistory.addIndex(index1);
        }
    }

    private void defineAuthentication() {
        Entity data = schema.addEntity("Authentication");
        {
            addAutoIncrementId(data);
            // Both columns are nullable strings, and nothing limits this table to a single row.
            Property forgotPasswordUrl = data.addStringProperty("forgotPasswordUrl").getProperty();
            Property method = data.addStringProperty("method").getProperty();
        }
    }

    /**
     * Returns the builder rather than the Property so callers can either ignore it or call
     * getProperty, as Contact and ForbiddenWord do.
     */
    private Property.PropertyBuilder addAutoIncrementId(Entity entity) {
        // addIdProperty creates the Long id property mapped to _id; primaryKey and autoincrement
        // make the column INTEGER PRIMARY KEY AUTOINCREMENT in the CREATE TABLE statement greenDAO
        // generates.
        return entity.addIdProperty().primaryKey().autoincrement();
    }
}
