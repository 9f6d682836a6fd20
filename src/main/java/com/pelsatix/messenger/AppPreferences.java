/*
 * Wraps the private SharedPreferences file named "default" to read and write the app's login,
 * device, destination, crash-log and feature-flag values under fixed keys. Getters read the file
 * directly and return a per-key default when the key is absent. Setters only stage changes in one
 * shared Editor, so nothing is saved, or visible to the getters, until commit() is called. Most
 * string setters go through putOrRemove, which drops the key rather than storing an empty value.
 */
package com.pelsatix.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;

public final class AppPreferences {

    /**
     * Key names are the literal strings written to the preferences file, so renaming one leaves
     * values saved under the old name unreadable.
     */
    private static final String destinationMediaCodeKey = "destinationMediaCode";
    private static final String destinationLomKey = "destinationLomKey";
    /**
     * These two keys are public, unlike the rest, so they can be passed to contains or removeKey
     * from outside the class.
     */
    public static final String webViewToolDisplayEnabledKey = "webViewToolDisplayEnabled";
    public static final String openStampTabFragKey = "openStampTabFrag";
    private static final String shareMessageKey = "shareMessage";

    private static final String versionNameKey = "versionName";

    private static final String passwordAuthTypeKey = "passwordAuthType";
    private static final String httpHostUriKey = "httpHostUri";
    private static final String loginMethodKey = "loginMethod";
    private static final String usernameKey = "username";
    private static final String userIdKey = "userId";
    private static final String passwordKey = "password";
    private static final String domainKey = "domain";
    private static final String stateKey = "state";
    private static final String loggedInKey = "loggedIn";
    private static final String terminalIdKey = "terminalId";
    private static final String smartDeviceTokenKey = "smartDeviceToken";
    private static final String gcmRegistrationIdKey = "gcmRegistrationId";
    private static final String uncaughtExceptionTimeKey = "uncaughtExceptionTime";
    private static final String uncaughtExceptionLogKey = "uncaughtExceptionLog";
    private static final String loginExceptionLogKey = "loginExceptionLog";
    private static final String deviceIdKey = "deviceId";
    private static final String pinAvoidKey = "pinAvoid";
    private static final String saveNotificationFlagKey = "saveNotificationFlag";
    /**
     * Stored under these uppercase names; the matching getters return true when the key has never
     * been set.
     */
    private static final String readExternalStorageKey = "READ_EXTERNAL_STORAGE";
    private static final String writeExternalStorageKey = "WRITE_EXTERNAL_STORAGE";


    /**
     * Reads go through preferences, while the single editor created in the constructor collects
     * every write until commit().
     */
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    /**
     * Values returned when the key is absent: the host URI and login method default to an empty
     * string, and the username and password default to string resources.
     */
    private final String defaultHttpHostUri;
    private final String defaultLoginMethod;
    private final String defaultUsername;
    private final String defaultPassword;
    private static final String destinationTalkJidKey = "destinationTalkJid";

    public AppPreferences(final Context context) {
        // Each instance gets its own editor from edit(), so changes staged on one instance are
        // saved only by that instance's commit().
        preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);

        editor = preferences.edit();

