/*
 * Serves as the app's single hub behind four interfaces: component lookup, database access,
 * session control and screen state. Sign-in runs signIn either on the caller's thread through
 * setTokens or, from connect(), on a one-thread executor. signIn points the REST and HTTP clients
 * at the host, logs in over XMPP, switches to the account's database and empties the component
 * cache, then runs the sync phases, and only after all of them stores the session. Listeners hear
 * outcomes on the main thread through runOnUiThread. Both sign-in and clearSession empty the one
 * class-keyed component cache, so later lookups build fresh instances after the database switch.
 */
package com.pelsatix.messenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelsatix.messenger.dao.DaoSession;
import com.pelsatix.messenger.dao.DaoSessionCallInTxException;
import com.pelsatix.messenger.dao.Options;
import com.pelsatix.messenger.dao.MessengerDaoMaster;
import com.pelsatix.messenger.hash.Sha256Digest;
import com.pelsatix.messenger.http.HttpClient;
import com.pelsatix.messenger.http.HttpClientAware;
import com.pelsatix.messenger.http.XmlHttpClient;
import com.pelsatix.messenger.message.MessageParser;
import com.pelsatix.messenger.message.ScreenSharingMessages;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.message.system.MucSystemMessages;
import com.pelsatix.messenger.repository.RepositoryContext;
import com.pelsatix.messenger.repository.RepositoryInitializer;
import com.pelsatix.messenger.rest.SmartDeviceLockedException;
import com.pelsatix.messenger.rest.SmartDeviceNotEnabledException;
import com.pelsatix.messenger.rest.SmartDeviceUnAuthorizedException;
import com.pelsatix.messenger.rest.RestClient;
import com.pelsatix.messenger.rest.json.Response.ServerConfig;
import com.pelsatix.messenger.rest.service.RestClientAware;
import com.pelsatix.messenger.service.AppSettingService;
import com.pelsatix.messenger.service.AuthService;
import com.pelsatix.messenger.service.AuthenticationFacade;
import com.pelsatix.messenger.service.ContactService;
import com.pelsatix.messenger.service.GlobalConfigService;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.service.NotificationSettingService;
import com.pelsatix.messenger.service.OrganizationService;
import com.pelsatix.messenger.service.PolicyService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.QuestionnaireService;
import com.pelsatix.messenger.service.SafetyConfirmationManager;
import com.pelsatix.messenger.service.ServiceLocator;
import com.pelsatix.messenger.service.ServiceLocatorAware;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.service.StampService;
import com.pelsatix.messenger.service.TalkService;
import com.pelsatix.messenger.service.TextService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.service.WebViewSettingService;
import com.pelsatix.messenger.service.XmppServerConfig;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.smack.service.SessionAware;
import com.pelsatix.messenger.smack.service.TerminalService;
import com.pelsatix.messenger.smack.service.VersionService;
import com.pelsatix.messenger.sysmsg.SystemMessages;
import com.pelsatix.messenger.util.CryptoUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.TalkHost;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;
import com.pelsatix.messenger.view.fragment.setting.keyword.KeywordSettingType;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.greenrobot.greendao.database.Database;
import org.jivesoftware.smack.sasl.SASLErrorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The app's component: created once in App.onCreate. It opens the account's database, holds the
 * REST, HTTP and XMPP clients, creates services and stores on first use and hands each what it is
 * aware of, and keeps the session: the sign-in that runs the login phases, the stored
 * credentials (encrypted in AppPreferences) and the listeners that screens register.
 */
public final class ApiClient implements TalkHost, SessionManager, ServiceLocator, RepositoryContext {

    private static final TaggedLogger LOG = TaggedLogger.forClass(ApiClient.class);

    /**
     * The database that is open while no account is signed in.
     */
    private static final String GUEST_ACCOUNT = "";

    /**
     * Resource part passed to the XMPP login along with the user name and domain.
     */
    private static final String RESOURCE = "android";

    private final Context context;
    private final AppPreferences preferences;
    /**
     * Bound to the main looper; runOnUiThread posts here when it is called off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so connect() sign-ins and OIDC page fetches run one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Both clients always receive the same base URI from setBaseUri; RestClientAware and
     * HttpClientAware components get these very instances.
     */
    private final RestClient restClient = new RestClient();
    private final XmlHttpClient httpClient = new XmlHttpClient();
    /**
     * The single XMPP connection: SessionAware components get it as their session, and
     * getCurrentJid prefers its JID.
     */
    private final XmppConnectionManager connectionManager = new XmppConnectionManager();
    /**
     * Registered with the screen-sharing message types in the constructor.
     */
    private final MessageParser messageParser = new MessageParser();
    /**
     * Registered with the system and room system message types in the constructor.
     */
    private final SystemMessageParser systemMessageParser = new SystemMessageParser();
    /**
     * Cache of created components keyed by the requested class; emptied during sign-in and in
     * clearSession.
     */
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    /**
     * The listener lists are copy-on-write: a notification loops over a snapshot, so a listener
     * may remove itself while being notified without disturbing the loop.
     */
    private final CopyOnWriteArrayList<ErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FailureListener> failureListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<NetworkStatusListener> networkStatusListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<XmppConnectionManager.ReadyListener> readyListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ResultCallback> resultCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Called in turn by refresh(); addRefreshable keeps it free of duplicates.
     */
    private final List<Refreshable> refreshables = new CopyOnWriteArrayList<>();

