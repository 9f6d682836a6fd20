/*
 * Declares the session contract: lifecycle calls (start, stop, pause, resume, connect, disconnect,
 * logout), status queries, listener registration, and storage of credentials and tokens. Listeners
 * are registered through matching add and remove methods for each listener type. Several
 * credential getters declare the checked GeneralSecurityException, so callers must handle it.
 */
package com.pelsatix.messenger;

import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;

import java.security.GeneralSecurityException;

public interface SessionManager {
    void clearCache();

    /**
     * Each add method here has a remove counterpart further down that takes the same type; pass
     * the same instance to both.
     */
    void addErrorCallback(ErrorCallback errorCallback);

    void addErrorListener(ErrorListener errorListener);

    void addFailureListener(FailureListener failureListener);

    void addNetworkStatusListener(NetworkStatusListener networkStatusListener);

    void addReadyListener(XmppConnectionManager.ReadyListener readyListener);

    void addResultCallback(ResultCallback resultCallback);

    void addStateListener(StateListener stateListener);

    boolean isConnected();

    void clearSession();

    void connect();

    void disconnect();

    long getLastTimestamp();

    /**
     * Declares GeneralSecurityException, as do the username, password, refresh-token and
     * encrypted-value getters below, so callers must catch it or rethrow it.
     */
    String getAccessToken() throws GeneralSecurityException;

    void removeNetworkStatusListener(NetworkStatusListener networkStatusListener);

    boolean isAuthenticated();

    boolean isBusy();

    boolean isRunning();

    void logout();

    void onLogout();

    void onNetworkChanged();

    void pause();

    void removeErrorCallback(ErrorCallback errorCallback);

    void removeErrorListener(ErrorListener errorListener);

    void removeFailureListener(FailureListener failureListener);

    void removeReadyListener(XmppConnectionManager.ReadyListener readyListener);

    void removeResultCallback(ResultCallback resultCallback);

    void removeStateListener(StateListener stateListener);

    void removeValue(String prefKey);

    void reset();

    void resume();

    void setLastTimestamp(long lastTimestamp);

    void setNetworkStatus(NetworkStatus networkStatus);

    /**
     * start/stop, startSync/stopSync, pause/resume and connect/disconnect are declared as paired
     * operations.
     */
    void start();

    void startSync();

    void stop();

    void stopSync();

    NetworkStatus getNetworkStatus();

    UserService.PasswordExpiryInfo getSyncState();

    String getUserIdValue();

    String getUserNameValue() throws GeneralSecurityException;

    String getPasswordValue() throws GeneralSecurityException;

    String getDomainValue();

    String getSmartToken();

    String getRefreshToken() throws GeneralSecurityException;

    String getDeviceToken();

    String getTerminalIdValue();

    void refresh();

    /**
     * encryptValue and decryptValue take and return plain strings with no checked exception,
     * unlike getEncryptedValue, which declares GeneralSecurityException.
     */
    String encryptValue(String value);

    String decryptValue(String s);

    String getEncryptedValue(String value) throws GeneralSecurityException;

    void setDeviceValue(String deviceInfo);

    void setDomainValue(String domain);

    void setPasswordValue(String password);

    void setCredentials(String userId, String password);

    void setTokens(String smartToken, String refreshToken, String deviceToken);

    void setBusy(boolean isBusy);

    /**
     * Set before another app's screen (camera, gallery, map, settings) opens, so that the return
     * from it does not ask for the PIN.
     */
    void setLaunchingExternalActivity(boolean launching);

    void storeCredentials(String userId, String password);

    void setPasswordAuthType(AuthPasswordFragment.PasswordAuthType passwordAuthType);

    /**
     * Asks the server at hostUri how its users sign in ("xmpp", "oidc" or "oidc/xmpp").
     */
    String getLoginMethod(String hostUri);

    /**
     * Signs the user in again through the OIDC provider before the PIN step of the given type.
     */
    void startOidcLogin(AuthPasswordFragment.PasswordAuthType passwordAuthType);
}
