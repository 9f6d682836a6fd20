package com.pelsatix.messenger.smack.support;

import static com.pelsatix.messenger.util.StringUtils.isEmpty;

/**
 * Provides JID operation.
 */
public final class JidUtils {

    private JidUtils() {
    }

    /**
     * Converts the specified JID to bare JID.
     *
     * @param jid a JID.
     *
     * @return a bare JID.
     */
    public static String toBareJid(String jid) {
        // Null and empty input both give null rather than an empty string.
        if (isEmpty(jid)) {
            return null;
        }
        return stripResource(jid);
    }

    // Drops everything from the first "/" on.
    private static String stripResource(String jid) {
        if (jid == null) {
            return null;
        }
        // Cuts at the first "/": "a@b/res/x" gives "a@b", "a@b" is returned unchanged, and "/x"
        // gives "".
        int index = jid.indexOf("/");
        if (index < 0) {
            return jid;
        } else if (index == 0) {
            return "";
        } else {
            return jid.substring(0, index);
        }
    }
}
