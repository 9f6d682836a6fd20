/*
 * Loads, caches and searches user records, combining a local UserStore with REST and HTTP lookups.
 * Fetches go through fetchUserWithRetry, which sends a version to the server. When the fetched
 * user is the signed-in one, it also records the password state and hands the user's settings to
 * SettingService. The result is then saved in a transaction and returned. The password fields stay
 * null or false until the current user has been fetched at least once, and lookups prefer a usable
 * local record before falling back to the network.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.ArgumentNullException;
import com.pelsatix.messenger.dao.Label;
import com.pelsatix.messenger.dao.Profile3;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.http.UserHttpService;
import com.pelsatix.messenger.repository.OrganizationService;
import com.pelsatix.messenger.repository.TalkMenuStore;
import com.pelsatix.messenger.repository.UserStore;
import com.pelsatix.messenger.rest.RestDataException;
import com.pelsatix.messenger.rest.json.Response.User;
import com.pelsatix.messenger.rest.service.PasswordRestService;
import com.pelsatix.messenger.rest.service.UserRestService;
import com.pelsatix.messenger.smack.model.extension.ProfileUpdate;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class UserService extends ServiceBase {

    private static final TaggedLogger LOG = TaggedLogger.forClass(UserService.class);

    private final List<UserListener> listeners = new LinkedList<UserListener>();

    /**
     * Null until fetchUserWithRetry has fetched the current user.
     */
    private PasswordExpiryInfo passwordInfo;

    /**
     * Set only by fetchUserWithRetry for the signed-in user, and false until then.
     */
    private boolean passwordChangeForced = false;

    private boolean passwordExpired = false;

    private com.pelsatix.messenger.repository.PolicyService getPolicyRepository() {
        return getManager(com.pelsatix.messenger.repository.PolicyService.class);
    }

    private TalkMenuStore getMenuStore() {
        return getManager(TalkMenuStore.class);
    }

    private UserStore getUserStore() {
        return getManager(UserStore.class);
    }

    private UserHttpService getUserHttpService() {
        return getHttpService(UserHttpService.class);
    }

    private UserRestService getUserRestService() {
        return getRestService(UserRestService.class);
    }

    public void removeListener(UserListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isPasswordChangeForced() {
        return passwordChangeForced;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public List<Profile3> searchOrganizations(final String query) {
        return getMenuStore().findMenus(query);
    }

    public Message2 findLocalUser(final String jid) {
        UserStore store = getUserStore();
        return store.findByJid(jid);
    }

    /**
     * A null result from the HTTP service becomes an immutable empty list, so callers never see
     * null; each XML user is converted in order.
     */
    public List<UserInfo> searchUsers(String query) {
        List<UserHttpService.XmlUser> users = getUserHttpService().findUsersByName(query);
        if (users == null) {
            return Collections.emptyList();
        }
        List<UserInfo> userInfos = new ArrayList<UserInfo>(users.size());
        for (UserHttpService.XmlUser user : users) {
            userInfos.add(UserInfo.fromXmlUser(user));
        }
        return userInfos;
    }

    private SettingService getSettingService() {
        return getService(SettingService.class);
    }

    private OrganizationService getAccountSettings() {
        return getManager(OrganizationService.class);
    }

    public void addListener(UserListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Must not run in UI thread because this method contains network access.
     */
    public Message2 fetchUser(final String jid) {
        // Sends version 0, unlike findOrFetchUser, which sends the local record's version.
        return fetchUserWithRetry(jid, 0);
    }

    /**
     * The argument is handed to findUsersByOrganizationId; conversion and the null case match
     * searchUsers.
     */
    public List<UserInfo> searchUsersRemote(String nextPageUrl) {
        final List<UserHttpService.XmlUser> users = getUserHttpService()
                .findUsersByOrganizationId(nextPageUrl);
        if (users == null) {
            return Collections.emptyList();
        }
        final List<UserInfo> userInfos = new ArrayList<UserInfo>(users.size());
        for (UserHttpService.XmlUser user : users) {
            userInfos.add(UserInfo.fromXmlUser(user));
        }
        return userInfos;
    }

    public PasswordExpiryInfo getPasswordExpiryInfo() {
        return passwordInfo;
    }

    /**
     * @return the user whenever possible.
     */
    public Message2 findOrFetchUser(final String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");
        UserStore store = getUserStore();
        Message2 u = store.findByJid(jid);
        if (u != null) {
            // OK: user exists locally.
            int versionNumber = u.getColorIndex();
            try {
                // Check remote version
                return fetchUserWithRetry(jid, versionNumber);
            } catch (ArgumentNullException e) {
                return u;
            }
        } else {
            // Fetch from remote
            return fetchUser(jid);
        }
    }

    private PasswordRestService getPasswordRestService() {
        return getRestService(PasswordRestService.class);
    }

    private Message2 convertAndStore(final User user) {
        ArgumentValidator.checkNotNull(user, "jsonUser");
        // saveUser runs inside the locator's runInTransaction, so its menu replacement and user
        // save happen within that one call.
        return getServiceLocator().runInTransaction(new Callable<Message2>() {
            @Override
            public Message2 call() throws Exception {
                return saveUser(user);
            }
        });
    }

    /**
     * Loads the user either from the local database or if not already present from the REST service.
     */
    public Message2 loadUser(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        Message2 user = getUserStore().findByJid(jid);
        // A local record with an empty recipient name counts as incomplete and is fetched again.
        if (user != null && StringUtils.isNotEmpty(user.getRecipientName())) {
            return user;
        }

        return fetchUser(jid);
    }

    public void changePassword(String currentPassword, String newPassword, String confirmPassword) {
        ArgumentValidator.checkNotNull(currentPassword, "currentPassword");
        ArgumentValidator.checkNotNull(newPassword, "newPassword");
        // The stored policy name (or null) and the version travel with the change request, as in
        // PolicyService.refreshPolicies.
        Label policy = getPolicyRepository().getPolicy();
        String policyId = policy != null ? policy.getName() : null;
        int version = getPolicyRepository().getVersion();
        String jid = getServiceLocator().getCurrentJid();
        getPasswordRestService().changePassword(jid, currentPassword, newPassword,
                confirmPassword, policyId, version);
    }

    private Message2 saveUser(User jsonUser) {
        ArgumentValidator.checkNotNull(jsonUser, "jsonUser");
        // A user without a display belonging cannot be stored and fails with a RestDataException
        // naming its JID.
        UserRestService.JsonBelongTo belonging = UserRestService.JsonBelongTo.findDisplayBelongTo(jsonUser
                .getBelongTos());
        if (belonging == null) {
            throw new RestDataException("No main belongTo: " + jsonUser.getJid());
        }
        final String jid = jsonUser.getJid();
        final String identifier = jsonUser.getUserId();
        final String uniqueKey = jsonUser.getUniqueKey();
        final String name = jsonUser.getName();
        final String kana = jsonUser.getKana();
        final boolean bot = jsonUser.isBot();
        final String belongingId = belonging.getId();
        final String belongingName = belonging.getTitle();
        final int revision = jsonUser.getVersion();
        // Menus are replaced only when the response carries them, so a null menu keeps the stored
        // ones.
        if (jsonUser.getMenu() != null) {
            getMenuStore().replaceMenus(jsonUser.getJid(), jsonUser.getMenu());
        }
        return getUserStore().saveUser(jid, identifier, uniqueKey, name,
                kana, belongingId, belongingName, bot, revision);
    }

    public void updateSetting(String key, String value) {
        // Sends a single name/value setting to the server; the local store is not touched here.
        User.Setting setting = new User.Setting();
        setting.setName(key);
        setting.setValue(value);

        getUserRestService().updateSettings(setting);
    }

    public void handleProfileUpdate(ProfileUpdate profileUpdate, String myJid) {
        // An empty JID in the update means the change concerns the signed-in user, whose JID is
        // passed in separately.
        if (StringUtils.isEmpty(profileUpdate.getJid())) {
            fetchUser(myJid);
        }else{
            fetchUser(profileUpdate.getJid());
        }
    }

    public Message2 fetchUserWithRetry(final String jid, int version) {
        ArgumentValidator.checkNotNull(jid, "jid");
        User user = getUserRestService().getUser(jid, version);

        // save password state
        if (jid.equals(getServiceLocator().getCurrentJid())) {
            UserRestService.JsonPasswordInfo passwordInfo = user.getPasswordInfo();
            passwordChangeForced = passwordInfo.isChangeForced();
            passwordExpired = passwordInfo.isExpired();
            boolean preNotificationNeeded = passwordInfo.isPreNotificationNeeded();
            int remainingDays = passwordInfo.getRemainingDays();
            // A fresh PasswordExpiryInfo replaces the previous one on every fetch of the current
            // user.
            this.passwordInfo = new PasswordExpiryInfo(preNotificationNeeded, remainingDays);
            // save other settings
            List<User.Setting> settings = user.getSettings();
            getSettingService().updateSettings(settings);
        }
        return convertAndStore(user);
    }

    public interface UserListener {

        void onUsersChanged(Set<String> userJidSet);

        void onUserRemoved(String jid);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the UserService that created
     * it.
     */
    public final class PasswordExpiryInfo {

        private boolean preNotificationNeeded = false;

        private int remainingDays;

        public PasswordExpiryInfo(boolean preNotificationNeeded, int remainingDays) {
            this.preNotificationNeeded = preNotificationNeeded;
            this.remainingDays = remainingDays;
        }

        public int getRemainingDays() {
            return remainingDays;
        }

        public boolean isPreNotificationNeeded() {
            return preNotificationNeeded;
        }
    }
}