    /**
     * Replaced only inside the synchronized openAccount; account is the JID whose database
     * daoSession holds, or GUEST_ACCOUNT.
     */
    private DaoSession daoSession;
    private String account;
    /**
     * Starts disconnected; setNetworkStatus writes it from any thread.
     */
    private volatile NetworkStatus networkStatus = new NetworkStatus(NetworkStatus.State.SERVER_DISCONNECTED);
    /**
     * Set while a sign-in runs, and connect() does nothing while it is true; startSync and
     * stopSync write the same flag.
     */
    private volatile boolean running;
    /**
     * Read by isBusy together with the server's forced password change.
     */
    private volatile boolean busy;
    private volatile boolean launchingExternalActivity;
    private volatile String activeTalk;
    /**
     * Set at the end of a successful sign-in and by setLastTimestamp.
     */
    private volatile long lastTimestamp;
    /**
     * Loaded from preferences at start; replaced by the server's XMPP domain during sign-in.
     */
    private String domain;
    /**
     * Built lazily by notifySettingsLoaded; null covers both "highlight off" and "no keyword set".
     */
    private Pattern chatHighlightPattern;
    private Pattern roomHighlightPattern;

    public ApiClient(Context context) {
        // Only the application context is kept, which is why startOidcLogin must add
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.preferences = new AppPreferences(this.context);
        // A device id is generated once and reused on every later start; it also derives the key
        // for stored values, so replacing it changes that key.
        if (StringUtils.isEmpty(preferences.getDeviceId())) {
            preferences.setDeviceId(UUID.randomUUID().toString());
            preferences.commit();
        }
        String storedHost = preferences.getHttpHostUri();
        // With no stored host, the clients get no base URI until a sign-in or getLoginMethod sets
        // one; a stored host that URI.create rejects makes this constructor throw
        // IllegalArgumentException.
        if (StringUtils.isNotEmpty(storedHost)) {
            setBaseUri(storedHost);
        }
        // Domain from the last sign-in, kept until the next sign-in replaces it.
        domain = preferences.getDomain();
        // The parsers are registered before any database or connection is opened.
        ScreenSharingMessages.register(messageParser);
        SystemMessages.register(systemMessageParser);
        MucSystemMessages.register(systemMessageParser);
        // A signed-in user with a known id gets their own database back at once; in every other
        // case the guest database opens.
        openAccount(preferences.isLoggedIn() && StringUtils.isNotEmpty(preferences.getUserId())
                ? preferences.getUserId() : GUEST_ACCOUNT);
    }

    /**
     * Process-wide set-up that precedes the component: the XMPP debug output follows the build.
     */
    public static void initialize(Context context) {
        XmppConnectionManager.setDebugEnabled(BuildConfig.DEBUG);
    }

    // ---------------------------------------------------------------------------------------------
    // Database
    // ---------------------------------------------------------------------------------------------

    /**
     * Each account has its own database, named by the SHA-256 of its JID.
     */
    private synchronized void openAccount(String jid) {
        // The raw database behind greenDAO's wrapper is cast to SQLiteDatabase so the code can ask
        // whether an earlier close() shut it.
        boolean open = daoSession != null
                && ((SQLiteDatabase) daoSession.getDatabase().getRawDatabase()).isOpen();
        // Same account and still open: nothing to do, which keeps repeated getCurrentAccount calls
        // cheap.
        if (open && jid.equals(account)) {
            return;
        }
        // Only an open database is closed; a closed one, as the login screen leaves it, is simply
        // replaced.
        if (open) {
            daoSession.getDatabase().close();
        }
        daoSession = MessengerDaoMaster.createSession(context, Sha256Digest.sha256Hex(jid));
        account = jid;
    }

    public Database getDatabase() {
        // Goes through getCurrentAccount, so a closed database is reopened first.
        return getCurrentAccount().getDatabase();
    }

    /**
     * The login screen closes the database before it signs in anew: it is opened again on use.
     */
    @Override
    public DaoSession getCurrentAccount() {
        // Reopens the same account's database when it was closed; otherwise this is a no-op.
        openAccount(account);
        return daoSession;
    }

    @Override
    public String getJid() {
        return getCurrentJid();
    }

    // ---------------------------------------------------------------------------------------------
    // Components
    // ---------------------------------------------------------------------------------------------

