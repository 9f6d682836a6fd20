/*
 * Enumerates the login steps, each with a fixed integer code from 1 to 28, as recorded by
 * LoginException.
 */
package com.pelsatix.messenger;

public enum LoginPhase {

    AUTHENTICATE_SMART_DEVICE(1),
    GET_HTTP_HOST_NAME(2),
    GET_XMPP_INFO(3),
    CONNECT_XMPP(4),
    LOGIN_XMPP(5),
    LOGIN_XMPP_AUTHENTICATED(6),
    LOGIN_XMPP_LOCKED(7),
    OPEN_USER_DATABASE(8),
    GET_AUTH_TOKEN(9),
    GET_TERMINAL_ID(10),
    GET_ORGANIZATIONS(11),
    GET_POLICY(12),
    GET_USER_PROFILE(13),
    GET_GLOBAL_CONFIGS(14),
    GET_CONTACTS(15),
    GET_TALKS(16),
    GET_APP_VERSION(17),
    GET_DECRYPTED_DATA(18),
    GET_NOTIFICATION_SETTINGS(19),
    PING_XMPP(20),
    PIN_VERIFICATION(21),
    JOIN_THREAD(22),
    GET_AUTHENTICATION_INFO(23),
    LOGIN_XMPP_EXPIRED(24),
    LOGIN_OIDC_EXPIRED(25),
    GET_FCM_TOKEN(26),
    GET_WEBVIEW(27),
    GET_STAMP(28);

    /**
     * For each constant the code equals ordinal() + 1, for example GET_XMPP_INFO is 3. The codes
     * are stated explicitly, so reordering the constants leaves them unchanged.
     */
    private int value;

    LoginPhase(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
