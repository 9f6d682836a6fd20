/*
 * Builds a greenDAO session over one Database that holds 62 DAOs, each sharing that database and
 * this session object. The constructor works in three fixed stages. First it copies each DAO's
 * DaoConfig from the supplied map and gives the copy an identity scope of the requested type. Then
 * it builds each DAO from its copy, and last it registers each DAO under an entity class so the
 * inherited generic calls can find it. clear() empties the scope of every copied config, and the
 * getters hand out the same DAO instances for the whole life of the session.
 */
package com.pelsatix.messenger.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Extends AbstractDaoSession, which supplies the entity-class lookup behind insert, update,
 * delete, refresh and load on a plain entity object. This subclass only fills that lookup and
 * exposes the typed DAOs. Every field below is final and set once in the constructor, so a
 * session's DAOs and configs cannot change after construction. Using a different identity scope
 * type or database means building a new session.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of each DAO's configuration; these, not the entries of the constructor's
     * map, hold this session's identity scopes. They are kept as fields so clear() can reach those
     * scopes later. Names pair one to one with the DAO fields below, one config per DAO, 62 in
     * all.
     */
    private final DaoConfig authenticationDaoConfig;
    private final DaoConfig broadcastDaoConfig;
    private final DaoConfig cacheVersionDaoConfig;
    private final DaoConfig carouselActionDaoConfig;
    private final DaoConfig carouselPanelDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig filePolicyDaoConfig;
    private final DaoConfig fileRelationDaoConfig;
    private final DaoConfig fileRelationThumbnailDaoConfig;
    private final DaoConfig forbiddenWordDaoConfig;
    private final DaoConfig globalConfigDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig groupRelationDaoConfig;
    private final DaoConfig inHouseWebViewBodyDaoConfig;
    private final DaoConfig inHouseWebViewCookieDaoConfig;
    private final DaoConfig inHouseWebViewHeaderDaoConfig;
    private final DaoConfig inHouseWebViewParamDaoConfig;
    private final DaoConfig inHouseWebViewPolicyDaoConfig;
    private final DaoConfig inHouseWebViewSettingDaoConfig;
    private final DaoConfig inHouseWebViewTopPageSettingDaoConfig;
    private final DaoConfig inHouseWebViewUserPageSettingDaoConfig;
    private final DaoConfig inlineMediaPolicyDaoConfig;
    private final DaoConfig inlineMediaSettingDaoConfig;
    private final DaoConfig pelsatixJointPolicyDaoConfig;
    private final DaoConfig lomSettingDaoConfig;
    private final DaoConfig mentionDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig messageActionDaoConfig;
    private final DaoConfig messageListDaoConfig;
    private final DaoConfig messagePolicyDaoConfig;
    private final DaoConfig notificationSettingDaoConfig;
    private final DaoConfig organizationDaoConfig;
    private final DaoConfig passwordPolicyDaoConfig;
    private final DaoConfig pinCodeDaoConfig;
    private final DaoConfig policyDaoConfig;
    private final DaoConfig presenceDaoConfig;
    private final DaoConfig profileDaoConfig;
    private final DaoConfig profileImageDaoConfig;
    private final DaoConfig profileInformationDaoConfig;
    private final DaoConfig profilePolicyDaoConfig;
    private final DaoConfig questionnaireDaoConfig;
    private final DaoConfig replyDaoConfig;
    private final DaoConfig roomDaoConfig;
    private final DaoConfig roomPolicyDaoConfig;
    private final DaoConfig roomUserDaoConfig;
    private final DaoConfig searchHistoryDaoConfig;
    private final DaoConfig smartDevicePolicyDaoConfig;
    private final DaoConfig stampDaoConfig;
    private final DaoConfig stampSetDaoConfig;
    private final DaoConfig subjectDaoConfig;
    private final DaoConfig subjectUserDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig taggedIdDaoConfig;
    private final DaoConfig taggedMessageDaoConfig;
    private final DaoConfig talkDaoConfig;
    private final DaoConfig talkInputDaoConfig;
    private final DaoConfig talkMenuDaoConfig;
    private final DaoConfig talkSettingsDaoConfig;
    private final DaoConfig timestampDaoConfig;
    private final DaoConfig urlMetadataDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig userSettingDaoConfig;

    /**
     * One DAO for each config above, each built from the config with the matching name and from
     * this session. The getters return these exact references, so every caller of a given getter
     * on one session shares one DAO and, through its config, one identity scope.
     */
    private final AuthenticationDao authenticationDao;
    private final BroadcastDao broadcastDao;
    private final CacheVersionDao cacheVersionDao;
    private final CarouselActionDao carouselActionDao;
    private final CarouselPanelDao carouselPanelDao;
    private final ContactDao contactDao;
    private final FilePolicyDao filePolicyDao;
    private final FileRelationDao fileRelationDao;
    private final FileRelationThumbnailDao fileRelationThumbnailDao;
    private final ForbiddenWordDao forbiddenWordDao;
    private final GlobalConfigDao globalConfigDao;
    private final GroupDao groupDao;
    private final GroupRelationDao groupRelationDao;
    private final InHouseWebViewBodyDao inHouseWebViewBodyDao;
    private final InHouseWebViewCookieDao inHouseWebViewCookieDao;
    private final InHouseWebViewHeaderDao inHouseWebViewHeaderDao;
    private final InHouseWebViewParamDao inHouseWebViewParamDao;
    private final InHouseWebViewPolicyDao inHouseWebViewPolicyDao;
    private final InHouseWebViewSettingDao inHouseWebViewSettingDao;
    private final InHouseWebViewTopPageSettingDao inHouseWebViewTopPageSettingDao;
    private final InHouseWebViewUserPageSettingDao inHouseWebViewUserPageSettingDao;
    private final InlineMediaPolicyDao inlineMediaPolicyDao;
    private final InlineMediaSettingDao inlineMediaSettingDao;
    private final PelsatixJointPolicyDao pelsatixJointPolicyDao;
    private final LomSettingDao lomSettingDao;
    private final MentionDao mentionDao;
    private final MessageDao messageDao;
    private final MessageActionDao messageActionDao;
    private final MessageListDao messageListDao;
    private final MessagePolicyDao messagePolicyDao;
    private final NotificationSettingDao notificationSettingDao;
    private final OrganizationDao organizationDao;
    private final PasswordPolicyDao passwordPolicyDao;
    private final PinCodeDao pinCodeDao;
    private final PolicyDao policyDao;
    private final PresenceDao presenceDao;
    private final ProfileDao profileDao;
    private final ProfileImageDao profileImageDao;
    private final ProfileInformationDao profileInformationDao;
    private final ProfilePolicyDao profilePolicyDao;
    private final QuestionnaireDao questionnaireDao;
    private final ReplyDao replyDao;
    private final RoomDao roomDao;
    private final RoomPolicyDao roomPolicyDao;
    private final RoomUserDao roomUserDao;
    private final SearchHistoryDao searchHistoryDao;
    private final SmartDevicePolicyDao smartDevicePolicyDao;
    private final StampDao stampDao;
    private final StampSetDao stampSetDao;
    private final SubjectDao subjectDao;
    private final SubjectUserDao subjectUserDao;
    private final TagDao tagDao;
    private final TaggedIdDao taggedIdDao;
    private final TaggedMessageDao taggedMessageDao;
    private final TalkDao talkDao;
    private final TalkInputDao talkInputDao;
    private final TalkMenuDao talkMenuDao;
    private final TalkSettingsDao talkSettingsDao;
    private final TimestampDao timestampDao;
    private final UrlMetadataDao urlMetadataDao;
    private final UserDao userDao;
    private final UserSettingDao userSettingDao;

    /**
     * Expects daoConfigMap to hold an entry for every DAO class used below, keyed by that DAO's
     * class. The single identityScopeType applies to all 62 DAOs alike; there is no per-DAO
     * choice. The map itself is only read, and each entry is cloned before anything is set on it,
     * so one map can feed several sessions that each get their own scopes. The stages must stay in
     * order: DAO construction needs the finished configs, and registration needs the finished
     * DAOs.
     */
    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Java requires this call first. The parent keeps the Database handle, used by inherited
        // helpers such as runInTx and callInTx, and prepares the empty entity-class map that the
        // registerDao calls fill at the end of this constructor.
        super(db);

        // Map.get returns null for a DAO class with no entry, and calling clone on that null
        // throws NullPointerException. A map built without one of these classes therefore stops
        // construction at that class's line and no session is returned. Cloning keeps the scope
        // set on the next line off the shared map entry.
        authenticationDaoConfig = daoConfigMap.get(AuthenticationDao.class).clone();
        // With IdentityScopeType.Session the config gets its own in-memory cache of loaded
        // entities keyed by primary key, so two loads of the same key through this session return
        // the same object until clear(). With None no cache is made, and each load builds a fresh
        // object.
        authenticationDaoConfig.initIdentityScope(identityScopeType);

        // The clone-then-scope pair repeats unchanged for each remaining DAO class. A new DAO
        // needs several pieces to be complete: both lines here, a config field and a DAO field, a
        // construction, a registerDao call, a clearIdentityScope line in clear() and a getter.
        // Leaving any of these out drops it from that path.
        broadcastDaoConfig = daoConfigMap.get(BroadcastDao.class).clone();
        broadcastDaoConfig.initIdentityScope(identityScopeType);

        cacheVersionDaoConfig = daoConfigMap.get(CacheVersionDao.class).clone();
        cacheVersionDaoConfig.initIdentityScope(identityScopeType);

        carouselActionDaoConfig = daoConfigMap.get(CarouselActionDao.class).clone();
        carouselActionDaoConfig.initIdentityScope(identityScopeType);

        carouselPanelDaoConfig = daoConfigMap.get(CarouselPanelDao.class).clone();
        carouselPanelDaoConfig.initIdentityScope(identityScopeType);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(identityScopeType);

        filePolicyDaoConfig = daoConfigMap.get(FilePolicyDao.class).clone();
        filePolicyDaoConfig.initIdentityScope(identityScopeType);

        fileRelationDaoConfig = daoConfigMap.get(FileRelationDao.class).clone();
        fileRelationDaoConfig.initIdentityScope(identityScopeType);

        fileRelationThumbnailDaoConfig = daoConfigMap.get(FileRelationThumbnailDao.class).clone();
        fileRelationThumbnailDaoConfig.initIdentityScope(identityScopeType);

        forbiddenWordDaoConfig = daoConfigMap.get(ForbiddenWordDao.class).clone();
        forbiddenWordDaoConfig.initIdentityScope(identityScopeType);

        globalConfigDaoConfig = daoConfigMap.get(GlobalConfigDao.class).clone();
        globalConfigDaoConfig.initIdentityScope(identityScopeType);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(identityScopeType);

        groupRelationDaoConfig = daoConfigMap.get(GroupRelationDao.class).clone();
        groupRelationDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewBodyDaoConfig = daoConfigMap.get(InHouseWebViewBodyDao.class).clone();
        inHouseWebViewBodyDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewCookieDaoConfig = daoConfigMap.get(InHouseWebViewCookieDao.class).clone();
        inHouseWebViewCookieDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewHeaderDaoConfig = daoConfigMap.get(InHouseWebViewHeaderDao.class).clone();
        inHouseWebViewHeaderDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewParamDaoConfig = daoConfigMap.get(InHouseWebViewParamDao.class).clone();
        inHouseWebViewParamDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewPolicyDaoConfig = daoConfigMap.get(InHouseWebViewPolicyDao.class).clone();
        inHouseWebViewPolicyDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewSettingDaoConfig = daoConfigMap.get(InHouseWebViewSettingDao.class).clone();
        inHouseWebViewSettingDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewTopPageSettingDaoConfig = daoConfigMap.get(InHouseWebViewTopPageSettingDao.class).clone();
        inHouseWebViewTopPageSettingDaoConfig.initIdentityScope(identityScopeType);

        inHouseWebViewUserPageSettingDaoConfig = daoConfigMap.get(InHouseWebViewUserPageSettingDao.class).clone();
        inHouseWebViewUserPageSettingDaoConfig.initIdentityScope(identityScopeType);

        inlineMediaPolicyDaoConfig = daoConfigMap.get(InlineMediaPolicyDao.class).clone();
        inlineMediaPolicyDaoConfig.initIdentityScope(identityScopeType);

        inlineMediaSettingDaoConfig = daoConfigMap.get(InlineMediaSettingDao.class).clone();
        inlineMediaSettingDaoConfig.initIdentityScope(identityScopeType);

        pelsatixJointPolicyDaoConfig = daoConfigMap.get(PelsatixJointPolicyDao.class).clone();
        pelsatixJointPolicyDaoConfig.initIdentityScope(identityScopeType);

        lomSettingDaoConfig = daoConfigMap.get(LomSettingDao.class).clone();
        lomSettingDaoConfig.initIdentityScope(identityScopeType);

        mentionDaoConfig = daoConfigMap.get(MentionDao.class).clone();
        mentionDaoConfig.initIdentityScope(identityScopeType);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(identityScopeType);

        messageActionDaoConfig = daoConfigMap.get(MessageActionDao.class).clone();
        messageActionDaoConfig.initIdentityScope(identityScopeType);

        messageListDaoConfig = daoConfigMap.get(MessageListDao.class).clone();
        messageListDaoConfig.initIdentityScope(identityScopeType);

        messagePolicyDaoConfig = daoConfigMap.get(MessagePolicyDao.class).clone();
        messagePolicyDaoConfig.initIdentityScope(identityScopeType);

        notificationSettingDaoConfig = daoConfigMap.get(NotificationSettingDao.class).clone();
        notificationSettingDaoConfig.initIdentityScope(identityScopeType);

        organizationDaoConfig = daoConfigMap.get(OrganizationDao.class).clone();
        organizationDaoConfig.initIdentityScope(identityScopeType);

        passwordPolicyDaoConfig = daoConfigMap.get(PasswordPolicyDao.class).clone();
        passwordPolicyDaoConfig.initIdentityScope(identityScopeType);

        pinCodeDaoConfig = daoConfigMap.get(PinCodeDao.class).clone();
        pinCodeDaoConfig.initIdentityScope(identityScopeType);

        policyDaoConfig = daoConfigMap.get(PolicyDao.class).clone();
        policyDaoConfig.initIdentityScope(identityScopeType);

        presenceDaoConfig = daoConfigMap.get(PresenceDao.class).clone();
        presenceDaoConfig.initIdentityScope(identityScopeType);

        profileDaoConfig = daoConfigMap.get(ProfileDao.class).clone();
        profileDaoConfig.initIdentityScope(identityScopeType);

        profileImageDaoConfig = daoConfigMap.get(ProfileImageDao.class).clone();
        profileImageDaoConfig.initIdentityScope(identityScopeType);

        profileInformationDaoConfig = daoConfigMap.get(ProfileInformationDao.class).clone();
        profileInformationDaoConfig.initIdentityScope(identityScopeType);

        profilePolicyDaoConfig = daoConfigMap.get(ProfilePolicyDao.class).clone();
        profilePolicyDaoConfig.initIdentityScope(identityScopeType);

        questionnaireDaoConfig = daoConfigMap.get(QuestionnaireDao.class).clone();
        questionnaireDaoConfig.initIdentityScope(identityScopeType);

        replyDaoConfig = daoConfigMap.get(ReplyDao.class).clone();
        replyDaoConfig.initIdentityScope(identityScopeType);

        roomDaoConfig = daoConfigMap.get(RoomDao.class).clone();
        roomDaoConfig.initIdentityScope(identityScopeType);

        roomPolicyDaoConfig = daoConfigMap.get(RoomPolicyDao.class).clone();
        roomPolicyDaoConfig.initIdentityScope(identityScopeType);

        roomUserDaoConfig = daoConfigMap.get(RoomUserDao.class).clone();
        roomUserDaoConfig.initIdentityScope(identityScopeType);

        searchHistoryDaoConfig = daoConfigMap.get(SearchHistoryDao.class).clone();
        searchHistoryDaoConfig.initIdentityScope(identityScopeType);

        smartDevicePolicyDaoConfig = daoConfigMap.get(SmartDevicePolicyDao.class).clone();
        smartDevicePolicyDaoConfig.initIdentityScope(identityScopeType);

        stampDaoConfig = daoConfigMap.get(StampDao.class).clone();
        stampDaoConfig.initIdentityScope(identityScopeType);

        stampSetDaoConfig = daoConfigMap.get(StampSetDao.class).clone();
        stampSetDaoConfig.initIdentityScope(identityScopeType);

        subjectDaoConfig = daoConfigMap.get(SubjectDao.class).clone();
        subjectDaoConfig.initIdentityScope(identityScopeType);

        subjectUserDaoConfig = daoConfigMap.get(SubjectUserDao.class).clone();
        subjectUserDaoConfig.initIdentityScope(identityScopeType);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(identityScopeType);

        taggedIdDaoConfig = daoConfigMap.get(TaggedIdDao.class).clone();
        taggedIdDaoConfig.initIdentityScope(identityScopeType);

        taggedMessageDaoConfig = daoConfigMap.get(TaggedMessageDao.class).clone();
        taggedMessageDaoConfig.initIdentityScope(identityScopeType);

        talkDaoConfig = daoConfigMap.get(TalkDao.class).clone();
        talkDaoConfig.initIdentityScope(identityScopeType);

        talkInputDaoConfig = daoConfigMap.get(TalkInputDao.class).clone();
        talkInputDaoConfig.initIdentityScope(identityScopeType);

        talkMenuDaoConfig = daoConfigMap.get(TalkMenuDao.class).clone();
        talkMenuDaoConfig.initIdentityScope(identityScopeType);

        talkSettingsDaoConfig = daoConfigMap.get(TalkSettingsDao.class).clone();
        talkSettingsDaoConfig.initIdentityScope(identityScopeType);

        timestampDaoConfig = daoConfigMap.get(TimestampDao.class).clone();
        timestampDaoConfig.initIdentityScope(identityScopeType);

        urlMetadataDaoConfig = daoConfigMap.get(UrlMetadataDao.class).clone();
        urlMetadataDaoConfig.initIdentityScope(identityScopeType);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(identityScopeType);

        // Last config pair. All scopes must be set before the constructions that follow, because a
        // greenDAO DAO takes the identity scope from its config when it is constructed, so a scope
        // set afterwards would not be used by that DAO.
        userSettingDaoConfig = daoConfigMap.get(UserSettingDao.class).clone();
        userSettingDaoConfig.initIdentityScope(identityScopeType);

        // Each DAO receives its own cloned config and this session. The registrations further down
        // do not exist yet while these constructors run, so nothing here can rely on the
        // entity-class lookup.
        authenticationDao = new AuthenticationDao(authenticationDaoConfig, this);
        broadcastDao = new BroadcastDao(broadcastDaoConfig, this);
        cacheVersionDao = new CacheVersionDao(cacheVersionDaoConfig, this);
        carouselActionDao = new CarouselActionDao(carouselActionDaoConfig, this);
        carouselPanelDao = new CarouselPanelDao(carouselPanelDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        filePolicyDao = new FilePolicyDao(filePolicyDaoConfig, this);
        fileRelationDao = new FileRelationDao(fileRelationDaoConfig, this);
        fileRelationThumbnailDao = new FileRelationThumbnailDao(fileRelationThumbnailDaoConfig, this);
        forbiddenWordDao = new ForbiddenWordDao(forbiddenWordDaoConfig, this);
        globalConfigDao = new GlobalConfigDao(globalConfigDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupRelationDao = new GroupRelationDao(groupRelationDaoConfig, this);
        inHouseWebViewBodyDao = new InHouseWebViewBodyDao(inHouseWebViewBodyDaoConfig, this);
        inHouseWebViewCookieDao = new InHouseWebViewCookieDao(inHouseWebViewCookieDaoConfig, this);
        inHouseWebViewHeaderDao = new InHouseWebViewHeaderDao(inHouseWebViewHeaderDaoConfig, this);
        inHouseWebViewParamDao = new InHouseWebViewParamDao(inHouseWebViewParamDaoConfig, this);
        inHouseWebViewPolicyDao = new InHouseWebViewPolicyDao(inHouseWebViewPolicyDaoConfig, this);
        inHouseWebViewSettingDao = new InHouseWebViewSettingDao(inHouseWebViewSettingDaoConfig, this);
        inHouseWebViewTopPageSettingDao = new InHouseWebViewTopPageSettingDao(inHouseWebViewTopPageSettingDaoConfig,
                this);
        inHouseWebViewUserPageSettingDao = new InHouseWebViewUserPageSettingDao(inHouseWebViewUserPageSettingDaoConfig,
                this);
        inlineMediaPolicyDao = new InlineMediaPolicyDao(inlineMediaPolicyDaoConfig, this);
        inlineMediaSettingDao = new InlineMediaSettingDao(inlineMediaSettingDaoConfig, this);
        pelsatixJointPolicyDao = new PelsatixJointPolicyDao(pelsatixJointPolicyDaoConfig, this);
        lomSettingDao = new LomSettingDao(lomSettingDaoConfig, this);
        mentionDao = new MentionDao(mentionDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        messageActionDao = new MessageActionDao(messageActionDaoConfig, this);
        messageListDao = new MessageListDao(messageListDaoConfig, this);
        messagePolicyDao = new MessagePolicyDao(messagePolicyDaoConfig, this);
        notificationSettingDao = new NotificationSettingDao(notificationSettingDaoConfig, this);
        organizationDao = new OrganizationDao(organizationDaoConfig, this);
        passwordPolicyDao = new PasswordPolicyDao(passwordPolicyDaoConfig, this);
        pinCodeDao = new PinCodeDao(pinCodeDaoConfig, this);
        policyDao = new PolicyDao(policyDaoConfig, this);
        presenceDao = new PresenceDao(presenceDaoConfig, this);
        profileDao = new ProfileDao(profileDaoConfig, this);
        profileImageDao = new ProfileImageDao(profileImageDaoConfig, this);
        profileInformationDao = new ProfileInformationDao(profileInformationDaoConfig, this);
        profilePolicyDao = new ProfilePolicyDao(profilePolicyDaoConfig, this);
        questionnaireDao = new QuestionnaireDao(questionnaireDaoConfig, this);
        replyDao = new ReplyDao(replyDaoConfig, this);
        roomDao = new RoomDao(roomDaoConfig, this);
        roomPolicyDao = new RoomPolicyDao(roomPolicyDaoConfig, this);
        roomUserDao = new RoomUserDao(roomUserDaoConfig, this);
        searchHistoryDao = new SearchHistoryDao(searchHistoryDaoConfig, this);
        smartDevicePolicyDao = new SmartDevicePolicyDao(smartDevicePolicyDaoConfig, this);
        stampDao = new StampDao(stampDaoConfig, this);
        stampSetDao = new StampSetDao(stampSetDaoConfig, this);
        subjectDao = new SubjectDao(subjectDaoConfig, this);
        subjectUserDao = new SubjectUserDao(subjectUserDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        taggedIdDao = new TaggedIdDao(taggedIdDaoConfig, this);
        taggedMessageDao = new TaggedMessageDao(taggedMessageDaoConfig, this);
        talkDao = new TalkDao(talkDaoConfig, this);
        talkInputDao = new TalkInputDao(talkInputDaoConfig, this);
        talkMenuDao = new TalkMenuDao(talkMenuDaoConfig, this);
        talkSettingsDao = new TalkSettingsDao(talkSettingsDaoConfig, this);
        timestampDao = new TimestampDao(timestampDaoConfig, this);
        urlMetadataDao = new UrlMetadataDao(urlMetadataDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        // Last DAO built. Java's definite-assignment rule rejects reading a final field by name
        // before its assignment, so a registerDao call moved above its DAO's construction would
        // not compile.
        userSettingDao = new UserSettingDao(userSettingDaoConfig, this);

        // Enters an entity class and the DAO that handles it into the parent's lookup. The generic
        // signature takes a Class<T> and an AbstractDao<T, ?>, so each pairing compiles only if
        // that DAO's entity type is exactly the class given. Inherited calls such as
        // insert(entity) find their DAO by the entity's runtime class, so the class on each line,
        // not the DAO's field name, decides which DAO a plain entity object reaches.
        registerDao(UserSetting.class, authenticationDao);
        // The 62 entity classes registered here are all distinct. Registering one class twice
        // would leave only the later DAO in the lookup, since the parent keys a map by class. A
        // class never registered, including a subclass of one of these, is not found by the
        // exact-class lookup, and the inherited calls then throw DaoException.
        registerDao(Event.class, broadcastDao);
        registerDao(CacheVersion.class, cacheVersionDao);
        registerDao(CarouselAction.class, carouselActionDao);
        registerDao(CarouselPanelRecord.class, carouselPanelDao);
        registerDao(Session.class, contactDao);
        registerDao(SyncState2.class, filePolicyDao);
        registerDao(FileRelation.class, fileRelationDao);
        registerDao(Reminder.class, fileRelationThumbnailDao);
        registerDao(ForbiddenWord.class, forbiddenWordDao);
        registerDao(GlobalConfig2.class, globalConfigDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupRelation.class, groupRelationDao);
        registerDao(InHouseWebViewBody.class, inHouseWebViewBodyDao);
        registerDao(Account.class, inHouseWebViewCookieDao);
        registerDao(InHouseWebViewHeader.class, inHouseWebViewHeaderDao);
        registerDao(Friend.class, inHouseWebViewParamDao);
        registerDao(Task.class, inHouseWebViewPolicyDao);
        registerDao(FileInfo.class, inHouseWebViewSettingDao);
        registerDao(Token.class, inHouseWebViewTopPageSettingDao);
        registerDao(Setting.class, inHouseWebViewUserPageSettingDao);
        registerDao(RoomPreference.class, inlineMediaPolicyDao);
        registerDao(FriendEntry.class, inlineMediaSettingDao);
        registerDao(SyncState.class, pelsatixJointPolicyDao);
        registerDao(Member.class, lomSettingDao);
        registerDao(Person.class, mentionDao);
        registerDao(Conversation.class, messageDao);
        registerDao(ContactCard.class, messageActionDao);
        registerDao(Metric.class, messageListDao);
        registerDao(MessagePolicy2.class, messagePolicyDao);
        registerDao(Contact.class, notificationSettingDao);
        registerDao(Device.class, organizationDao);
        registerDao(Preference.class, passwordPolicyDao);
        registerDao(Options.class, pinCodeDao);
        registerDao(Label.class, policyDao);
        registerDao(NotificationState.class, presenceDao);
        registerDao(MessageRecord.class, profileDao);
        registerDao(ImageData.class, profileImageDao);
        registerDao(Conversation3.class, profileInformationDao);
        registerDao(ReadState.class, profilePolicyDao);
        registerDao(Event3.class, questionnaireDao);
        registerDao(Credential.class, replyDao);
        registerDao(Transfer.class, roomDao);
        registerDao(UploadState.class, roomPolicyDao);
        // Example trace: session.insert(roomUser) for a RoomUser object asks the parent's getDao
        // for RoomUser.class. That finds roomUserDao from this line and delegates to
        // roomUserDao.insert, the same instance that getRoomUserDao() returns.
        registerDao(RoomUser.class, roomUserDao);
        registerDao(Announcement.class, searchHistoryDao);
        registerDao(RoomState.class, smartDevicePolicyDao);
        // Likewise, session.loadAll(Stamp.class) reaches stampDao through this entry and yields
        // the same list as getStampDao().loadAll().
        registerDao(Stamp.class, stampDao);
        registerDao(Attachment.class, stampSetDao);
        registerDao(Chat.class, subjectDao);
        registerDao(SubjectMember.class, subjectUserDao);
        registerDao(Note2.class, tagDao);
        registerDao(Category.class, taggedIdDao);
        registerDao(MailMessage.class, taggedMessageDao);
        registerDao(SyncRecord.class, talkDao);
        registerDao(GroupSetting.class, talkInputDao);
        registerDao(Profile3.class, talkMenuDao);
        registerDao(TalkSettings.class, talkSettingsDao);
        registerDao(Draft.class, timestampDao);
        registerDao(Document.class, urlMetadataDao);
        registerDao(Message2.class, userDao);
        // Last registration. After this the session is fully usable, and nothing later in the
        // class adds to or removes from the lookup.
        registerDao(Location2.class, userSettingDao);
    }
    
    /**
     * Drops every cached entity held in the identity scopes of the 62 configs, so the next load
     * through any DAO of this session reads the database and builds new objects. Rows in the
     * database, and objects callers already hold, are left as they are. After the database is
     * changed outside these DAOs, cached objects would otherwise keep being returned. With
     * IdentityScopeType.None each call below finds no scope and does nothing.
     */
    public void clear() {
        // Each line clears one config's own scope. Because the configs are per-session clones,
        // this never touches the caches of other sessions built from the same map. The order of
        // the calls has no effect, since each scope stands alone.
        authenticationDaoConfig.clearIdentityScope();
        broadcastDaoConfig.clearIdentityScope();
        cacheVersionDaoConfig.clearIdentityScope();
        carouselActionDaoConfig.clearIdentityScope();
        carouselPanelDaoConfig.clearIdentityScope();
        contactDaoConfig.clearIdentityScope();
        filePolicyDaoConfig.clearIdentityScope();
        fileRelationDaoConfig.clearIdentityScope();
        fileRelationThumbnailDaoConfig.clearIdentityScope();
        forbiddenWordDaoConfig.clearIdentityScope();
        globalConfigDaoConfig.clearIdentityScope();
        groupDaoConfig.clearIdentityScope();
        groupRelationDaoConfig.clearIdentityScope();
        inHouseWebViewBodyDaoConfig.clearIdentityScope();
        inHouseWebViewCookieDaoConfig.clearIdentityScope();
        inHouseWebViewHeaderDaoConfig.clearIdentityScope();
        inHouseWebViewParamDaoConfig.clearIdentityScope();
        inHouseWebViewPolicyDaoConfig.clearIdentityScope();
        inHouseWebViewSettingDaoConfig.clearIdentityScope();
        inHouseWebViewTopPageSettingDaoConfig.clearIdentityScope();
        inHouseWebViewUserPageSettingDaoConfig.clearIdentityScope();
        inlineMediaPolicyDaoConfig.clearIdentityScope();
        inlineMediaSettingDaoConfig.clearIdentityScope();
        pelsatixJointPolicyDaoConfig.clearIdentityScope();
        lomSettingDaoConfig.clearIdentityScope();
        mentionDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        messageActionDaoConfig.clearIdentityScope();
        messageListDaoConfig.clearIdentityScope();
        messagePolicyDaoConfig.clearIdentityScope();
        notificationSettingDaoConfig.clearIdentityScope();
        organizationDaoConfig.clearIdentityScope();
        passwordPolicyDaoConfig.clearIdentityScope();
        pinCodeDaoConfig.clearIdentityScope();
        policyDaoConfig.clearIdentityScope();
        presenceDaoConfig.clearIdentityScope();
        profileDaoConfig.clearIdentityScope();
        profileImageDaoConfig.clearIdentityScope();
        profileInformationDaoConfig.clearIdentityScope();
        profilePolicyDaoConfig.clearIdentityScope();
        questionnaireDaoConfig.clearIdentityScope();
        replyDaoConfig.clearIdentityScope();
        roomDaoConfig.clearIdentityScope();
        roomPolicyDaoConfig.clearIdentityScope();
        roomUserDaoConfig.clearIdentityScope();
        searchHistoryDaoConfig.clearIdentityScope();
        smartDevicePolicyDaoConfig.clearIdentityScope();
        stampDaoConfig.clearIdentityScope();
        stampSetDaoConfig.clearIdentityScope();
        subjectDaoConfig.clearIdentityScope();
        subjectUserDaoConfig.clearIdentityScope();
        tagDaoConfig.clearIdentityScope();
        taggedIdDaoConfig.clearIdentityScope();
        taggedMessageDaoConfig.clearIdentityScope();
        talkDaoConfig.clearIdentityScope();
        talkInputDaoConfig.clearIdentityScope();
        talkMenuDaoConfig.clearIdentityScope();
        talkSettingsDaoConfig.clearIdentityScope();
        timestampDaoConfig.clearIdentityScope();
        urlMetadataDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
        // Last scope cleared. A DAO added to the session needs its own line here, or it keeps
        // serving cached objects after clear().
        userSettingDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the final field set in the constructor. Repeated calls on one session
     * give the identical DAO, and once construction has completed it is never null.
     */
    public AuthenticationDao getAuthenticationDao() {
        return authenticationDao;
    }

    public BroadcastDao getBroadcastDao() {
        return broadcastDao;
    }

    public CacheVersionDao getCacheVersionDao() {
        return cacheVersionDao;
    }

    public CarouselActionDao getCarouselActionDao() {
        return carouselActionDao;
    }

    public CarouselPanelDao getCarouselPanelDao() {
        return carouselPanelDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public FilePolicyDao getFilePolicyDao() {
        return filePolicyDao;
    }

    public FileRelationDao getFileRelationDao() {
        return fileRelationDao;
    }

    public FileRelationThumbnailDao getFileRelationThumbnailDao() {
        return fileRelationThumbnailDao;
    }

    public ForbiddenWordDao getForbiddenWordDao() {
        return forbiddenWordDao;
    }

    public GlobalConfigDao getGlobalConfigDao() {
        return globalConfigDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupRelationDao getGroupRelationDao() {
        return groupRelationDao;
    }

    public InHouseWebViewBodyDao getInHouseWebViewBodyDao() {
        return inHouseWebViewBodyDao;
    }

    public InHouseWebViewCookieDao getInHouseWebViewCookieDao() {
        return inHouseWebViewCookieDao;
    }

    public InHouseWebViewHeaderDao getInHouseWebViewHeaderDao() {
        return inHouseWebViewHeaderDao;
    }

    public InHouseWebViewParamDao getInHouseWebViewParamDao() {
        return inHouseWebViewParamDao;
    }

    public InHouseWebViewPolicyDao getInHouseWebViewPolicyDao() {
        return inHouseWebViewPolicyDao;
    }

    public InHouseWebViewSettingDao getInHouseWebViewSettingDao() {
        return inHouseWebViewSettingDao;
    }

    public InHouseWebViewTopPageSettingDao getInHouseWebViewTopPageSettingDao() {
        return inHouseWebViewTopPageSettingDao;
    }

    public InHouseWebViewUserPageSettingDao getInHouseWebViewUserPageSettingDao() {
        return inHouseWebViewUserPageSettingDao;
    }

    public InlineMediaPolicyDao getInlineMediaPolicyDao() {
        return inlineMediaPolicyDao;
    }

    public InlineMediaSettingDao getInlineMediaSettingDao() {
        return inlineMediaSettingDao;
    }

    public PelsatixJointPolicyDao getPelsatixJointPolicyDao() {
        return pelsatixJointPolicyDao;
    }

    public LomSettingDao getLomSettingDao() {
        return lomSettingDao;
    }

    public MentionDao getMentionDao() {
        return mentionDao;
    }

    /**
     * Returns the DAO built from messageActionDaoConfig and registered for ContactCard. The
     * getters run in a slightly different order from the fields, which changes nothing.
     */
    public MessageActionDao getMessageActionDao() {
        return messageActionDao;
    }

    /**
     * Returns messageDao, the instance the inherited generic calls reach for Conversation objects,
     * so typed queries here and session.update on a Conversation share one identity scope.
     */
    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MessageListDao getMessageListDao() {
        return messageListDao;
    }

    public MessagePolicyDao getMessagePolicyDao() {
        return messagePolicyDao;
    }

    public NotificationSettingDao getNotificationSettingDao() {
        return notificationSettingDao;
    }

    public OrganizationDao getOrganizationDao() {
        return organizationDao;
    }

    public PasswordPolicyDao getPasswordPolicyDao() {
        return passwordPolicyDao;
    }

    public PinCodeDao getPinCodeDao() {
        return pinCodeDao;
    }

    public PolicyDao getPolicyDao() {
        return policyDao;
    }

    public PresenceDao getPresenceDao() {
        return presenceDao;
    }

    public ProfileDao getProfileDao() {
        return profileDao;
    }

    public ProfileImageDao getProfileImageDao() {
        return profileImageDao;
    }

    public ProfileInformationDao getProfileInformationDao() {
        return profileInformationDao;
    }

    public ProfilePolicyDao getProfilePolicyDao() {
        return profilePolicyDao;
    }

    public QuestionnaireDao getQuestionnaireDao() {
        return questionnaireDao;
    }

    public ReplyDao getReplyDao() {
        return replyDao;
    }

    public RoomDao getRoomDao() {
        return roomDao;
    }

    public RoomPolicyDao getRoomPolicyDao() {
        return roomPolicyDao;
    }

    /**
     * Hands out the same roomUserDao traced at its registration, so a RoomUser loaded here and one
     * loaded through session.load with the same key are the same object while the Session scope is
     * in use.
     */
    public RoomUserDao getRoomUserDao() {
        return roomUserDao;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public SmartDevicePolicyDao getSmartDevicePolicyDao() {
        return smartDevicePolicyDao;
    }

    public StampDao getStampDao() {
        return stampDao;
    }

    public StampSetDao getStampSetDao() {
        return stampSetDao;
    }

    public SubjectDao getSubjectDao() {
        return subjectDao;
    }

    public SubjectUserDao getSubjectUserDao() {
        return subjectUserDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public TaggedIdDao getTaggedIdDao() {
        return taggedIdDao;
    }

    public TaggedMessageDao getTaggedMessageDao() {
        return taggedMessageDao;
    }

    public TalkDao getTalkDao() {
        return talkDao;
    }

    public TalkInputDao getTalkInputDao() {
        return talkInputDao;
    }

    public TalkMenuDao getTalkMenuDao() {
        return talkMenuDao;
    }

    public TalkSettingsDao getTalkSettingsDao() {
        return talkSettingsDao;
    }

    public TimestampDao getTimestampDao() {
        return timestampDao;
    }

    public UrlMetadataDao getUrlMetadataDao() {
        return urlMetadataDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    /**
     * Last getter. Like the others it has no setter counterpart, so callers cannot swap a
     * different DAO into this session.
     */
    public UserSettingDao getUserSettingDao() {
        return userSettingDao;
    }
}