    /**
     * Creates the component on first use, hands it what it is aware of, and keeps it.
     */
    @SuppressWarnings("unchecked")
    private <T> T component(Class<T> type) {
        // Fast path without a lock: the map holds only fully prepared components, because put runs
        // after every injection below.
        Object existing = components.get(type);
        if (existing != null) {
            return (T) existing;
        }
        // Checked again under the lock, so two threads asking at once create only one instance.
        synchronized (components) {
            existing = components.get(type);
            if (existing != null) {
                return (T) existing;
            }
            T created;
            try {
                // Needs a no-argument constructor, which may be private thanks to setAccessible; a
                // missing or throwing constructor surfaces as IllegalStateException naming the
                // type.
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                created = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
            // One component may implement several of these interfaces; they are injected in this
            // order, and RepositoryInitializer.initialize runs last, once the other references are
            // set.
            if (created instanceof ServiceLocatorAware) {
                ((ServiceLocatorAware) created).setServiceLocator(this);
            }
            if (created instanceof RestClientAware) {
                ((RestClientAware) created).setRestClient(restClient);
            }
            if (created instanceof HttpClientAware) {
                ((HttpClientAware) created).setHttpClient(httpClient);
            }
            if (created instanceof SessionAware) {
                ((SessionAware) created).setSession(connectionManager);
            }
            // initialize runs with the lock held; the same thread can still ask component() for
            // other types, because the monitor is reentrant.
            if (created instanceof RepositoryInitializer) {
                ((RepositoryInitializer) created).initialize(this);
            }
            // Stored only after set-up, so the unlocked read above never returns a half-prepared
            // component.
            components.put(type, created);
            return created;
        }
    }

    /**
     * All of the typed getters below share the one cache, so one class asked for through different
     * getters yields the same instance.
     */
    @Override
    public <T extends HttpClientAware> T getHttpClientAware(Class<T> clazz) {
        return component(clazz);
    }

    @Override
    public <T extends RestClientAware> T getRestClientAware(Class<T> clazz) {
        return component(clazz);
    }

    @Override
    public <T extends SessionAware> T getSessionAware(Class<T> clazz) {
        return component(clazz);
    }

    @Override
    public <T extends ServiceLocatorAware> T getAwareService(Class<T> clazz) {
        return component(clazz);
    }

    @Override
    public <T extends ServiceLocatorAware> T getService(Class<T> type) {
        return component(type);
    }

    @Override
    public <T extends RepositoryInitializer> T getComponent(Class<T> type) {
        return component(type);
    }

    /**
     * The same XmlHttpClient that HttpClientAware components receive.
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    // ---------------------------------------------------------------------------------------------
    // ServiceLocator
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public void setDomain(String value) {
        domain = value;
    }

    @Override
    public FileOutputStream openOutputStream(String fileName) throws IOException {
        // Private to the app; an existing file with that name is replaced, not appended to.
        return context.openFileOutput(fileName, Context.MODE_PRIVATE);
    }

    @Override
    public boolean deleteFile(String fileName) {
        // Returns false when the file does not exist or could not be removed.
        return context.deleteFile(fileName);
    }

    @Override
    public String getAccessToken() {
        return restClient.getAccessToken2();
    }

    @Override
    public String getCurrentJid() {
        // The live connection's JID wins; without it, the open database's JID is used, and the
        // guest database gives null.
        String jid = connectionManager.getJid();
        return jid != null ? jid : (GUEST_ACCOUNT.equals(account) ? null : account);
    }

    /**
     * Runs the work in one transaction of the account's database, on the caller's thread.
     */
    @Override
    public void post(Runnable runnable) {
        // getCurrentAccount reopens a closed database before the transaction starts.
        getCurrentAccount().runInTx(runnable);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs at once, inline; elsewhere it is queued, so posts made
        // from one worker thread run in the order they were made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public <V> V runInTransaction(Callable<V> callable) {
        try {
            // Any exception from the callable, checked or not, reaches the caller wrapped in
            // DaoSessionCallInTxException.
            return getCurrentAccount().callInTx(callable);
        } catch (Exception e) {
            throw new DaoSessionCallInTxException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // TalkHost
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean isSignedIn() {
        // True only while the XMPP connection is authenticated, not merely while credentials are
        // stored.
        return connectionManager.isAuthenticated();
    }

    @Override
    public SystemMessageParser getSession() {
        return systemMessageParser;
    }

    @Override
    public MessageParser getUserSettings() {
        return messageParser;
    }

    @Override
    public void setBusy2(boolean busy) {
        setBusy(busy);
    }

    @Override
    public void setTitle(String args) {
        preferences.setState(args);
        preferences.commit();
    }

    @Override
    public SessionManager getRepository() {
        return this;
    }

    /**
     * The talk on screen: a push for it is not shown.
     */
    @Override
    public String getToken() {
        return activeTalk;
    }

    @Override
    public void setActiveTalk(String jid) {
        activeTalk = jid;
    }

    // ---------------------------------------------------------------------------------------------
    // Refresh and keyword highlight
    // ---------------------------------------------------------------------------------------------

    public void addRefreshable(Refreshable refreshable) {
        // Checked by equality: adding the same refreshable twice keeps one entry, so refresh()
        // calls it once.
        if (!refreshables.contains(refreshable)) {
            refreshables.add(refreshable);
        }
    }

    public void removeRefreshable(Refreshable refreshable) {
        refreshables.remove(refreshable);
    }

    /**
     * The keyword settings were loaded again: the highlight patterns are built anew.
     */
    public void notifySettingsLoaded() {
        // Both patterns are rebuilt from the current SettingService values, and each may be
        // replaced by null.
        SettingService settings = getService(SettingService.class);
        chatHighlightPattern = toPattern(settings.isChatHighlightEnabled(),
                settings.getSetting(KeywordSettingType.CHAT_KEYWORDS.getKey()));
        roomHighlightPattern = toPattern(settings.isRoomHighlightEnabled(),
                settings.getSetting(KeywordSettingType.ROOM_KEYWORDS.getKey()));
    }

    /**
     * The pattern of the one-to-one talks' keywords, or null when none is set or highlight is off.
     */
    public Pattern getHighlightPattern() {
        // null is also the result while highlight is off, so in that state every call reloads the
        // settings and builds again.
        if (chatHighlightPattern == null) {
            notifySettingsLoaded();
        }
        return chatHighlightPattern;
    }

    /**
     * The pattern of the rooms' keywords, or null when none is set or highlight is off.
     */
    public Pattern smartDeviceAuthNeeded() {
        // Same lazy rule as getHighlightPattern, applied to the room pattern.
        if (roomHighlightPattern == null) {
            notifySettingsLoaded();
        }
        return roomHighlightPattern;
    }

    /**
     * Keywords are stored one a line; each matches literally, case aside.
     */
    private static Pattern toPattern(boolean enabled, String keywords) {
        // Highlight off or no keyword text: no pattern.
        if (!enabled || StringUtils.isEmpty(keywords)) {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        // Runs of carriage returns, line feeds and commas all separate keywords: "urgent\nmeeting,
        // a.b" yields urgent, meeting and a.b after trimming.
        for (String keyword : keywords.split("[\\r\\n,]+")) {
            if (!keyword.trim().isEmpty()) {
                // Each keyword is quoted so it matches literally: the example becomes
                // \Qurgent\E|\Qmeeting\E|\Qa.b\E, where the dot matches only a dot.
                regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(keyword.trim()));
            }
        }
        // Text holding only separators and spaces leaves the builder empty, which gives null.
        return regex.length() == 0 ? null : Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in
    // ---------------------------------------------------------------------------------------------

    private void setBaseUri(String hostUri) {
        String uri = hostUri.trim();
        if (!uri.contains("://")) {
            uri = "https://" + uri;
        }
        // URI.create throws IllegalArgumentException on malformed input; signIn maps it to
        // GET_HTTP_HOST_NAME.
        URI baseUri = URI.create(uri);
        restClient.setBaseUri(baseUri);
        httpClient.setBaseUri(baseUri);
    }

    /**
     * Signs in to the server the user entered with the user's name and password, running the
     * login phases in order; a failure names its phase. Runs on a worker thread.
     */
    @Override
    public void setTokens(String hostUri, String userName, String password) {
        // While this runs, running stops connect() from starting a second sign-in.
        running = true;
        // Listeners hear CONNECTING, then either CONNECTED or DISCONNECTED; a failure is rethrown
        // unchanged once the status is set.
        setNetworkStatus(new NetworkStatus(NetworkStatus.State.SERVER_CONNECTING));
        try {
            signIn(hostUri, userName, password);
            setNetworkStatus(new NetworkStatus(NetworkStatus.State.SERVER_CONNECTED));
        } catch (RuntimeException e) {
            setNetworkStatus(new NetworkStatus(NetworkStatus.State.SERVER_DISCONNECTED));
            throw e;
        } finally {
            running = false;
        }
    }

    private void signIn(String hostUri, String userName, String password) {
        try {
            setBaseUri(hostUri);
        } catch (IllegalArgumentException e) {
            throw new LoginException(e, LoginPhase.GET_HTTP_HOST_NAME);
        }
        try {
            // Refused when the server asks for registered devices and this one is not: the login
            // screen offers to mail its id to the administrators.
            getService(AuthenticationFacade.class).register(userName, preferences.getDeviceId());
        } catch (SmartDeviceUnAuthorizedException | SmartDeviceLockedException | NetworkDisconnectedException e) {
            // These three pass through unwrapped, so notifySignInFailed finds them directly; any
            // other exception is wrapped with AUTHENTICATE_SMART_DEVICE, and notifySignInFailed
            // unwraps its cause again.
            throw e;
        } catch (RuntimeException e) {
            throw new LoginException(e, LoginPhase.AUTHENTICATE_SMART_DEVICE);
        }
        XmppServerConfig serverConfig = getService(XmppServerConfig.class);
        String hostName;
        int port;
        int keepAlive;
        try {
            // clear runs before load so no value from a previously used server is kept; the domain
            // field changes here, before the XMPP login has succeeded.
            serverConfig.clear();
            serverConfig.load();
            domain = serverConfig.getDomain();
            hostName = serverConfig.getHostName();
            port = serverConfig.getPort();
            keepAlive = serverConfig.getKeepAliveInterval();
        } catch (RuntimeException e) {
            throw new LoginException(e, LoginPhase.GET_XMPP_INFO);
        }
        try {
            // Any earlier connection is closed first, so only one connection exists after connect.
            connectionManager.disconnectIfConnected();
            connectionManager.connect(hostName, port, keepAlive);
        } catch (NetworkDisconnectedException e) {
            throw e;
        } catch (Exception e) {
            throw new LoginException(e, LoginPhase.CONNECT_XMPP);
        }
        try {
            connectionManager.login(userName, domain, RESOURCE, password);
        } catch (Exception e) {
            // A failed login closes the connection just opened. A SASL error means the server
            // refused the credentials, and notifySignInFailed answers that phase by clearing the
            // stored session.
            connectionManager.disconnectIfConnected();
            throw new LoginException(e, e instanceof SASLErrorException ? LoginPhase.LOGIN_XMPP_AUTHENTICATED : LoginPhase.LOGIN_XMPP);
        }
        String jid = userName + "@" + domain;
        try {
            // The account's database opens before the cache is emptied, so each component created
            // from here on is set up after the switch; AppSettingService is the first of them.
            openAccount(jid);
            components.clear();
            getService(AppSettingService.class).ensureAppSetting();
        } catch (RuntimeException e) {
            throw new LoginException(e, LoginPhase.OPEN_USER_DATABASE);
        }
        // These listener registrations sit outside any phase, so their exceptions leave signIn
        // unwrapped.
        getService(MessageService.class).addStanzaListener(connectionManager);
        getService(MessageService.class).setEnabled(true);
        getService(MucMessageService.class).registerListeners(connectionManager);
        getService(PresenceService.class).registerListener(connectionManager);
        getService(SafetyConfirmationManager.class).addStanzaListener(connectionManager);
        try {
            // The value TextService.getUserInfo returns becomes the REST client's access token
            // ahead of the remaining steps.
            restClient.setAccessToken(getService(TextService.class).getUserInfo(preferences.getDeviceId(),
                    StringUtils.isEmpty(preferences.getTerminalId()) ? "" : preferences.getTerminalId()));
        } catch (RuntimeException e) {
            throw new LoginException(e, LoginPhase.GET_AUTH_TOKEN);
        }
        try {
            // The stored terminal id goes in, and the id that comes back replaces it in
            // preferences.
            String terminalId = getSessionAware(TerminalService.class).registerTerminal(jid,
                    preferences.getTerminalId(), preferences.getGcmRegistrationId(), BuildConfig.VERSION_NAME);
            preferences.setTerminalId(terminalId);
        } catch (RuntimeException e) {
            throw new LoginException(e, LoginPhase.GET_TERMINAL_ID);
        }
        // Runs before the sync phases, so a required update stops sign-in before any data is
        // synchronized; its AppVersionException is not wrapped.
        checkAppVersion();
        // The phases run in this fixed order, and the first failure stops the rest, naming its
        // LoginPhase.
        phase(LoginPhase.GET_ORGANIZATIONS, () -> getService(OrganizationService.class).syncOrganization());
        phase(LoginPhase.GET_POLICY, () -> getService(PolicyService.class).refreshPolicies());
        phase(LoginPhase.GET_WEBVIEW, () -> getService(WebViewSettingService.class).restoreSettings());
        phase(LoginPhase.GET_USER_PROFILE, () -> getService(UserService.class).fetchUserWithRetry(jid, 0));
        phase(LoginPhase.GET_GLOBAL_CONFIGS, () -> getService(GlobalConfigService.class).refreshGlobalConfig());
        phase(LoginPhase.GET_CONTACTS, () -> getService(ContactService.class).syncContacts());
        // The talk cursor from syncTalks is stored in the static field
        // TalkListFragment.latestTalkCursor.
        phase(LoginPhase.GET_TALKS, () -> TalkListFragment.latestTalkCursor = getService(TalkService.class).syncTalks(context));
        phase(LoginPhase.GET_NOTIFICATION_SETTINGS, () -> getService(NotificationSettingService.class).syncNotificationSettings(jid));
        phase(LoginPhase.GET_STAMP, () -> getService(StampService.class).syncStampSets());
        // The open questionnaires, which the settings row and the drawer badge show: no sign-in phase of its own.
        try {
            getService(QuestionnaireService.class).synchronizeQuestionnaires();
        } catch (RuntimeException e) {
            // Logged only; sign-in carries on without the questionnaires.
            LOG.warn("Could not synchronize the questionnaires.", e);
        }

        // No part of the session is stored until every phase has passed, so a failed sign-in
        // leaves the stored host, user id, domain, credentials and logged-in flag as they were;
        // only the terminal id set above can change.
        preferences.setHttpHostUri(hostUri);
        preferences.setUserId(jid);
        preferences.setDomain(domain);
        // The credentials are stored encrypted through encryptValue.
        setCredentials(userName, password);
        preferences.setLoggedIn(true);
        preferences.commit();
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Runnable-like hook that the phase lambdas implement.
     */
    private interface Phase {
        void run();
    }

    /**
     * AppVersionException and NetworkDisconnectedException keep their type so notifySignInFailed
     * can route them; every other RuntimeException is wrapped with the phase that failed.
     */
    private static void phase(LoginPhase loginPhase, Phase phase) {
        try {
            phase.run();
        } catch (AppVersionException | NetworkDisconnectedException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new LoginException(e, loginPhase);
        }
    }

    /**
     * A server that asks for a newer app stops the sign-in with the address of the update.
     */
    private void checkAppVersion() {
        VersionService.Info info;
        try {
            info = getSessionAware(VersionService.class).fetchVersion();
        } catch (RuntimeException e) {
            throw new LoginException(e, LoginPhase.GET_APP_VERSION);
        }
        // Only a strictly newer server version stops sign-in: server "2.3.0" against build "2.2.9"
        // compares 2 with 2, then 3 with 2, and throws; equal versions and a null version pass.
        if (info.getVersion() != null && compareVersions(info.getVersion(), BuildConfig.VERSION_NAME) > 0) {
            // Only the first item supplies the update address.
            String url = info.getItems() == null || info.getItems().isEmpty() ? "" : info.getItems().get(0).getUrl();
            throw new AppVersionException(null, url == null ? "" : url);
        }
    }

    /**
     * Compares dotted versions part by part as numbers, padding the shorter with zeros: "1.10" vs
     * "1.9" gives 1 because 10 > 9, and "2.0" vs "2" gives 0.
     */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parseNumber(left[i]) : 0;
            int r = i < right.length ? parseNumber(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parseNumber(String part) {
        // Keeps a part's leading digits: "3-beta" gives 3, and "rc1" gives 0 because no digit
        // leads; a digit run beyond int range makes parseInt throw NumberFormatException.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Signs in again with the stored credentials, on the worker thread. The outcome reaches the
     * listeners: the password state, the app version, a refused account or device, or no network.
     */
    @Override
    public void connect() {
        // Does nothing while a sign-in runs or while nothing is stored to sign in with.
        if (running || !hasStoredCredentials()) {
            return;
        }
        // Set before queuing, so another connect() call made before the worker starts also returns
        // at once.
        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the stored host and the decrypted credentials; a decryption failure is
                    // caught below like any other sign-in failure.
                    setTokens(preferences.getHttpHostUri(), getUserNameValue(), getPasswordValue());
                    notifySignedIn();
                } catch (Exception e) {
                    LOG.error("Signing in again failed.", e);
                    notifySignInFailed(e);
                } finally {
                    running = false;
                    // Ready listeners run on every outcome, after the success or failure notices,
                    // because this worker posts all of them to the main thread in order.
                    notifyReady();
                }
            }
        });
    }

    private void notifySignedIn() {
        // These services are queried on the worker thread; only the listener calls move to the
        // main thread.
        final UserService userService = getService(UserService.class);
        final Boolean pinForced = getService(GlobalConfigService.class).getAutoLogin();
        final Options options = getService(AppSettingService.class).getAppSetting();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ResultCallback callback : resultCallbacks) {
                    callback.onSuccess2();
                }
                // True when the auto-login config is TRUE and the app setting has no PIN enabled,
                // which includes having no app setting at all.
                boolean pinMissing = Boolean.TRUE.equals(pinForced)
                        && (options == null || !Boolean.TRUE.equals(options.isPinEnabled()));
                // Each state listener gets at most one call, by priority: forced password change,
                // then expired password, then missing PIN; otherwise it gets none.
                for (StateListener listener : stateListeners) {
                    if (userService.isPasswordChangeForced()) {
                        listener.onResume2();
                    } else if (userService.isPasswordExpired()) {
                        listener.onStart2();
                    } else if (pinMissing) {
                        listener.onStop2();
                    }
                }
            }
        });
    }

    private void notifySignInFailed(final Exception e) {
        // A refused XMPP login clears the stored session here, on the worker thread, before any
        // listener hears of it.
        final boolean refused = e instanceof LoginException
                && ((LoginException) e).getPhase() == LoginPhase.LOGIN_XMPP_AUTHENTICATED;
        if (refused) {
            clearSession();
        }
        // Phases wrap the real error, so the device checks read the cause while listeners still
        // receive the original e.
        final Throwable cause = e instanceof LoginException && e.getCause() != null ? e.getCause() : e;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on e itself, because neither checkAppVersion nor phase() wraps
                // AppVersionException.
                if (e instanceof AppVersionException) {
                    for (ErrorCallback callback : errorCallbacks) {
                        callback.onError(e);
                    }
                } else if (cause instanceof SmartDeviceUnAuthorizedException) {
                    for (ErrorListener listener : errorListeners) {
                        listener.onErrorWithDetails(e, ((SmartDeviceUnAuthorizedException) cause).getMailAddresses());
                    }
                } else if (cause instanceof SmartDeviceLockedException) {
                    for (ErrorListener listener : errorListeners) {
                        listener.onFatalError(e);
                    }
                } else if (cause instanceof SmartDeviceNotEnabledException) {
                    for (FailureListener listener : failureListeners) {
                        listener.onFailed(e);
                    }
                } else if (refused) {
                    for (ErrorListener listener : errorListeners) {
                        listener.onError2(e);
                    }
                } else {
                    for (ResultCallback callback : resultCallbacks) {
                        callback.onNetworkError();
                    }
                }
            }
        });
    }

    public void restart() {
        // Reconnects only when the connection is down; a live connection is left alone.
        if (!connectionManager.isConnected()) {
            connect();
        }
    }

    private boolean hasStoredCredentials() {
        // All four are required; clearSession clears the flag and the password, so afterwards this
        // is false.
        return preferences.isLoggedIn() && StringUtils.isNotEmpty(preferences.getHttpHostUri())
                && StringUtils.isNotEmpty(preferences.getUsername()) && StringUtils.isNotEmpty(preferences.getPassword());
    }

    @Override
    public void disconnect() {
        connectionManager.disconnectIfConnected();
        setNetworkStatus(new NetworkStatus(NetworkStatus.State.SERVER_DISCONNECTED));
    }

    @Override
    public boolean isConnected() {
        return connectionManager.isConnected();
    }

    @Override
    public void start() {
        connect();
    }

    @Override
    public void stop() {
        // Clears running first, then closes the connection.
        stopSync();
        disconnect();
    }

    @Override
    public void pause() {
        stopSync();
    }

    @Override
    public void resume() {
        if (preferences.isLoggedIn() && !connectionManager.isConnected()) {
            connect();
        }
    }

    @Override
    public void startSync() {
        // This is the flag connect() checks, so while it is set connect() returns at once.
        running = true;
    }

    @Override
    public void stopSync() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void refresh() {
        // Loops over a copy-on-write snapshot, so refreshables added or removed during refresh do
        // not change this pass.
        for (Refreshable refreshable : refreshables) {
            refreshable.refresh();
        }
    }

    @Override
    public void onNetworkChanged() {
        // Logged in but disconnected: sign in again; otherwise, while still authenticated, only
        // the status is raised again.
        if (preferences.isLoggedIn() && !connectionManager.isConnected()) {
            connect();
        } else if (connectionManager.isAuthenticated()) {
            // The connection survived the drop: the server is reachable again.
            setNetworkStatus(new NetworkStatus(NetworkStatus.State.SERVER_CONNECTED));
        }
    }

    /**
     * Signs out at the server: the terminal is unregistered, the connection closed and the stored
     * session cleared. A failure at the server is thrown after the connection is closed.
     */
    @Override
    public void logout() {
        String jid = getCurrentJid();
        try {
            // The terminal is unregistered only with a known JID and an authenticated connection;
            // otherwise only local state is cleared.
            if (jid != null && connectionManager.isAuthenticated()) {
                getSessionAware(TerminalService.class).unregisterTerminal(jid, preferences.getTerminalId());
            }
        } finally {
            // clearSession runs even when unregistering throws; the exception then propagates.
            clearSession();
        }
    }

    @Override
    public void reset() {
        logout();
    }

    @Override
    public void onLogout() {
        // Local sign-out only, with no call to the server.
        clearSession();
    }

    /**
     * Signs out here only: the connection is closed, the stored sign-in is forgotten and the guest
     * database is opened; the server address stays for the next sign-in.
     */
    @Override
    public void clearSession() {
        // The connection closes and the token is dropped before the database is swapped.
        connectionManager.disconnectIfConnected();
        restClient.setAccessToken(null);
        // The user name and host stay in preferences; with the flag off and no password,
        // hasStoredCredentials returns false.
        preferences.setLoggedIn(false);
        preferences.setPassword(null);
        preferences.commit();
        activeTalk = null;
        // openAccount closes the account's database if it is open and opens the guest one.
        openAccount(GUEST_ACCOUNT);
        // Components are dropped after the switch, so later lookups build new instances once the
        // guest database is open.
        components.clear();
        setNetworkStatus(new NetworkStatus(NetworkStatus.State.SERVER_DISCONNECTED));
    }

    @Override
    public void clearCache() {
        // Empties the cache directory but keeps the directory itself.
        deleteChildren(context.getCacheDir());
    }

    private static void deleteChildren(File directory) {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied first because File.delete fails on a non-empty directory; a
            // failed delete is logged and the walk goes on.
            deleteChildren(child);
            if (!child.delete()) {
                LOG.warn("Could not delete " + child);
            }
        }
    }

    @Override
    public boolean isAuthenticated() {
        return getService(UserService.class).isPasswordExpired();
    }

    @Override
    public boolean isBusy() {
        // True while flagged busy or while the server forces a password change.
        return busy || getService(UserService.class).isPasswordChangeForced();
    }

    @Override
    public void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    @Override
    public UserService.PasswordExpiryInfo getSyncState() {
        return getService(UserService.class).getPasswordExpiryInfo();
    }

    @Override
    public void setLaunchingExternalActivity(boolean launching) {
        launchingExternalActivity = launching;
    }

    /**
     * True once after another app's screen was opened: the PIN lock is skipped for that return.
     */
    public boolean consumeLaunchingExternalActivity() {
        boolean launching = launchingExternalActivity;
        launchingExternalActivity = false;
        return launching;
    }

    @Override
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    @Override
    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    @Override
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    @Override
    public void setNetworkStatus(final NetworkStatus status) {
        // The field changes at once on the calling thread; when called off the main thread,
        // listeners see the status later, on the main thread.
        networkStatus = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (NetworkStatusListener listener : networkStatusListeners) {
                    listener.onNetworkStatusChanged(status);
                }
            }
        });
    }

    private void notifyReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (XmppConnectionManager.ReadyListener listener : readyListeners) {
                    listener.onReady();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Stored values, encrypted with a key of this installation
    // ---------------------------------------------------------------------------------------------

    private Key secretKey() {
        // The key comes from the SHA-256 of the device id, so it follows that id: after
        // setDeviceValue replaces the id, stored values are read with a different key.
        return CryptoUtil.createSecretKey(Sha256Digest.sha256(preferences.getDeviceId().getBytes(StandardCharsets.UTF_8)));
    }

    private AlgorithmParameterSpec ivSpec() {
        // The IV is the first 16 of the 32 SHA-256 bytes of the package name, so it is the same
        // for every value.
        byte[] digest = Sha256Digest.sha256(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        return CryptoUtil.createIvSpec(Arrays.copyOf(digest, 16));
    }

    @Override
    public String encryptValue(String value) {
        // null stays null, so a cleared value passes straight through.
        if (value == null) {
            return null;
        }
        try {
            return CryptoUtil.encrypt(value.getBytes(StandardCharsets.UTF_8), secretKey(), ivSpec());
        } catch (GeneralSecurityException e) {
            // Crypto failures become unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decryptValue(String s) {
        return encryptValue(s);
    }

    @Override
    public String getEncryptedValue(String value) throws GeneralSecurityException {
        // Decrypts a stored value with the same key and IV; null stays null, and decryption errors
        // surface as the checked GeneralSecurityException.
        return value == null ? null : CryptoUtil.decrypt(value, secretKey(), ivSpec());
    }

    @Override
    public void setCredentials(String userId, String password) {
        // The user name and password are encrypted separately and committed together.
        preferences.setUsername(encryptValue(userId));
        preferences.setPassword(encryptValue(password));
        preferences.commit();
    }

    /**
     * Changes the password at the server, then keeps the new one.
     */
    @Override
    public void storeCredentials(String userId, String password) {
        // The server change comes first, so if it throws, the stored password stays as it was.
        getService(UserService.class).changePassword(userId, password, password);
        setPasswordValue(password);
    }

    public String getUserNameValue() throws GeneralSecurityException {
        // connect() reads both credentials through these decrypting getters.
        return getEncryptedValue(preferences.getUsername());
    }

    @Override
    public String getPasswordValue() throws GeneralSecurityException {
        return getEncryptedValue(preferences.getPassword());
    }

    @Override
    public void setPasswordValue(String password) {
        preferences.setPassword(encryptValue(password));
        preferences.commit();
    }

    @Override
    public String getDomainValue() {
        return preferences.getDeviceId();
    }

    @Override
    public void setDomainValue(String userName) {
        preferences.setUsername(encryptValue(userName));
        preferences.commit();
    }

    @Override
    public String getUserIdValue() {
        return preferences.getUserId();
    }

    @Override
    public String getTerminalIdValue() {
        return preferences.getHttpHostUri();
    }

    /**
     * The address of the identity provider's sign-in page for a new OIDC sign-in.
     */
    @Override
    public String getSmartToken() {
        // Asks AuthService for a refreshed auth request and returns only its request URI.
        return getService(AuthService.class).refreshAuth().getAuthReqUri();
    }

    @Override
    public String getRefreshToken() throws GeneralSecurityException {
        // The smart device token is kept encrypted, like the credentials.
        return getEncryptedValue(preferences.getSmartDeviceToken());
    }

    @Override
    public String getDeviceToken() {
        return preferences.getGcmRegistrationId();
    }

    @Override
    public void setDeviceValue(String deviceInfo) {
        preferences.setDeviceId(deviceInfo);
        preferences.commit();
    }

    @Override
    public void removeValue(String prefKey) {
        preferences.removeKey(prefKey);
        preferences.commit();
    }

    @Override
    public void setPasswordAuthType(AuthPasswordFragment.PasswordAuthType passwordAuthType) {
        preferences.setPasswordAuthType(passwordAuthType);
        preferences.commit();
    }

    /**
     * Points the REST client at hostUri and asks that server for its sign-in settings. They are
     * kept, so the login and password screens find the forgot-password URL.
     */
    @Override
    public String getLoginMethod(String hostUri) {
        // Runs on the caller's thread and calls the server; a host that URI.create rejects throws
        // IllegalArgumentException here, with no phase attached.
        setBaseUri(hostUri);
        XmppServerConfig serverConfig = getService(XmppServerConfig.class);
        // Cleared first so no value from a previously used server remains.
        serverConfig.clear();
        ServerConfig.Authentication authentication = serverConfig.getAuthentication();
        getService(AuthenticationFacade.class).saveAuthentication(authentication);
        return authentication.getMethod();
    }

    /**
     * The type is kept for the return from the provider; the provider's sign-in page for this
     * user is fetched off the main thread and opened in the browser.
     */
    @Override
    public void startOidcLogin(AuthPasswordFragment.PasswordAuthType passwordAuthType) {
        setPasswordAuthType(passwordAuthType);
        // Runs on the same single worker as connect(), so it waits behind a sign-in already under
        // way; a failure is only logged, and no listener hears of it.
        executor.execute(() -> {
            try {
                // The auth request is fetched for the stored user id.
                String uri = getService(AuthService.class).fetchAuth(preferences.getUserId())
                        .getAuthReqUri();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // The application context is not an activity, and Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivity is called on the main thread.
                runOnUiThread(() -> context.startActivity(intent));
            } catch (RuntimeException e) {
                LOG.error("The OIDC sign-in page could not be fetched.", e);
            }
        });
    }

    public AppPreferences getAppPreferences() {
        return preferences;
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------------

    @Override
    public void addErrorCallback(ErrorCallback errorCallback) {
        // addIfAbsent keeps each listener at most once, so it gets one notice per event; removing
        // a listener that is absent does nothing.
        errorCallbacks.addIfAbsent(errorCallback);
    }

    @Override
    public void removeErrorCallback(ErrorCallback errorCallback) {
        errorCallbacks.remove(errorCallback);
    }

    @Override
    public void addErrorListener(ErrorListener errorListener) {
        errorListeners.addIfAbsent(errorListener);
    }

    @Override
    public void removeErrorListener(ErrorListener errorListener) {
        errorListeners.remove(errorListener);
    }

    @Override
    public void addFailureListener(FailureListener failureListener) {
        failureListeners.addIfAbsent(failureListener);
    }

    @Override
    public void removeFailureListener(FailureListener failureListener) {
        failureListeners.remove(failureListener);
    }

    @Override
    public void addNetworkStatusListener(NetworkStatusListener networkStatusListener) {
        networkStatusListeners.addIfAbsent(networkStatusListener);
    }

    @Override
    public void removeNetworkStatusListener(NetworkStatusListener networkStatusListener) {
        networkStatusListeners.remove(networkStatusListener);
    }

    @Override
    public void addReadyListener(XmppConnectionManager.ReadyListener readyListener) {
        readyListeners.addIfAbsent(readyListener);
    }

    @Override
    public void removeReadyListener(XmppConnectionManager.ReadyListener readyListener) {
        readyListeners.remove(readyListener);
    }

    @Override
    public void addResultCallback(ResultCallback resultCallback) {
        resultCallbacks.addIfAbsent(resultCallback);
    }

    @Override
    public void removeResultCallback(ResultCallback resultCallback) {
        resultCallbacks.remove(resultCallback);
    }

    @Override
    public void addStateListener(StateListener stateListener) {
        stateListeners.addIfAbsent(stateListener);
    }

    @Override
    public void removeStateListener(StateListener stateListener) {
        stateListeners.remove(stateListener);
    }
}