        defaultHttpHostUri = "";
        defaultLoginMethod = "";
        defaultUsername = context.getString(R.string.preference_username);
        defaultPassword = context.getString(R.string.preference_password);
    }

    /**
     * Returns default_ only when the key is absent; a stored empty string is returned as it is.
     */
    private String getString(final String key, final String default_) {
        return preferences.getString(key, default_);
    }

    /**
     * Defaults to true, so the tool display stays on until false is set and committed.
     */
    public boolean isWebViewToolDisplayEnabled() {
        return preferences.getBoolean(webViewToolDisplayEnabledKey, true);
    }

    /**
     * Writes all staged edits synchronously; the boolean that commit returns is not passed on.
     */
    public void commit() {
        editor.commit();
    }

    /**
     * Stages the removal of any raw key name, which takes effect on commit().
     */
    public void removeKey(String key) {
        editor.remove(key);
    }

    public String getDestinationTalkJid() {
        return getString(destinationTalkJidKey, null);
    }

    public String getDeviceId() {
        return getString(deviceIdKey, null);
    }

    public String getDomain() {
        return getString(domainKey, null);
    }

    public String getGcmRegistrationId() {
        return getString(gcmRegistrationIdKey, null);
    }

    public String getHttpHostUri() {
        return getString(httpHostUriKey, defaultHttpHostUri);
    }

    public void setGcmRegistrationId(final String gcmRegistrationId) {
        putOrRemove(gcmRegistrationIdKey, gcmRegistrationId);
    }

    /**
     * Unlike putOrRemove, only null removes the key here; an empty string is stored as a value.
     */
    public void setHttpHostUri(final String httpHostUri) {
        if (httpHostUri == null) {
            editor.remove(httpHostUriKey);
        } else {
            editor.putString(httpHostUriKey, httpHostUri);
        }
    }

    public void setLoginExceptionLog(final String loginExceptionLog) {
        putOrRemove(loginExceptionLogKey, loginExceptionLog);
    }

    public void setLoginMethod(final String loginMethod) {
        putOrRemove(loginMethodKey, loginMethod);
    }

    public void setPassword(final String password) {
        putOrRemove(passwordKey, password);
    }

    public void setShareMessage(final String shareMessage) {
        putOrRemove(shareMessageKey, shareMessage);
    }

    public String getSmartDeviceToken() {
        return getString(smartDeviceTokenKey, null);
    }

    public String getState() {
        return getString(stateKey, null);
    }

    public String getTerminalId() {
        return getString(terminalIdKey, null);
    }

    public void setUncaughtExceptionLog(final String uncaughtExceptionLog) {
        putOrRemove(uncaughtExceptionLogKey, uncaughtExceptionLog);
    }

    public void setUserId(final String userId) {
        putOrRemove(userIdKey, userId);
    }

    public void setUsername(final String username) {
        putOrRemove(usernameKey, username);
    }

    /**
     * Falls back to the preference_username resource when nothing is stored, for example after
     * setUsername("") removed the key and commit() ran.
     */
    public String getUsername() {
        return getString(usernameKey, defaultUsername);
    }

    /**
     * Both storage flags default to true when they were never set.
     */
    public boolean canReadExternalStorage() {
        return preferences.getBoolean(readExternalStorageKey, true);
    }

    public boolean canWriteExternalStorage() {
        return preferences.getBoolean(writeExternalStorageKey, true);
    }


    /**
     * Defaults to false until a true value is set and committed.
     */
    public boolean isLoggedIn() {
        return preferences.getBoolean(loggedInKey, false);
    }

    public boolean isPinAvoided() {
        return preferences.getBoolean(pinAvoidKey, false);
    }

    public boolean isSaveNotificationEnabled() {
        return preferences.getBoolean(saveNotificationFlagKey, false);
    }

    /**
     * Reflects only the committed file, not edits still staged on the editor.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void setWriteExternalStorage(boolean flag) {
        editor.putBoolean(writeExternalStorageKey, flag);
    }

    public void setLoggedIn(final boolean value) {
        editor.putBoolean(loggedInKey, value);
    }

    public void setDestinationLomKey(final String lomKey) {
        putOrRemove(destinationLomKey, lomKey);
    }

    public void setPinAvoided(final boolean pinAvoid) {
        editor.putBoolean(pinAvoidKey, pinAvoid);
    }

    public void setSaveNotificationEnabled(final boolean isSave) {
        editor.putBoolean(saveNotificationFlagKey, isSave);
    }

    public void setDeviceId(final String deviceId) {
        putOrRemove(deviceIdKey, deviceId);
    }

    public void setDomain(final String domain) {
        putOrRemove(domainKey, domain);
    }

    public String getLoginExceptionLog() {
        return preferences.getString(loginExceptionLogKey, null);
    }

    public boolean isOpenStampTabFrag() {
        return preferences.getBoolean(openStampTabFragKey, true);
    }

    /**
     * Falls back to the preference_password resource when no password is stored.
     */
    public String getPassword() {
        return getString(passwordKey, defaultPassword);
    }


    public AuthPasswordFragment.PasswordAuthType getPasswordAuthType() {
        // The stored text is the enum constant's name; when nothing is stored, NONE is used.
        String type = getString(passwordAuthTypeKey, AuthPasswordFragment.PasswordAuthType.NONE.name());
        // valueOf throws IllegalArgumentException if the stored text matches no constant name.
        return type == null ? null : AuthPasswordFragment.PasswordAuthType.valueOf(type);
    }

    public String getShareMessage() {
        return getString(shareMessageKey, null);
    }

    public void setSmartDeviceToken(final String smartDeviceToken) {
        putOrRemove(smartDeviceTokenKey, smartDeviceToken);
    }

    public void setState(final String state) {
        putOrRemove(stateKey, state);
    }

    public void setTerminalId(final String terminalId) {
        putOrRemove(terminalIdKey, terminalId);
    }

    public String getUncaughtExceptionLog() {
        return preferences.getString(uncaughtExceptionLogKey, null);
    }

    /**
     * Returns 0 when no time has been stored.
     */
    public long getUncaughtExceptionTime() {
        return preferences.getLong(uncaughtExceptionTimeKey, 0);
    }

    public String getUserId() {
        return getString(userIdKey, null);
    }

    public void setUncaughtExceptionTime(final long time) {
        putLong(uncaughtExceptionTimeKey, time);
    }

    public String getDestinationLomKey() {
        return getString(destinationLomKey, null);
    }

    public String getDestinationMediaCode() {
        return getString(destinationMediaCodeKey, null);
    }

    public void setOpenStampTabFrag(boolean flag) {
        editor.putBoolean(openStampTabFragKey, flag);
    }

    public void setDestinationMediaCode(String mediaCode) {
        putOrRemove(destinationMediaCodeKey, mediaCode);
    }

    public void setDestinationTalkJid(String talkJid) {
        putOrRemove(destinationTalkJidKey, talkJid);
    }

    public void setWebViewToolDisplayEnabled(boolean isWebViewToolDisplayEnabled) {
        editor.putBoolean(webViewToolDisplayEnabledKey, isWebViewToolDisplayEnabled);
    }

    /**
     * Returns the empty-string default when unset, so callers test for "" rather than null.
     */
    public String getLoginMethodOrDefault() {
        return getString(loginMethodKey, defaultLoginMethod);
    }

    // Empty values remove the key instead of storing an empty string
    private void putOrRemove(final String key, final String value) {
        // StringUtils.isEmpty makes the choice. For example, setDomain("") stages a removal, so
        // getDomain returns null after commit().
        if (StringUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    public void setReadExternalStorage(boolean flag) {
        editor.putBoolean(readExternalStorageKey, flag);
    }

    /**
     * Keys are namespaced by the caller's key: getVersionName("abc") reads "versionName_abc" and
     * returns null when it is absent.
     */
    public String getVersionName(String key) {
        String key2 = versionNameKey + "_" + key;
        return getString(key2, null);
    }

    public void setPasswordAuthType(final AuthPasswordFragment.PasswordAuthType passwordAuthType) {
        // name() dereferences the argument, so it must not be null; getPasswordAuthType parses
        // this stored name back into the enum.
        putOrRemove(passwordAuthTypeKey, passwordAuthType.name());
    }

    public void setVersionName(String key, String versionName) {
        // Builds the key the same way as getVersionName ("versionName_" + key), so the two must
        // stay in step.
        String key2 = versionNameKey + "_" + key;
        putOrRemove(key2, versionName);
    }

    private void putLong(final String key, final long value) {
        editor.putLong(key, value);
    }
}
