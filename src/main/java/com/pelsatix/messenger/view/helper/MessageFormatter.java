package com.pelsatix.messenger.view.helper;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.constants.Param;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.util.TaggedLogger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Fills the {{…}} placeholders of a talk menu or action URL (Param.Key) with the logged-in
 * user's values, each URL-encoded. A value that is unknown becomes the empty string.
 */
public final class MessageFormatter {

    private static final TaggedLogger LOG = TaggedLogger.forClass(MessageFormatter.class);

    private MessageFormatter() {
    }

    /**
     * @param template the URL with placeholders
     * @param user     the logged-in user's record, or null when it is not stored yet
     */
    public static String format(String template, Message2 user, AppPreferences preferences, Context context) {
        if (template == null) {
            return "";
        }
        SessionManager session = ((App) context.getApplicationContext()).getComponent().getRepository();
        String password = null;
        try {
            password = session.getPasswordValue();
        } catch (GeneralSecurityException e) {
            LOG.error("The password could not be read for the URL.", e);
        }
        String result = template;
        result = fill(result, Param.Key.USER_ID, session.getUserIdValue());
        result = fill(result, Param.Key.PASSWORD, password);
        result = fill(result, Param.Key.B64EP, password == null ? null
                : Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        if (user != null) {
            result = fill(result, Param.Key.USER_NAME, user.getName());
            result = fill(result, Param.Key.JID, user.getJid());
            result = fill(result, Param.Key.ORG_ID, user.getOrganizationId());
            result = fill(result, Param.Key.ORG_NAME, user.getOrganizationName());
            result = fill(result, Param.Key.UNIQUE_KEY, user.getUniqueKey());
        }
        // Placeholders with no value left are emptied.
        for (Param.Key key : Param.Key.values()) {
            result = fill(result, key, null);
        }
        return result;
    }

    private static String fill(String text, Param.Key key, String value) {
        return text.replace(key.getValue(), value == null ? "" : Uri.encode(value));
    }
}
