/*
 * Enum of presence states pairing a stored integer code with an XMPP presence string. parse
 * matches the string exactly, so case matters: "DND" gives UNKNOWN while "dnd" gives DND. It also
 * returns UNKNOWN when StringUtils.isEmpty accepts the input or nothing matches. toStatus does the
 * same for integer codes.
 */
package com.pelsatix.messenger;

import com.pelsatix.messenger.util.StringUtils;

public enum Status {

    UNKNOWN(0, "unknown"),
    CHAT(1, "chat"),
    AWAY(2, "away"),
    DND(3, "dnd"),
    XA(4, "xa"),
    UNAVAILABLE(5, "unavailable");

    private final int value;

    private final String xmppValue;

    Status(int value, String xmppValue) {
        this.value = value;
        this.xmppValue = xmppValue;
    }

    public static Status parse(String xmppValue) {
        if (StringUtils.isEmpty(xmppValue)) {
            return UNKNOWN;
        }
        for (Status status : values()) {
            if (status.xmppValue.equals(xmppValue)) {
                return status;
            }
        }

        return UNKNOWN;
    }

    public static Status toStatus(int value) {
        for (Status status : values()) {
            if (status.value == value) {
                return status;
            }
        }

        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }

    public String getXmppValue() {
        return xmppValue;
    }
}
