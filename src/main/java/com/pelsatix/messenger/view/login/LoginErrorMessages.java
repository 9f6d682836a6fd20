/*
 * Turns a failed login into a user-facing message chosen by the LoginException's phase. Twelve
 * phases share toast_error_login formatted with that phase's value, eight phases have their own
 * string, and any other phase gets the unknown-error string.
 */
package com.pelsatix.messenger.view.login;

import android.content.Context;

import com.pelsatix.messenger.LoginException;
import com.pelsatix.messenger.LoginPhase;
import com.pelsatix.messenger.R;

/**
 * Static helper only; the private constructor blocks instantiation.
 */
public final class LoginErrorMessages {

    private LoginErrorMessages() {
        // no op.
    }

    public static String toErrorMessage(Context context, LoginException e) {
        // Switching on the enum throws NullPointerException if e or its phase is null, so callers
        // must pass a phase.
        switch (e.getPhase()) {
            // Each phase in this group formats the same template with its own LoginPhase value,
            // for example GET_POLICY fills the placeholder with GET_POLICY.getValue().
            case AUTHENTICATE_SMART_DEVICE:
                return context.getString(R.string.toast_error_login, LoginPhase.AUTHENTICATE_SMART_DEVICE.getValue());
            case LOGIN_XMPP:
                return context.getString(R.string.toast_error_login, LoginPhase.LOGIN_XMPP.getValue());
            case GET_AUTH_TOKEN:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_AUTH_TOKEN.getValue());
            case GET_TERMINAL_ID:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_TERMINAL_ID.getValue());
            case GET_ORGANIZATIONS:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_ORGANIZATIONS.getValue());
            case GET_POLICY:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_POLICY.getValue());
            case GET_USER_PROFILE:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_USER_PROFILE.getValue());
            case GET_CONTACTS:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_CONTACTS.getValue());
            case GET_TALKS:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_TALKS.getValue());
            case GET_GLOBAL_CONFIGS:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_GLOBAL_CONFIGS.getValue());
            case GET_APP_VERSION:
                return context.getString(R.string.toast_error_login, LoginPhase.GET_APP_VERSION.getValue());
            case OPEN_USER_DATABASE:
                return context.getString(R.string.toast_error_login, LoginPhase.OPEN_USER_DATABASE.getValue());
            // From here on each phase has its own fixed string with no argument.
            case GET_HTTP_HOST_NAME:
                return context.getString(R.string.toast_error_http_host_uri);
            case GET_XMPP_INFO:
                return context.getString(R.string.toast_error_http_server_connection);
            case CONNECT_XMPP:
                return context.getString(R.string.toast_error_xmpp_server_connection);
            case LOGIN_XMPP_AUTHENTICATED:
                return context.getString(R.string.toast_error_login_authenticated);
            case LOGIN_XMPP_LOCKED:
                return context.getString(R.string.toast_error_xmpp_login_locked);
            case LOGIN_XMPP_EXPIRED:
                return context.getString(R.string.toast_error_xmpp_login_expired);
            case GET_DECRYPTED_DATA:
                return context.getString(R.string.toast_error_sign_in_again);
            case LOGIN_OIDC_EXPIRED:
                return context.getString(R.string.toast_error_oidc_expired);
            // Phases not listed above, including any added later, fall back to the unknown-error
            // string.
            default:
                return context.getString(R.string.toast_error_unknown);
        }
    }
}
